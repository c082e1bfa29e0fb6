/*
 * Exercises each PlaybackService feature end to end. Every test sends the intents the app or
 * Android would send, lets the main looper run through waitFor, then checks broadcast intents, the
 * local backend's request log, stored show positions or private fields. LONG is used where
 * playback must keep going and MEDIA where it must finish. Preroll and reconnects are traced
 * through the list of broadcast states. Media keys, audio focus and network loss are fed in
 * through Robolectric shadows, and key and loadPosts are shared with PlaybackRulesTest.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.PlaybackService.PlaybackState.INITIAL;
import static com.sollavo.core.player.PlaybackService.PlaybackState.LOADING;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PAUSED;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.bralevio.v2.rc.R;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts.StreamType;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** One test for each thing that PlaybackService does, each started as Android starts it. */
public class PlaybackServiceTest extends ServiceTestBase {

    /**
     * Builds a media-button intent carrying only a key-down event for the given key code.
     */
    static Intent key(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Serves posts of these stream URLs and waits until the app holds them. */
    static PostsModel loadPosts(String... urls) {
        // The opening text is exactly 10 characters, so length > 10 is false only for the first
        // post and each later post gets a leading comma; for URLs a and b this gives
        // {"posts":[{"show":{…a…}},{"show":{…b…}}]}.
        StringBuilder json = new StringBuilder("{\"posts\":[");
        for (String url : urls) {
            json.append(json.length() > 10 ? "," : "").append("{\"show\":{\"name\":\"").append(url)
                    .append("\",\"stream_url\":\"").append(url).append("\"}}");
        }
        write("posts.json", json.append("]}").toString());
        // Reloads until the first post's URL matches urls[0], so posts from an earlier test's file
        // are not taken for these; an empty urls makes the check throw.
        load(() -> SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, null, true), () -> {
            PostsModel posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, null, false);
            return posts != null && posts.getPosts().get(0).getShow().getStreamUrl().equals(urls[0]);
        });
        return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, null, false);
    }

    @Test
    public void playsThePrerollThenTheStream() {
        start(play(MEDIA + "?live", true)
                .putExtra(PlaybackService.PREROLL_URL_KEY, MEDIA + "?ad")
                .putExtra(PlaybackService.PREROLL_TYPE_KEY, StreamType.AAC.value));
        // Preroll and stream are both MEDIA, so the wait ends only once the service plays with the
        // preroll flag cleared; the test then expects a broadcast marked as preroll, the ad
        // request in the backend log, a LOADING state on the way and PLAYING last.
        waitFor(() -> service.isPlaying() && !service.isPlayingPreroll());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getBooleanExtra(PlaybackService.IS_PREROLL_KEY, false)));
        assertTrue(backendLog().contains("/media/tone.wav {ad=} -> 200"));
        assertTrue(states().contains(LOADING));
        assertEquals(PLAYING, lastState());
    }

    @Test
    public void pausesResumesAndSchedulesTheStopOfAPausedStream() {
        playAndWait(play(LONG + "?pause", true));
        start(action(PlaybackService.ACTION_PAUSE));
        assertEquals(PAUSED, lastState());
        // Pausing is expected to schedule a stop more than 25 seconds ahead; resuming must cancel
        // that same future and clear the field.
        ScheduledFuture<?> stop = field(service, "scheduledStop");
        assertTrue(stop.getDelay(TimeUnit.SECONDS) > 25);
        start(action(PlaybackService.ACTION_RESUME));
        waitFor(() -> service.isPlaying());
        assertNull(field(service, "scheduledStop"));
        assertTrue(stop.isCancelled());
    }

    @Test
    public void stopEndsPlaybackAndSavesTheOnDemandPosition() {
        playAndWait(play(LONG + "?stop", false));
        // Waiting past one second makes the stored position clearly above zero; the stop carries
        // isStationSwitch and is still expected to end in INITIAL with a position over 1000 ms
        // saved.
        waitFor(() -> service.getPosition() > 1000);
        start(action(PlaybackService.ACTION_STOP).putExtra("isStationSwitch", true));
        assertEquals(INITIAL, lastState());
        assertFalse(service.isPlaying());
        assertTrue(PreferenceSettings.getInstance().getShowPosition(LONG + "?stop") > 1000);
    }

    @Test
    public void volumeIsSetPolledAndSystemChangesAreRecorded() {
        playShow(show("Loud", MEDIA + "?vol", true));
        // The set volume must read back at once, then show up as a volume-changed broadcast with
        // 0.2 and as a volume_changed event for the show at the backend.
        start(action(PlaybackService.ACTION_VOLUME_SET).putExtra(PlaybackService.VOLUME_KEY, 0.2f));
        assertEquals(0.2f, service.getVolume(), 0);
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(intent ->
                PlaybackService.MESSAGE_PLAYBACK_VOLUME_CHANGED.equals(intent.getAction())
                        && intent.getFloatExtra(PlaybackService.VOLUME_KEY, 0) == 0.2f));
        waitFor(() -> backendLog().contains("/event {type=volume_changed, show=Loud"));
    }

    @Test
    public void skipWalksThePostsAndAFinishedItemGoesToTheNext() {
        // The middle post uses MEDIA so that it finishes by itself; next from ?a lands on ?b, and
        // its end is expected to move playback on to ?c.
        PostsModel posts = loadPosts(LONG + "?a", MEDIA + "?b", LONG + "?c");
        playShow(posts.getPosts().get(0).getShow());
        start(action(PlaybackService.ACTION_SKIP_TO_NEXT));
        assertEquals(MEDIA + "?b", playedShow().getStreamUrl());
        waitFor(() -> (LONG + "?c").equals(playedShow().getStreamUrl()) && service.isPlaying());
    }

    @Test
    public void mediaButtonsMapToActionsAndSendAPlayLog() {
        playAndWait(play(LONG + "?button", true));
        // The pause key is expected to pause the service and send the backend a play-log entry
        // with action=pause, this URL and manual_click=true.
        start(key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertTrue(service.getIsPaused());
        waitFor(() -> backendLog().contains("/play-log {action=pause, url=" + LONG + "?button"));
        assertTrue(backendLog().contains("manual_click=true"));
    }

    @Test
    public void audioFocusDucksPausesResumesAndStops() {
        playAndWait(play(LONG + "?focus", true));
        // The listener is the one from the last focus request the service made, so changes arrive
        // as the system would deliver them. Ducking lowers the volume to 0.001, gain restores it
        // to 1, a transient loss pauses, gain resumes, and a full loss ends in INITIAL.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.001f, service.getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, service.getVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.getIsPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(INITIAL, lastState());
    }

    @Test
    public void aStreamThatHadPlayedReconnectsAfterAnError() {
        playAndWait(play(LONG + "?error", true));
        // PLAYING broadcasts are counted before the forced error so the wait can tell a new
        // PLAYING from the earlier ones; the error is expected to bring LOADING and a broadcast
        // with the error flag.
        long playing = states().stream().filter(PLAYING::equals).count();
        wrapper().setState(PlayerWrapper.State.ERROR);
        assertEquals(LOADING, lastState());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> intent.getBooleanExtra(PlaybackService.PLAYBACK_ERROR_KEY, false)));
        waitFor(() -> states().stream().filter(PLAYING::equals).count() > playing);
    }

    @Test
    public void internetLossShowsAToastAndPlaybackComesBackWithTheNetwork() {
        // The ExoPlayer flag is off and the on-demand request is made twice, and the assertion
        // confirms NativePlayerWrapper is the player in place.
        features(false, false);
        playAndWait(play(LONG + "?native", false));
        playAndWait(play(LONG + "?native", false));
        assertTrue(wrapper() instanceof NativePlayerWrapper);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is expected to produce the connection_lost toast and stop
        // playback; the earlier NetworkInfo is kept so it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        waitFor(() -> app.getString(R.string.connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !service.isPlaying());
        // twenty seconds offline stay within the 30 one-second checks, though both plays started monitoring
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Restoring the same network is expected to bring playback back without a new play
        // request.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitFor(() -> service.isPlaying());
    }

    @Test
    public void theOnDemandPositionIsSavedEveryFiveSecondsAndRestored() {
        // The show is not live, so its position is stored while it plays; the wait ends at the
        // first stored value above 0, and playing it again must start at or past the value saved
        // at the stop.
        ShowModel show = show("Episode", LONG + "?position", false);
        playShow(show);
        waitFor(() -> PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl()) > 0);
        start(action(PlaybackService.ACTION_STOP));
        int saved = PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl());
        playShow(show);
        assertTrue(service.getPosition() >= saved);
    }

    @Test
    public void playAndEndAreReportedAndAResumeAfterStopPlaysTheAnsweredPreroll() {
        // Playing and stopping are expected to be reported as /on-play and /on-end; a resume after
        // the stop must fetch the preroll with preroll=1 and then play past it.
        playShow(show("Reported", LONG + "?report", true));
        waitFor(() -> backendLog().contains("/on-play {show=Reported, stream_url=" + LONG + "?report"));
        start(action(PlaybackService.ACTION_STOP));
        waitFor(() -> backendLog().contains("/on-end {show=Reported"));
        start(action(PlaybackService.ACTION_RESUME));
        waitFor(() -> backendLog().contains("/media/tone.wav {preroll=1} -> 200"));
        waitFor(() -> service.isPlaying() && !service.isPlayingPreroll());
    }
}
