package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * What the backend switches on for this client: keys use_exo_player, on_demand_only.
 */
public class ClientFeaturesModel extends Model {

    public ClientFeaturesModel(JSONObject json) {
        super(json);
    }

    /**
     * Both flags read false when their key is missing.
     */
    public boolean getShouldUseExoPlayer() {
        return json.optBoolean("use_exo_player");
    }

    public boolean isOnDemandOnly() {
        return json.optBoolean("on_demand_only");
    }
}
