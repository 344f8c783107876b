/*
 * Declares the Retrofit endpoints the app posts to, with paths resolved against the client's base
 * URL. Each method sends its argument as the request body and returns an RxJava Observable that
 * emits the reply.
 */
package com.example.qnjisuanqi;

import com.example.qnjisuanqi.auth.AnalysisAuthModels;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {
    /**
     * Unlike the other endpoints, this one yields the reply body as a plain String.
     */
    @POST("gamerecord/record")
    Observable<String> postGameRecord(@Body OutData data);

    @POST("game/getbid")
    Observable<ApiResponse<GameRecordData>> gameRecord(@Body Record data);

    @POST("game/recordnew")
    Observable<Response> putRecord(@Body OutPutCard data);

    @POST("pdk/record")
    Observable<Response> putPdkRecord(@Body PdkRecordRequest data);

    @POST("order/reported")
    Observable<BaseResponse<Object>> reported(@Body Reported data);

    @POST("user/analysis/auth")
    Observable<BaseResponse<AnalysisAuthModels.BundleData>> openAnalysisAuth(@Body AnalysisAuthModels.OpenRequest data);

    @POST("user/analysis/renew")
    Observable<BaseResponse<AnalysisAuthModels.BundleData>> renewAnalysis(@Body AnalysisAuthModels.RenewRequest data);

    /**
     * Posts an AiGameExecuteModels.Request and yields the nested Response model described in that
     * file.
     */
    @POST("aigames/execute")
    Observable<AiGameExecuteModels.Response> executeAiGame(@Body AiGameExecuteModels.Request request);
}
