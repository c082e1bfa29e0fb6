/*
 * Subclasses fill the query in their constructors through param and addLocation and may override
 * parse; a caller then sets a handler and calls send. The blocking connect, read and parse run on
 * a worker thread, and the result goes to the main thread as onSuccess or onFailure. A status of
 * 400 or more, an I/O or JSON error, or a runtime exception from parse all end in onFailure.
 */
package com.sollavo.core.requests;

import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A GET to a route of the backend (R.string.backend_url) with its parameters in the query string.
 * send() runs it on a shared background executor, reads the JSON answer into a Model (null for an
 * empty answer) and hands it to the handler on the main thread.
 */
public abstract class ModelRequest {

    public interface ResponseHandler {
        void onSuccess(ModelRequest request, Model response);

        void onFailure(ModelRequest request, Throwable error, String errorResponse);
    }

    private static final int TIMEOUT_MS = 10000;
    /**
     * Two threads serve all requests together, so at most two run at once and later sends wait in
     * the executor's queue.
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(2);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final Uri.Builder uri;
    private ResponseHandler handler;

    protected ModelRequest(String route) {
        // Needs SollavoApplication.onCreate to have run, since the app context is null before
        // then.
        String baseUrl = SollavoApplication.getAppContext().getString(R.string.backend_url);
        // The route is appended as plain text, with no separator added between it and the base
        // URL.
        uri = Uri.parse(baseUrl + route).buildUpon();
    }

    /**
     * Adds a query parameter; null values are left out.
     */
    protected void param(String key, Object value) {
        if (value != null) {
            // appendQueryParameter encodes the text; a boolean becomes "true" or "false", and a
            // double its decimal form.
            uri.appendQueryParameter(key, String.valueOf(value));
        }
    }

    /**
     * Adds the last known location (lat, lon) when there is one.
     */
    protected void addLocation() {
        Location location = Utils.getCurrentLocation();
        if (location != null) {
            param("lat", location.getLatitude());
            param("lon", location.getLongitude());
        }
    }

    /**
     * Reads a non-empty answer; requests whose answer the app does not use give null.
     */
    protected Model parse(JSONObject json) throws JSONException {
        return null;
    }

    public void setHandler(ResponseHandler handler) {
        this.handler = handler;
    }

    public void send() {
        // Handler and URL are read now, so setHandler or param calls made after send do not affect
        // this request.
        final ResponseHandler responseHandler = handler;
        final String url = uri.build().toString();
        EXECUTOR.execute(() -> {
            String errorBody = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                try {
                    int code = connection.getResponseCode();
                    // The error body is read before throwing so that the catch block can pass it
                    // to onFailure.
                    if (code >= 400) {
                        errorBody = read(connection.getErrorStream());
                        throw new IOException("HTTP " + code);
                    }
                    String body = read(connection.getInputStream());
                    // A blank body gives a null model without calling parse; a body that is not a
                    // JSON object throws JSONException and ends in onFailure.
                    Model model = body.trim().isEmpty() ? null : parse(new JSONObject(body));
                    Logger.logD("ModelRequest: " + url + " answered " + code);
                    if (responseHandler != null) {
                        MAIN_HANDLER.post(() -> responseHandler.onSuccess(this, model));
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | JSONException | RuntimeException e) {
                Logger.logE("ModelRequest: " + url + " failed: " + e);
                final String errorResponse = errorBody;
                if (responseHandler != null) {
                    MAIN_HANDLER.post(() -> responseHandler.onFailure(this, e, errorResponse));
                }
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can be null when the server sent no body; that reads as an empty string.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
