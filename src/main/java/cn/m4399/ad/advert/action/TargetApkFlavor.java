package cn.m4399.ad.advert.action;

import org.json.JSONObject;

/**
 * The request variant (type 5) of the download target: the same download, without the details
 * page that only type 6 opens.
 */
public class TargetApkFlavor extends TargetApk {

    public TargetApkFlavor(JSONObject appInfo, int shake) {
        // The same download target, made with type ACTION_REQUEST_DOWNLOAD_INSTALL.
        super(ACTION_REQUEST_DOWNLOAD_INSTALL, appInfo, shake);
    }
}
