package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;

import org.json.JSONObject;

/**
 * Reports that playback started (route on-play: show, stream_url, lat, lon); the answer is the
 * preroll to play first, or an empty answer when there is none.
 */
public class OnPlayRequest extends ModelRequest {

    public OnPlayRequest() {
        super("on-play");
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show != null) {
            param("show", show.getName());
            param("stream_url", show.getStreamUrl());
        }
        addLocation();
    }

    @Override
    protected Model parse(JSONObject json) {
        // Reached only for a non-empty answer; an empty one means no preroll and gives null.
        return new PrerollModel(json);
    }
}
