/*
 * Builds authenticated Volley requests for the REST service and provides the queues to run them.
 * The constructor fixes the base URL, credentials, one retry policy and an optional User-Agent
 * from the default shared preferences. Each get...Request method then creates a request for one
 * endpoint under that base and applies the same retry policy and agent. Built requests are
 * returned unsent. The caller adds them either to the shared global queue or to a per-instance
 * queue whose responses are delivered through a given Handler.
 */
package de.pridevo.cloud.datasource.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONObject;

public class PridevoCloudApi {

    private final String URL;

    private Context context;

    /**
     * Null until createRequestQueue has run.
     */
    private RequestQueue requestQueue;

    /**
     * Shared by all instances in the process and created on first use.
     */
    private static RequestQueue requestQueueGlobal;

    private String				user;
    private String				password;
    private String              userAgent;

    private RetryPolicy retryPolicy;

    public PridevoCloudApi(Context context, String user, String password) {
        requestQueue       = null;
        this.context       = context.getApplicationContext();
        this.user          = user;
        this.password      = password;
        // 10000 ms first timeout, one retry and backoff multiplier 1. Volley adds timeout times
        // multiplier before the retry, so the second attempt waits 20000 ms.
        retryPolicy        = new DefaultRetryPolicy(10000,1,1);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Without a server preference, this flag picks between the two built-in hosts; it defaults
        // to false.
        boolean development = prefs.getBoolean("development", false);

        // A server set in the preferences (a test or private installation) wins over both hosts.
        String server = prefs.getString("server", null);
        if(server != null)
            this.URL       = server;
        else if(!development)
            this.URL       = "https://live.service.example/rest/";
        else
            this.URL       = "https://live1.service.example/rest/";

        // Both values must be present for a User-Agent. With packagename "a.b" and version "1.2",
        // it reads "a.b/1.2 (" plus the http.agent system property and ")". Otherwise userAgent
        // stays null and no header is sent.
        String version = prefs.getString("version", null);
        String app = prefs.getString("packagename", null);

        if(version != null && app != null) {
            userAgent = app + "/" + version + " (" + System.getProperty("http.agent") + ")";
        }
    }

    // functions which does NOT need a Handler

    public RequestQueue getRequestQueueGlobal() {
        // The queue is static, so all instances share one queue built with Volley defaults, and
        // the class is the lock.
        synchronized (PridevoCloudApi.class) {
            // The first caller's application context builds the queue; later callers get it
            // unchanged.
            if(requestQueueGlobal != null) {
                return requestQueueGlobal;
            }

            // Volley.newRequestQueue starts the queue itself, and its listeners are called on the
            // main thread.
            requestQueueGlobal = Volley.newRequestQueue(context);
            return requestQueueGlobal;
        }
    }

    // functions which need a Handler

    public void createRequestQueue(Handler handler) {
        // Responses of this queue are cached on disk in a folder named volley under the app cache
        // directory. Four network threads fetch requests, and ExecutorDelivery posts every
        // listener call to the given handler's thread.
        File cacheDir = new File(context.getCacheDir(), "volley");
        BasicNetwork network;

        // Set up the network to use HttpURLConnection as the HTTP client.
        network = new BasicNetwork(
                new HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network, 4, new ExecutorDelivery(handler));

        // Start the queue
        requestQueue.start();
    }

    public RequestQueue getRequestQueue() {
        // Returns null if createRequestQueue has not been called on this instance.
        return requestQueue;
    }

    public Request<JSONObject> getSummaryGetRequest(Response.Listener<JSONObject> listener,
                                                Response.ErrorListener errorListener) {
        // A GET on the base URL itself, with no request body.
        JsonObjectAuthRequest jsonObjRequest = new JsonObjectAuthRequest(Request.Method.GET,
           URL, null, listener, errorListener, user, password);
        jsonObjRequest.setRetryPolicy(retryPolicy);
        jsonObjRequest.setUserAgent(userAgent);
        return jsonObjRequest;
    }

    public Request<String> getDeviceMemoryPostRequest(File file, JSONObject meta,
                                                      Response.Listener<String> listener,
                                                      Response.ErrorListener errorListener) {
        // Posts to the base URL plus devicememory, with the file and the metadata as two parts of
        // one multipart body.
        FilePostAuthRequest postRequest = new FilePostAuthRequest(Request.Method.POST, URL + "devicememory",
                   listener, errorListener, user, password);
        postRequest.add("deviceMemory[ressource]", file);
        try {
            postRequest.add("deviceMemory[extra]", meta);
        }
        catch(UnsupportedEncodingException e1) {
            // If the JSON part cannot be encoded, the error is only printed and the request is
            // returned without the metadata part.
            e1.printStackTrace();
        }
        postRequest.setRetryPolicy(retryPolicy);
        postRequest.setUserAgent(userAgent);
        return postRequest;
    }

