/*
 * Fixes the host, bearer token and device id once at construction, then forwards each HTTP verb to
 * the static AsyncHttpRequestor methods. Before forwarding, it runs the caller's headers through
 * buildHeaders. The token has no setter, so a new token needs a new instance.
 */
package com.tallabex.arcangel.apputil;

import android.content.Context;

import com.tallabex.arcangel.arcangelapi.Client;

import java.util.HashMap;

import org.json.JSONObject;

// This class handles actual low level http requests after credentials are set, adding the
// bearer token and device headers. It is not responsible for account creation or any token exchange.

public class ArcAngelAsyncHttpRequestor extends AsyncHttpRequestor {

    private Context mContext;
    private String mHostname;
    private String mToken;
    private String mDeviceId;

    public ArcAngelAsyncHttpRequestor(Context context, String token, String hostname, String deviceId) {
        mContext = context;
        mHostname = "https://" + hostname;
        mToken = token;
        mDeviceId = deviceId;
    }

    public void get(String path, HashMap<String, String> params, HashMap<String, String> headers, Client.ArcAngelAsyncHttpResponseHandler handler) {
        AsyncHttpRequestor.get(mContext, mHostname, path, params, buildHeaders(headers), handler);
    }

    public void put(String path, HashMap<String, String> headers, JSONObject params, Client.ArcAngelAsyncHttpResponseHandler handler) {
        AsyncHttpRequestor.put(mContext, mHostname, path, buildHeaders(headers), params, handler);
    }

    public void put(String path, HashMap<String, String> headers, String params, Client.ArcAngelAsyncHttpResponseHandler handler) {
        AsyncHttpRequestor.put(mContext, mHostname, path, buildHeaders(headers), params, handler);
    }

    public void post(String path, HashMap<String, String> headers, JSONObject params, Client.ArcAngelAsyncHttpResponseHandler handler) {
        AsyncHttpRequestor.post(mContext, mHostname, path, buildHeaders(headers), params, handler);
    }


    public void post(String path, HashMap<String, String> headers, String params, Client.ArcAngelAsyncHttpResponseHandler handler) {
        AsyncHttpRequestor.post(mContext, mHostname, path, buildHeaders(headers), params, handler);
    }

    public void delete(String path, HashMap<String, String> headers, Client.ArcAngelAsyncHttpResponseHandler handler) {
        AsyncHttpRequestor.delete(mContext, mHostname, path, buildHeaders(headers), handler);
    }

    /**
     * A non-null map from the caller is modified and returned, not copied. The three headers set
     * below overwrite any same-keyed caller values.
     */
    private HashMap<String, String> buildHeaders(HashMap<String, String> headers) {
        HashMap<String, String> rtn;
        if (headers == null) {
            rtn = new HashMap<>();
        } else {
            rtn = headers;
        }
        // For example, token "abc" gives "Bearer abc".
        rtn.put("Authorization", "Bearer " + mToken);
        rtn.put("X-operating-system", "Android");
        rtn.put("X-device-id", mDeviceId);

        // make sure no authorization provider header is left over, in any of its spellings
        if (rtn.containsKey("x-authorization-provider")) {
            rtn.remove("x-authorization-provider");
        }
        if (rtn.containsKey("X-Authorization-Provider")) {
            rtn.remove("X-Authorization-Provider");
        }
        if (rtn.containsKey("X-AUTHORIZATION-PROVIDER")) {
            rtn.remove("X-AUTHORIZATION-PROVIDER");
        }
        return rtn;
    }
}
