// Stand-in for the Google Cast framework's CastState: the served play-services-cast-framework
// lacks members that PlaybackService calls and no cast device exists here. Own code, written
// from this project's callers.
package com.google.android.gms.cast.framework;

/**
 * Cast connection states that a CastStateListener hears.
 */
public final class CastState {

    public static final int NO_DEVICES_AVAILABLE = 1;
    public static final int NOT_CONNECTED = 2;
    public static final int CONNECTING = 3;
    public static final int CONNECTED = 4;

    private CastState() {
    }
}
