/*
 * Built and sent like any ModelRequest; its answer is not read, since parse keeps the base's null.
 */
package com.sollavo.core.requests;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;

/**
 * Reports that playback ended (route on-end: show, stream_url, extra, is_error, lat, lon).
 */
public class OnEndRequest extends ModelRequest {

    public OnEndRequest(String extra, boolean isError) {
        super("on-end");
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // With no played show, the show and stream_url parameters are left out rather than sent
        // empty.
        if (show != null) {
            param("show", show.getName());
            param("stream_url", show.getStreamUrl());
        }
        param("extra", extra);
        param("is_error", isError);
        addLocation();
    }
}
