/*
 * Runs the app's audio playback as a media browser service. Start commands carry action strings,
 * or media-button key events translated into them, and select play, pause, resume, stop, volume,
 * mute or skip; a play with a preroll URL plays the preroll before the content stream. One
 * PlayerWrapper at a time is chosen by getWrapperClass (Cast while a cast session is connected,
 * otherwise ExoPlayer, streamer or native) and is replaced lazily in getPlayerWrapper when that
 * choice changes. Wrapper state changes return through onStateChanged, which drives
 * auto-reconnects, the idle stop timer, the wifi lock, end requests, stored positions, state
 * broadcasts and the media session. Audio focus, Cast state callbacks and a one-second
 * connectivity poll all act on the same fields (isPaused, isForcedStop, isAudioFocusLost,
 * doReconnect, needContinueToPlay), so the order in which these events arrive changes the outcome.
 */
package com.sollavo.core.player;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.OnEndRequest;
import com.sollavo.core.requests.OnPlayRequest;
import com.sollavo.core.requests.RecordEventRequest;
import com.sollavo.core.ui.ads.AdsManager;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.sollavo.v2.auto.PackageValidator;
import com.sollavo.v2.auto.utils.CarHelper;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.ServerLogHelper;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Implements the focus, location-client and wrapper-state listener interfaces, so the service
 * itself receives audio focus changes, location client connection callbacks and every state change
 * of the wrapper it attaches in getPlayerWrapper.
 */
public class PlaybackService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        PlayerWrapper.StateListener {

    public static final String KEYCODE_MEDIA = "MEDIA_KEYCODE";

    public static final String MESSAGE_PLAYBACK_STATION_SWITCHED = "com.sollavo.playback.STATION_SWITCHED";
    /**
     * Broadcast action sent from onStateChanged and the error and preroll helpers; receivers read
     * PLAYBACK_STATE_KEY (a PlaybackState), PLAYBACK_ERROR_KEY and, on some sends,
     * PLAYBACK_STATE_EXTRA_KEY or IS_PREROLL_KEY.
     */
    public static final String MESSAGE_PLAYBACK_STATE_CHANGED = "com.sollavo.playback.STATE_CHANGED";
    public static final String MESSAGE_MEDIA_BUTTON_PRESSED = "com.sollavo.playback.MEDIA_BUTTON_PRESSED";
    public static final String MESSAGE_PLAYBACK_STATE_REDIRECT = "com.sollavo.playback.STATE_REDIRECT";

    public static final String MESSAGE_PLAYBACK_VOLUME_CHANGED = "com.sollavo.playback.VOLUME_CHANGED";
    public static final String VOLUME_KEY = "VOLUME_KEY";
    public static final String PLAYBACK_STATE_EXTRA_KEY = "PLAYBACK_STATE_EXTRA_KEY";

    public static final String PLAYBACK_ERROR_KEY = "PLAYBACK_ERROR_KEY";
    public static final String PLAYBACK_STATE_KEY = "PLAYBACK_STATE_KEY";
    private static final String LOG_TAG = "PlaybackService: ";
    private static final String TAG = PlaybackService.class.getSimpleName();

    /**
     * shouldAutoReconnect refuses once autoReconnectAttemptCount reaches this value, so at most
     * two delayed retries run between successes; the count is reset on PREPARED or STARTED and by
     * each play command in parseIntent.
     */
    private static final int MAXIMUM_RECONNECT_ATTEMPTS = 2;
    /**
     * Limit for stopReconnectTimer, which gains one per offline pass of the one-second
     * connectivity poll; once it reaches 30 while doReconnect is set, the poll stops playback, so
     * this is roughly half a minute without a network.
     */
    private static final int MAXIMUM_RECONNECT_TIMER = 30;

    /**
     * Set by the connectivity poll when it first sees no network, and used to show the
     * lost-connection toast once and to restart the content stream when the network returns; play
     * and resume commands clear it.
     */
    private boolean doReconnect = false;
    private int stopReconnectTimer = 0;
    /**
     * Set when a cast session connects; the NOT_CONNECTED and NO_DEVICES_AVAILABLE handling runs
     * only while it is true, and only a NOT_CONNECTED seen while online clears it.
     */
    private boolean wasConnectedToCast = false;
    /**
     * Limits the error broadcast sent during auto-reconnect to one per play command; the play
     * command resets it.
     */
    private boolean lostConnectionHasBeenShowed = false;

    /**
     * Returns the service stored by onCreate, so it is null until the service has been created
     * once.
     */
    public static PlaybackService getInstance() {
        return instance;
    }

    private static PlaybackService instance;

    /**
     * Coarse playback state published to receivers in state broadcasts and returned by
     * getPlaybackState.
     */
    public enum PlaybackState {
        INITIAL,
        LOADING,
        PLAYING,
        PAUSED,
        ERROR,
        REDIRECT;


        /**
         * Maps a wrapper state onto the published state; every state without its own case falls
         * into the PAUSED branch, so for example PREPARED and PLAYBACK_COMPLETE are both published
         * as PAUSED, and STOPPED is published as INITIAL.
         */
        static public PlaybackState convert(PlayerWrapper.State state) {
            PlaybackState convertedState;
            switch (state) {
                case PREPARING:
                    convertedState = LOADING;
                    break;
                case STARTED:
                    convertedState = PLAYING;
                    break;
                case STOPPED:
                    convertedState = INITIAL;
                    break;
                case ERROR:
                    convertedState = ERROR;
                    break;
                case REDIRECT:
                    convertedState = REDIRECT;
                    break;
                case PAUSED:
                default:
                    convertedState = PAUSED;
                    break;
            }
            return convertedState;
        }
    }

    /**
     * Extras read by parseIntent on a play command: the source (later used by skipTo to fetch
     * lists), the content URL and type, the continuous flag, and the preroll URL and type.
     */
    public static final String SOURCE_KEY = "SOURCE_KEY";
    public static final String STREAM_URL_KEY = "STREAM_URL_KEY";

    public static final String STREAM_TYPE_KEY = "STREAM_TYPE_KEY";

    public static final String NOTIFICATION_CONTINUOUS_KEY = "NOTIFICATION_CONTINUOUS_KEY";

    public static final String PREROLL_IMAGE_URL_KEY = "PREROLL_IMAGE_URL_KEY";
    public static final String PREROLL_CLICK_URL_KEY = "PREROLL_CLICK_URL_KEY";
    public static final String PREROLL_DURATION_KEY = "PREROLL_DURATION_KEY";

    public static final String PREROLL_URL_KEY = "PREROLL_URL_KEY";


    /**
     * Extra set to true only by sendPrerollBroadcast, when a preroll reaches PREPARED or STARTED.
     */
    public static final String IS_PREROLL_KEY = "IS_PREROLL_KEY";
    public static final String PREROLL_TYPE_KEY = "PREROLL_TYPE_KEY";

    /**
     * Actions matched in onStartCommand; parseMediaIntent turns hardware media key events into the
     * same strings, so both paths reach the same command code.
     */
    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    public static final String ACTION_MUTE = "com.sollavo.core.player.action.MUTE";
    public static final String ACTION_UNMUTE = "com.sollavo.core.player.action.UNMUTE";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    public static final String ACTION_VOLUME_SET = "com.sollavo.core.player.action.VOLUME_SET";
    public static final String ACTION_SKIP_TO_NEXT = "com.sollavo.core.player.action.NEXT";
    public static final String ACTION_SKIP_TO_PREVIOUS = "com.sollavo.core.player.action.PREVIOUS";

    public static final String EXTRA_CONNECTED_CAST = "com.example.android.uamp.CAST_NAME";

    /**
     * Root id returned by onGetRoot; onLoadChildren lists the stations under this id and returns
     * an empty list for any other non-empty id.
     */
    private static final String MEDIA_ID_ROOT = "sollavo.media.root";

    /**
     * This object is used with volumeHandler to determine how often we
     * poll for volume updates.
     */
    private static final int VOLUME_MONITOR_RATE_MS = 1000;
    /**
     * Static flag that gates saving the last played show in on-demand-only mode; it is set true
     * whenever a stream reaches PREPARED or STARTED, and setShouldReload can change it from
     * outside.
     */
    static boolean shouldReload = true;
    private StreamingConsts.StreamType prerollUrlType;
    /**
     * Both handlers are created while the service is constructed on the main thread, so the volume
     * and connectivity polls posted to them run on the main looper.
     */
    private final Handler volumeHandler = new Handler();
    private final Handler internetHandler = new Handler();
    private boolean sampleVolume;

    /**
     * Monitored volume of the audio wrapper.  This is a value, 0.0-1.0, where 0 is min volume, and 1 is max volume.
     */
    private float monitoredVolume;
    /**
     * Pending reconnect on the executor; while it is not done, getPlaybackState reports ERROR as
     * LOADING.
     */
    private ScheduledFuture<?> scheduledReconnect;
    /**
     * Pending 30-second stop scheduled by updateStopTimer while a continuous stream is paused.
     */
    private ScheduledFuture<?> scheduledStop;

    /**
     * URL most recently passed to play, which may be the preroll or the content; isPlayingPreroll
     * compares it with prerollUrl, and reconnects and focus regain replay it.
     */
    private String currentStreamUrl;
    private StreamingConsts.StreamType currentStreamUrlType;

    private String source;
    private Timer timer = new Timer();

    private boolean shouldMonitoring;
    private boolean shouldListen = true;
    PrerollModel preroll;

    /**
     * Content stream that follows any preroll; it is set by play commands, changePlayedParams and
     * skipTo, and used to reconnect when the network returns.
     */
    private StreamingConsts.StreamType contentStreamType;
    private String contentStreamUrl;

    private String prerollUrl;

    /**
     * While true, play returns early unless the current wrapper is native, and stop calls
     * forcedStop instead of stop on the wrapper; play and resume commands clear it.
     */
    private boolean isForcedStop;
    /**
     * Set only by a pause that actually paused a playing wrapper; play and stop clear it. A paused
     * state makes resume skip the preroll request and lets the headset hook key map to play.
     */
    private boolean isPaused;
    /**
     * When false, play starts the five-second position saver, positions are stored per URL, and
     * the idle stop timer is never scheduled; getWrapperClass picks the streamer wrapper only when
     * it is true. skipTo sets it false.
     */
    private boolean isContinuous;

