/*
 * Drives PlaybackService the way a media browser client and a cast route would. In the first test
 * the browser binds, asks for a root and its children, then plays a station through the media
 * session's own callback. The cast tests switch routes on the MediaRouter and check which player
 * wrapper runs and whether the cast session survives the app going to the background. Each test
 * relies on ServiceTestBase for the created service, the local backend on port 8089 and the
 * broadcast states. It uses deliverStarted to hand on start intents that the service sends to
 * itself after a route change or a media id request.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.PlaybackService.PlaybackState.INITIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.ResultCatcher;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.activities.TabsBaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

/** Android Auto's media browser and Chromecast, as the car and the cast route drive the service. */
public class AutoAndCastTest extends ServiceTestBase {

    @Test
    public void androidAutoBrowsesTheStationsAndPlaysOneThroughTheSession() {
        assertNotNull(service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        // An unlisted package gets a null root, so only the listed package's root below is used to
        // load children.
        assertNull(service.onGetRoot("com.example.unknown", 10999, null));
        MediaBrowserServiceCompat.BrowserRoot root =
                service.onGetRoot("com.google.android.projection.gearhead", 10998, null);
        // Waits until the data store holds both stations of the sample data, so onLoadChildren
        // below lists them rather than running ahead of the backend's answer.
        waitFor(() -> SollavoDataStore.getInstance().getStationsInfo().length == 2);
        ResultCatcher<List<MediaBrowserCompat.MediaItem>> result = new ResultCatcher<>();
        service.onLoadChildren(root.getRootId(), result);
        // Index 1 is the second station; the test expects it to have a title, be playable and have
        // an icon URI that ends at a drawable resource.
        MediaBrowserCompat.MediaItem talk = result.sent.get(1);
        assertEquals("Sollavo Talk", talk.getDescription().getTitle());
        assertTrue(talk.isPlayable());
        assertTrue(talk.getDescription().getIconUri().toString().endsWith("/drawable/logo_station"));

        // The framework callback sits two levels down: the compat session's MediaSession holds a
        // handler object whose own mCallback field is the MediaSession.Callback a browser client
        // invokes, so reflection reaches it the same way.
        MediaSessionUtils session = field(service, "mMediaSessionUtils");
        Object handler = field(session.getmMediaSession().getMediaSession(), "mCallback");
        MediaSession.Callback callback = field(handler, "mCallback");
        callback.onPlayFromMediaId(talk.getMediaId(), null);
        // Playing from a media id makes the service start itself; deliverStarted passes that
        // intent on, after which the backend log is expected to show the tone file requested with
        // station=talk.
        deliverStarted();
        waitFor(() -> service.isPlaying());
        assertTrue(backendLog().contains("/media/tone.wav {station=talk}"));
    }

    @Test
    public void castTakesOverThePlayedShowAndAStopInTheBackgroundEndsTheSession() {
        ShowModel show = show("Cast", LONG + "?cast", true);
        playShow(show);
        MediaRouter router = MediaRouter.getInstance(app);
        // Route 1 is the cast device in the router's two-route list; selecting it connects a cast
        // session, and local playback is expected to stop until the service's own start intent is
        // delivered.
        router.selectRoute(router.getRoutes().get(1));
        assertFalse(service.isPlaying());
        deliverStarted();
        waitFor(() -> service.isPlaying());
        assertTrue(wrapper() instanceof CastPlayerWrapper);
        CastSession session = CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession();
        assertEquals(show.getStreamUrl(), session.getUrl());

        // With the process reported as cached, the stop below arrives while the app counts as
        // background, and the test expects the cast session to be disconnected and the state back
        // at INITIAL.
        reportProcessInBackground();
        start(action(PlaybackService.ACTION_STOP));
        assertFalse(session.isConnected());
        assertEquals(INITIAL, lastState());
    }

    @Test
    public void leavingTheAppEndsAnIdleCastSessionButNotOneThatPlays() {
        MediaRouter router = MediaRouter.getInstance(app);
        router.selectRoute(router.getRoutes().get(1));
        // Selecting the device alone sets the service's wasConnectedToCast flag, before anything
        // is played.
        assertTrue(this.<Boolean>field(service, "wasConnectedToCast"));
        reportProcessInBackground();
        // Pausing and stopping the main activity while in the background ends a cast session that
        // plays nothing and clears the flag; the second half repeats this with a playing show and
        // expects the session to stay connected.
        Robolectric.buildActivity(TabsBaseActivity.class).setup().pause().stop();
        assertNull(CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession());
        assertFalse(this.<Boolean>field(service, "wasConnectedToCast"));

        playShow(show("Cast", LONG + "?cast", true));
        router.selectRoute(router.getRoutes().get(1));
        deliverStarted();
        waitFor(() -> service.isPlaying());
        Robolectric.buildActivity(TabsBaseActivity.class).setup().pause().stop();
        assertTrue(CastContext.getSharedInstance(app).getSessionManager().getCurrentCastSession().isConnected());
    }

    /**
     * Reports this app's own process at cached importance to the shadow ActivityManager, replacing
     * any process list set earlier, so a foreground check on the process sees the app as
     * background.
     */
    private void reportProcessInBackground() {
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }
}
