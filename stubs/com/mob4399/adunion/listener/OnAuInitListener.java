// Stand-in for the 4399 ad-union SDK's init listener.
package com.mob4399.adunion.listener;

public interface OnAuInitListener {

    void onSucceed();

    void onFailed(String msg);
}
