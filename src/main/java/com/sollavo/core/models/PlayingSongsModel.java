package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * The songs playing now on the stations: key songs (a list of objects).
 */
public class PlayingSongsModel extends Model {

    /**
     * Only keeps the JSON; the songs are reachable through toJson().
     */
    public PlayingSongsModel(JSONObject json) {
        super(json);
    }
}
