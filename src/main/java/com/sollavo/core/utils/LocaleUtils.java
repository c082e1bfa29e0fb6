/*
 * Returns resource texts through the application context, so it works only after
 * SollavoApplication.onCreate has set that context.
 */
package com.sollavo.core.utils;

/**
 * Texts from the app's resources.
 */
public final class LocaleUtils {

    private static final LocaleUtils INSTANCE = new LocaleUtils();

    private LocaleUtils() {
    }

    public static LocaleUtils getInstance() {
        return INSTANCE;
    }

    public String getString(int resId) {
        return SollavoApplication.getAppContext().getString(resId);
    }
}
