/*
 * Turns one or more archetypes into a material request body, one entry per archetype in list
 * order, tagged with the host package from AdManager.
 */
package cn.m4399.ad.request;

import cn.m4399.ad.advert.AdArchetype;
import cn.m4399.ad.advert.AdManager;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the body of a material request:
 * {"package":"<host package>","ads":[{"unit":"<ad unit id>","channel":"<channel or empty>"}]}.
 */
public class RequestBuilder {

    public JSONObject build(AdArchetype archetype) throws JSONException {
        return buildAll(Collections.singletonList(archetype));
    }

    public JSONObject buildAll(List<AdArchetype> archetypes) throws JSONException {
        JSONArray ads = new JSONArray();
        for (AdArchetype archetype : archetypes) {
            String channel = archetype.getChannel();
            // A null channel is sent as an empty string so the key is always present, because
            // org.json's put with a null value removes the key.
            ads.put(new JSONObject().put("unit", archetype.getAdUnitId()).put("channel", channel == null ? "" : channel));
        }
        return new JSONObject().put("package", AdManager.getInstance().getPackageName()).put("ads", ads);
    }
}
