package com.sollavo.core.requests;

import com.sollavo.core.models.Model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads data the backend keeps (client features, stations, shows, ...) from a route, with
 * key/value query parameters, into the model its parser makes.
 */
public class LoadRequest extends ModelRequest {

    public interface Parser {
        Model parse(JSONObject json) throws JSONException;
    }

    private final Parser parser;

    public LoadRequest(String route, Parser parser, String... keysAndValues) {
        super(route);
        this.parser = parser;
        // Pairs are read as key, value; an odd last key is dropped, so ("a", "1", "b") sends only
        // a=1.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            param(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    @Override
    protected Model parse(JSONObject json) throws JSONException {
        // Called only for a non-empty answer.
        return parser.parse(json);
    }
}
