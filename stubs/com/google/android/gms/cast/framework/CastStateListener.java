// Stand-in for the Google Cast framework's CastStateListener: the served play-services-cast-framework
// lacks members that PlaybackService calls and no cast device exists here. Own code, written
// from this project's callers.
package com.google.android.gms.cast.framework;

/**
 * Hears the cast connection state (a CastState constant).
 */
public interface CastStateListener {

    void onCastStateChanged(int newState);
}
