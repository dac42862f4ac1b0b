/*
 * Wraps the three call-status endpoints for an attached view. The caller saves status "1" for the
 * callee, and the callee reads its own status to decide whether a ring is real or still live.
 * Every request shares one callback factory, which logs failures and non-2xx replies and hands a
 * body to the view only if a view is attached when the reply arrives.
 */
package com.example.tellwin.mine.presenter;

import com.example.tellwin.api.TwjfApi;
import com.example.tellwin.mine.contract.CallContract;
import com.example.tellwin.utils.LogUtil;

import java.util.function.Consumer;

import javax.inject.Inject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 通话状态：呼出方保存被叫的状态 "1"，被叫据此判断来电是否有效
 */
public class CallPresenter {
    private static final String CALLING = "1";
    private final TwjfApi api;
    private CallContract.View view;

    @Inject
    public CallPresenter(TwjfApi api) {
        this.api = api;
    }

    public void attachView(CallContract.View view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    /**
     * Reacts only to "1"; any other body, including null, produces no callback at all.
     */
    public void getIMStatus(String userId, final String sender, final int callType) {
        api.getIMStatus(userId).enqueue(callback(status -> {
            if (CALLING.equals(status))
                view.onIMCall(sender, callType);
        }));
    }

    /**
     * Two-way check: "1" keeps the incoming call, and anything else, including a null body, ends
     * it.
     */
    public void checkIMStatus(String userId) {
        api.getIMStatus(userId).enqueue(callback(status -> {
            if (CALLING.equals(status))
                view.onIMCalling();
            else
                view.onIMCallStop();
        }));
    }

    public void saveIMStatus(final String userId, String status) {
        api.saveIMStatus(userId, status).enqueue(callback(body -> view.onIMSaveSuccess(userId)));
    }

    public void delIMStatus(String userId) {
        api.delIMStatus(userId).enqueue(callback(body -> LogUtil.e("delIMStatus " + userId)));
    }

    /**
     * The view is read when the reply arrives, not at enqueue time, so a detach in between drops
     * the result. Transport failures and non-2xx codes are only logged with the request URL and
     * never reach a view method.
     */
    private Callback<String> callback(final Consumer<String> onSuccess) {
        return new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful())
                    LogUtil.e(call.request().url() + " --> " + response.code());
                else if (view != null)
                    onSuccess.accept(response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                LogUtil.e(call.request().url() + " --> " + t);
            }
        };
    }
}
