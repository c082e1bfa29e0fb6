package com.sollavo.core.models;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The posts of a source: key posts (a list of {@link PostModel}).
 */
public class PostsModel extends Model {

    /**
     * Its lowercase name is sent as the type parameter, e.g. "podcasts".
     */
    public enum Type {
        PODCASTS
    }

    private final ArrayList<PostModel> posts = new ArrayList<>();

    public PostsModel(JSONObject json) {
        super(json);
        // Parsed once here; entries that are not objects are dropped.
        for (JSONObject post : objects("posts")) {
            posts.add(new PostModel(post));
        }
    }

    public ArrayList<PostModel> getPosts() {
        return posts;
    }
}
