package cn.m4399.ad.support.network;

import cn.m4399.ad.support.AdContextHolder;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley queue, made on first use from the held application context.
 */
public class RequestQueueHolder {
    private static RequestQueue queue;

    /**
     * Synchronized so that concurrent first calls share one queue instead of each building its
     * own.
     */
    public static synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(AdContextHolder.getContext());
        }
        return queue;
    }
}
