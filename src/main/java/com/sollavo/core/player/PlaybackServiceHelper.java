package com.sollavo.core.player;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;

/**
 * Starts and stops PlaybackService with its start intents, and tells what the running service is
 * doing.
 */
public final class PlaybackServiceHelper {

    private static String lastAction = "";

    private PlaybackServiceHelper() {
    }

    /**
     * Records the show as the played one and starts the service playing it (its preroll first).
     */
    public static void play(Context context, ShowModel show) {
        // Stored first, so requests built from the played show, such as OnPlayRequest, find this
        // one.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        // Recorded before the service starts, so getLastAction shows it at once.
        setLastAction(PlaybackService.ACTION_PLAY);
        Intent intent = new Intent(context, PlaybackService.class)
                .setAction(PlaybackService.ACTION_PLAY)
                .putExtra(PlaybackService.STREAM_URL_KEY, show.getStreamUrl())
                .putExtra(PlaybackService.STREAM_TYPE_KEY, show.getStreamType().value)
                .putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, show.isLive());
        // The service takes any preroll URL it is given, even an empty one, as a preroll to play.
        if (!TextUtils.isEmpty(show.getPrerollUrl())) {
            intent.putExtra(PlaybackService.PREROLL_URL_KEY, show.getPrerollUrl())
                    .putExtra(PlaybackService.PREROLL_TYPE_KEY, show.getPrerollUrlType().value);
        }
        context.startService(intent);
    }

    public static void stop(Context context, boolean isStationSwitch) {
        setLastAction(PlaybackService.ACTION_STOP);
        // The service reads the flag under the key "isStationSwitch".
        context.startService(new Intent(context, PlaybackService.class)
                .setAction(PlaybackService.ACTION_STOP)
                .putExtra("isStationSwitch", isStationSwitch));
    }

    public static void setLastAction(String action) {
        // Null is kept as "", so getLastAction never gives null.
        lastAction = action == null ? "" : action;
    }

    /**
     * The last play or stop action asked for; "" before any.
     */
    public static String getLastAction() {
        return lastAction;
    }

    public static boolean isPlaying() {
        PlaybackService service = PlaybackService.getInstance();
        // False while no service instance exists.
        return service != null && service.getPlaybackState() == PlaybackService.PlaybackState.PLAYING;
    }

    public static boolean isBuffering() {
        PlaybackService service = PlaybackService.getInstance();
        return service != null && service.getPlaybackState() == PlaybackService.PlaybackState.LOADING;
    }
}
