package com.sollavo.core.requests;

import com.sollavo.core.models.ShowModel;

/**
 * Records a listener event about a show (route event: type, show, stream_url, and the event's own
 * parameters).
 */
public class RecordEventRequest extends ModelRequest {

    private RecordEventRequest(String type, ShowModel show) {
        super("event");
        param("type", type);
        // The show must not be null.
        param("show", show.getName());
        param("stream_url", show.getStreamUrl());
    }

    /**
     * The system music volume moved by delta steps while the show played.
     */
    public static RecordEventRequest newVolumeChangedRequest(ShowModel show, int delta) {
        RecordEventRequest request = new RecordEventRequest("volume_changed", show);
        // Sent as signed text; lowering by two steps gives "-2".
        request.param("delta", delta);
        return request;
    }
}