    /**
     * Set by mute(true, ...), which is what the mute command uses; while it holds,
     * onAudioFocusChange ignores every focus change until unmute clears it.
     */
    private boolean isMuteSticky;
    /**
     * True after a duck has lowered the volume, so the next focus gain restores
     * previousAudioVolume; requestAudioFocus clears it so a gain after a fresh request does not
     * restore a volume saved earlier.
     */
    private boolean audioDidDuck;
    /**
     * Set when a transient focus loss pauses a playing wrapper. While it is set, stop keeps the
     * wrapper and focus, so the next focus gain can call play on the current URL again.
     */
    private boolean isAudioFocusLost;

    /* Volume before muting; restored on unmute or when focus is regained after ducking. */
    private float previousAudioVolume;
    private int autoReconnectAttemptCount;
    /**
     * Becomes true only when the content URL (not a preroll) reaches PREPARED or STARTED;
     * shouldAutoReconnect requires it, so a stream that never started is not retried.
     */
    private boolean hadAnySuccess;
    /**
     * Created once in full Wi-Fi mode and not reference counted, so however many times lockWifi
     * acquires it, a single release frees it.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * Recomputed from client features on every start command and then adjusted for the SDK level
     * and CPU architecture before any command runs.
     */
    private boolean shouldUseExoPlayer = false;
    /**
     * True only when a media button mapped to stop; in that case stop clears the played show
     * unless the show is live and endless.
     */
    private boolean isFromMediaButton = false;
    private MediaSessionUtils mMediaSessionUtils;
    private Bundle mSessionExtras;
    private SessionManager sessionManager = null;
    private PlayerWrapper playerWrapper;
    /**
     * Last STREAM_MUSIC index seen by the volume poll; each change is reported as a signed
     * difference from this value and then becomes the new baseline.
     */
    private int currentAudioStreamVolume;

    /**
     * Seconds multiplied by the attempt number in attemptReconnect, so the first retry waits 3 s
     * and the second 6 s.
     */
    private static final long MIN_RECONNECT_DELAY_INTERVAL = 3; //seconds

    /**
     * Time of the last preroll request that had the preroll handler attached;
     * sendOnPlayRequest(true) compares it with the ad interval to decide whether to ask for a new
     * preroll.
     */
    private long mLastPrerollRequestTime;




