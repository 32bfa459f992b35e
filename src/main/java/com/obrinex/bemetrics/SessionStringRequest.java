/*
 * Extends Volley's StringRequest so that a caller builds the request, then stores a JSON string
 * with setBody. When Volley sends the request, it reads that string back as UTF-8 bytes under a
 * JSON content type.
 */
package com.obrinex.bemetrics;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;

/**
 * A StringRequest that posts the body given to setBody as JSON.
 */
class SessionStringRequest extends StringRequest {

    private String body;

    SessionStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    void setBody(String body) {
        this.body = body;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // setBody must run before Volley sends the request, since the stored body is encoded here
        // without a check.
        return body.getBytes(Charset.forName("UTF-8"));
    }
}
