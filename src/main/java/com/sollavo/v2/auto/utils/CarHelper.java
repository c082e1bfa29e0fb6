package com.sollavo.v2.auto.utils;

import android.os.Bundle;

/**
 * Android Auto helpers: its package and the extras that reserve its player slots.
 */
public final class CarHelper {

    /**
     * Compared exactly with the caller's package name.
     */
    private static final String AUTO_APP_PACKAGE_NAME = "com.google.android.projection.gearhead";

    private static final String SLOT_RESERVATION_PREFIX = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.";
    /**
     * Each key is the prefix plus the action name, so this one ends in
     * "ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE"; Android Auto reads these exact strings.
     */
    private static final String SLOT_RESERVATION_QUEUE = SLOT_RESERVATION_PREFIX + "ACTION_QUEUE";
    private static final String SLOT_RESERVATION_SKIP_TO_PREV = SLOT_RESERVATION_PREFIX + "ACTION_SKIP_TO_PREVIOUS";
    private static final String SLOT_RESERVATION_SKIP_TO_NEXT = SLOT_RESERVATION_PREFIX + "ACTION_SKIP_TO_NEXT";

    private CarHelper() {
    }

    /**
     * Puts into the session extras whether Android Auto keeps the queue, previous and next slots
     * for those actions even when the session does not offer them.
     */
    public static void setSlotReservationFlags(Bundle extras, boolean reserveQueueSlot,
                                               boolean reservePrevSlot, boolean reserveNextSlot) {
        extras.putBoolean(SLOT_RESERVATION_QUEUE, reserveQueueSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, reservePrevSlot);
        extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, reserveNextSlot);
    }

    public static boolean isValidCarPackage(String packageName) {
        // A null name gives false.
        return AUTO_APP_PACKAGE_NAME.equals(packageName);
    }
}
