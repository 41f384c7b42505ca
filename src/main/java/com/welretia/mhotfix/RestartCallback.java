/*
 * Only logs the result of applying a patch at restart: failure always, success only while logging
 * is enabled.
 */
package com.welretia.mhotfix;

/**
 * 重启回调类：重启应用时应用新补丁的结果
 */
final class RestartCallback implements FixCallback {

    RestartCallback(FixManager manager) {
    }

    @Override
    public void onFailure() {
        FixLogger.error("重启后修复失败");
    }

    @Override
    public void onSuccess() {
        FixLogger.log("重启后修复成功");
    }
}
