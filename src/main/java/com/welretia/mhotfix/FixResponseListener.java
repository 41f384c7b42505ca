/*
 * Receives the result of a BackgroundCheckTask's patch request: errors are only logged, and a
 * successful JSON response goes to the task's manager with the task's context.
 */
package com.welretia.mhotfix;

import com.welretia.request.RequestCallback;

import org.json.JSONObject;

final class FixResponseListener implements RequestCallback {
    private BackgroundCheckTask task;

    FixResponseListener(BackgroundCheckTask checkTask) {
        this.task = checkTask;
    }

    @Override
    public final void onError(String message) {
        FixLogger.error("请求错误" + message);
    }

    @Override
    public final void onSuccess(JSONObject response) {
        FixLogger.log("收到的参数" + response);
        this.task.manager.handleFixResponse(response, this.task.context);
    }
}
