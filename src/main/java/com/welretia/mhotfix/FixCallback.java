/*
 * Result of FixController.apply: onFailure when no patch is loaded, onSuccess once patches are in
 * place.
 */
package com.welretia.mhotfix;

/**
 * 修复回调接口：应用补丁（FixController.apply）的结果
 */
interface FixCallback {

    void onFailure();

    void onSuccess();
}
