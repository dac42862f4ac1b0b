/*
 * Injects CallService, taking TwjfApi from the BaseAppComponent it depends on.
 */
package com.example.tellwin.base;

import com.example.tellwin.CallService;

import dagger.Component;

@Component(dependencies = BaseAppComponent.class)
public interface RxComponent {
    void inject(CallService service);
}
