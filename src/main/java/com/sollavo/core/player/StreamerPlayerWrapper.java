package com.sollavo.core.player;

import android.content.Context;

import com.sollavo.core.player.streamer.StreamingConsts;

/**
 * The ARM-only stream player. Its native streamer is not available, so it plays through
 * MediaPlayer exactly like NativePlayerWrapper and only keeps the stream type it is given.
 */
public class StreamerPlayerWrapper extends NativePlayerWrapper {

    private StreamingConsts.StreamType streamType;

    public StreamerPlayerWrapper(Context context) {
        super(context);
    }

    public void setStreamType(StreamingConsts.StreamType streamType) {
        this.streamType = streamType;
    }
}
