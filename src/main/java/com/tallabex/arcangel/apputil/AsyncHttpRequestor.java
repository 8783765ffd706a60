/*
 * Static helpers that build Ion requests for ArcAngelAsyncHttpRequestor and the API client. Each
 * verb joins the host and path, adds headers (plus query parameters for GET, or a JSON string body
 * for PUT and POST), and sends every completion to handleCompletion. handleCompletion maps the
 * outcome to the handler's onSuccess or onFailure. putS3 instead sends a file to a complete URL
 * with only a Content-Type header. The JSONObject overloads pass params.toString() to their String
 * counterparts.
 */
package com.tallabex.arcangel.apputil;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.tallabex.arcangel.arcangelapi.Client;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

// Store static methods (doing string URL construction) for Ion

public class AsyncHttpRequestor {

    /**
     * GET is the only verb that sends params, and it sends them as URL query parameters.
     */
    public static void get(Context context, final String host, final String path, HashMap<String, String> params, HashMap<String, String> headers, final Client.ArcAngelAsyncHttpResponseHandler handler) {

        String hostAndPath = getHostAndPath(host, path);

        Builders.Any.B req = Ion.with(context)
                .load("GET", hostAndPath);

        addParams(req, params);
        addHeaders(req, headers);

        // A handler built with getRaw (an image) gets the body's bytes, not text.
        if (handler.mGetRaw) {
            // The callback types differ by body type, so each branch sets its own callback; the
            // return keeps the text request from also being sent.
            req.asByteArray()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<byte[]>>() {
                        @Override
                        public void onCompleted(Exception e, Response<byte[]> result) {
                            handleCompletion(e, result, handler);
                        }
                    });
            return;
        }

        req.asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        handleCompletion(e, result, handler);
                    }
                });
    }

    public static void put(Context context, final String host, final String path, HashMap<String, String> headers, String params, final Client.ArcAngelAsyncHttpResponseHandler handler) {

        String hostAndPath = getHostAndPath(host, path);

        Builders.Any.B req = Ion.with(context)
                .load("PUT", hostAndPath);
        // The body is always labelled JSON, whatever string the caller passes.
        req.setHeader("Content-Type", "application/json");
        addHeaders(req, headers);
        req.setStringBody(params)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        handleCompletion(e, result, handler);
                    }
                });
    }

    // uploads a file straight to an S3 url
    public static void putS3(Context context, final String s3url, File putFile,
                             String mimeType, final Client.ArcAngelAsyncHttpResponseHandler handler) {

        // The URL is used as given, with no host joining or auth headers, and Ion logging is
        // turned up to verbose under the tag "S3ION".
        Builders.Any.B builder = Ion.with(context)
                .load("PUT", s3url)
                .setLogging("S3ION", Log.VERBOSE)
                .setHeader("Content-Type", mimeType);

        // The file's contents become the request body, typed with the caller's mimeType.
        Builders.Any.F loadingBuilder = builder.setFileBody(putFile);

        loadingBuilder.asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        handleCompletion(e, result, handler);
                    }
                });

    }

    public static void put(Context context, final String host, final String path, HashMap<String, String> headers, JSONObject params, final Client.ArcAngelAsyncHttpResponseHandler handler) {
        put(context, host, path, headers, params.toString(), handler);
    }

    public static void post(Context context, final String host, final String path, HashMap<String, String> headers, String params, final Client.ArcAngelAsyncHttpResponseHandler handler) {

        String hostAndPath = getHostAndPath(host, path);

        Builders.Any.B req = Ion.with(context)
                .load("POST", hostAndPath);
        req.setHeader("Content-Type", "application/json");
        addHeaders(req, headers);
        req.setStringBody(params)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        handleCompletion(e, result, handler);
                    }
                });
    }

    public static void post(Context context, final String host, final String path, HashMap<String, String> headers, JSONObject params, final Client.ArcAngelAsyncHttpResponseHandler handler) {
        post(context, host, path, headers, params.toString(), handler);
    }

    public static void delete(Context context, final String host, final String path, HashMap<String, String> headers, final Client.ArcAngelAsyncHttpResponseHandler handler) {

        String hostAndPath = getHostAndPath(host, path);


        Builders.Any.B req = Ion.with(context)
                .load("DELETE", hostAndPath);
        addHeaders(req, headers);
        req.asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        handleCompletion(e, result, handler);
                    }
                });

    }

    /**
     * Null and empty maps both add nothing. HashMap iteration order is unspecified, so the query
     * order is not fixed.
     */
    private static void addParams(Builders.Any.B req, HashMap<String, String> params) {

        if (params != null) {
            if (params.size() != 0) {
                for (String key : params.keySet()) {
                    req.addQuery(key, params.get(key));
                }
            }
        }
    }

    /**
     * Uses addHeader, so each map entry is added to the request as its own header.
     */
    private static void addHeaders(Builders.Any.B req, HashMap<String, String> headers) {

        if (headers != null) {
            if (headers.size() != 0) {
                for (String key : headers.keySet()) {
                    req.addHeader(key, headers.get(key));
                }
            }
        }
    }

    private static String getHostAndPath(final String host, final String path) {
        String hostAndPath;
        if (path.startsWith("/")) {
            hostAndPath = host + path;
        } else {
            hostAndPath = host + "/" + path;
        }
        return hostAndPath;
    }

    /**
     * Transport error calls onFailure(0, empty headers, null body, message). Status below 300
     * calls onSuccess. Any other status calls onFailure with the body and a null message, e.g. 200
     * and 204 succeed but 404 fails.
     */
    private static void handleCompletion(Exception e, Response<?> result, Client.ArcAngelAsyncHttpResponseHandler handler) {
        if (e != null) {
            handler.onFailure(0, new Multimap(), null, e.getMessage());
        } else {
            int statusCode = result.getHeaders().code();
            Object body = result.getResult();

            // A byte[] body only comes from the raw GET path, so this check must precede the
            // String cast below.
            if (statusCode < 300 && body instanceof byte[]) {
                handler.onSuccess(statusCode, result.getHeaders().getHeaders().getMultiMap(), (byte[]) body);
            } else if (statusCode < 300) {
                handler.onSuccess(statusCode, result.getHeaders().getHeaders().getMultiMap(), (String) body);
            } else {
                // A failed raw GET reports a null body, since only String bodies are passed on.
                handler.onFailure(statusCode, result.getHeaders().getHeaders().getMultiMap(), body instanceof String ? (String) body : null, null);
            }

        }
    }


}
