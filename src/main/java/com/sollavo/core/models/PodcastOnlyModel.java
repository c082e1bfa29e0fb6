/*
 * Holds the saved state of an on-demand play. One constructor builds the JSON from values; the
 * other reads it back and parses the nested show at once, so JSON without a show object fails with
 * JSONException.
 */
package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last played on-demand show as PreferenceSettings stores it: keys played_position, show,
 * timestamp, is_finished.
 */
public class PodcastOnlyModel extends Model {

    private final ShowModel playedShow;

    public PodcastOnlyModel(int playedPosition, ShowModel show, long timeStampMillis, boolean isFinished) throws JSONException {
        this(new JSONObject()
                .put("played_position", playedPosition)
                .put("show", show.toJson())
                .put("timestamp", timeStampMillis)
                .put("is_finished", isFinished));
    }

    public PodcastOnlyModel(JSONObject json) throws JSONException {
        super(json);
        playedShow = new ShowModel(json.getJSONObject("show"));
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public int getPlayedPosition() {
        // 0 when played_position is missing.
        return json.optInt("played_position");
    }
}
