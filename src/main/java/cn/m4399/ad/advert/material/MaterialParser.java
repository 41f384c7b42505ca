package cn.m4399.ad.advert.material;

import cn.m4399.ad.advert.AdFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the ad server's answer {"code":200,"message":"","ads":[material, ...]}.
 */
public class MaterialParser {

    private AdMaterial material;

    /**
     * @return true when the answer has the expected code and a first material of a known channel
     */
    public boolean checkCode(int expected, JSONObject response) {
        JSONArray ads = response.optJSONArray("ads");
        return response.optInt("code") == expected && ads != null && ads.length() > 0
                && AdFactory.fromChannel(ads.optJSONObject(0).optString("channel")) != null;
    }

    public void parse(JSONObject response) {
        // Call only after checkCode returned true: this assumes the array, its first object and a
        // known channel.
        JSONObject json = response.optJSONArray("ads").optJSONObject(0);
        material = AdFactory.fromChannel(json.optString("channel")).newMaterial(json);
    }

    public AdMaterial getMaterial() {
        return material;
    }
}
