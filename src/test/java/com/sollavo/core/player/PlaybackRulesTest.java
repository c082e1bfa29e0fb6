/*
 * Pins down the choices PlaybackService makes during playback. These cover which player wrapper a
 * play request gets and when an error leads to a reconnect. They also cover when a stop keeps or
 * drops the saved position, how previous, next and the shows switch move through lists, and how
 * the headset hook and volume requests are handled. Each test drives the service with start
 * intents from ServiceTestBase and reads the outcome from broadcast states, private fields or
 * stored preferences, sharing loadPosts and key with PlaybackServiceTest.
 */
package com.sollavo.core.player;

import static com.sollavo.core.player.PlaybackServiceTest.key;
import static com.sollavo.core.player.PlaybackServiceTest.loadPosts;
import static com.sollavo.core.player.PlaybackService.PlaybackState.ERROR;
import static com.sollavo.core.player.PlaybackService.PlaybackState.PLAYING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.player.streamer.StreamingConsts.StreamType;
import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Test;

/** The rules that PlaybackService's playback rests on. */
public class PlaybackRulesTest extends ServiceTestBase {

    @Test
    public void thePlayerIsChosenByTheExoPlayerFlagAndTheKindOfStream() {
        // With the ExoPlayer flag off, some requests are sent twice in a row and the wrapper is
        // read only after the second; plain on-demand, HLS and preroll requests are all expected
        // to get NativePlayerWrapper.
        features(false, false);
        start(play(LONG + "?a", false));
        start(play(LONG + "?a", false));
        assertTrue(wrapper() instanceof NativePlayerWrapper);
        start(play(LONG + "?b", true).putExtra(PlaybackService.STREAM_TYPE_KEY, StreamType.HLS.value));
        assertTrue(wrapper() instanceof NativePlayerWrapper);
        // A continuous stream of the default AAC type gets ExoPlayerWrapper even with the flag
        // off; the assertion message ties this case to there being no streamer off ARM.
        start(play(LONG + "?c", true));
        assertTrue("no streamer off ARM", wrapper() instanceof ExoPlayerWrapper);
        start(play(LONG + "?d", false).putExtra(PlaybackService.PREROLL_URL_KEY, MEDIA + "?ad"));
        start(play(LONG + "?d", false).putExtra(PlaybackService.PREROLL_URL_KEY, MEDIA + "?ad"));
        assertTrue(wrapper() instanceof NativePlayerWrapper);
        // With the flag on, even a plain on-demand stream gets ExoPlayerWrapper.
        features(true, false);
        start(play(LONG + "?e", false));
        assertTrue(wrapper() instanceof ExoPlayerWrapper);
    }

    @Test
    public void reconnectNeedsAnEarlierSuccessAndStopsAfterTwoAttempts() {
        // A URL the backend cannot serve fails before anything has played, so the error is
        // expected to leave the should-stop flag set instead of reconnecting.
        start(play("http://localhost:8089/media/missing.wav", true));
        waitFor(() -> !states().isEmpty() && lastState() == ERROR);
        assertTrue(service.getShouldStopFlag());
        playAndWait(play(LONG + "?retry", true));
        assertFalse(service.getShouldStopFlag());
        // After a successful play the flag is clear; forcing ERROR twice uses up the two reconnect
        // attempts and sets it, and the third error is then broadcast as ERROR.
        wrapper().setState(PlayerWrapper.State.ERROR);
        wrapper().setState(PlayerWrapper.State.ERROR);
        assertTrue(service.getShouldStopFlag());
        wrapper().setState(PlayerWrapper.State.ERROR);
        assertEquals(ERROR, lastState());
    }

    @Test
    public void aStopWithinTenMsOfTheEndRemovesTheSavedPositionOtherwiseItIsKept() {
        String url = LONG + "?end";
        playAndWait(play(url, false));
        // Five ms before the end lies within the ten ms margin, so the stop stores 0; at exactly
        // ten ms before the end, duration - 10 is kept as the saved position.
        service.setPosition(service.getDuration() - 5);
        start(action(PlaybackService.ACTION_STOP));
        assertEquals(0, PreferenceSettings.getInstance().getShowPosition(url));
        playAndWait(play(url, false));
        int duration = service.getDuration();
        service.setPosition(duration - 10);
        start(action(PlaybackService.ACTION_STOP));
        assertEquals(duration - 10, PreferenceSettings.getInstance().getShowPosition(url));
    }

