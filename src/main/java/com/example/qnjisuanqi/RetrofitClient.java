package com.example.qnjisuanqi;

import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.example.qnjisuanqi.utils.GsonProvider;

/**
 * The one Retrofit instance, on Constants.baseUrl as it stands at first use. Requests carry the
 * common headers and are logged; they subscribe on the io scheduler, since no caller picks one.
 */
public final class RetrofitClient {
    private static Retrofit instance;

    private RetrofitClient() {
    }

    public static synchronized Retrofit getInstance() {
        if (instance == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new CommonHeaderInterceptor())
                    .addInterceptor(new RequestLogInterceptor())
                    .build();
            // Scalars comes first so Observable<String> bodies stay raw text.
            instance = new Retrofit.Builder()
                    .baseUrl(Constants.baseUrl)
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(GsonProvider.get()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build();
        }
        return instance;
    }
}
