// Stands in for the cloud SDK (its request layer): requests are answered by the in-memory cloud
// (CloudStandIn) by API name and version; the listener is called on the main thread.
package com.tuya.smart.android.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tuya.smart.android.base.ApiParams;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.CloudStandIn;

import java.util.ArrayList;

public class Business {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface ResultListener<T> {
        void onFailure(BusinessResponse businessResponse, T t, String apiName);

        void onSuccess(BusinessResponse businessResponse, T t, String apiName);
    }

    private interface Parser<R> {
        R parse(Object result);
    }

    /** The answer parsed as one T (fastjson). */
    public <T> void asyncRequest(ApiParams params, Class<T> clazz, ResultListener<T> listener) {
        request(params, listener, result -> CloudStandIn.convert(result, clazz));
    }

    /** The answer parsed as a list of T (fastjson). */
    public <T> void asyncArrayList(ApiParams params, Class<T> clazz, ResultListener<ArrayList<T>> listener) {
        request(params, listener, result -> new ArrayList<>(JSON.parseArray(JSON.toJSONString(result), clazz)));
    }

    public void asyncRequestBoolean(ApiParams params, ResultListener<Boolean> listener) {
        asyncRequest(params, Boolean.class, listener);
    }

    private <R> void request(ApiParams params, ResultListener<R> listener, Parser<R> parser) {
        R value = null;
        BusinessResponse response;
        try {
            value = parser.parse(CloudStandIn.api(params.getApiName(), params.getApiVersion(), params.getPostData()));
            response = new BusinessResponse(null, null);
        } catch (CloudStandIn.CloudError e) {
            response = new BusinessResponse(e.code, e.getMessage());
        }
        final R result = value;
        final BusinessResponse answer = response;
        handler.post(() -> {
            if (listener == null) return;
            if (answer.getErrorCode() == null) {
                listener.onSuccess(answer, result, params.getApiName());
            } else {
                listener.onFailure(answer, null, params.getApiName());
            }
        });
    }

    /** Drops the answers not yet delivered. */
    public void cancelAll() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        cancelAll();
    }
}
