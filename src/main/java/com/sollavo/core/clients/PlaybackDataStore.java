package com.sollavo.core.clients;

import android.preference.PreferenceManager;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.SollavoApplication;

/**
 * The show being played, and the user's playback settings (default shared preferences).
 */
public class PlaybackDataStore {

    /**
     * User setting: reconnect a dropped stream over mobile data too (on unless turned off).
     */
    public static final String AUTO_RECONNECT_OVER_CELLULAR_KEY = "auto_reconnect_over_cellular";

    private static final PlaybackDataStore INSTANCE = new PlaybackDataStore();

    /**
     * Volatile because it is set and read on different threads without locking.
     */
    private volatile ShowModel playedShow;

    public static PlaybackDataStore getInstance() {
        return INSTANCE;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public void setPlayedShow(ShowModel playedShow) {
        this.playedShow = playedShow;
    }

    public boolean isPlayedShowLive() {
        // Read once into a local so the null check and isLive see the same show, even if another
        // thread sets a new one in between.
        ShowModel show = playedShow;
        return show != null && show.isLive();
    }

    /**
     * Read on every call, so a changed setting applies to the next reconnect. It is true when
     * never set.
     */
    public boolean shouldAutoReconnectOverCellular() {
        return PreferenceManager.getDefaultSharedPreferences(SollavoApplication.getAppContext())
                .getBoolean(AUTO_RECONNECT_OVER_CELLULAR_KEY, true);
    }
}
