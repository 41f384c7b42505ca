// Stand-in for the host SDK's request callback interface.
package com.welretia.request;

import org.json.JSONObject;

public interface RequestCallback {

    void onError(String message);

    void onSuccess(JSONObject response);
}
