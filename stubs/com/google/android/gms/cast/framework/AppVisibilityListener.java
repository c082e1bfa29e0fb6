// Stand-in for the Google Cast framework's AppVisibilityListener: the served play-services-cast-framework
// lacks members that PlaybackService calls and no cast device exists here. Own code, written
// from this project's callers.
package com.google.android.gms.cast.framework;

/**
 * Hears the app entering the foreground or the background.
 */
public interface AppVisibilityListener {

    void onAppEnteredForeground();

    void onAppEnteredBackground();
}
