package com.sollavo.core.player;

import android.content.Context;
import android.media.MediaPlayer;

import com.sollavo.core.utils.Logger;

import java.io.IOException;

/**
 * PlayerWrapper over android.media.MediaPlayer. While the network is away it shows itself as
 * buffering (PREPARING) and reports its errors that way instead of as ERROR.
 */
public class NativePlayerWrapper extends PlayerWrapper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Created once per wrapper; release() frees it, and the class never makes a new one.
     */
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    /* MediaPlayer may be asked for position, duration or a seek only once prepared. */
    private boolean prepared;
    private boolean bufferingOnLooseConnection;

    /**
     * The wrapper itself hears prepared, completion and error, so each of these turns into a state
     * change.
     */
    public NativePlayerWrapper(Context context) {
        super(context);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void prepareAsync() {
        // Cleared first, so position, duration and seeks are refused until onPrepared.
        prepared = false;
        // Reported before the call, so the listener sees PREPARING even when an error follows at
        // once.
        setState(State.PREPARING);
        try {
            mediaPlayer.setDataSource(getDataSource());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An unopenable source goes through reportError, so it shows as buffering while the
            // network is away.
            Logger.logE("NativePlayerWrapper: cannot open " + getDataSource() + ": " + e);
            reportError(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the states are reported, so a listener reacting to PREPARED may already seek
        // or ask the duration.
        prepared = true;
        setState(State.PREPARED);
        mp.start();
        setState(State.STARTED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(State.PLAYBACK_COMPLETE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // From here getPosition and getDuration give -1 and seeks are ignored until the next
        // prepare.
        prepared = false;
        reportError("MediaPlayer error " + what + "/" + extra);
        // Handled: MediaPlayer must not report a completion after it.
        return true;
    }

    private void reportError(String message) {
        // Either flag is enough to treat the error as a network gap.
        if (internetLost || bufferingOnLooseConnection) {
            setState(State.PREPARING);
        } else {
            setState(State.ERROR, message);
        }
    }

    /**
     * Shows the player as buffering while the network is away.
     */
    public void bufferingOnLooseConnection() {
        bufferingOnLooseConnection = true;
        // Checked so that an already buffering player does not tell the listener again.
        if (getState() != State.PREPARING) {
            setState(State.PREPARING);
        }
    }

    public void internetGain() {
        // Clears only this flag; internetLost is set apart through setInternetLost.
        bufferingOnLooseConnection = false;
    }

    @Override
    public void start() {
        mediaPlayer.start();
        setState(State.STARTED);
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
        setState(State.PAUSED);
    }

    /**
     * Resets rather than stops MediaPlayer: that is valid in every state, also while preparing,
     * and a stopped player is always prepared anew.
     */
    @Override
    public void stop() {
        prepared = false;
        mediaPlayer.reset();
        setState(State.STOPPED);
    }

    @Override
    public void reset() {
        prepared = false;
        mediaPlayer.reset();
        // The listener hears IDLE only on a real change.
        if (getState() != State.IDLE) {
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getPosition() {
        // -1 stands for "not known yet", also after an error or reset.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    @Override
    public void setPosition(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        }
    }

    @Override
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    @Override
    protected void applyVolume(float volume) {
        // The same volume on both channels.
        mediaPlayer.setVolume(volume, volume);
    }
}
