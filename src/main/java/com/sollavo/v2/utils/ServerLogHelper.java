package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.requests.PlayLogRequest;
import com.sollavo.core.utils.Logger;

import java.util.Locale;

/**
 * Sends play logs to the backend; setManulClick marks the next log as coming from a user's click.
 */
public class ServerLogHelper {

    public enum PlayAction {
        ACTION_PLAY,
        ACTION_PAUSE,
        ACTION_RESUME,
        ACTION_STOP
    }

    private static ServerLogHelper instance;

    private boolean isManualClick;

    /**
     * The shared helper; requests use the app context, so the given context is not kept.
     */
    public static synchronized ServerLogHelper getInstance(Context context) {
        // Lazily made; the context is used for nothing.
        if (instance == null) {
            instance = new ServerLogHelper();
        }
        return instance;
    }

    public void setManulClick(boolean isManualClick) {
        this.isManualClick = isManualClick;
    }

    /**
     * Sends the log with the manual-click flag, which then goes back to false.
     */
    public void sendPlaybleLog(PlayAction action, String url, String extra, boolean isContinuous) {
        Logger.logD("ServerLogHelper: " + action + " " + url + " manual=" + isManualClick);
        // Example: ACTION_PLAY becomes "play"; Locale.US keeps the lowercasing the same on every
        // device language.
        String name = action.name().substring("ACTION_".length()).toLowerCase(Locale.US);
        new PlayLogRequest(name, url, extra, isContinuous, isManualClick).send();
        // One click marks only one log; the next log is not manual unless the flag is set again.
        isManualClick = false;
    }
}
