// Stand-in for the Google Cast framework's CastSession: the served play-services-cast-framework
// lacks members that PlaybackService calls and no cast device exists here. Own code, written
// from this project's callers; the device members are the ones CastPlayerWrapper uses.
package com.google.android.gms.cast.framework;

import android.os.SystemClock;

/**
 * A session with the stand-in cast device. The device keeps the URL it was told to play, whether
 * it plays, its position (advancing with elapsed time while playing) and its volume (0.0-1.0).
 */
public class CastSession {

    private boolean connected;
    private String url;
    private boolean playing;
    private long position;
    private long positionSetAt;
    private float volume = 1f;

    CastSession() {
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Loads the URL and plays it from the start.
     */
    public void load(String url) {
        this.url = url;
        position = 0;
        positionSetAt = SystemClock.elapsedRealtime();
        playing = true;
    }

    public String getUrl() {
        return url;
    }

    public void play() {
        if (!playing && url != null) {
            positionSetAt = SystemClock.elapsedRealtime();
            playing = true;
        }
    }

    public void pause() {
        position = getPosition();
        playing = false;
    }

    /**
     * Stops and unloads what was played.
     */
    public void stop() {
        playing = false;
        url = null;
        position = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * The position in ms.
     */
    public long getPosition() {
        return playing ? position + SystemClock.elapsedRealtime() - positionSetAt : position;
    }

    public void seek(long positionMs) {
        position = positionMs;
        positionSetAt = SystemClock.elapsedRealtime();
    }

    /**
     * Volume is a float here; the Cast framework's CastSession uses a double, and its setVolume
     * declares IOException.
     */
    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
