package com.sollavo.core.models;

import org.json.JSONObject;

import java.util.List;

/**
 * The stations the backend offers: key stations (a list of {@link StationInfo}).
 */
public class StationsModel extends Model {

    private final StationInfo[] stations;

    public StationsModel(JSONObject json) {
        super(json);
        List<JSONObject> objects = objects("stations");
        // Sized from the objects only, so entries that are not objects leave no null slots.
        stations = new StationInfo[objects.size()];
        for (int i = 0; i < stations.length; i++) {
            stations[i] = new StationInfo(objects.get(i));
        }
    }

    /**
     * Returns the array itself. It is empty, never null, when stations is missing.
     */
    public StationInfo[] getStations() {
        return stations;
    }
}
