/*
 * Checks PackageValidator.isCallerAllowed against four callers: the app's own package, the system
 * package with the system uid, and one listed browser package are let in, and an unknown package
 * is refused. Each call passes a different uid alongside its package name.
 */
package com.sollavo.v2.auto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageValidatorTest {

    @Test
    public void letsTheAppTheSystemAndListedBrowsersInAndNoOneElse() {
        Application app = RuntimeEnvironment.getApplication();
        PackageValidator validator = new PackageValidator(app);
        assertTrue(validator.isCallerAllowed(app, app.getPackageName(), 10500));
        assertTrue(validator.isCallerAllowed(app, "android", Process.SYSTEM_UID));
        assertTrue(validator.isCallerAllowed(app, "com.google.android.projection.gearhead", 10501));
        assertFalse(validator.isCallerAllowed(app, "com.example.unknown", 10502));
    }
}