    /**
     * Builds the media session with a pending intent that opens the tabs activity and reserved
     * browser slots, publishes an initial PAUSED state, records the music volume baseline and
     * stores the instance. It then creates the single-thread executor shared by the stop timer and
     * reconnects, resets playback defaults (continuous AAC, no reconnect attempts, no success
     * yet), starts the location client and, when Cast is enabled, registers the visibility and
     * cast state listeners.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logD(LOG_TAG + "onCreate");

        mMediaSessionUtils = new MediaSessionUtils(this);

        // The session token lets media browser clients such as car hosts connect to the same media
        // session that this service updates.
        setSessionToken(mMediaSessionUtils.useForAndroidAuto());

        Intent i = new Intent(SollavoApplication.getAppContext(), TabsBaseActivity.class);
        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 99 /*request code*/,
                i, PendingIntent.FLAG_UPDATE_CURRENT);

        mMediaSessionUtils.setPendingIntent(pi);
        mSessionExtras = new Bundle();
        CarHelper.setSlotReservationFlags(mSessionExtras, true, true, true);

        mMediaSessionUtils.setParams(mSessionExtras);
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED, false);
        AudioManager audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        currentAudioStreamVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        instance = this;
        wasConnectedToCast = false;
        CompatFroyo.createAudioFocus();
        executor = Executors.newScheduledThreadPool(1);
        mPackageValidator = new PackageValidator(this);
        isContinuous = true;
        contentStreamType = StreamingConsts.StreamType.AAC;
        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;

        isForcedStop = false;
        needContinueToPlay = false;

        buildGoogleApiClient();
        // Any exception from the Cast setup leaves sessionManager null, after which
        // getWrapperClass never selects the Cast wrapper and the cast-ending steps in stop are
        // skipped.
        if (AppConfigDataStore.getInstance().isChromecastEnabled()) {
            try {
                CastContext.getSharedInstance(this).addAppVisibilityListener(new AppVisibilityListener() {
                    @Override
                    public void onAppEnteredForeground() {
                        Log.d(TAG, "AppEnteredForeground");
                    }

                    @Override
                    public void onAppEnteredBackground() {
                        Log.d(TAG, "AppEnteredBackground");

                        // When the app moves to the background and nothing plays locally or
                        // through the helper, a connected cast session is ended, but only if the
                        // foreground check also reports the app as not in front.
                        boolean isSomePlay = (isPlaying()
                                || PlaybackServiceHelper.isBuffering()
                                || PlaybackServiceHelper.isPlaying());

                        if (!isSomePlay) {
                            if (sessionManager != null) {
                                if (!GcmRegisterUtils.checkAppInForeground(PlaybackService.this)) {
                                    if ((sessionManager != null)
                                            && (sessionManager.getCurrentCastSession() != null)
                                            && sessionManager.getCurrentCastSession().isConnected()) {
                                        sessionManager.endCurrentSession(true);
                                    }
                                }
                            }
                        }
                    }
                });

                sessionManager = CastContext.getSharedInstance(this).getSessionManager();
                if (sessionManager != null) {
                    sessionManager.addCastStateListener(new CastStateListener() {
                        @Override
                        public void onCastStateChanged(int i) {
                            switch (i) {
                                // A CONNECTING pass that stopped local playback sets
                                // needContinueToPlay; here that flag resumes the played show
                                // through the helper, which now resolves to the Cast wrapper, and
                                // is then cleared.
                                case CastState.CONNECTED: {
                                    ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
                                    if (playedShow != null &&
                                            needContinueToPlay == true) {
                                        PlaybackServiceHelper.play(PlaybackService.this, playedShow);
                                    }
                                    needContinueToPlay = false;
                                    wasConnectedToCast = true;
                                    Log.d(TAG, "Connected to CHROMECAST");
                                    break;
                                }
                                // While something plays locally, it is stopped and PREPARING is
                                // published so the UI shows loading until the cast connects. While
                                // offline, with play as the last action, the same flags are set
                                // and the selected route is dropped instead.
                                case CastState.CONNECTING: {
                                    if (isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying()) {
                                        stop();
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                        needContinueToPlay = true;
                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                    } else {

                                        if (checkInternetConnection() == false
                                                && PlaybackServiceHelper.getLastAction().equals(ACTION_PLAY)) {
                                            needContinueToPlay = true;
                                            onStateChanged(getPlayerWrapper(), PlayerWrapper.State.PREPARING, null);
                                            PlaybackServiceHelper.setLastAction(ACTION_STOP);
                                            MediaRouter.getInstance(PlaybackService.this).unselect(0);
                                        }
                                    }
                                    Log.d(TAG, "Connecting to CHROMECAST");
                                    break;
                                }
                                // These states are handled only after a cast connection has
                                // existed. Offline, with play as the last action, keeps
                                // needContinueToPlay for a later connection; online with a pending
                                // continue selects the route at index 1 of the router list when
                                // there is more than one route.
                                case CastState.NO_DEVICES_AVAILABLE:
                                case CastState.NOT_CONNECTED: {
                                    if (wasConnectedToCast) {
                                        Log.d(TAG, "CHROMECAST not connected or no device available");

                                        if (checkInternetConnection() == false
                                                && PlaybackServiceHelper.getLastAction().equals(ACTION_PLAY)) {
                                            needContinueToPlay = true;
                                        } else {
                                            if (needContinueToPlay
                                                    && checkInternetConnection()) {
                                                if (MediaRouter.getInstance(PlaybackService.this).getRoutes().size() > 1) {
                                                    MediaRouter.getInstance(PlaybackService.this).selectRoute(MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));
                                                }
                                            }
                                        }

                                        // Only a NOT_CONNECTED seen while online counts as a
                                        // manual disconnect and clears wasConnectedToCast;
                                        // NO_DEVICES_AVAILABLE, or any state while offline, keeps
                                        // it so later state changes are still handled.
                                        if ((i == CastState.NOT_CONNECTED)
                                                && checkInternetConnection()) {
                                            Log.d(TAG, "Disconnected from Chromecast manually");
                                            wasConnectedToCast = false;
                                        }

                                        onStateChanged(getPlayerWrapper(), PlayerWrapper.State.STOPPED, null);
                                        PlaybackServiceHelper.setLastAction(ACTION_STOP);

                                    } else {
                                        needContinueToPlay = false;
                                    }
                                    break;
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                sessionManager = null;
            }
        }

    }

    /**
     * For the media browser interface it warms the data store (features, current show, playing
     * songs), marks the session as playing for a car client and returns the browser binder. Any
     * other bind action returns null and clears that car flag.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "Playback service onBind has been called");

        IBinder ret = null;
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            if (SollavoDataStore.getInstance().getClientFeatures() == null) {
                SollavoDataStore.getInstance().getClientFeatures(true);
            }
            SollavoDataStore.getInstance().getCurrentShow();
            SollavoDataStore.getInstance().getPlayingSongs();
            mMediaSessionUtils.setAndroidAutoPlay(true);
            ret = super.onBind(intent);
        } else {
            mMediaSessionUtils.setAndroidAutoPlay(false);
        }

        return ret;
    }

    public void setForcedStop(boolean isForcedStop) {
        this.isForcedStop = isForcedStop;
    }

    @Override
    public String getPackageName() {
        return super.getPackageName();
    }

    /**
     * Passes the intent to MediaButtonReceiver, chooses the player engine, maps the action to a
     * small command code and runs it. A NullPointerException anywhere inside, for example from a
     * null intent or missing client features, stops the service. START_NOT_STICKY means the system
     * does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Local codes for the command switch; an unknown action yields -1, which matches no case,
        // so nothing runs.
        final int action_play = 0;
        final int action_pause = 1;
        final int action_resume = 2;
        final int action_stop = 3;
        final int action_set_volume = 4;
        final int action_mute = 5;
        final int action_unmute = 6;
        final int action_next = 7;
        final int action_prev = 8;
        Log.e(TAG, "onStartCommand has been called");
        MediaButtonReceiver.handleIntent(mMediaSessionUtils.getmMediaSession(), intent);
        try {
            shouldUseExoPlayer = SollavoDataStore.getInstance().getClientFeatures().getShouldUseExoPlayer();

            // ExoPlayer is turned off below Jelly Bean. If the native or streamer path would
            // choose the streamer wrapper on a CPU whose arch string lacks "arm", ExoPlayer is
            // turned on from Jelly Bean up; for example, on an x86 device with a continuous AAC
            // stream the feature flag false becomes true.
            if ((shouldUseExoPlayer == true)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)) {
                shouldUseExoPlayer = false;
                Logger.logE("ERROR: PlaybackService. The version of Android OS is less then JELLY_BEAN. shouldUseExoplayer = false.");
            }

            if ((shouldUseExoPlayer == false) && (isAllowedProcessorArchitecture(getWrapperClass()) == false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    shouldUseExoPlayer = true;
                }
            }

            String action = intent.getAction();
            int command = action_play;
            isFromMediaButton = false;

            boolean isMediaButtonEvent = false;

            // A media button intent replaces the action with the mapped string, or an empty string
            // when the key is not mapped (which then falls to -1). The helper's last action is
            // recorded even when empty.
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                action = parseMediaIntent(intent);
                PlaybackServiceHelper.setLastAction(action);
                isMediaButtonEvent = true;

                if (action.equals(ACTION_STOP)) {
                    isFromMediaButton = true;
                } else {
                    isFromMediaButton = false;
                }
            }

            Log.d(TAG, "onStartCommand action: " + action);

            switch (action) {
                default:
                    command = -1;
                    break;
                case ACTION_PLAY:
                    command = action_play;
                    break;
                case ACTION_PAUSE:
                    command = action_pause;
                    break;
                case ACTION_RESUME:
                    command = action_resume;
                    break;
                case ACTION_STOP:
                    command = action_stop;
                    break;
                case ACTION_VOLUME_SET:
                    command = action_set_volume;
                    break;
                case ACTION_MUTE:
                    command = action_mute;
                    break;
                case ACTION_UNMUTE:
                    command = action_unmute;
                    break;
                case ACTION_SKIP_TO_NEXT:
                    command = action_next;
                    break;
                case ACTION_SKIP_TO_PREVIOUS:
                    command = action_prev;
                    break;
            }

            switch (command) {
                // The preroll URL from the extras plays first when present, otherwise the content.
                // The reconnect tick count is reset, an on-play request is sent (this overload
                // never calls play), and the connectivity poll is started.
                case action_play: {
                    parseIntent(intent);
                    Logger.logV("PlaybackService PLAY action");
                    Logger.logV("PlaybackService playedShow" + PlaybackDataStore.getInstance().getPlayedShow());

                    isForcedStop = false;
                    lostConnectionHasBeenShowed = false;


                    boolean hasPreroll = prerollUrl != null;

                    if (hasPreroll == true) {
                        Log.d("Preroll", "Started playing preroll stream: " + prerollUrl);
                        play(prerollUrl, prerollUrlType);
                    } else {
                        Log.d("Preroll", "Preroll not found");
                        play(contentStreamUrl, contentStreamType);
                    }

                    stopReconnectTimer = 0;
                    sendOnPlayRequest();


                    Logger.logE("ERROR: onStartCommand with ACTION_PALY doReconnect = " + doReconnect);

                    // Clearing the flag stops an outage from before this command from restarting
                    // the content when the poll next sees a network.
                    if (doReconnect) {
                        doReconnect = false;
                    }

                    shouldMonitoring = true;
                    startInternetMonitoring();

                    if (isMediaButtonEvent == true) {

                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PLAY,
                                currentStreamUrl, "", isContinuous);
                    }

                }
                break;
                // pause acts only while playing; clearing shouldMonitoring ends the connectivity
                // poll at its next pass.
                case action_pause: {
                    pause();

                    Logger.logE("ERROR: onStartCommand with ACTION_PAUSE");

                    shouldMonitoring = false;

                    if (isMediaButtonEvent == true) {

                        ServerLogHelper.getInstance(this).setManulClick(true);

                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_PAUSE,
                                currentStreamUrl, "", isContinuous);
                    }
                }
                break;
                // If the preroll was the current stream, it is played again; otherwise
                // sendOnPlayRequest(true) either plays the content right away or waits for a
                // preroll response.
                case action_resume: {
                    isForcedStop = false;
                    if (isPlayingPreroll() == true) {
                        play(prerollUrl, prerollUrlType);
                    } else {
                        sendOnPlayRequest(true);
                    }

                    Logger.logE("ERROR: Start playing in onStartCommand with ACTION_RESUME");

                    doReconnect = false;

                    shouldMonitoring = true;
                    startInternetMonitoring();

                    if (isMediaButtonEvent == true) {
                        ServerLogHelper.getInstance(this).setManulClick(true);

                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_RESUME,
                                currentStreamUrl, "", isContinuous);
                    }
                }
                break;
                case action_stop: {
                    // The station-switch flag is read only here and passed to the media session in
                    // stop.
                    isStationSwitching = intent.getBooleanExtra("isStationSwitch", false);

                    Logger.logE("ERROR: Came action = ACTION_STOP");
                    stop();

                    if (isMediaButtonEvent == true) {
                        ServerLogHelper.getInstance(this).setManulClick(true);
                        ServerLogHelper.getInstance(this).sendPlaybleLog(ServerLogHelper.PlayAction.ACTION_STOP,
                                currentStreamUrl, "", isContinuous);
                    }
                }
                break;
                case action_set_volume: {
                    // The extra defaults to -1, and only values above zero are applied, so zero or
                    // a missing value leaves the volume unchanged.
                    float newVol = intent.getFloatExtra(VOLUME_KEY, -1);
                    if (newVol > 0) {
                        setVolume(newVol, true);
                    }
                }
                break;
                case action_mute:
                    // A sticky mute: focus changes are ignored until the unmute command restores
                    // the saved volume.
                    mute(true, 0.001f);
                    break;
                case action_unmute:
                    unmute();
                    break;
                case action_next:
                    skipTo(ACTION_SKIP_TO_NEXT, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;
                case action_prev:
                    skipTo(ACTION_SKIP_TO_PREVIOUS, PlayerWrapper.State.PLAYBACK_COMPLETE);
                    break;
            }
        } catch (NullPointerException e) {
            Logger.logE("PlaybackService: onStartCommand - null pointer exception");
            e.printStackTrace();
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    /**
     * Stops the volume poll first, then stops playback (which releases the wrapper unless a
     * transient focus loss is recorded), disconnects the location client and releases the session;
     * shutdownNow cancels any pending stop timer or reconnect on the executor.
     */
    @Override
    public void onDestroy() {
        Logger.logD("Playback service onDestroy");
        stopVolumeMonitoring();

        Logger.logE("ERROR: Call stop() in onDestroy");
        stop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

        mMediaSessionUtils.onDestroy();
        executor.shutdownNow();

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logD("PlaybackService onUnbind");
        Logger.logE("ERROR: PlaybackService onUnbind");


        return super.onUnbind(intent);
    }

    /**
     * Only ACTION_DOWN events are mapped, so key-up events and intents without a key event produce
     * an empty action. The headset hook maps to play only while paused. For example, MEDIA_PLAY
     * down gives ACTION_RESUME and MEDIA_PLAY up gives an empty string.
     */
    private String parseMediaIntent(Intent intent) {
        String resultAction = "";
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        int action = -1;

        if (event != null) {
            action = event.getAction();
        }

        Log.d(TAG, "Key event action: " + MediaSessionUtils.actionToString(action));

        if (action == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.d(TAG, "Key event code: " + MediaSessionUtils.keyCodeToString(keyCode));

            switch (keyCode) {
                default:
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (this.isPaused) {
                        resultAction = ACTION_PLAY;
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    resultAction = ACTION_RESUME;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    resultAction = ACTION_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    resultAction = ACTION_STOP;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    resultAction = ACTION_SKIP_TO_NEXT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    resultAction = ACTION_SKIP_TO_PREVIOUS;
                    break;
            }
        }

        return resultAction;
    }

    PackageValidator mPackageValidator;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Builds an instance of GoogleApiClient that's used to communicate with Google Play Services
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * Each connection caches the last known location; on-play requests also refresh it, or
     * reconnect the client when it is neither connected nor connecting.
     */
    @Override
    public void onConnected(Bundle bundle) {
        setCurrentLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private boolean isStationSwitching;

    /**
     * Records the URL as current, gets or creates the right wrapper, then either resumes the
     * paused wrapper or resets it and prepares the new source asynchronously, requests audio focus
     * and updates the session. Any exception is published as an ERROR state, which onStateChanged
     * may turn into an auto-reconnect.
     */
    public void play(String streamUrl, StreamingConsts.StreamType streamType) {
        try {
            // When this.playerWrapper is null the instanceof test is false, so a forced stop also
            // blocks play until the flag is cleared.
            if (isForcedStop == true && (this.playerWrapper instanceof NativePlayerWrapper == false)) {
                Logger.logE("ERROR: Exit from play, because still forced stop - " + isForcedStop);
                return;
            }

            // Clearing this here means a later stop abandons focus and releases the wrapper
            // instead of keeping it for a focus regain.
            isAudioFocusLost = false;

            if (streamUrl == null) return;

            // Read before currentStreamUrl is overwritten, so it tells whether the previous stream
            // was the preroll.
            boolean wasPreroll = isPlayingPreroll();

            currentStreamUrl = streamUrl;
            currentStreamUrlType = streamType;

            // getWrapperClass depends on isPlayingPreroll, which now reflects the new URL, so
            // switching between preroll and content can swap the wrapper class here.
            PlayerWrapper playerWrapper = getPlayerWrapper();

            if (playerWrapper == null) return;

            if (playerWrapper.getClass() == StreamerPlayerWrapper.class) {
                ((StreamerPlayerWrapper) playerWrapper).setStreamType(streamType);
            }

            // For non-continuous streams, or when leaving a preroll, a paused wrapper on the same
            // URL resumes with start and keeps its position; any other case resets and prepares
            // again. Continuous streams are always reset and prepared again.
            if (!isContinuous || wasPreroll) {
                if (!(streamUrl.equals(playerWrapper.getDataSource())) || playerWrapper.getState() != PlayerWrapper.State.PAUSED) {
                    Logger.logE("ERROR: player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                    playerWrapper.reset();

                    playerWrapper.setDataSource(streamUrl);
                    playerWrapper.prepareAsync();
                } else {
                    Logger.logE("ERROR: player will be start.");
                    playerWrapper.start();
                }
            } else {
                Logger.logE("ERROR: player will be restarted in PlaybackService.play(). Is it forced = " + isForcedStop);
                playerWrapper.reset();
                playerWrapper.setDataSource(streamUrl);
                playerWrapper.prepareAsync();
            }

            // Non-continuous streams start the five-second loop that saves the playback position;
            // continuous streams clear the flag so any loop that is running stops at its next
            // pass.
            if (!isContinuous) {
                shouldListen = true;
                Log.d(TAG, "Start position listener");
                playedPositionListener();
            } else {
                shouldListen = false;
            }

            Log.d(TAG, "Play called for [" + playerWrapper + "]");
            requestAudioFocus();
            isPaused = false;

            mMediaSessionUtils.onPlay();
        } catch (Exception e) {
            e.printStackTrace();
            onStateChanged(this.playerWrapper, PlayerWrapper.State.ERROR, null);
        }

    }

    public boolean getIsPaused() {
        return isPaused;
    }


    /**
     * Only the streamer wrapper is limited by CPU: it is allowed when the os.arch property
     * contains "arm" in any case, for example "armv7l" gives true and "x86" gives false. Every
     * other wrapper class is allowed.
     */
    private boolean isAllowedProcessorArchitecture(Class playerWrapperClass) {
        boolean isAllowedArchitecture = true;

        if (playerWrapperClass.equals(StreamerPlayerWrapper.class)) {
            String arch = System.getProperty("os.arch");
            isAllowedArchitecture = arch.toLowerCase().contains("arm");
        }

        return isAllowedArchitecture;
    }


    /**
     * Switches the session to another stream without calling play: it stores the content and
     * preroll settings (the preroll fields are replaced even with null), marks the wrapper
     * PREPARING, sends an on-play request and hands newUrl, as passed, to the wrapper. An empty
     * newUrl keeps the stored content URL.
     */
    public void changePlayedParams(String newUrl, StreamingConsts.StreamType streamType, String newPrerollUrl, StreamingConsts.StreamType prerollStreamType, boolean newIsContinuous) {
        if (newUrl != null && newUrl.length() > 0) {
            contentStreamUrl = newUrl;
            currentStreamUrl = newUrl;
        }
        isContinuous = newIsContinuous;
        contentStreamType = streamType;
        currentStreamUrlType = streamType;
        prerollUrl = newPrerollUrl;
        prerollUrlType = prerollStreamType;

        getPlayerWrapper().setState(PlayerWrapper.State.PREPARING);

        OnPlayRequest request = new OnPlayRequest();
        request.send();

        getPlayerWrapper().changePlayedUrl(newUrl);
    }

    /**
     * Refreshes the cached location, or starts the location client connecting, then sends an
     * on-play request with no handler, so its response does not change playback.
     */
    private void sendOnPlayRequest() {
        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }

        OnPlayRequest request = new OnPlayRequest();
        request.send();
    }


    /**
     * Decides whether to wait for a preroll. The handler is attached only when isNew is true, more
     * time than the ad interval has passed since the last preroll request (both in milliseconds),
     * and the service is not paused. For example, with a 600000 ms interval and a last request 200
     * s ago, 200000 is not greater, so the content plays at once and the request goes out without
     * a handler.
     */
    private void sendOnPlayRequest(boolean isNew) {
        if (mGoogleApiClient.isConnected()) {
            setCurrentLocation();
        } else if (!mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
        }

        long currentTime = System.currentTimeMillis();

        long restTime = AdsManager.getAdTimeInterval();

        OnPlayRequest request = new OnPlayRequest();

        if (isNew && (currentTime - mLastPrerollRequestTime) > restTime) {
            if (!isPaused) {
                request.setHandler(mOnPlayHandler);
                mLastPrerollRequestTime = currentTime;
            } else {
                play(contentStreamUrl, contentStreamType);
            }
        } else {
            play(contentStreamUrl, contentStreamType);
        }

        request.send();
    }

    /**
     * Stores the preroll from the response so isPlayingPreroll can match it. An empty or missing
     * audio URL, or a failed request, plays the content instead.
     */
    private ModelRequest.ResponseHandler mOnPlayHandler = new ModelRequest.ResponseHandler() {
        @Override
        public void onSuccess(ModelRequest request, Model response) {
            preroll = (PrerollModel) response;
            prerollUrl = (preroll != null) ? preroll.getAudioUrl() : null;
            prerollUrlType = (preroll != null) ? preroll.getAudioType() : null;

            if (!TextUtils.isEmpty(prerollUrl)) {
                play(prerollUrl, prerollUrlType);
            } else {
                play(contentStreamUrl, contentStreamType);
            }
        }

        @Override
        public void onFailure(ModelRequest request, Throwable error, String errorResponse) {
            play(contentStreamUrl, contentStreamType);
        }
    };

    private void sendPrerollBroadcast() {
        Intent intent = new Intent(MESSAGE_PLAYBACK_STATE_CHANGED);
        intent.putExtra(IS_PREROLL_KEY, true);

        Log.d("Preroll", "Notify Activity, that now playing preroll via sending broadcast");

        sendBroadcast(intent);
    }

    /**
     * Stores the fused last location only while connected; a missing location permission raises
     * SecurityException, which is printed and ignored, and the location itself may be null.
     */
    private void setCurrentLocation() {

        if (mGoogleApiClient.isConnected()) {
            try {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                Utils.setCurrentLocation(location);
            } catch (SecurityException se) {
                se.printStackTrace();
            }
        }
    }

    /**
     * Acts only while playing. It releases the wifi lock, stops the position saver, pauses the
     * wrapper and saves the position before marking the service paused and updating the session.
     */
    public void pause() {
        Log.d(TAG, "pause");

        if (isPlaying()) {
            unlockWifi();//TODO should we unlock in pause?
            shouldListen = false;
            getPlayerWrapper().pause();

            saveLatestPlayedStation();

            isPaused = true;


            mMediaSessionUtils.onPause();
        }

    }

    /**
     * Does nothing when no wrapper exists. It saves the position and ends the position saver and
     * connectivity poll, then stops the wrapper (forced when isForcedStop holds). It abandons
     * focus and releases the wrapper unless a transient focus loss is recorded, clears the played
     * show for a media-button stop of a show that is not endless live, ends a connected cast
     * session when the app is not in front and tells the session whether a station switch is under
     * way.
     */
    public void stop() {
        Log.d(TAG, "stop");

        if (playerWrapper != null) {

            shouldListen = false;
            saveLatestPlayedStation();

            isPaused = false;
            unlockWifi();

            Logger.logE("ERROR: player will stop()");

            shouldMonitoring = false;
            if (!isForcedStop) {
                getPlayerWrapper().stop();
                Logger.logE("ERROR: Easy stop.");
            } else {
                getPlayerWrapper().forcedStop();
                Logger.logE("ERROR: Forced stop.");
            }

            if (!isAudioFocusLost) {
                abandonAudioFocus();
                releasePlayerWrapper();
            }

            if (PlaybackDataStore.getInstance().getPlayedShow() != null) {

                ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
                boolean isEndlessLiveStream = (show.isLive() && show.isEndless());

                if ((isEndlessLiveStream == false) && (isFromMediaButton == true)) {
                    PlaybackDataStore.getInstance().setPlayedShow(null);
                }
            }

            if (!GcmRegisterUtils.checkAppInForeground(this) && sessionManager != null) {
                if ((sessionManager.getCurrentCastSession() != null)
                        && sessionManager.getCurrentCastSession().isConnected()) {
                    sessionManager.endCurrentSession(true);
                }
            }

            mMediaSessionUtils.onStop(isStationSwitching);
        }
    }

    /**
     * Detaches the listener before reset so the reset does not call back into onStateChanged, then
     * stops the volume poll and clears the field so the next getPlayerWrapper builds a new
     * wrapper.
     */
    private void releasePlayerWrapper() {
        if (this.playerWrapper != null) {
            this.playerWrapper.setStateListener(null);
            Logger.logE("ERROR: player will be reset in releasePlayerWrapper()");
            this.playerWrapper.reset();
            stopVolumeMonitoring();
            this.playerWrapper = null;
        }
    }

    /**
     * Any exception from the wrapper is printed and reported as not playing.
     */
    public boolean isPlaying() {
        try {
            return playerWrapper != null && playerWrapper.isPlaying();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void setVolume(float volume, boolean influenceSystemVolume) {
        if (playerWrapper != null) {
            playerWrapper.setVolume(volume, influenceSystemVolume);
        }
    }

    /**
     * Reports full volume (1) when there is no wrapper, so a mute or duck with no player saves 1
     * as the previous volume.
     */
    public float getVolume() {
        if (playerWrapper != null) {
            return playerWrapper.getVolume();
        }
        return 1;
    }


    /**
     * Replaces a wrapper whose class no longer matches getWrapperClass, stopping and releasing it
     * first. The one exception keeps an ExoPlayer wrapper when the streamer is wanted on a CPU
     * that is not ARM above Jelly Bean. A new wrapper is built only when none exists and creation
     * is allowed, and it starts the volume poll. The service is attached as state listener on
     * every call, so a returned wrapper always reports to onStateChanged.
     */
    private PlayerWrapper getPlayerWrapper(boolean shouldAvoidCreation) {
        boolean shouldReplacePlayerWrapper = ((playerWrapper != null) && (playerWrapper.getClass() != getWrapperClass()));

        if (shouldReplacePlayerWrapper) {
            boolean isItProhibitedWrapper = true;

            if ((playerWrapper.getClass() == ExoPlayerWrapper.class)
                    && (getWrapperClass() == StreamerPlayerWrapper.class)
                    && (isAllowedProcessorArchitecture(getWrapperClass()) == false)
                    && (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)) {
                isItProhibitedWrapper = false;
            }

            if (isItProhibitedWrapper) {
                try {
                    playerWrapper.stop();
                    playerWrapper.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                playerWrapper = null;
            }
        }

        if (playerWrapper == null && !shouldAvoidCreation) {

            Class playerWrapperClass = getWrapperClass();

            if (playerWrapperClass == CastPlayerWrapper.class) {
                if (!(playerWrapper instanceof CastPlayerWrapper)) {
                    if (isPlaying()) {
                        stop();
                        PlaybackServiceHelper.setLastAction(ACTION_STOP);
                    }
                }
                playerWrapper = new CastPlayerWrapper(this, sessionManager);
                Log.e(TAG, "Will be used Cast player.");
            } else {
                if (shouldUseExoPlayer == false) {
                    if (getWrapperClass() == NativePlayerWrapper.class) {
                        playerWrapper = new NativePlayerWrapper(this);
                    } else if (isAllowedProcessorArchitecture(getWrapperClass()) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        playerWrapper = new StreamerPlayerWrapper(this);
                    } else {
                        Log.e(TAG, "Could not create StreamerPlayer with non arm processor architecture");
                        playerWrapper = new ExoPlayerWrapper(this);
                    }
                } else {
                    playerWrapper = new ExoPlayerWrapper(this);
                }
            }

            startVolumeMonitoring();
        }

        if (playerWrapper != null) {
            playerWrapper.setStateListener(this);
        }

        return playerWrapper;
    }

    private PlayerWrapper getPlayerWrapper() {
        return getPlayerWrapper(false);
    }

    public Class getPlaerClass() {
        return getWrapperClass();
    }

    /**
     * Chooses the wrapper class in priority order: a connected cast session gives Cast; otherwise
     * the ExoPlayer flag gives ExoPlayer; otherwise a continuous, non-HLS content stream that is
     * not a preroll gives the streamer, and everything else gives native. For example, a
     * continuous HLS stream, or any preroll, uses the native wrapper.
     */
    private Class getWrapperClass() {
        CastSession castSession = null;

        if (sessionManager != null) {
            castSession = sessionManager.getCurrentCastSession();
        }

        Class selectedClass;

        if ((castSession != null) && castSession.isConnected()) {
            selectedClass = CastPlayerWrapper.class;
            Log.e(TAG, "getWrapperClass(). Current player is  Cast player for chromecast");
        } else {
            if (shouldUseExoPlayer == false) {
                Log.e(TAG, "Now will be used Native or Streamer player");

                if (isContinuous && contentStreamType != StreamingConsts.StreamType.HLS && !isPlayingPreroll()) {
                    selectedClass = StreamerPlayerWrapper.class;
                } else {
                    selectedClass = NativePlayerWrapper.class;
                }
            } else {
                Log.e(TAG, "getWrapperClass(). Current player is Exoplayer");
                selectedClass = ExoPlayerWrapper.class;
            }
        }

        return selectedClass;
    }


    private void lockWifi() {
        if (this.wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "PlayerServiceLock");
            this.wifiLock.setReferenceCounted(false);
        }
        this.wifiLock.acquire();
    }

    private void unlockWifi() {
        if (this.wifiLock != null) {
            this.wifiLock.release();
        }
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Clearing the duck flag means a focus gain after this request does not restore a volume saved
     * before it.
     */
    private void requestAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus requested");
        audioDidDuck = false;
        CompatFroyo.requestAudioFocus(getAudioManager());
    }

    private void abandonAudioFocus() {
        Logger.logI(LOG_TAG + "BJ Audio Focus abandoned");
        CompatFroyo.abandonAudioFocus(getAudioManager());
    }

    /**
     * With no wrapper, focus is abandoned and nothing else runs; a sticky mute ignores all
     * changes. A gain replays the current URL if a transient loss had paused it and restores a
     * ducked volume. A duck lowers the volume to 0.001 with a non-sticky mute that saves the old
     * volume. A transient loss pauses and records the loss. A permanent loss clears that record
     * before stop, so stop abandons focus and releases the wrapper.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.logI(LOG_TAG + "BJ Audio Focus changed to [" + audioFocusChangeToString(focusChange) + "]");

        if (playerWrapper == null) {
            abandonAudioFocus();
            Logger.logE(LOG_TAG + "BJ No point in observing audio focus change when there is no player wrapper");
            return;
        }

        if (isMuteSticky) {
            Logger.logE(LOG_TAG + "BJ Ignoring focus change, because AdMarvel audio is playing");
        } else {
            Logger.logE("ERROR: CAME FOCUS = " + focusChange);
            switch (focusChange) {

                case AudioManager.AUDIOFOCUS_GAIN:
                    if (isAudioFocusLost && !playerWrapper.isPlaying()) {        //If the played was stopped because of a short loss of audio focus, play it again - once we regain focus
                        play(currentStreamUrl, currentStreamUrlType);
                    }
                    if (audioDidDuck) {
                        setVolume(previousAudioVolume, true);
                        audioDidDuck = false;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (playerWrapper.isPlaying() || PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying()) {
                        //Focus loss is temporary but we can keep playing at a lower volume.
                        mute(false, 0.001f);
                        audioDidDuck = true;
                        Logger.logE("ERROR: We lost the TRANSIENT audio can duck");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (playerWrapper.isPlaying()) {
                        isAudioFocusLost = true;
                        pause();
                        //Focus loss is temporary/transient
                        Logger.logE("ERROR: Lost focus for a short time");
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (playerWrapper.isPlaying() && !isMuteSticky) {
                        isAudioFocusLost = false;
                        stop();
                        //Focus loss is permanent
                        Logger.logE("ERROR: We lost the audio focus for an unbounded amount of time");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the four codes handled in onAudioFocusChange have names; any other value throws a
     * RuntimeException.
     */
    private static String audioFocusChangeToString(int focusChange) {

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_LOSS:
                return "AUDIOFOCUS_LOSS";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                return "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                return "AUDIOFOCUS_LOSS_TRANSIENT";
            case AudioManager.AUDIOFOCUS_GAIN:
                return "AUDIOFOCUS_GAIN";
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Empty or missing URL extras keep the previous content URL, and the continuous flag and
     * stream type default to their current values. The preroll URL and type are replaced on every
     * play (becoming null and UNKNOWN when absent). The reconnect counters are reset and any
     * pending reconnect is cancelled, so a new play starts its retry budget fresh.
     */
    private void parseIntent(Intent intent) {
        source = intent.getStringExtra(SOURCE_KEY);
        String newStreamUrl = intent.getStringExtra(STREAM_URL_KEY);

        if (newStreamUrl != null && newStreamUrl.length() > 0) {
            contentStreamUrl = newStreamUrl;
        }
        isContinuous = intent.getBooleanExtra(NOTIFICATION_CONTINUOUS_KEY, isContinuous);
        contentStreamType = StreamingConsts.StreamType.parse(intent.getIntExtra(STREAM_TYPE_KEY, contentStreamType.value));


        autoReconnectAttemptCount = 0;
        hadAnySuccess = false;
        prerollUrl = intent.getStringExtra(PREROLL_URL_KEY);
        prerollUrlType = StreamingConsts.StreamType.parse(intent.getIntExtra(PREROLL_TYPE_KEY, StreamingConsts.StreamType.UNKNOWN.value));
        cancelPendingReconnections();

    }

    /**
     * Passes true to getPlayerWrapper so reading the state never builds a wrapper; with no wrapper
     * it reports INITIAL. An ERROR state is reported as LOADING while a scheduled reconnect has
     * not run yet.
     */
    public PlaybackState getPlaybackState() {
        PlaybackState state = PlaybackState.INITIAL;

        if (instance != null) {
            PlayerWrapper wrapper = getPlayerWrapper(true);

            if (wrapper != null) {
                state = PlaybackState.convert(wrapper.getState());
            }

            if (state == PlaybackState.ERROR) {

                boolean autoReconnectInProgress = scheduledReconnect != null && !scheduledReconnect.isDone();

                if (autoReconnectInProgress) {
                    state = PlaybackState.LOADING;
                }
            }
        }

        return state;
    }

    private ScheduledExecutorService executor;

    /**
     * A pause of a continuous stream schedules a stop 30 s later unless one is already pending;
     * any other state, or any state of a non-continuous stream, cancels the pending stop. For
     * example, pausing at 0 s and starting at 10 s cancels it, and a new pause starts a fresh 30
     * s. The stop runs on the executor thread, and cancel(false) does not interrupt a stop that is
     * already running.
     */
    private void updateStopTimer(final PlayerWrapper.State state) {
        if ((state == PlayerWrapper.State.PAUSED) && isContinuous) {
            if (scheduledStop == null || scheduledStop.isCancelled() || scheduledStop.isDone()) {
                //didn't get stopped or canceled, schedule stop because we are paused now
                final Runnable stopRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logD("Stop timer fired");
                        PlaybackServiceHelper.stop(PlaybackService.this, false);
                        scheduledStop = null;
                    }
                };

                Logger.logD("Scheduling stop timer");
                scheduledStop = executor.schedule(stopRunnable, 30, TimeUnit.SECONDS);
            }
        } else if (scheduledStop != null) {
            //if we got started or stopped, cancel outstanding background tasks
            Logger.logD("Canceling stop timer");
            try {
                scheduledStop.cancel(false);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            scheduledStop = null;
        }
    }

    private void startVolumeMonitoring() {
        sampleVolume = true;
        primaryVolumeUpdater();
    }

    /**
     * Each pass compares the music stream index with the baseline and, when a show is being
     * played, sends the signed difference as a volume event (baseline 7 and now 9 sends +2); the
     * baseline is updated even without a show. A broadcast goes out only when the wrapper volume
     * differs from the last sample. stopVolumeMonitoring ends the loop at the next pass.
     */
    private void primaryVolumeUpdater() {
        if (sampleVolume) {
            float volume = getVolume();

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if ((currentVolume - currentAudioStreamVolume) != 0) {
                if (PlaybackDataStore.getInstance().getPlayedShow() != null) {
                    RecordEventRequest eventRequest = RecordEventRequest.newVolumeChangedRequest(PlaybackDataStore.getInstance().getPlayedShow(), (currentVolume - currentAudioStreamVolume));
                    eventRequest.send();
                }
                currentAudioStreamVolume = currentVolume;
            }

            Logger.logI("Current volume" + currentVolume);

            if (volume != monitoredVolume) {
                notifyVolume(volume);
            }

            monitoredVolume = volume;

            // now that we've detected a difference or not, let's make a note to check again a bit later
            volumeHandler.removeCallbacksAndMessages(null);
            volumeHandler.postDelayed(new Runnable() {
                public void run() {
                    primaryVolumeUpdater();
                }
            }, VOLUME_MONITOR_RATE_MS);
        }
    }

    /**
     * Any exception from the connectivity service is printed and treated as offline, as is a
     * missing active network.
     */
    public boolean checkInternetConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * One-second loop that runs while shouldMonitoring holds and the wrapper is not the streamer.
     * With ExoPlayer only the wrapper's internet-lost flag is updated. Otherwise the first offline
     * pass sets doReconnect and shows the toast, and each offline pass adds a tick and pauses a
     * native wrapper into buffering. A pass online with doReconnect set restarts the content and
     * resets the ticks.
     */
    private void startInternetMonitoring() {
        boolean isStreamerPlayerWrapper = playerWrapper instanceof StreamerPlayerWrapper;

        if (shouldMonitoring == true) {

            if (shouldMonitoring && isStreamerPlayerWrapper == false) {

                if (shouldUseExoPlayer == false) {
                    // The limit check runs before the tick is added: passes 1 to 30 offline raise
                    // the count from 0 to 30, so the 31st pass stops playback through the helper
                    // and clears shouldMonitoring, which ends the loop on the following pass.
                    if (stopReconnectTimer >= MAXIMUM_RECONNECT_TIMER) {
                        if (doReconnect) {
                            PlaybackServiceHelper.stop(getApplicationContext(), PlaybackDataStore.getInstance().isPlayedShowLive());
                            Logger.logE("ERROR: Stopped playing from InternetMonitoring");
                            doReconnect = false;
                            shouldMonitoring = false;

                            String msg = LocaleUtils.getInstance().getString(R.string.connection_error_message);
                            if (playerWrapper instanceof NativePlayerWrapper) {
                                Toast.makeText(PlaybackService.this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                if (checkInternetConnection()) {

                    if ((shouldUseExoPlayer == false)
                            && (doReconnect == true)) {
                        if (contentStreamUrl != null
                                && contentStreamType != null) {

                            if (playerWrapper instanceof NativePlayerWrapper) {
                                ((NativePlayerWrapper) getPlayerWrapper()).internetGain();
                            }

                            play(contentStreamUrl, contentStreamType);
                            Logger.logE("ERROR: Returned playing in InternetMonitoring. Internet turned on");
                            stopReconnectTimer = 0;
                        } else {
                            String msg = LocaleUtils.getInstance().getString(R.string.player_error_general);
                            Toast.makeText(PlaybackService.this, msg, Toast.LENGTH_LONG).show();
                        }

                        doReconnect = false;
                    }

                    if (playerWrapper != null) {
                        playerWrapper.setInternetLost(false);
                    }

                    // Once online again, a pending cast continue selects the route at index 1 when
                    // the router lists more than one route.
                    if (getWrapperClass().equals(CastPlayerWrapper.class)
                            && (needContinueToPlay == true)) {
                        if (MediaRouter.getInstance(PlaybackService.this).getRoutes().size() > 1) {
                            MediaRouter.getInstance(PlaybackService.this).selectRoute(MediaRouter.getInstance(PlaybackService.this).getRoutes().get(1));
                        }
                    }

                } else {
                    if (shouldUseExoPlayer == false) {
                        // Under the 30-tick limit, the lost-connection toast shows once per outage,
                        // because doReconnect is set at the same time.
                        boolean isUnderReconnectLimit = stopReconnectTimer < MAXIMUM_RECONNECT_TIMER;
                        boolean shouldShowConnectionLostMessage = !doReconnect;

                        if (isUnderReconnectLimit && shouldShowConnectionLostMessage) {
                            doReconnect = true;
                            showConnectionLostMessage(this);
                        }

                        ++stopReconnectTimer;

                        // pause only acts while playing; the native wrapper is then told to buffer
                        // until the network returns.
                        if (getPlayerWrapper() instanceof NativePlayerWrapper) {

                            pause();

                            ((NativePlayerWrapper) getPlayerWrapper()).bufferingOnLooseConnection();
                        }
                    }

                    if (playerWrapper != null) {
                        playerWrapper.setInternetLost(true);
                    }
                }

                // check the connection again a bit later, in place of any check still pending, so
                // that a play or resume while monitoring runs keeps one loop
                internetHandler.removeCallbacksAndMessages(null);
                internetHandler.postDelayed(new Runnable() {
                    public void run() {
                        startInternetMonitoring();
                    }
                }, VOLUME_MONITOR_RATE_MS);
            } else {
                Logger.logE("Stop Internet Monitoring because used Exoplayer - " + shouldUseExoPlayer + " or monitoring stopped - " + !shouldMonitoring + " It is Streamer player wrapper - " + isStreamerPlayerWrapper);
            }

        } else {
            Logger.logE("Stop Internet Monitoring because used Exoplayer - " + shouldUseExoPlayer + " or monitoring stopped - " + !shouldMonitoring + " It is Streamer player wrapper - " + isStreamerPlayerWrapper);
        }
    }

    private void notifyVolume(float volume) {
        Intent volumeChangeIntent = new Intent();
        volumeChangeIntent.setAction(MESSAGE_PLAYBACK_VOLUME_CHANGED);
        volumeChangeIntent.putExtra(VOLUME_KEY, volume);
        sendBroadcast(volumeChangeIntent);
    }

    private void stopVolumeMonitoring() {
        sampleVolume = false;
    }


    /**
     * The position, duration and seek helpers do nothing, or report -1, when no wrapper exists or
     * the wrapper throws a NullPointerException.
     */
    public void setPosition(int msec) {
        if (playerWrapper != null) {
            try {
                playerWrapper.setPosition(msec);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public int getPosition() {
        int position = -1;
        if (playerWrapper != null) {
            try {
                position = playerWrapper.getPosition();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        return position;
    }

    public int getDuration() {
        int duration = -1;
        if (playerWrapper != null) {
            try {
                duration = playerWrapper.getDuration();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Needs an earlier success and fewer than two attempts. Continuous streams reconnect on Wi-Fi,
     * or on cellular only when that setting allows it; non-continuous streams reconnect only with
     * ExoPlayer while offline. For example, a continuous stream on cellular with the setting off
     * is not retried.
     */
    private boolean shouldAutoReconnect() {
        boolean shouldReconnect = false;
        boolean tooManyRetries = (autoReconnectAttemptCount >= MAXIMUM_RECONNECT_ATTEMPTS);
        if (isContinuous && !tooManyRetries && hadAnySuccess) {
            if (Utils.areWeWifi()) {
                shouldReconnect = true;
            } else {
                boolean overCellularEnabled = PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular();
                if (overCellularEnabled) shouldReconnect = true;
            }
        } else if (!tooManyRetries && hadAnySuccess && shouldUseExoPlayer && !checkInternetConnection()) {
            shouldReconnect = true;
        }
        return shouldReconnect;
    }

    private void sendErrorMessageBroadcast(PlayerWrapper.State state) {
        PlaybackState playbackState = PlaybackState.convert(state);
        Intent stateChangeIntent = new Intent();
        stateChangeIntent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
        stateChangeIntent.putExtra(PLAYBACK_ERROR_KEY, true);
        stateChangeIntent.putExtra(PLAYBACK_STATE_KEY, playbackState);
        sendBroadcast(stateChangeIntent);
    }

    /**
     * A null context falls back to the application context, so the static helper can be called
     * from outside the service.
     */
    public static void showConnectionLostMessage(Context context) {
        String msg = LocaleUtils.getInstance().getString(R.string.connection_lost);
        Toast.makeText(context == null ? SollavoApplication.getAppContext() : context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Inverse of shouldAutoReconnect, so callers can tell whether an error will end playback
     * rather than be retried.
     */
    public boolean getShouldStopFlag() {
        return !shouldAutoReconnect();
    }


    /**
     * cancel(false) lets a reconnect that is already running finish; it only prevents one that has
     * not started.
     */
    private void cancelPendingReconnections() {
        if (scheduledReconnect != null) {
            Logger.logW("cancelPendingReconnections: Canceling pending reconnect");
            scheduledReconnect.cancel(false);
            scheduledReconnect = null;
        }
    }

    /**
     * Raises the attempt count first, so the delay is 3 s for the first retry and 6 s for the
     * second. The task wakes on the executor thread and posts play to the main looper, replaying
     * the current URL, which may be the preroll.
     */
    private void attemptReconnect() {
        cancelPendingReconnections();
        autoReconnectAttemptCount++;
        Runnable reconnect = new Runnable() {
            @Override
            public void run() {
                Logger.logD("attemptReconnect: Attempting to reconnect, attempt number [" + autoReconnectAttemptCount + "]");
                Handler mainHandler = new Handler(PlaybackService.this.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logE("ERROR: Will start play from attemptReconnect()");
                        play(currentStreamUrl, currentStreamUrlType);
                    }
                };
                mainHandler.post(myRunnable);

            }
        };
        scheduledReconnect = executor.schedule(reconnect, MIN_RECONNECT_DELAY_INTERVAL * autoReconnectAttemptCount, TimeUnit.SECONDS);
    }


    /**
     * Saves the current volume before lowering it without touching the system volume; calling it
     * twice without unmute saves the already lowered value (0.8 muted to 0.001, then muted again,
     * keeps 0.001).
     */
    public void mute(boolean isMuteSticky, float newMute) {
        this.previousAudioVolume = getVolume();
        Logger.logD(LOG_TAG + "mute: prev=" + previousAudioVolume + " new=" + newMute);
        setVolume(newMute, false);
        this.isMuteSticky = isMuteSticky;
        Logger.logD(LOG_TAG + "mute: " + (isMuteSticky ? "Sticky" : "Non-Sticky"));

    }

    public void unmute() {
        Logger.logD(LOG_TAG + "unmute: prev=" + previousAudioVolume);
        setVolume(previousAudioVolume, false);
        this.isMuteSticky = false;
    }


    /**
     * Both null gives false, one null gives false through TextUtils.equals, and equal strings give
     * true; so a missing preroll with content playing reports false.
     */
    public boolean isPlayingPreroll() {
        if (prerollUrl == null && currentStreamUrl == null) {
            return false;
        }

        return TextUtils.equals(prerollUrl, currentStreamUrl);
    }

    /**
     * An ERROR that may be retried sends the error broadcast at most once per play, publishes
     * PREPARING by calling itself, and schedules a reconnect. A REDIRECT broadcasts with the error
     * flag set, saves the show as finished at the current position and sends an end request with
     * the extra. Every other state goes through the main path.
     */
    @Override
    public void onStateChanged(PlayerWrapper playerWrapper, PlayerWrapper.State state, String extra) {
        Logger.logE("ERROR: PlaybackService.onStateChanged() Came state is: " + state);

        if (state == PlayerWrapper.State.ERROR && shouldAutoReconnect()) {
            if (!(lostConnectionHasBeenShowed) && shouldSendBroadcast()) {
                sendErrorMessageBroadcast(state);
                lostConnectionHasBeenShowed = true;
            }
            onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
            attemptReconnect();
        } else if (state == PlayerWrapper.State.REDIRECT) {
            PlaybackState playbackState = PlaybackState.convert(state);
            Intent stateChangeIntent = new Intent();
            stateChangeIntent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            stateChangeIntent.putExtra(PLAYBACK_ERROR_KEY, true);
            stateChangeIntent.putExtra(PLAYBACK_STATE_KEY, playbackState);

            if (shouldSendBroadcast()) {
                sendBroadcast(stateChangeIntent);
            }

            int position = getPosition();
            setLatestPlayedShow(position, PlaybackDataStore.getInstance().getPlayedShow(), System.currentTimeMillis(), true);
            OnEndRequest endRequest = new OnEndRequest(extra, false);
            endRequest.send();
        } else {
            Log.d(TAG, "onStateChanged: " + state);
            Log.d("MediaSessionUtils", "onStateChanged: " + state);
            Logger.logE("ERROR: onStateChanged: newState = " + state);
            // When a preroll completes or fails, PREPARING is published and play of the content is
            // posted to the main looper, so it runs after this callback returns. For content, the
            // wifi lock is released, and ERROR, STOPPED or PAUSED also end the listening session:
            // the position saver stops, the location is refreshed and an end request is sent with
            // the error flag.
            if (EnumSet.of(
                    PlayerWrapper.State.ERROR,
                    PlayerWrapper.State.IDLE,
                    PlayerWrapper.State.PLAYBACK_COMPLETE,
                    PlayerWrapper.State.STOPPED,
                    PlayerWrapper.State.PAUSED).contains(state)) {
                if (isPlayingPreroll()) {
                    if (state == PlayerWrapper.State.PLAYBACK_COMPLETE || state == PlayerWrapper.State.ERROR) {
                        onStateChanged(playerWrapper, PlayerWrapper.State.PREPARING, null);
                        Handler mainHandler = new Handler(this.getMainLooper());

                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {

                                Logger.logE("ERROR: PlaybackService: onStateChanged. Handler body = play(contentStreamUrl, contentStreamType); ");

                                play(contentStreamUrl, contentStreamType);

                            }
                        };

                        mainHandler.post(myRunnable);
                    }
                } else {
                    unlockWifi();
                    if (EnumSet.of(
                            PlayerWrapper.State.ERROR,
                            PlayerWrapper.State.STOPPED,
                            PlayerWrapper.State.PAUSED).contains(state)) {

                        shouldListen = false;
                        setCurrentLocation();
                        OnEndRequest endRequest = new OnEndRequest(extra, (state == PlayerWrapper.State.ERROR));
                        endRequest.send();
                    }

                }

            } else {

                // Every state outside the ending set, such as PREPARING, PREPARED or STARTED,
                // holds the wifi lock.
                lockWifi();
            }

            // On a successful start the attempt count resets. Content that is not cast seeks
            // forward to the stored position when behind it (stored 120000 ms and at 0 seeks to
            // 120000). Pending reconnects are cancelled, hadAnySuccess is set only for content, a
            // preroll is announced by broadcast, and shouldReload is set again.
            if (EnumSet.of(
                    PlayerWrapper.State.PREPARED,
                    PlayerWrapper.State.STARTED).contains(state)) {

                autoReconnectAttemptCount = 0;

                boolean wasPreroll = isPlayingPreroll();

                if (!wasPreroll && !(getPlaerClass().equals(CastPlayerWrapper.class))) {
                    int position = getStoredPosition();
                    if (getPosition() < position) {
                        setPosition(position);
                    }
                }

                cancelPendingReconnections();

                if (currentStreamUrl != null && currentStreamUrl.equals(contentStreamUrl)) {
                    hadAnySuccess = true;
                }

                if (wasPreroll == true) {
                    sendPrerollBroadcast();
                }

                shouldReload = true;
            }

            updateStopTimer(state);

            // State broadcasts go out only while the app's task is on top.
            PlaybackState playbackState = PlaybackState.convert(state);
            Intent stateChangeIntent = new Intent();
            stateChangeIntent.setAction(MESSAGE_PLAYBACK_STATE_CHANGED);
            stateChangeIntent.putExtra(PLAYBACK_STATE_KEY, playbackState);
            stateChangeIntent.putExtra(PLAYBACK_ERROR_KEY, false);
            stateChangeIntent.putExtra(PLAYBACK_STATE_EXTRA_KEY, extra);
            Logger.logE("ERROR: PlaybackService.onStateChanged() Will send broadcast with state: " + state);

            if (shouldSendBroadcast()) {
                sendBroadcast(stateChangeIntent);
            }

            // Content that completes moves to the next item unless the played show is live and
            // endless, in which case the same URL plays again; for any other state the media
            // session receives the state here.
            if (state == PlayerWrapper.State.PLAYBACK_COMPLETE && !isPlayingPreroll()) {
                ShowModel lastPlayedShow = PlaybackDataStore.getInstance().getPlayedShow();
                boolean isLive = lastPlayedShow != null && lastPlayedShow.isEndless() && lastPlayedShow.isLive();

                if (!isLive) {
                    skipTo(ACTION_SKIP_TO_NEXT, state);
                } else {
                    Log.e(TAG, "onPlayerStateChanged(). The stream is live. Do not set STATE_COMPLETE.");
                    play(currentStreamUrl, currentStreamUrlType);
                }

            } else {
                mMediaSessionUtils.onStateChanged(state);
            }
        }
    }

    /**
     * Finds the played show by stream URL in either the reversed show list or the podcast posts,
     * then moves one step. A PREVIOUS more than 10000 ms into playback seeks to 0 instead (15000
     * ms restarts; 8000 ms moves back). A show that is not found gives index -1, so NEXT picks the
     * first item and PREVIOUS picks nothing. When nothing is picked, nothing else changes.
     */
    private void skipTo(String action, PlayerWrapper.State state) {
        final PostsModel postsModel = SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, false);
        final ShowsModel showsModel = SollavoDataStore.getInstance().getShows(false, source);

        ShowModel show = null;
        PostModel currentSelectedPost = null;
        boolean needToStartFromTheBeginning = (action.equals(ACTION_SKIP_TO_PREVIOUS) && getPosition() > 10000);

        // With neither list available, the session still receives the triggering state, so a
        // completion is not left unreported.
        if (showsModel == null && postsModel == null) {
            //if we don't have any shows or posts in our model let's do nothing
            Log.d(TAG, "No shows, no posts available. Not continue playing.");
            mMediaSessionUtils.onStateChanged(state);
            return;
        } else if (PreferenceSettings.getInstance().getSwitchByShows()) {

            if (showsModel != null) {

                ArrayList<ShowModel> shows = new ArrayList<>(showsModel.getAllShows());
                Collections.reverse(shows);

                ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();

                ShowModel currentSelectedShow = null;

                if (!needToStartFromTheBeginning) {
                    int currIndex = -1;
                    for (int i = 0; i < shows.size(); i++) {
                        ShowModel listedShow = shows.get(i);
                        if (listedShow != null
                                && playedShow != null
                                && listedShow.getStreamUrl() != null
                                && playedShow.getStreamUrl() != null
                                && listedShow.getStreamUrl().equals(playedShow.getStreamUrl())) {
                            currIndex = i;
                            break;
                        }
                    }
                    if (action.equals(ACTION_SKIP_TO_NEXT)) {
                        if (currIndex + 1 < shows.size()) {
                            currentSelectedShow = shows.get(currIndex + 1);
                            show = currentSelectedShow;

                            Logger.logE("INFOLOG: Selected next show from listen again " + show.getName());
                        }
                    } else {
                        if (currIndex - 1 >= 0) {
                            currentSelectedShow = shows.get(currIndex - 1);
                            show = currentSelectedShow;
                        }
                    }
                } else {
                    setPosition(0);
                }
            }

        } else {
            if (postsModel != null) {
                ArrayList<PostModel> postModels = postsModel.getPosts();

                ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();

                if (!needToStartFromTheBeginning) {
                    int currIndex = -1;
                    for (int i = 0; i < postModels.size(); i++) {
                        ShowModel listedShow = postModels.get(i).getShow();
                        if (listedShow != null
                                && playedShow != null
                                && listedShow.getStreamUrl() != null
                                && playedShow.getStreamUrl() != null
                                && listedShow.getStreamUrl().equals(playedShow.getStreamUrl())) {
                            currIndex = i;
                            break;
                        }
                    }
                    if (action.equals(ACTION_SKIP_TO_NEXT)) {
                        if (currIndex + 1 < postModels.size()) {
                            currentSelectedPost = postModels.get(currIndex + 1);
                            show = currentSelectedPost.getShow();

                            Logger.logE("INFOLOG: Selected next show from on demand " + show.getName());
                        }
                    } else {
                        if (currIndex - 1 >= 0) {
                            currentSelectedPost = postModels.get(currIndex - 1);
                            show = currentSelectedPost.getShow();
                        }
                    }
                } else {
                    setPosition(0);
                }
            }
        }

        // The new show becomes the played show after the old position is saved, a podcast post is
        // added to the recent list, and the show plays as non-continuous HLS with its own preroll
        // settings.
        if (show != null) {

            saveLatestPlayedStation();

            PlaybackDataStore.getInstance().setPlayedShow(show);

            if (currentSelectedPost != null) {
                PreferenceSettings.getInstance().writePostToRecentList(currentSelectedPost);
            }

            changePlayedParams(show.getStreamUrl(), StreamingConsts.StreamType.HLS, show.getPrerollUrl(), show.getPrerollUrlType(), false);
        }
    }

    private boolean shouldSendBroadcast() {
        return isAppForeground(this);
    }

    /**
     * Reports true when the package of any returned task's top activity equals this app's package;
     * getRunningTasks(1) returns at most one task.
     */
    private boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            for (int i = 0; i < tasks.size(); i++) {
                ComponentName topActivity = tasks.get(i).topActivity;
                if (topActivity.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setShouldReload(boolean shouldReload) {
        PlaybackService.shouldReload = shouldReload;
    }

    /**
     * Any exception, for example client features that are not loaded yet, is treated as not
     * on-demand-only.
     */
    private boolean isOndemandOnly() {
        boolean isOndemandOnly = false;

        try {
            isOndemandOnly = SollavoDataStore.getInstance().getClientFeatures().isOnDemandOnly();

        } catch (Exception e) {
        }

        return isOndemandOnly;
    }

    /**
     * In on-demand-only mode, returns the position from the last played show record when its URL
     * matches the current one or the current URL is empty; otherwise returns the saved position
     * for the played show's URL unless the show is live and endless. Every other case returns 0.
     */
    public int getStoredPosition() {

        int position = 0;

        if (isOndemandOnly()) {
            PodcastOnlyModel model = PreferenceSettings.getInstance().getLastPlayedShow();
            if (model != null && (model.getPlayedShow().getStreamUrl().equals(currentStreamUrl) || TextUtils.isEmpty(currentStreamUrl))) {
                position = model.getPlayedPosition();
            }
        } else {
            ShowModel currentShow = PlaybackDataStore.getInstance().getPlayedShow();

            if (currentShow != null) {
                boolean isEndless = currentShow.isLive() && currentShow.isEndless();
                if (!isEndless) {
                    position = PreferenceSettings.getInstance().getShowPosition(currentShow.getStreamUrl());
                }
            }
        }
        return position;
    }

    /**
     * A stream counts as finished when fewer than 10 ms remain. In on-demand-only mode the
     * last-played record is saved while shouldReload holds; otherwise only non-continuous streams
     * store their position or, when finished, drop it and mark the URL finished. With no wrapper,
     * position and duration are both -1, so finished is true (0 < 10), but for a non-continuous
     * stream nothing is removed.
     */
    public void saveLatestPlayedStation() {
        boolean shouldRemovePosition = true;

        final int position = getPosition();
        final int duration = getDuration();

        if (position < 0 && duration < 0 && !isContinuous) {
            shouldRemovePosition = false;
        }

        boolean finished = duration - position < 10;

        if (isOndemandOnly()) {

            if (shouldReload) {
                setLatestPlayedShow(position, PlaybackDataStore.getInstance().getPlayedShow(), System.currentTimeMillis(), finished);
            }
        } else if (!TextUtils.isEmpty(currentStreamUrl) && !isContinuous) {
            if (!finished) {
                PreferenceSettings.getInstance().saveShowPosition(currentStreamUrl, position, duration);

                Log.d(TAG, "Save show position for stream: " + currentStreamUrl + " with position: " + position + " and total duration: " + duration);

            } else {
                if (shouldRemovePosition) {

                    PreferenceSettings.getInstance().removeShowPosition(currentStreamUrl);
                    Log.d(TAG, "Remove show position because show is finished. Set show finished flag");
                    PreferenceSettings.getInstance().setShowFinished(currentStreamUrl, true);
                }
            }
        }
    }

    /**
     * The position is kept only when the stored record has the same stream URL; a different or
     * missing record saves position 0. A null model is ignored and a JSON error is printed and
     * dropped.
     */
    public void setLatestPlayedShow(final int pos, final ShowModel model, final long timeStampMillis, boolean isFinished) {

        if (model != null) {
            try {
                PodcastOnlyModel storedShow = PreferenceSettings.getInstance().getLastPlayedShow();

                PodcastOnlyModel podcastModel;

                if (storedShow != null) {
                    if (storedShow.getPlayedShow().getStreamUrl().equals(model.getStreamUrl())) {
                        podcastModel = new PodcastOnlyModel(pos, model, timeStampMillis, isFinished);
                    } else {
                        podcastModel = new PodcastOnlyModel(0, model, timeStampMillis, isFinished);
                    }
                } else {
                    podcastModel = new PodcastOnlyModel(0, model, timeStampMillis, isFinished);
                }

                PreferenceSettings.getInstance().saveShow(podcastModel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The task runs on the Timer's own thread, so saving happens off the main thread; a new Timer
     * is built for each schedule because a cancelled Timer cannot accept more tasks.
     */
    private void playedPositionListener() {

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                saveLatestPlayedStation();
                playedPositionListener();
            }
        };

        // Each run reschedules itself 5 s later on a new timer, in place of the last one, while
        // shouldListen holds. Clearing it cancels on the next pass.
        if (shouldListen) {
            timer.cancel();
            timer = new Timer();
            timer.schedule(task, 5000);
        } else {
            timer.cancel();
        }
    }

    /**
     * Set when a cast connection interrupts playback, or playback was wanted while offline, so a
     * later connection or network return resumes the played show.
     */
    private boolean needContinueToPlay = false;

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Log.d(TAG, "OnGetRoot: clientPackageName=" + clientPackageName
                + "; clientUid=" + clientUid + " ; rootHints=" + rootHints);


        // To ensure you are not allowing any arbitrary app to browse your app's contents, you
        // need to check the origin:
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            // If the request comes from an untrusted package, return null: the media browser
            // will then not be able to connect and no further calls will be made to other
            // media browsing methods.
            Log.w(TAG, "OnGetRoot: IGNORING request from untrusted package " + clientPackageName);
            return null;
        }

        if (CarHelper.isValidCarPackage(clientPackageName)) {
            // Optional: if your app needs to adapt the music library to show a different subset
            // when connected to the car, this is where you should handle it.
        }

        // Every allowed caller, car or not, gets the same root with no extras.
        return new BrowserRoot(MEDIA_ID_ROOT, null);
    }


    /**
     * Sends the station list or an empty list, then on the first load publishes the session
     * metadata with a PAUSED state so a browsing client has something to show.
     */
    @Override
    public void onLoadChildren(@NonNull String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "OnLoadChildren: parentMediaId=" + parentMediaId);

        List<MediaBrowserCompat.MediaItem> mediaItems = getMediaItemsById(parentMediaId);

        if (mediaItems != null) {
            result.sendResult(mediaItems);
        }

        if (!mMediaSessionUtils.menegedMetadata) {
            playLastLoadedStation();
        }

    }

    /**
     * Publishes metadata and a PAUSED state to the media session and sets the session flag, so
     * onLoadChildren does this only once.
     */
    private void playLastLoadedStation() {
        mMediaSessionUtils.callManageMetadata();
        mMediaSessionUtils.onStateChanged(PlayerWrapper.State.PAUSED);
        mMediaSessionUtils.menegedMetadata = true;
    }

    /**
     * Under the root, each station becomes an item titled with its name and carrying its id, using
     * its logo resource when the id is positive and the default logo otherwise; an empty id gives
     * an empty list.
     */
    private List<MediaBrowserCompat.MediaItem> getMediaItemsById(final String parentMediaId) {
        List<MediaBrowserCompat.MediaItem> resultItemList = new ArrayList<>();

        if (MEDIA_ID_ROOT.equalsIgnoreCase(parentMediaId)) {
            StationInfo[] stationInfoList = SollavoDataStore.getInstance().getStationsInfo();
            for (StationInfo stationInfo : stationInfoList) {
                String stName = stationInfo.getName();
                String stId = stationInfo.getId();
                int resourceId = stationInfo.getLogoResourceId() > 0 ? stationInfo.getLogoResourceId() : R.drawable.logo_station;
                MediaBrowserCompat.MediaItem item = generateBrowseableMediaItemByGenre(stName, resourceId, stId);
                resultItemList.add(item);
            }
        } else if (!TextUtils.isEmpty(parentMediaId)) {
            resultItemList = getPlayableMediaItemsByGenre(parentMediaId);
        }

        return resultItemList;
    }

    private MediaBrowserCompat.MediaItem generateBrowseableMediaItemByGenre(String genre,
                                                                            int resID,
                                                                            String id) {
        Resources resources = getResources();
        // URI scheme for Android application resources.
        String baseUri = ContentResolver.SCHEME_ANDROID_RESOURCE;
        // Root URI
        Uri defaultImageUri = Uri.parse(baseUri + "://" +
                resources.getResourcePackageName(resID) + '/' +
                resources.getResourceTypeName(resID) + '/' +
                resources.getResourceEntryName(resID));

        MediaDescriptionCompat mediaDescription = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(genre)
                .setIconUri(defaultImageUri)
                .build();

        return new MediaBrowserCompat.MediaItem(mediaDescription,
                MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Returns an empty list for any non-empty id, so station items have no children.
     */
    private List<MediaBrowserCompat.MediaItem> getPlayableMediaItemsByGenre(String parentMediaId) {
        return TextUtils.isEmpty(parentMediaId) ? null : new ArrayList<>();
    }
}