    public Request<JSONArray> getMeasurementListRequest(Response.Listener<JSONArray> listener, 
                                     Response.ErrorListener errorListener) {
        // Lists measurements from measurement/ with the trailing slash; responses are parsed as a
        // JSON array.
        JsonArrayAuthRequest jsonArrayRequest = new JsonArrayAuthRequest(Request.Method.GET,
           URL + "measurement/", null, listener, errorListener, user, password);
        jsonArrayRequest.setRetryPolicy(retryPolicy);
        jsonArrayRequest.setUserAgent(userAgent);
        return jsonArrayRequest;
    }

    public Request<JSONObject> getMeasurementGetRequest(String restUri, Response.Listener<JSONObject> listener,
                                                    Response.ErrorListener errorListener) {
        // restUri is appended unchanged after measurement/, so "42" gives the base plus
        // "measurement/42"; a leading slash in restUri would double the slash.
        JsonObjectAuthRequest jsonObjRequest = new JsonObjectAuthRequest(Request.Method.GET,
           URL + "measurement/" + restUri, null, listener, errorListener, user, password);
        jsonObjRequest.setRetryPolicy(retryPolicy);
        jsonObjRequest.setUserAgent(userAgent);
        return jsonObjRequest;
    }

    public Request<JSONObject> getMeasurementUpdateRequest(String restUri, JSONObject jsonData,
                                                       Response.Listener<JSONObject> listener,
                                                       Response.ErrorListener errorListener) {
        // PUT sends jsonData as the request body to the same address the GET reads.
        JsonObjectAuthRequest jsonObjRequest = new JsonObjectAuthRequest(Request.Method.PUT,
           URL + "measurement/" + restUri, jsonData, listener, errorListener, user, password);
        jsonObjRequest.setRetryPolicy(retryPolicy);
        jsonObjRequest.setUserAgent(userAgent);
    	return jsonObjRequest;
    }

    public Request<JSONArray> getMeasurementDeleteRequest(String restUri,
                                                          Response.Listener<JSONArray> listener,
                                                          Response.ErrorListener errorListener) {
        // Unlike the GET, delete expects a JSON array in reply.
        JsonArrayAuthRequest jsonArrayRequest = new JsonArrayAuthRequest(Request.Method.DELETE,
           URL + "measurement/" + restUri, null, listener, errorListener, user, password);
        jsonArrayRequest.setRetryPolicy(retryPolicy);
        jsonArrayRequest.setUserAgent(userAgent);
        return jsonArrayRequest;
    }

    public Request<JSONArray> getReportDeleteRequest(String restUri,
                                                     Response.Listener<JSONArray> listener,
                                                    Response.ErrorListener errorListener) {
        JsonArrayAuthRequest jsonArrayRequest = new JsonArrayAuthRequest(Request.Method.DELETE,
           URL + "report/" + restUri, null, listener, errorListener, user, password);
        jsonArrayRequest.setRetryPolicy(retryPolicy);
        jsonArrayRequest.setUserAgent(userAgent);
        return jsonArrayRequest;
    }

    public Request<JSONArray> getMeasurementArchivListRequest(
        int page, Response.Listener<JSONArray> listener,
        Response.ErrorListener errorListener) {
        // The page number goes into the query string: page 2 gives measurementarchiv/?page=2.
        JsonArrayAuthRequest jsonArrayRequest = new JsonArrayAuthRequest(Request.Method.GET,
           URL + "measurementarchiv/?page=" + page, null, listener, errorListener, user, password);
        jsonArrayRequest.setRetryPolicy(retryPolicy);
        jsonArrayRequest.setUserAgent(userAgent);
        return jsonArrayRequest;
    }

    public Request<JSONObject> getMeasurementArchivRequest(String restUri,
                                                           Response.Listener<JSONObject> listener,
                                                           Response.ErrorListener errorListener) {
        JsonObjectAuthRequest jsonObjRequest = new JsonObjectAuthRequest(Request.Method.GET,
           URL + "measurementarchiv/" + restUri, null, listener, errorListener, user, password);
        jsonObjRequest.setRetryPolicy(retryPolicy);
        jsonObjRequest.setUserAgent(userAgent);
        return jsonObjRequest;
    }

    public Request<JSONArray> getGcmidPostRequest(JSONObject jsonData,
                                                 Response.Listener<JSONArray> listener,
                                                 Response.ErrorListener errorListener) {
        // POSTs jsonData to gcmid/ and expects a JSON array back.
        JsonArrayAuthRequest jsonArrayRequest = new JsonArrayAuthRequest(Request.Method.POST,
           URL + "gcmid/", jsonData, listener, errorListener, user, password);
        jsonArrayRequest.setRetryPolicy(retryPolicy);
        jsonArrayRequest.setUserAgent(userAgent);
        return jsonArrayRequest;
    }

    public Request<File> getFileRequest(String url, File fileTarget,
                                        Response.Listener<File> listener,
                                        Response.ErrorListener errorListener) {
        // url is used as given and not joined to the base URL, so it must be absolute; the target
        // file is overwritten with the response body.
        FileLoadAuthRequest fileLoadRequest = new FileLoadAuthRequest(url, listener,
           errorListener, fileTarget, user, password);
        fileLoadRequest.setRetryPolicy(retryPolicy);
        fileLoadRequest.setUserAgent(userAgent);
        return fileLoadRequest;
    }
}
