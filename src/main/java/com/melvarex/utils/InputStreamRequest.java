/*
 * Volley GET request that hands the listener the body bytes untouched. Cache headers are parsed
 * from the response so Volley's cache can store and reuse it. Errors go to the error listener
 * given to the base Request.
 */
package com.melvarex.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET whose answer is the raw body.
 */
public class InputStreamRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;

    public InputStreamRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }
}