    @Test
    public void previousRestartsAfterTenSecondsAndSkipStopsAtTheEndsOfTheList() {
        // Two posts give a list whose first and last items are these URLs, so previous from the
        // first item and next past the last can both be checked.
        loadPosts(LONG + "?first", LONG + "?last");
        playShow(show("first", LONG + "?first", false));
        // Early in the first item, previous stays on it; once playback passes 10000 ms, previous
        // restarts the same item, so the position drops back below 10000.
        start(action(PlaybackService.ACTION_SKIP_TO_PREVIOUS));
        assertEquals(LONG + "?first", playedShow().getStreamUrl());
        waitFor(() -> service.getPosition() > 10000);
        start(action(PlaybackService.ACTION_SKIP_TO_PREVIOUS));
        assertTrue(service.getPosition() < 10000);
        // Two nexts from the first of two posts end on the last one; the second next has nowhere
        // further to go.
        start(action(PlaybackService.ACTION_SKIP_TO_NEXT));
        start(action(PlaybackService.ACTION_SKIP_TO_NEXT));
        assertEquals(LONG + "?last", playedShow().getStreamUrl());
    }

    @Test
    public void theShowsSwitchWalksTheShowsInReverseOrder() {
        // The shows are stored in the order ?3, ?2, ?1; load waits until the first show's URL is
        // ?3, so an older shows answer is not mistaken for this one.
        write("shows.json", "{\"shows\":[{\"stream_url\":\"" + LONG + "?3\"},{\"stream_url\":\"" + LONG
                + "?2\"},{\"stream_url\":\"" + LONG + "?1\"}]}");
        load(() -> SollavoDataStore.getInstance().getShows(true, null), () -> SollavoDataStore.getInstance().getShows(false, null) != null
                && SollavoDataStore.getInstance().getShows(false, null).getAllShows().get(0).getStreamUrl()
                .equals(LONG + "?3"));
        // commit writes the preference synchronously before the play starts; with the switch on,
        // next from ?1 is expected to go to ?2, the show listed before it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PreferenceSettings.SWITCH_BY_SHOWS_KEY, true).commit();
        playShow(show("one", LONG + "?1", false));
        start(action(PlaybackService.ACTION_SKIP_TO_NEXT));
        assertEquals(LONG + "?2", playedShow().getStreamUrl());
    }

    @Test
    public void anEndlessLiveStreamRestartsWhenItCompletes() {
        // MEDIA is the file that ends, unlike LONG; a live, endless show is expected to start
        // again on completion, giving a second PLAYING broadcast while the played show stays the
        // same.
        playShow(show("Live", MEDIA + "?endless", true));
        waitFor(() -> states().stream().filter(PLAYING::equals).count() > 1);
        assertEquals(MEDIA + "?endless", playedShow().getStreamUrl());
    }

    @Test
    public void theHeadsetHookPlaysOnlyWhilePaused() {
        playAndWait(play(LONG + "?hook", true));
        // While playing, the hook leaves the last action empty; only after a pause does it send
        // ACTION_PLAY and playback comes back.
        start(key(KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals("", PlaybackServiceHelper.getLastAction());
        start(key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertTrue(service.getIsPaused());
        start(key(KeyEvent.KEYCODE_HEADSETHOOK));
        assertEquals(PlaybackService.ACTION_PLAY, PlaybackServiceHelper.getLastAction());
        waitFor(() -> service.isPlaying());
    }

    @Test
    public void zeroVolumeIsRefusedAndUnmuteRestoresTheVolumeBeforeMute() {
        playAndWait(play(LONG + "?volume", true));
        // 0.6 is set first so that the refused 0 shows as the volume staying at 0.6; mute drops it
        // to 0.001 and unmute returns to 0.6, not to 1.
        start(action(PlaybackService.ACTION_VOLUME_SET).putExtra(PlaybackService.VOLUME_KEY, 0.6f));
        start(action(PlaybackService.ACTION_VOLUME_SET).putExtra(PlaybackService.VOLUME_KEY, 0f));
        assertEquals(0.6f, service.getVolume(), 0);
        start(action(PlaybackService.ACTION_MUTE));
        assertEquals(0.001f, service.getVolume(), 0);
        start(action(PlaybackService.ACTION_UNMUTE));
        assertEquals(0.6f, service.getVolume(), 0);
    }
}
