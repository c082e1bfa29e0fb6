package com.sollavo.core.requests;

/**
 * Sends a play log (route play-log: action, url, extra, continuous, manual_click).
 */
public class PlayLogRequest extends ModelRequest {

    public PlayLogRequest(String action, String url, String extra, boolean isContinuous, boolean isManualClick) {
        super("play-log");
        param("action", action);
        param("url", url);
        param("extra", extra);
        // Booleans travel as "true"/"false"; a null url or extra is left out.
        param("continuous", isContinuous);
        param("manual_click", isManualClick);
    }
}
