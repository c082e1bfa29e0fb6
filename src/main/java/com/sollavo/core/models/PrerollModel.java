package com.sollavo.core.models;

import com.sollavo.core.player.streamer.StreamingConsts;

import org.json.JSONObject;

/**
 * The preroll the ad service answers on play: keys audio_url, audio_type.
 */
public class PrerollModel extends Model {

    public PrerollModel(JSONObject json) {
        super(json);
    }

    /**
     * Null when missing or JSON null.
     */
    public String getAudioUrl() {
        return string("audio_url");
    }

    /**
     * UNKNOWN when audio_type is missing or names no known type.
     */
    public StreamingConsts.StreamType getAudioType() {
        return streamType("audio_type");
    }
}
