package com.example.qnjisuanqi;

// 网络管理类，用于初始化和提供 API 服务实例
public class NetworkManager {
    // 私有静态变量，用于存储 ApiService 实例
    private static ApiService apiService;

    // 获取 ApiService 实例的方法
    public static ApiService getApiService() {
        // 如果 apiService 为空，则通过 Retrofit 客户端创建新的实例
        if (apiService == null) {
            // Created on the first call and reused after that.
            apiService = RetrofitClient.getInstance().create(ApiService.class);
        }
        // 返回 ApiService 实例
        return apiService;
    }
}
