/*
 * Downloads a URL with GET, writes the whole response body into a given file and hands that file
 * to the listener. Each request carries a Basic authorization header built once in the constructor
 * and, when set, a User-Agent. It runs at low priority.
 */
package de.pridevo.cloud.datasource.webservice;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileLoadAuthRequest extends Request<File> {

    private Response.Listener<File> listener;
    private File                    fileTarget;
    private String                  auth;
    private String                  userAgent;

    public FileLoadAuthRequest(
        String                 url,
        Response.Listener<File> listener,
        Response.ErrorListener errorListener,
        File                   fileTarget,
        String                 user,
        String                 password) {
        super( Method.GET, url, errorListener );
        this.listener   = listener;
        this.fileTarget = fileTarget;
        
        // For user "a" and password "b" this gives "a:b" and the header "Basic YTpi". NO_WRAP
        // stops Base64 from adding a line break that would corrupt the header value.
        final String credentials = user + ":" + password;
        auth = "Basic "
                + Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);
    }

    @Override
    protected Response<File> parseNetworkResponse(NetworkResponse response) {
        // Runs on a Volley network thread; an existing file is overwritten, not appended to. The
        // stream is closed also when writing fails.
        try (FileOutputStream output = new FileOutputStream(fileTarget)) {
            output.write(response.data);
        }
        catch(FileNotFoundException e) {
            return Response.error(new ParseError(e));
        }
        catch(IOException e) {
            return Response.error(new ParseError(e));
        }

        // The file object is the result; cache entries come from the response headers, as for any
        // Volley response.
        return Response.success(fileTarget, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(File response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String,String> getHeaders() throws AuthFailureError {
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Authorization", auth);
        // setUserAgent must be called before the queue sends the request; a null agent simply
        // leaves the header out.
        if(userAgent != null) headers.put("User-Agent", userAgent);
        return headers;
    }

    public void setUserAgent(String userAgent) {
    	this.userAgent = userAgent;
    }

    @Override
    public Priority getPriority() {
        // Among waiting requests the queue starts higher priorities first, so downloads wait
        // behind normal requests.
        return Priority.LOW;
    }
}
