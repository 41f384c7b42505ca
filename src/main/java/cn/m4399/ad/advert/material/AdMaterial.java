/*
 * Base of one parsed ad: the constructor reads id, unit, channel and action from the server's
 * JSON, and subclasses supply the content and readiness. Each event passed to onAdEvent becomes a
 * POST on the shared Volley queue with no wait for the reply. A click runs the action with a
 * callback that feeds the action's own events back into the same reporting path, so action events
 * and ad events reach one endpoint.
 */
package cn.m4399.ad.advert.material;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.m4399.ad.ad4399.natives.AbsNativeAd;
import cn.m4399.ad.advert.AdAction;
import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.advert.AdRenderer;
import cn.m4399.ad.advert.callback.AdActionCallback;
import cn.m4399.ad.advert.layout.AdLayoutCalculator;
import cn.m4399.ad.api.MobileAds;
import cn.m4399.ad.request.ApiUrlBuilder;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.support.network.RequestQueueHolder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad from the ad server (see README, "Ad server"): its id, ad unit, channel and click action.
 * It reports its events to the ad server.
 */
public abstract class AdMaterial {

    private final String mId;
    private final String mAdUnitId;
    private final String mChannel;
    private final AdAction mAdAction;

    public AdMaterial(JSONObject json) {
        mId = json.optString("id");
        mAdUnitId = json.optString("unit");
        mChannel = json.optString("channel");
        mAdAction = AdAction.fromJson(json.optJSONObject("action"));
    }

    public String getChannel() {
        return mChannel;
    }

    public AdAction getAdAction() {
        return mAdAction;
    }

    /**
     * putOpt adds nothing when key and value are null, so the body holds only id, unit and event.
     */
    public void onAdEvent(int code) {
        report(code, null, null);
    }

    /**
     * Copies every entry of props into a map so it goes out as a nested JSON object under "props";
     * props must not be null, since its key set is read at once.
     */
    public void onAdEvent(int code, Bundle props) {
        Map<String, Object> extras = new HashMap<>();
        for (String key : props.keySet()) {
            extras.put(key, props.get(key));
        }
        report(code, "props", new JSONObject(extras));
    }

    /**
     * POSTs {"id","unit","event"} and the extra under key, if any, to apiUrl/event.
     */
    protected final void report(final int code, String key, Object extra) {
        try {
            // A JSONException while building the body is logged and dropped, so reporting never
            // throws to the caller.
            JSONObject event = new JSONObject().put("id", mId).put("unit", mAdUnitId).put("event", code).putOpt(key, extra);
            // The success listener is null, so the server's reply is ignored and only failures are
            // logged.
            RequestQueueHolder.getQueue().add(new JsonObjectRequest(Request.Method.POST, ApiUrlBuilder.build("event"), event,
                    null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AdLogger.warn("Event %s not reported: %s", code, error);
                }
            }));
        } catch (JSONException e) {
            AdLogger.error("Event %s not reported: %s", code, e.getMessage());
        }
    }

    public void onAdAction(Activity activity) {
        // The action's events, such as download codes, go through onAdEvent, so they reach the
        // server with their extras under "props".
        mAdAction.onAction(activity, new AdActionCallback() {
            @Override
            public void onEvent(int code, Bundle extras) {
                onAdEvent(code, extras);
            }
        });
    }

    /**
     * Hands view building to the renderer, passing this material and only the archetype's close
     * mode.
     */
    public View inflate(View.OnClickListener listener, AdRenderer renderer,
                        AdLayoutCalculator layoutCalculator, AdArchetype archetype) {
        return renderer.createView(listener, this, layoutCalculator, archetype.getAdCloseMode());
    }

    /**
     * Completes the material (e.g. the video's length and size) and reports it through callback.
     */
    public abstract void fillContent(ResultCallback<AdMaterial> callback);

    public abstract AbsNativeAd.NativeContent transform();

    public abstract MobileAds.Native.MaterialType getDescriptor();

    /**
     * @return true when the ad can be shown at once, e.g. its video is fetched ahead
     */
    public abstract boolean isPrepared();
}
