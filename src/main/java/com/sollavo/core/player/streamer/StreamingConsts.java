package com.sollavo.core.player.streamer;

/**
 * Constants shared by the stream players.
 */
public final class StreamingConsts {

    private StreamingConsts() {
    }

    /**
     * Kind of a stream; {@link #value} is what start intents carry.
     */
    public enum StreamType {
        UNKNOWN(0),
        AAC(1),
        HLS(2);

        /**
         * These numbers travel in intents; changing one breaks the readers of older values.
         */
        public final int value;

        StreamType(int value) {
            this.value = value;
        }

        /**
         * The constant with the given value, {@link #UNKNOWN} for any other.
         */
        public static StreamType parse(int value) {
            // Example: parse(2) gives HLS, parse(5) gives UNKNOWN.
            for (StreamType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
