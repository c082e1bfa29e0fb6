// Stand-in for the Google Cast framework's CastContext: the served play-services-cast-framework
// lacks members that PlaybackService calls and no cast device exists here. Own code, written
// from this project's callers.
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The shared cast entry point of an application: holds its SessionManager. A new application
 * context (as each Robolectric test makes) gets a fresh instance. It counts the application's
 * started activities to tell the visibility listeners when the app enters or leaves the foreground.
 */
public class CastContext {

    private static CastContext instance;

    private final Context appContext;
    private final SessionManager sessionManager = new SessionManager();
    private final List<AppVisibilityListener> visibilityListeners = new ArrayList<>();
    private int startedActivities;

    private CastContext(Context appContext) {
        this.appContext = appContext;
        ((Application) appContext).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    for (AppVisibilityListener listener : new ArrayList<>(visibilityListeners)) {
                        listener.onAppEnteredForeground();
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--startedActivities == 0) {
                    for (AppVisibilityListener listener : new ArrayList<>(visibilityListeners)) {
                        listener.onAppEnteredBackground();
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Unlike the Cast framework, whose getSharedInstance throws IllegalStateException off the main
     * thread, this stub checks no thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new CastContext(appContext);
        }
        return instance;
    }

    public void addAppVisibilityListener(AppVisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
