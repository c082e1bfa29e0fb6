// Stand-in for the support library's MediaRouter (mediarouter-v7): it is not served here and no
// cast device exists. Own code, written from this project's callers.
package android.support.v7.media;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Two routes: the phone's own first, then one cast device. Selecting the device connects a cast
 * session through the app's CastContext; unselecting (or selecting the phone) disconnects it.
 */
public class MediaRouter {

    private static MediaRouter instance;

    private final Context appContext;
    private final RouteInfo deviceRoute = new RouteInfo();
    private final List<RouteInfo> routes = Collections.unmodifiableList(Arrays.asList(new RouteInfo(), deviceRoute));

    private MediaRouter(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Unlike the support library, which throws off the main thread, this stub checks no calling
     * thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new MediaRouter(appContext);
        }
        return instance;
    }

    public List<RouteInfo> getRoutes() {
        return routes;
    }

    public void selectRoute(RouteInfo route) {
        if (route == deviceRoute) {
            CastContext.getSharedInstance(appContext).getSessionManager().connectDevice();
        } else {
            unselect(0);
        }
    }

    public void unselect(int reason) {
        CastContext.getSharedInstance(appContext).getSessionManager().endCurrentSession(true);
    }

    /**
     * A route that media can play on.
     */
    public static class RouteInfo {

        RouteInfo() {
        }
    }
}
