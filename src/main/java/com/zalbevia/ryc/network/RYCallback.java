/*
 * Retrofit callback base that unwraps the server's JSON envelope. A status of 0 passes its data to
 * onSucce, and anything else goes to onFail. Subclasses must implement onSucce and may override
 * onFail, which does nothing by default.
 */
package com.zalbevia.ryc.network;

import android.support.annotation.NonNull;
import android.widget.Toast;

import com.zalbevia.ryc.App;
import com.zalbevia.ryc.utils.ValueUtils;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class RYCallback implements Callback<Map<String, Object>> {

    protected RYCallback() {
    }

    @Override
    public void onResponse(@NonNull Call<Map<String, Object>> call, @NonNull Response<Map<String, Object>> response) {
        Map<String, Object> succeResponse = response.body();

        if (succeResponse != null) {
            // A missing or non-numeric status reads as -1, so it counts as a failure.
            if (ValueUtils.getDouble(succeResponse.get("status"), -1d) == 0) {
                onSucce(succeResponse.get("data"));
            } else {
                onFail(response, null);
                // The toast appears after onFail returns and uses the application context.
                Toast.makeText(App.getContext(), ValueUtils.getString(succeResponse.get("message")), Toast.LENGTH_SHORT).show();
            }
        } else {
            // An empty body, such as Retrofit gives for an HTTP error status, fails without a
            // toast.
            onFail(response, null);
        }

    }

    @Override
    public void onFailure(@NonNull Call<Map<String, Object>> call, @NonNull Throwable t) {
        onFail(null, t);
    }

    public abstract void onSucce(Object data);

    public void onFail(Response<Map<String, Object>> response, Throwable throwable) {
    }
}
