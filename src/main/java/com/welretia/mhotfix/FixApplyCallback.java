/*
 * Callback for applying a patch at startup: a failure is only logged, and success starts the
 * background patch check with the init task's manager and context.
 */
package com.welretia.mhotfix;

/**
 * 应用修复回调类：处理应用修复的回调
 */
final class FixApplyCallback implements FixCallback {
    private final FixInitTask initTask;

    FixApplyCallback(FixInitTask initTask) {
        this.initTask = initTask;
    }

    @Override
    public final void onFailure() {
        FixLogger.error("修复失败");
    }

    @Override
    public final void onSuccess() {
        FixLogger.log("修复成功，检查后台有无修复文件");
        initTask.manager.startCheckThread(initTask.context);
    }
}
