/*
 * Drives playback on a cast receiver through whatever session the SessionManager reports as
 * connected. The session is looked up again in every call, so once it drops, commands do nothing
 * or set ERROR. prepareAsync defers the load to the main looper, and stop, reset and release
 * cancel that pending load. Play state, position and volume are read from the session, with false,
 * 0 and the base volume as fallbacks when no session is connected.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.sollavo.core.utils.Logger;

/**
 * Plays on the cast device of the session manager's connected session; play state, position and
 * volume live on the device.
 */
public class CastPlayerWrapper extends PlayerWrapper {

    private final SessionManager sessionManager;
    /**
     * Main-looper handler that carries only the deferred load, so clearing all its callbacks
     * cancels exactly that load.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CastPlayerWrapper(Context context, SessionManager sessionManager) {
        super(context);
        this.sessionManager = sessionManager;
    }

    /**
     * The connected cast session, or null.
     */
    private CastSession getSession() {
        // Null when there is no manager, no cast session, or a session that is not connected.
        CastSession session = (sessionManager != null) ? sessionManager.getCurrentCastSession() : null;
        return (session != null && session.isConnected()) ? session : null;
    }

    /**
     * Goes PREPARING, then (posted to the main looper) loads the data source on the device, which
     * starts it: PREPARED, then STARTED.
     */
    @Override
    public void prepareAsync() {
        setState(State.PREPARING);
        // Captured so the posted load can tell whether the data source changed in the meantime.
        final String url = getDataSource();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Skips a stale load: if stop or reset moved the state on, or another source was
                // set and prepared (URL A posted, then B), the run for A sees a different source
                // and returns.
                if (getState() != State.PREPARING || !TextUtils.equals(url, getDataSource())) {
                    return;
                }
                CastSession session = getSession();
                if (session == null) {
                    Logger.logE("CastPlayerWrapper: no connected cast session to play " + url);
                    setState(State.ERROR, "No connected cast session");
                    return;
                }
                Logger.logD("CastPlayerWrapper: loading " + url);
                session.load(url);
                // Both states are reported back to back, because loading on the device also starts
                // playback.
                setState(State.PREPARED);
                setState(State.STARTED);
            }
        });
    }

    @Override
    public void start() {
        CastSession session = getSession();
        if (session == null) {
            setState(State.ERROR, "No connected cast session");
            return;
        }
        session.play();
        setState(State.STARTED);
    }

    @Override
    public void pause() {
        CastSession session = getSession();
        if (session != null) {
            session.pause();
        }
        // PAUSED is reported even when no session is connected.
        setState(State.PAUSED);
    }

    @Override
    public void stop() {
        stopDevice();
        setState(State.STOPPED);
    }

    @Override
    public void reset() {
        stopDevice();
        setState(State.IDLE);
    }

    /**
     * Drops a pending load and stops what the device plays.
     */
    private void stopDevice() {
        // A null token removes every pending callback and message, including the posted load.
        handler.removeCallbacksAndMessages(null);
        CastSession session = getSession();
        if (session != null) {
            session.stop();
        }
    }

    @Override
    public void release() {
        // Drops only the pending load; the device keeps playing whatever it has.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean isPlaying() {
        CastSession session = getSession();
        return session != null && session.isPlaying();
    }

    @Override
    public int getPosition() {
        CastSession session = getSession();
        // The session's position is narrowed to int; 0 without a session.
        return (session != null) ? (int) session.getPosition() : 0;
    }

    @Override
    public void setPosition(int msec) {
        CastSession session = getSession();
        if (session != null) {
            session.seek(msec);
        }
    }

    /**
     * The device does not know the stream's length.
     */
    @Override
    public int getDuration() {
        // The same value ExoPlayerWrapper returns when the duration is unset.
        return -1;
    }

    @Override
    protected void applyVolume(float volume) {
        CastSession session = getSession();
        if (session != null) {
            session.setVolume(volume);
        }
    }

    @Override
    public float getVolume() {
        CastSession session = getSession();
        return (session != null) ? session.getVolume() : super.getVolume();
    }
}
