/*
 * Dagger graph that exposes the TwjfApi built by AppModule to dependent components.
 */
package com.example.tellwin.base;

import com.example.tellwin.api.TwjfApi;

import dagger.Component;

@Component(modules = AppModule.class)
public interface BaseAppComponent {
    TwjfApi twjfApi();
}
