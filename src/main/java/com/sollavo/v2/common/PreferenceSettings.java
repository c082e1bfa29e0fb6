package com.sollavo.v2.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored settings and playback memory (default shared preferences): saved positions and
 * the finished flag per stream URL, the last played on-demand show, the recent posts, and the
 * "switch by shows" setting that skip uses.
 */
public class PreferenceSettings {

    /**
     * User setting: skip walks the shows (true) or the podcast posts (false, the default).
     */
    public static final String SWITCH_BY_SHOWS_KEY = "switch_by_shows";
    private static final String LAST_PLAYED_SHOW_KEY = "last_played_show";
    private static final String RECENT_POSTS_KEY = "recent_posts";
    /**
     * Per-stream keys are prefix plus URL; a URL u is stored under "position:u" and "finished:u".
     */
    private static final String POSITION_KEY = "position:";
    private static final String FINISHED_KEY = "finished:";
    /**
     * The recent list never holds more than this many posts.
     */
    private static final int MAX_RECENT_POSTS = 20;

    private static PreferenceSettings instance;

    private PreferenceSettings() {
    }

    /* Read anew each time, so that they are always those of the running application. */
    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(SollavoApplication.getAppContext());
    }

    /**
     * Synchronized, so callers on different threads get the same single instance.
     */
    public static synchronized PreferenceSettings getInstance() {
        if (instance == null) {
            instance = new PreferenceSettings();
        }
        return instance;
    }

    public boolean getSwitchByShows() {
        return preferences().getBoolean(SWITCH_BY_SHOWS_KEY, false);
    }

    /**
     * Puts the post first in the recent list (once), keeping the latest MAX_RECENT_POSTS.
     */
    public void writePostToRecentList(PostModel post) {
        String postJson = post.toJson().toString();
        // The new post is first; older entries follow in their stored order.
        JSONArray recent = new JSONArray().put(post.toJson());
        try {
            JSONArray old = new JSONArray(preferences().getString(RECENT_POSTS_KEY, "[]"));
            // Stops at MAX_RECENT_POSTS; with 20 stored and a new post not among them, the last
            // stored one drops out.
            for (int i = 0; i < old.length() && recent.length() < MAX_RECENT_POSTS; i++) {
                // A stored entry counts as this post only when its JSON text is identical.
                if (!old.getJSONObject(i).toString().equals(postJson)) {
                    recent.put(old.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            // Entries copied before the failure are kept, the rest are lost when the list is
            // written back.
            Logger.logE("PreferenceSettings: recent posts unreadable, starting anew: " + e);
        }
        preferences().edit().putString(RECENT_POSTS_KEY, recent.toString()).apply();
    }

    /**
     * The last played on-demand show, null when none is stored.
     */
    public PodcastOnlyModel getLastPlayedShow() {
        String stored = preferences().getString(LAST_PLAYED_SHOW_KEY, null);
        if (stored == null) {
            return null;
        }
        try {
            // An unreadable value stays stored; each read logs and gives null again.
            return new PodcastOnlyModel(new JSONObject(stored));
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: last played show unreadable: " + e);
            return null;
        }
    }

    public void saveShow(PodcastOnlyModel show) {
        preferences().edit().putString(LAST_PLAYED_SHOW_KEY, show.toJson().toString()).apply();
    }

    /**
     * The saved position (ms) of a stream, 0 when none.
     */
    public int getShowPosition(String url) {
        // A saved 0 and no saved position read the same.
        return preferences().getInt(POSITION_KEY + url, 0);
    }

    /**
     * Saves the position (ms) of a stream; a show being listened to again is no longer finished.
     * The duration is not needed to restore it.
     */
    public void saveShowPosition(String url, int position, int duration) {
        // Clearing the finished flag here means any saved position marks the show as not finished.
        preferences().edit()
                .putInt(POSITION_KEY + url, position)
                .putBoolean(FINISHED_KEY + url, false)
                .apply();
    }

    public void removeShowPosition(String url) {
        // The finished flag is kept.
        preferences().edit().remove(POSITION_KEY + url).apply();
    }

    public void setShowFinished(String url, boolean isFinished) {
        preferences().edit().putBoolean(FINISHED_KEY + url, isFinished).apply();
    }
}
