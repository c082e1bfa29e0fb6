/*
 * Shares one static focus listener between the request and abandon calls. createAudioFocus must
 * run first, because requestAudioFocus and abandonAudioFocus pass the field as it stands.
 * AudioManager matches an abandon to a request by the listener instance, so that instance must
 * never change.
 */
package com.sollavo.core.player;

import android.media.AudioManager;

/**
 * Audio focus for the playback service: one listener that hands every focus change to the
 * running PlaybackService.
 */
public final class CompatFroyo {

    private static AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    private CompatFroyo() {
    }

    public static void createAudioFocus() {
        // Created only once; later calls keep the instance already used to request focus.
        if (audioFocusChangeListener == null) {
            audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    PlaybackService service = PlaybackService.getInstance();
                    // A focus change that arrives while no service is running is dropped.
                    if (service != null) {
                        service.onAudioFocusChange(focusChange);
                    }
                }
            };
        }
    }

    public static void requestAudioFocus(AudioManager audioManager) {
        // Requests lasting focus for the music stream.
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public static void abandonAudioFocus(AudioManager audioManager) {
        audioManager.abandonAudioFocus(audioFocusChangeListener);
    }
}
