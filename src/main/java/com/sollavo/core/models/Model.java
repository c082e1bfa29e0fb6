package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of what the backend answers: keeps the JSON object that a model is read from.
 */
public abstract class Model {

    /**
     * The whole answer is kept, and getters read from it on every call.
     */
    protected final JSONObject json;

    protected Model(JSONObject json) {
        this.json = json;
    }

    /**
     * The JSON this model was read from, as it is stored again.
     */
    public JSONObject toJson() {
        return json;
    }

    /**
     * The string under key, null when it is missing or JSON null.
     */
    protected String string(String key) {
        // The isNull check comes first because optString turns a JSON null into the text "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * The stream type named under key ("aac", "hls"), UNKNOWN for any other.
     */
    protected StreamingConsts.StreamType streamType(String key) {
        // Upper-cased in Locale.US, so "hls" matches HLS whatever the device locale. A missing key
        // gives "", which matches no type.
        String name = json.optString(key).toUpperCase(Locale.US);
        for (StreamingConsts.StreamType type : StreamingConsts.StreamType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return StreamingConsts.StreamType.UNKNOWN;
    }

    /**
     * The objects of the array under key, empty when there is none.
     */
    protected List<JSONObject> objects(String key) {
        List<JSONObject> objects = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // Entries that are not objects are skipped, so the list can be shorter than the array.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }
}
