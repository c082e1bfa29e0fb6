/*
 * Caches backend models in a singleton. Each getter sends a request through load when its slot is
 * empty or a reload is asked, and returns the current value at once, so a first call usually
 * yields null, or an empty array for stations. Later calls see the data once a keeper has stored
 * it. Shows and posts are cached per source key, and a failure is only logged, which leaves the
 * slot as it was.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostsModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.ShowsModel;
import com.sollavo.core.models.StationInfo;
import com.sollavo.core.models.StationsModel;
import com.sollavo.core.requests.LoadRequest;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the models the backend sends. A getter with nothing kept, or asked to reload, requests
 * them and returns what it holds now; answers are kept on the main thread as they arrive.
 */
public class SollavoDataStore {

    /**
     * Callback that load uses to store a successful answer. Each getter passes a lambda that casts
     * the model to its own type and writes the right field or map entry.
     */
    private interface Keeper {
        void keep(Model model);
    }

    private static final SollavoDataStore INSTANCE = new SollavoDataStore();

    private volatile ClientFeaturesModel clientFeatures;
    private StationInfo[] stations;
    private ShowModel currentShow;
    private PlayingSongsModel playingSongs;
    /**
     * Keyed by source. An entry is put only after a non-null answer, so containsKey means that
     * source has loaded at least once.
     */
    private final Map<String, ShowsModel> shows = new HashMap<>();
    /**
     * Keyed by the type's name, a slash and the source, for example "PODCASTS/news".
     */
    private final Map<String, PostsModel> posts = new HashMap<>();

    public static SollavoDataStore getInstance() {
        return INSTANCE;
    }

    public ClientFeaturesModel getClientFeatures() {
        return clientFeatures;
    }

    /**
     * With reload (or nothing kept) requests the client features, and the stations with them
     * when none are kept: together they are what the app starts with.
     */
    public ClientFeaturesModel getClientFeatures(boolean reload) {
        // With reload the old value is still returned on this call and is replaced only when the
        // answer arrives.
        if (reload || clientFeatures == null) {
            load(new LoadRequest("client-features", ClientFeaturesModel::new),
                    model -> clientFeatures = (ClientFeaturesModel) model);
            // Requests stations only while none are kept, so a reload of the features does not
            // fetch the stations again.
            getStationsInfo();
        }
        return clientFeatures;
    }

    /**
     * The stations kept, empty when there are none yet.
     */
    public StationInfo[] getStationsInfo() {
        if (stations == null) {
            load(new LoadRequest("stations", StationsModel::new),
                    model -> stations = ((StationsModel) model).getStations());
        }
        // A new empty array lets callers loop without a null check;
        // MediaSessionUtils.onPlayFromMediaId does this.
        return (stations != null) ? stations : new StationInfo[0];
    }

    public ShowModel getCurrentShow() {
        if (currentShow == null) {
            load(new LoadRequest("current-show", ShowModel::new), model -> currentShow = (ShowModel) model);
        }
        return currentShow;
    }

    public PlayingSongsModel getPlayingSongs() {
        if (playingSongs == null) {
            load(new LoadRequest("playing-songs", PlayingSongsModel::new),
                    model -> playingSongs = (PlayingSongsModel) model);
        }
        return playingSongs;
    }

    public ShowsModel getShows(boolean reload, String source) {
        // A reload returns the cached, possibly stale, entry until the new answer replaces it.
        if (reload || !shows.containsKey(source)) {
            load(new LoadRequest("shows", ShowsModel::new, "source", source),
                    model -> shows.put(source, (ShowsModel) model));
        }
        // Null on the first call for a source that has never loaded.
        return shows.get(source);
    }

    public PostsModel getPosts(PostsModel.Type type, String source, boolean reload) {
        String key = type + "/" + source;
        if (reload || !posts.containsKey(key)) {
            // The type goes into the query in lower case, so PODCASTS is sent as "podcasts".
            load(new LoadRequest("posts", PostsModel::new, "type", type.name().toLowerCase(Locale.US), "source", source),
                    model -> posts.put(key, (PostsModel) model));
        }
        return posts.get(key);
    }

    private void load(final LoadRequest request, final Keeper keeper) {
        request.setHandler(new ModelRequest.ResponseHandler() {
            @Override
            public void onSuccess(ModelRequest loaded, Model response) {
                // A null answer is not stored, so the slot stays empty and the next getter call
                // asks again.
                if (response != null) {
                    keeper.keep(response);
                }
            }

            @Override
            public void onFailure(ModelRequest failed, Throwable error, String errorResponse) {
                // Nothing is stored on failure; a getter whose slot is still empty requests again
                // on its next call.
                Logger.logE("SollavoDataStore: loading failed: " + error + " " + errorResponse);
            }
        });
        // The handler is attached before send, so the answer finds its keeper.
        request.send();
    }
}
