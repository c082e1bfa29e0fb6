package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * A post (a podcast episode): keys id, title and show (the {@link ShowModel} it plays).
 */
public class PostModel extends Model {

    private final ShowModel show;

    public PostModel(JSONObject json) {
        super(json);
        JSONObject showJson = json.optJSONObject("show");
        // Null when the post has no show object, so callers must check getShow().
        show = (showJson != null) ? new ShowModel(showJson) : null;
    }

    public ShowModel getShow() {
        return show;
    }
}
