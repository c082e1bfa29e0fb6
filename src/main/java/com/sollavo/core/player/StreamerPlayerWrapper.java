package com.sollavo.core.player;

import android.content.Context;

import com.sollavo.core.player.streamer.StreamingConsts;

/**
 * The ARM-only stream player. Its native streamer is not available, so it plays through
 * MediaPlayer exactly like NativePlayerWrapper.
 */
public class StreamerPlayerWrapper extends NativePlayerWrapper {

    /**
     * Everything, the MediaPlayer listeners included, comes from NativePlayerWrapper.
     */
    public StreamerPlayerWrapper(Context context) {
        super(context);
    }

    /**
     * MediaPlayer finds the kind of stream itself, so the type is not needed.
     */
    public void setStreamType(StreamingConsts.StreamType streamType) {
    }
}
