package cn.m4399.ad.support.serialize;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A JSON array that can travel inside a Serializable ad action; it is written as its JSON text.
 * A null array stands for an empty one.
 */
public class SerializableJSONArray implements Serializable {
    /**
     * JSONArray is not Serializable, so the field is transient and writeObject and readObject
     * carry it as its JSON text.
     */
    private transient JSONArray array;

    public SerializableJSONArray(JSONArray array) {
        // Null becomes an empty array so that length() and optString() never meet null.
        this.array = array != null ? array : new JSONArray();
    }

    public int length() {
        return array.length();
    }

    public String optString(int index) {
        return array.optString(index);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(array.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            array = new JSONArray((String) in.readObject());
        } catch (JSONException e) {
            // Malformed text is reported as InvalidObjectException, the stream's own error for bad
            // content.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
