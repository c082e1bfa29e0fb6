package com.sollavo.core.player;

import android.content.Context;
import android.media.AudioManager;

/**
 * Common base of the players that PlaybackService drives: holds the state, the data source, the
 * volume and the listener that hears every state change.
 */
public abstract class PlayerWrapper {

    /**
     * Every change, repeated ones included, goes to the listener; a subclass that wants no repeat
     * checks getState first.
     */
    public enum State {
        IDLE,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETE,
        ERROR,
        REDIRECT
    }

    public interface StateListener {
        void onStateChanged(PlayerWrapper playerWrapper, State state, String extra);
    }

    protected final Context context;
    private StateListener stateListener;
    private State state = State.IDLE;
    private String dataSource;
    private float volume = 1f;
    /**
     * Read by subclasses when they decide how to report an error.
     */
    protected boolean internetLost;

    protected PlayerWrapper(Context context) {
        this.context = context;
    }

    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        setState(state, null);
    }

    /**
     * Records the state and tells the listener, with the player's extra text where it gives one.
     */
    protected void setState(State state, String extra) {
        // Recorded before the listener runs, so getState inside the listener gives the new state.
        this.state = state;
        // Read once, so a listener removed meanwhile cannot be cleared between the check and the
        // call.
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onStateChanged(this, state, extra);
        }
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Prepares the data source and starts playing once it is prepared.
     */
    public abstract void prepareAsync();

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    /**
     * A stop that the service forces; players with nothing special to do simply stop.
     */
    public void forcedStop() {
        stop();
    }

    public abstract void reset();

    public abstract void release();

    public abstract boolean isPlaying();

    public abstract int getPosition();

    public abstract void setPosition(int msec);

    public abstract int getDuration();

    /**
     * Applies a 0.0-1.0 volume to the player itself.
     */
    protected abstract void applyVolume(float volume);

    /**
     * Sets the player's volume (0.0-1.0); with influenceSystemVolume the system music volume is
     * moved to match.
     */
    public void setVolume(float volume, boolean influenceSystemVolume) {
        this.volume = volume;
        applyVolume(volume);
        if (influenceSystemVolume) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Example: volume 0.5 with a maximum of 15 gives round(7.5) = 8; flags 0 show no
            // volume UI.
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * max), 0);
        }
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Switches the running player to a new URL.
     */
    public void changePlayedUrl(String url) {
        // Reset comes first, so the new source is set on a cleared player.
        reset();
        setDataSource(url);
        prepareAsync();
    }

    public void setInternetLost(boolean internetLost) {
        this.internetLost = internetLost;
    }
}
