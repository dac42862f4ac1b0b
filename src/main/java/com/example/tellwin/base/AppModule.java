/*
 * Builds the Retrofit client for TwjfApi. The scalars converter lets Call<String> receive raw
 * bodies, and posting callbacks through a main-looper Handler runs every onResponse and onFailure
 * on the main thread. The provider is unscoped, so each request for TwjfApi builds a new client.
 */
package com.example.tellwin.base;

import android.os.Handler;
import android.os.Looper;

import com.example.tellwin.api.TwjfApi;

import dagger.Module;
import dagger.Provides;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

@Module
public class AppModule {
    @Provides
    TwjfApi provideTwjfApi() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(TwjfApi.serviceUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(mainHandler::post)                            //回调在主线程
                .build()
                .create(TwjfApi.class);
    }
}
