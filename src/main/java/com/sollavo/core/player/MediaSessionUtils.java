/*
 * Wraps one MediaSessionCompat, created in the constructor and released by onDestroy. Outward,
 * onStateChanged maps PlayerWrapper states to PlaybackStateCompat codes, and callManageMetadata
 * publishes a title and artwork. Inward, the session callback turns transport commands into
 * PlaybackService intents and picks resume over play when the service reports itself paused. The
 * Android Auto flag changes only how a stop is shown.
 */
package com.sollavo.core.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.utils.Logger;

/**
 * Owns the service's media session: publishes the playback state and metadata to the system, a
 * car or a headset, and turns their commands into PlaybackService start intents, so they take the
 * same code paths as the app.
 */
public class MediaSessionUtils {

    /**
     * The same actions are advertised with every state, so controllers keep all their buttons
     * whatever the state.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY
            | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    private final Context context;
    private final MediaSessionCompat mMediaSession;
    /**
     * Set through setAndroidAutoPlay and read only by onStop.
     */
    private boolean androidAutoPlay;

    /* Whether the metadata was published for a connected car (set by PlaybackService). */
    public boolean menegedMetadata;

    public MediaSessionUtils(Context context) {
        this.context = context;
        mMediaSession = new MediaSessionCompat(context, "Sollavo");
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                PlaybackService service = PlaybackService.getInstance();
                // With no running service this counts as not paused and sends ACTION_PLAY.
                boolean paused = service != null && service.getIsPaused();
                startService(paused ? PlaybackService.ACTION_RESUME : PlaybackService.ACTION_PLAY);
            }

            @Override
            public void onPause() {
                startService(PlaybackService.ACTION_PAUSE);
            }

            @Override
            public void onStop() {
                startService(PlaybackService.ACTION_STOP);
            }

            @Override
            public void onSkipToNext() {
                startService(PlaybackService.ACTION_SKIP_TO_NEXT);
            }

            @Override
            public void onSkipToPrevious() {
                startService(PlaybackService.ACTION_SKIP_TO_PREVIOUS);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // Stations not loaded yet give an empty array, so nothing matches and the warning
                // is logged. The getStationsInfo call also starts a load, so a later command can
                // succeed.
                for (StationInfo station : SollavoDataStore.getInstance().getStationsInfo()) {
                    if (station.getId().equals(mediaId)) {
                        // Starts the station as a play request carrying its URL, its stream type
                        // value and the continuous-notification flag.
                        context.startService(new Intent(context, PlaybackService.class)
                                .setAction(PlaybackService.ACTION_PLAY)
                                .putExtra(PlaybackService.STREAM_URL_KEY, station.getStreamUrl())
                                .putExtra(PlaybackService.STREAM_TYPE_KEY, station.getStreamType().value)
                                .putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, true));
                        // The first station with a matching id wins.
                        return;
                    }
                }
                Logger.logW("MediaSessionUtils: no station with id " + mediaId);
            }
        });
    }

    private void startService(String action) {
        // The intent carries only the action, no stream extras.
        context.startService(new Intent(context, PlaybackService.class).setAction(action));
    }

    /**
     * The session token, which PlaybackService hands to Android Auto's media browser.
     */
    public MediaSessionCompat.Token useForAndroidAuto() {
        return mMediaSession.getSessionToken();
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        mMediaSession.setSessionActivity(pendingIntent);
    }

    public void setParams(Bundle extras) {
        mMediaSession.setExtras(extras);
    }

    public MediaSessionCompat getmMediaSession() {
        return mMediaSession;
    }

    public void setAndroidAutoPlay(boolean androidAutoPlay) {
        this.androidAutoPlay = androidAutoPlay;
    }

    /**
     * Publishes the state and makes the session active or inactive.
     */
    public void onStateChanged(PlayerWrapper.State state, boolean active) {
        // Sets activation first, then publishes the state.
        mMediaSession.setActive(active);
        onStateChanged(state);
    }

    /**
     * Publishes the playback state mapped from the player's state.
     */
    public void onStateChanged(PlayerWrapper.State state) {
        int sessionState;
        // PREPARING and PREPARED both show as buffering, because the audio has not begun yet.
        switch (state) {
            case STARTED:
                sessionState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case PREPARING:
            case PREPARED:
                sessionState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case PAUSED:
                sessionState = PlaybackStateCompat.STATE_PAUSED;
                break;
            case IDLE:
            case STOPPED:
            case PLAYBACK_COMPLETE:
                sessionState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case ERROR:
                sessionState = PlaybackStateCompat.STATE_ERROR;
                break;
            // Any state not listed above is shown as none.
            default:
                sessionState = PlaybackStateCompat.STATE_NONE;
                break;
        }
        // The position is published as unknown, at normal speed 1.
        mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(sessionState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    /**
     * Called when a play starts: activates the session and publishes the played show. The state
     * itself follows from the player through onStateChanged.
     */
    public void onPlay() {
        // Publishes the metadata at once; the play state arrives separately from the player.
        mMediaSession.setActive(true);
        callManageMetadata();
    }

    public void onPause() {
        // Publishes the pause without changing whether the session is active.
        onStateChanged(PlayerWrapper.State.PAUSED);
    }

    /**
     * Publishes the stop; in a car as PAUSED, so the station keeps its play button. The session
     * stays active across a station switch.
     */
    public void onStop(boolean isStationSwitching) {
        // In a car a stop is shown as PAUSED, so the car keeps offering play for the station.
        onStateChanged(androidAutoPlay ? PlayerWrapper.State.PAUSED : PlayerWrapper.State.STOPPED);
        // During a station switch the session stays active, so controls do not vanish between
        // stations.
        if (!isStationSwitching) {
            mMediaSession.setActive(false);
        }
    }

    public void onDestroy() {
        mMediaSession.setActive(false);
        // Released after deactivation; this object must not be used afterwards.
        mMediaSession.release();
    }

    /**
     * Publishes the title of the played show (else the current one) with the station logo.
     */
    public void callManageMetadata() {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        if (show == null) {
            // getCurrentShow may only start a load and return null on the first call; then the app
            // name is used as the title.
            show = SollavoDataStore.getInstance().getCurrentShow();
        }
        mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                        show != null ? show.getName() : context.getString(R.string.app_name))
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_station))
                .build());
    }

    /**
     * Names a KeyEvent action for logs; any other code comes back as its number, for example 5 as
     * "5".
     */
    public static String actionToString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case KeyEvent.ACTION_UP:
                return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE:
                return "ACTION_MULTIPLE";
            default:
                return Integer.toString(action);
        }
    }

    public static String keyCodeToString(int keyCode) {
        // Hands the key code to the platform's own naming.
        return KeyEvent.keyCodeToString(keyCode);
    }
}
