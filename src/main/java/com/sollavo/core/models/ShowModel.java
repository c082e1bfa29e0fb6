/*
 * Reads every show field from the backing JSON on each call. String getters give null for missing
 * keys, stream types fall back to UNKNOWN and flags default to false.
 */
package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts;

import org.json.JSONObject;

/**
 * A show (live or on demand): keys name, stream_url, stream_type, is_live, is_endless,
 * preroll_url, preroll_type.
 */
public class ShowModel extends Model {

    public ShowModel(JSONObject json) {
        super(json);
    }

    public String getName() {
        return string("name");
    }

    public String getStreamUrl() {
        return string("stream_url");
    }

    public StreamingConsts.StreamType getStreamType() {
        return streamType("stream_type");
    }

    /**
     * False when is_live is absent, so PlaybackDataStore.isPlayedShowLive treats such a show as
     * not live.
     */
    public boolean isLive() {
        return json.optBoolean("is_live");
    }

    public boolean isEndless() {
        return json.optBoolean("is_endless");
    }

    public String getPrerollUrl() {
        return string("preroll_url");
    }

    public StreamingConsts.StreamType getPrerollUrlType() {
        return streamType("preroll_type");
    }
}
