package de.pridevo.cloud.datasource.webservice;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request with Basic auth that sends a JSON object (or no body) and parses a JSON array answer.
 */
public class JsonArrayAuthRequest extends JsonRequest<JSONArray> {

    private String auth;
    private String userAgent;

    public JsonArrayAuthRequest(
        int                          method,
        String                       url,
        JSONObject                   jsonRequest,
        Response.Listener<JSONArray> listener,
        Response.ErrorListener       errorListener,
        String                       user,
        String                       password) {
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
        final String credentials = user + ":" + password;
        auth = "Basic "
                + Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                                     HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            return Response.success(new JSONArray(json),
                                    HttpHeaderParser.parseCacheHeaders(response));
        }
        catch(UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
        catch(JSONException e) {
            return Response.error(new ParseError(e));
        }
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
