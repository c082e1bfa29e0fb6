package com.sollavo.core.models;

import android.content.Context;
import android.text.TextUtils;

import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.core.utils.SollavoApplication;

import org.json.JSONObject;

/**
 * A station: keys id, name, stream_url, stream_type and logo (a drawable resource name).
 */
public class StationInfo extends Model {

    public StationInfo(JSONObject json) {
        super(json);
    }

    public String getId() {
        return string("id");
    }

    public String getName() {
        return string("name");
    }

    public String getStreamUrl() {
        return string("stream_url");
    }

    public StreamingConsts.StreamType getStreamType() {
        return streamType("stream_type");
    }

    /**
     * The drawable named by logo, 0 when there is none.
     */
    public int getLogoResourceId() {
        String logo = string("logo");
        // Covers both a missing key (null) and an empty name.
        if (TextUtils.isEmpty(logo)) {
            return 0;
        }
        Context context = SollavoApplication.getAppContext();
        // getIdentifier returns 0 when no drawable has that name, so callers get 0 in both cases.
        return context.getResources().getIdentifier(logo, "drawable", context.getPackageName());
    }
}
