/*
 * Maps ExoPlayer's playback-state and is-playing callbacks onto the PlayerWrapper states.
 * prepareAsync sets the media and playWhenReady, then the listener methods report buffering as
 * PREPARING and the first real playback as PREPARED followed by STARTED. prepareAsync and reset
 * clear the prepared flag, so each preparation reports PREPARED once. Position and duration reads
 * are run on the player's looper, so other threads can call them.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.sollavo.core.utils.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * PlayerWrapper over ExoPlayer, created and driven on the main looper. The media source is
 * inferred from the URL (HLS for .m3u8). Errors are always reported as ERROR: the service's
 * reconnect of ExoPlayer streams relies on them.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements Player.Listener {

    private final ExoPlayer player;

    /* PREPARED is reported once per prepareAsync, before the first STARTED. */
    private boolean prepared;

    public ExoPlayerWrapper(Context context) {
        super(context);
        // Bound to the main looper; ExoPlayer must be called on its application looper, which
        // onPlayerThread relies on.
        player = new ExoPlayer.Builder(context).setLooper(Looper.getMainLooper()).build();
        player.addListener(this);
    }

    @Override
    public void prepareAsync() {
        // Cleared before PREPARING so that updateState reports PREPARED again for the new source.
        prepared = false;
        setState(State.PREPARING);
        player.setMediaItem(MediaItem.fromUri(getDataSource()));
        // With playWhenReady the player starts by itself once ready; start is not needed after
        // prepare.
        player.setPlayWhenReady(true);
        player.prepare();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // ENDED goes straight to PLAYBACK_COMPLETE; every other state goes through updateState.
        if (playbackState == Player.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE);
        } else {
            updateState();
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        updateState();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Logger.logE("ExoPlayerWrapper: " + error.getMessage());
        setState(State.ERROR, error.getMessage());
    }

    private void updateState() {
        // Buffering while meant to play shows as PREPARING. A rebuffer during playback goes
        // STARTED, then PREPARING, then STARTED again once isPlaying turns true. The guard avoids
        // repeating the same state.
        if (player.getPlaybackState() == Player.STATE_BUFFERING && player.getPlayWhenReady()) {
            if (getState() != State.PREPARING) {
                setState(State.PREPARING);
            }
        } else if (player.isPlaying() && getState() != State.STARTED) {
            if (!prepared) {
                prepared = true;
                setState(State.PREPARED);
            }
            setState(State.STARTED);
        }
    }

    @Override
    public void start() {
        // Sets no state itself; onIsPlayingChanged reports STARTED once playback actually resumes.
        player.play();
    }

    @Override
    public void pause() {
        player.pause();
        setState(State.PAUSED);
    }

    @Override
    public void stop() {
        player.stop();
        setState(State.STOPPED);
    }

    @Override
    public void reset() {
        prepared = false;
        player.stop();
        player.clearMediaItems();
        // The guard keeps an already idle wrapper from announcing IDLE again.
        if (getState() != State.IDLE) {
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        player.release();
    }

    /**
     * Like MediaPlayer's: a started player stays playing while it rebuffers.
     */
    @Override
    public boolean isPlaying() {
        int playbackState = player.getPlaybackState();
        // The prepared check keeps this false until the first PREPARED of the current preparation.
        return prepared && player.getPlayWhenReady()
                && (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING);
    }

    @Override
    public int getPosition() {
        return onPlayerThread(() -> (int) player.getCurrentPosition());
    }

    @Override
    public void setPosition(int msec) {
        player.seekTo(msec);
    }

    @Override
    public int getDuration() {
        // A duration the player does not know, such as a live stream's, becomes -1.
        return onPlayerThread(() -> player.getDuration() == C.TIME_UNSET ? -1 : (int) player.getDuration());
    }

    /**
     * Reads the player on its looper: PlaybackService also asks from its position-saving timer
     * thread. -1 when the looper does not answer within a second.
     */
    private int onPlayerThread(Callable<Integer> read) {
        FutureTask<Integer> task = new FutureTask<>(read);
        // On the player's own looper the read runs inline; posting it and then waiting would block
        // the looper that must run it.
        if (Looper.myLooper() == player.getApplicationLooper()) {
            task.run();
        } else {
            new Handler(player.getApplicationLooper()).post(task);
        }
        try {
            // Waits at most one second; a timeout, interruption or failed read gives -1.
            return task.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    protected void applyVolume(float volume) {
        player.setVolume(volume);
    }
}
