package com.welretia.mhotfix;

/**
 * Result of applying the new patches when the app is restarted.
 */
final class RestartCallback implements FixCallback {

    RestartCallback(FixManager manager) {
    }

    @Override
    public void onFailure() {
        FixLogger.error("restart: patch not applied");
    }

    @Override
    public void onSuccess() {
        FixLogger.log("restart: patch applied");
    }
}
