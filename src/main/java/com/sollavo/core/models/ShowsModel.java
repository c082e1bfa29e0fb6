package com.sollavo.core.models;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shows of a source: key shows (a list of {@link ShowModel}).
 */
public class ShowsModel extends Model {

    private final List<ShowModel> shows = new ArrayList<>();

    public ShowsModel(JSONObject json) {
        super(json);
        // Parsed once here; entries that are not objects are dropped.
        for (JSONObject show : objects("shows")) {
            shows.add(new ShowModel(show));
        }
    }

    /**
     * Returns the list itself, so changes to it change this model.
     */
    public List<ShowModel> getAllShows() {
        return shows;
    }
}
