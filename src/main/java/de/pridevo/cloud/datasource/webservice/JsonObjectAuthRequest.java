package de.pridevo.cloud.datasource.webservice;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSON object request with Basic auth and an optional User-Agent.
 */
public class JsonObjectAuthRequest extends JsonObjectRequest {

    private String auth;
    private String userAgent;

    public JsonObjectAuthRequest(
        int                          method,
        String                       url,
        JSONObject                   jsonRequest,
        Response.Listener<JSONObject>listener,
        Response.ErrorListener       errorListener,
        String                       user,
        String                       password) {
        super(method, url, jsonRequest, listener, errorListener);
        final String credentials = user + ":" + password;
        auth = "Basic "
                + Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Authorization", auth);
        if(userAgent != null) headers.put("User-Agent", userAgent);
        return headers;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
