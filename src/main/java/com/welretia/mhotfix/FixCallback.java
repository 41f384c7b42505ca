package com.welretia.mhotfix;

/**
 * Result of applying a patch (FixController.apply).
 */
interface FixCallback {

    void onFailure();

    void onSuccess();
}
