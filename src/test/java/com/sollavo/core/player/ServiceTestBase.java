/*
 * Starts a local backend once per class on a temporary copy of stubs/backend-data plus a generated
 * hour-long WAV, and captures standard output as its request log. Before each test it sets the
 * foreground task and media durations, clears the played show, serves ExoPlayer-on features and
 * creates the service through Robolectric; after each test it destroys it. Tests then send intents
 * with start, advance the main looper with waitFor until a condition holds, and read the results
 * from broadcast states, the backend log and private fields. write and load change the served JSON
 * and wait until the app has taken up the new answer.
 */
package com.sollavo.core.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts.StreamType;
import com.sollavo.stub.backend.StubBackend;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Runs PlaybackService as Android does, against the stand-in backend on a copy of its sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    protected static final String MEDIA = "http://localhost:8089/media/tone.wav";
    /** An hour of silence, for what must not end while a test runs. */
    protected static final String LONG = "http://localhost:8089/media/long.wav";
    /**
     * The backend serves from this temporary directory; write replaces files here to change what a
     * later request gets.
     */
    protected static File data;
    private static HttpServer backend;
    /**
     * System.out is redirected here for the whole class and reset before each test, so backendLog
     * mostly shows the current test's requests.
     */
    private static final ByteArrayOutputStream backendLog = new ByteArrayOutputStream();
    private static PrintStream stdout;

    protected Application app;
    protected ServiceController<PlaybackService> controller;
    protected PlaybackService service;
    /**
     * Grows with each start on this test instance, so every startCommand gets a new start id.
     */
    private int startId;

    @BeforeClass
    public static void startBackend() throws IOException {
        data = Files.createTempDirectory("backend").toFile();
        Path from = new File("stubs/backend-data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields each directory before its contents, so directories exist before
            // their files are copied; REPLACE_EXISTING lets the source root be copied onto the
            // already created, still empty temp directory.
            for (Path path : (Iterable<Path>) files::iterator) {
                Files.copy(path, data.toPath().resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // 44 header bytes plus 8000 × 3600 = 28,800,000 data bytes; at the header's one channel,
        // 8000 samples a second and 8 bits a sample, that data lasts one hour.
        byte[] wav = new byte[44 + 8000 * 3600];
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the file less its first 8 bytes and the data size counts the file
        // less the 44-byte header, as the WAV layout defines them.
        header.put("RIFF".getBytes()).putInt(wav.length - 8).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes()).putInt(wav.length - 44);
        // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silent.
        Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        Files.write(new File(data, "media/long.wav").toPath(), wav);
        stdout = System.out;
        // From here on, anything printed to standard output, the backend's lines included, lands
        // in backendLog; the original stream is kept for stopBackend to restore.
        System.setOut(new PrintStream(backendLog, true));
        backend = StubBackend.start(data, 8089);
    }

    @AfterClass
    public static void stopBackend() {
        // A delay of 0 closes the server without waiting for exchanges still open.
        backend.stop(0);
        System.setOut(stdout);
    }

    @Before
    public void createService() {
        app = RuntimeEnvironment.getApplication();
        // The shadow ActivityManager reports TabsBaseActivity as the top task, so the service sees
        // the app's main screen in front unless a test changes that.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, TabsBaseActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        // Every source the shadow MediaPlayer opens reports a 300000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        // The played show lives in a singleton that outlasts each service, so it is cleared to
        // keep one test's show out of the next.
        PlaybackDataStore.getInstance().setPlayedShow(null);
        // The served features file persists across tests and some tests change it, so each test
        // starts from ExoPlayer on and not on-demand-only.
        features(true, false);
        backendLog.reset();
        // The service is only created here; each test starts it itself through start or
        // deliverStarted.
        controller = Robolectric.buildService(PlaybackService.class).create();
        service = controller.get();
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    /** Serves these client features and waits until the app has loaded them. */
    protected void features(boolean exoPlayer, boolean onDemandOnly) {
        // The file is written first, then load requests the features again until both values read
        // back as asked.
        write("client-features.json", "{\"use_exo_player\": " + exoPlayer + ", \"on_demand_only\": " + onDemandOnly + "}");
        load(() -> SollavoDataStore.getInstance().getClientFeatures(true), () -> {
            ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
            return features != null && features.getShouldUseExoPlayer() == exoPlayer
                    && features.isOnDemandOnly() == onDemandOnly;
        });
    }

    /** Requests until the app holds what the condition wants, past any older answer on its way. */
    protected static void load(Runnable request, BooleanSupplier loaded) {
        // An older request still on its way can arrive after the condition first holds and
        // overwrite it, so the loop waits a further 200 ms, checks again and requests anew if the
        // condition no longer holds.
        do {
            request.run();
            waitFor(loaded);
            long settled = System.currentTimeMillis() + 200;
            waitFor(() -> System.currentTimeMillis() > settled);
        } while (!loaded.getAsBoolean());
    }

    protected static void write(String name, String json) {
        try {
            Files.write(new File(data, name).toPath(), json.getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), PlaybackService.class).setAction(action);
    }

    protected static Intent play(String url, boolean continuous) {
        return action(PlaybackService.ACTION_PLAY)
                .putExtra(PlaybackService.STREAM_URL_KEY, url)
                .putExtra(PlaybackService.STREAM_TYPE_KEY, StreamType.AAC.value)
                .putExtra(PlaybackService.NOTIFICATION_CONTINUOUS_KEY, continuous)
                .putExtra(PlaybackService.SOURCE_KEY, "main");
    }

    protected void start(Intent intent) {
        // withIntent sets the intent that the next startCommand delivers, with flags 0 and the
        // next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands the service the start intents that the app sent it, as Android does. */
    protected void deliverStarted() {
        // Takes queued start intents one at a time until the shadow returns null, so an intent the
        // service sends itself while handling one is also delivered in this loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
        }
    }

    /** Moves the main looper's clock until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Fails after 30 s of wall time with the backend log attached; each round moves the main
        // looper 20 ms of looper time and sleeps 5 ms so other threads, such as the backend's, can
        // progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached; backend:\n" + backendLog());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void playAndWait(Intent intent) {
        start(intent);
        waitFor(() -> service.isPlaying());
    }

    /** The playback states the service broadcast, in order. */
    protected List<PlaybackService.PlaybackState> states() {
        List<PlaybackService.PlaybackState> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only state-change broadcasts that carry a state are kept; volume, error and other
            // broadcasts are skipped.
            Object state = intent.getSerializableExtra(PlaybackService.PLAYBACK_STATE_KEY);
            if (PlaybackService.MESSAGE_PLAYBACK_STATE_CHANGED.equals(intent.getAction()) && state != null) {
                states.add((PlaybackService.PlaybackState) state);
            }
        }
        return states;
    }

    protected PlaybackService.PlaybackState lastState() {
        List<PlaybackService.PlaybackState> states = states();
        // Throws when no state has been broadcast yet, which is why some waits check that the list
        // is not empty first.
        return states.get(states.size() - 1);
    }

    protected static ShowModel show(String name, String url, boolean live) {
        try {
            // Live shows are also marked endless, and every show built here has the aac stream
            // type.
            return new ShowModel(new JSONObject().put("name", name).put("stream_url", url)
                    .put("stream_type", "aac").put("is_live", live).put("is_endless", live));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    protected void playShow(ShowModel show) {
        // The helper starts the service through the app, so deliverStarted must hand over the
        // queued intent before playback can begin.
        PlaybackServiceHelper.play(app, show);
        deliverStarted();
        waitFor(() -> service.isPlaying());
    }

    protected static ShowModel playedShow() {
        return PlaybackDataStore.getInstance().getPlayedShow();
    }

    /** A private field of the object, as the service keeps it. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses; a
            // name not found there becomes a RuntimeException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // The cast is unchecked, so a wrong T fails only where the caller uses the value.
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected PlayerWrapper wrapper() {
        return field(service, "playerWrapper");
    }

    protected static String backendLog() {
        return backendLog.toString();
    }
}
