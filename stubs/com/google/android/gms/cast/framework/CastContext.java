// Stand-in for the Google Cast framework's CastContext: the served play-services-cast-framework
// lacks members that PlaybackService calls and no cast device exists here. Own code, written
// from this project's callers.
package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * The shared cast entry point of an application: holds its SessionManager. A new application
 * context (as each Robolectric test makes) gets a fresh instance.
 */
public class CastContext {

    private static CastContext instance;

    private final Context appContext;
    private final SessionManager sessionManager = new SessionManager();

    private CastContext(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new CastContext(appContext);
        }
        return instance;
    }

    /**
     * The stand-in does not track app visibility, so the listener is never called.
     */
    public void addAppVisibilityListener(AppVisibilityListener listener) {
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
