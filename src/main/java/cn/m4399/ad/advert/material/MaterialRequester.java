/*
 * Sends ad material requests as Volley JSON POSTs and turns the replies into Results.
 * requestMaterial builds the body for one archetype and, on success, lets the parsed material's
 * fillContent produce the final AdMaterial result. requestMaterials builds one body for several
 * archetypes and passes the MaterialParser straight through. Both turn a failure with an empty
 * message into code 199 with the abnormal-response string. A JSONException while building the body
 * gives code 15 and no network call, and each request has a 15-second timeout with no retry.
 */
package cn.m4399.ad.advert.material;

import android.text.TextUtils;

import cn.m4399.ad.R;
import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.request.ApiUrlBuilder;
import cn.m4399.ad.request.RequestBuilder;
import cn.m4399.ad.support.AdContextHolder;
import cn.m4399.ad.support.AdLogger;
import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.support.network.RequestQueueHolder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用请求原型，构造并发起获取推广内容的网络请求。
 */
public class MaterialRequester {

    public void requestMaterial(RequestBuilder builder, AdArchetype archetype, final ResultCallback<AdMaterial> callback) {
        try {
            sendRequest(builder.build(archetype), new ResultCallback<MaterialParser>() {
                @Override
                public void onResult(Result<MaterialParser> result) {
                    if (result.isSuccess()) {
                        // For video material, fillContent may first read the video's metadata on a
                        // background task, so the caller's callback can arrive later.
                        result.getData().getMaterial().fillContent(callback);
                    } else {
                        if (TextUtils.isEmpty(result.getMessage())) {
                            callback.onResult(new Result<AdMaterial>(199, false, R.string.m4399ad_error_abnormal_response));
                        } else {
                            // A failure that has a message is passed on, rewrapped as an
                            // AdMaterial result.
                            callback.onResult(new Result<AdMaterial>(result));
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            AdLogger.error("Join args error: %s", AdContextHolder.getContext().getString(R.string.m4399ad_error_join_args));
            callback.onResult(new Result<AdMaterial>(15, false, R.string.m4399ad_error_join_args));
        }

    }

    public void requestMaterials(RequestBuilder builder, List<AdArchetype> archetypes,
                                 final ResultCallback<MaterialParser> callback) {
        try {
            sendRequest(builder.buildAll(archetypes), new ResultCallback<MaterialParser>() {
                @Override
                public void onResult(Result<MaterialParser> result) {
                    if (result.isSuccess()) {
                        callback.onResult(result);
                    } else {
                        if (TextUtils.isEmpty(result.getMessage())) {
                            callback.onResult(new Result<MaterialParser>(199, false, R.string.m4399ad_error_abnormal_response));
                        } else {
                            callback.onResult(result);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // Reports the same code-15 failure as requestMaterial, typed for MaterialParser.
            reportJoinError(callback, e);
        }
    }

    private void reportJoinError(ResultCallback<MaterialParser> callback, JSONException e) {
        e.printStackTrace();
        AdLogger.error("Join args error: %s", AdContextHolder.getContext().getString(R.string.m4399ad_error_join_args));
        callback.onResult(new Result<MaterialParser>(15, false, R.string.m4399ad_error_join_args));
    }

    private void sendRequest(JSONObject params, ResultCallback<MaterialParser> callback) {
        AdLogger.verbose("Start to request ad ...");

        String url = ApiUrlBuilder.build("");
        MaterialJsonRequest request = new MaterialJsonRequest(url, params, callback);

        request.enqueue();
    }

    private static class MaterialJsonRequest extends JsonObjectRequest {

        public MaterialJsonRequest(final String url, final JSONObject body,
                                   final ResultCallback<MaterialParser> callback) {
            super(Method.POST, url, body, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    AdLogger.info("", url, body);
                    AdLogger.info("", response);
                    // A reply without a code reads as 199, and one without a message reads as an
                    // empty string.
                    final int code = response.optInt("code", 199);
                    final String message = response.optString("message", "");
                    Result<MaterialParser> result;
                    MaterialParser materials = new MaterialParser();
                    // Only a body that passes checkCode against 200 is parsed. The reply's code
                    // and message go into the Result either way, so a rejected reply carries the
                    // server's message.
                    if (materials.checkCode(200, response)) {
                        // 解析素材
                        materials.parse(response);
                        result = new Result<MaterialParser>(code, true, message, materials);
                    } else {
                        result = new Result<>(code, false, message);
                    }
                    callback.onResult(result);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AdLogger.error("error response: %s, %s", url, error.toString());
                    // A network error becomes code 199 with the error's message, which may be
                    // null. The requester methods then substitute the abnormal-response text,
                    // because TextUtils.isEmpty treats null as empty.
                    callback.onResult(new Result<MaterialParser>(199, false, error.getMessage()));
                }
            });
        }

        public void enqueue() {
            // The shared tag marks all material requests, so the queue can cancel them together by
            // tag.
            setTag(MaterialJsonRequest.class.getName());
            // 超时 15 秒，不重试
            setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 0, 1.0F));

            RequestQueueHolder.getQueue().add(this);
        }
    }
}
