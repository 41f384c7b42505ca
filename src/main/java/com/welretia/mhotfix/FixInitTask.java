/*
 * Runs on its own thread at startup. If a fix is available it applies it, and the new-patch check
 * starts from the apply callback's success. Otherwise the check starts at once.
 */
package com.welretia.mhotfix;

import android.content.Context;

/**
 * 初始化任务类：处理FixManager的初始化逻辑
 */
final class FixInitTask implements Runnable {
    final FixManager manager;
    final Context context;

    FixInitTask(FixManager fixManager, Context context) {
        this.manager = fixManager;
        this.context = context;
    }

    @Override
    public final void run() {
        if (FixManager.controller.isFixAvailable(context)) {
            // 如果有补丁，应用修复
            FixManager.applyFix(new FixApplyCallback(this));
        } else {
            FixLogger.log("没有修复文件，检查后台有无修复文件");
            manager.startCheckThread(context);
        }
    }
}
