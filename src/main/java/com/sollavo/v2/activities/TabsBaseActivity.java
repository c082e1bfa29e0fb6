package com.sollavo.v2.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.Logger;

/**
 * The launcher activity, which the media session's PendingIntent opens; it shows the app name.
 */
public class TabsBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logD("TabsBaseActivity: onCreate");
        // Built in code without a layout; the TextView is the whole screen.
        TextView title = new TextView(this);
        title.setText(R.string.app_name);
        setContentView(title);
    }
}
