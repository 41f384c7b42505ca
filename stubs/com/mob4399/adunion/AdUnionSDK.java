// Stand-in for the 4399 ad-union SDK (an ad service, not rebuilt): init accepts any non-empty app id.
package com.mob4399.adunion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.mob4399.adunion.listener.OnAuInitListener;

public class AdUnionSDK {

    static final String TAG = "AdUnionStandIn";

    public static void init(Context context, AdUnionParams params, OnAuInitListener listener) {
        Log.d(TAG, "init appId=" + params.appId + " debug=" + params.debug);
        if (TextUtils.isEmpty(params.appId)) {
            listener.onFailed("empty app id");
        } else {
            listener.onSucceed();
        }
    }

    /** The ad union answers its loads on the main thread. */
    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
