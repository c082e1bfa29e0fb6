package com.sollavo.v2.auto;

import android.content.Context;
import android.os.Process;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Decides which callers may browse the app's media: the app itself, the system and the packages
 * listed in the resource allowed_media_browser_callers (Android Auto's among them).
 */
public class PackageValidator {

    private final List<String> allowedPackages;

    public PackageValidator(Context context) {
        // Read once; a changed list needs a new validator.
        allowedPackages = Arrays.asList(context.getResources().getStringArray(R.array.allowed_media_browser_callers));
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        // The app itself and the system always pass, even with a null package name; the list is
        // checked only after them.
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID
                || context.getPackageName().equals(callingPackage)
                || allowedPackages.contains(callingPackage)) {
            return true;
        }
        // Each rejected caller is logged as a warning.
        Logger.logW("PackageValidator: caller not allowed: " + callingPackage + " uid " + callingUid);
        return false;
    }
}
