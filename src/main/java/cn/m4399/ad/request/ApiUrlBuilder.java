package cn.m4399.ad.request;

import cn.m4399.ad.advert.AdManager;

/**
 * Builds the ad server's addresses from the apiUrl given to AdManager.init.
 */
public class ApiUrlBuilder {

    /**
     * @param path a path under the ad server's address; "" gives the address itself
     */
    public static String build(String path) {
        String apiUrl = AdManager.getInstance().getApiUrl();
        // The path is appended after one slash, as given: apiUrl plus "event" gives apiUrl +
        // "/event".
        return path.isEmpty() ? apiUrl : apiUrl + "/" + path;
    }
}
