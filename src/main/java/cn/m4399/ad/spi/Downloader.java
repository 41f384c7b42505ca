package cn.m4399.ad.spi;

import org.json.JSONObject;

/**
 * A downloader that the app hands to the SDK; extras carry the ad's download details.
 */
public interface Downloader {
    /**
     * Progress and the finish code are reported through listener.
     */
    void download(String url, JSONObject extras, DownloadListener listener);
}
