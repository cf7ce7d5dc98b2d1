/*
 * Sends a multipart form with file and JSON parts and delivers the response body as a string.
 * Parts are collected through add into a builder. The first call to getBodyContentType or getBody
 * turns the builder into one entity, so content type and body share one boundary. All add calls
 * must come before that point, because the builder is gone afterwards.
 */
package de.pridevo.cloud.datasource.webservice;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class FilePostAuthRequest extends Request<String> {

    private Response.Listener<String> listener;
    private String                    auth;
    private String                    userAgent;

    /**
     * Non-null only until build runs; entity is null before that and set after.
     */
    private MultipartEntityBuilder entityBuilder;
    private HttpEntity             entity;
    
    public FilePostAuthRequest(
        int                      method,
        String                   url,
        Response.Listener<String>listener,
        Response.ErrorListener   errorListener,
        String                   user,
        String                   password) {
        super(method, url, errorListener);
        this.listener   = listener;
        final String credentials = user + ":" + password;
        auth = "Basic "
                + Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
        entityBuilder = MultipartEntityBuilder.create();
    }

    public void add(String key, File value) {
        // The file is read only when the entity is written in getBody, not here.
        entityBuilder.addPart(key, new FileBody(value));
    }

    public void add(String key, JSONObject value)
        throws UnsupportedEncodingException {
        // The object's toString text is sent with the application/json content type, which sets it
        // apart from file parts.
        entityBuilder.addPart(key, new StringBody(value.toString(), ContentType.APPLICATION_JSON));
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Authorization", auth);
        // Asks for JSON, even though the response is delivered as a raw string.
        headers.put("Accept", "application/json");
        if(userAgent != null) headers.put("User-Agent", userAgent);
        return headers;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Repeated calls keep the first entity, since the builder is cleared after the single build.
     */
    private void build() {
        if(entityBuilder != null) {
            entity = entityBuilder.build();
            entityBuilder = null;
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed = null;
        try {
            // The charset comes from the Content-Type header, with Volley's default when the
            // header names none.
            parsed = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers));
        }
        catch(UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
        return Response.success(parsed,
                                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        build();
        // The value includes the multipart boundary, which must match the one written by getBody.
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        build();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            entity.writeTo(bos);
        }
        catch(IOException e) {
            // On a write error, the bytes written so far are still returned.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }
}
