/*
 * Declares the backend calls that read, set and clear a user's call status. Each sends its
 * arguments as URL query parameters, even on POST, and yields the raw response body as a string.
 */
package com.example.tellwin.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface TwjfApi {
    String serviceUrl = "http://localhost:8080/";                              //后端地址（占位）

    @GET("heaven-api/api/getIMStatus")
    Call<String> getIMStatus(@Query("userId") String userId);

    @POST("heaven-api/api/saveIMStatus")
    Call<String> saveIMStatus(@Query("userId") String userId, @Query("status") String status);

    @POST("heaven-api/api/delIMStatus")
    Call<String> delIMStatus(@Query("userId") String userId);
}
