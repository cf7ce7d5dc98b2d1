/*
 * Copies the logged-in user's employee and mandator data from a server summary JSON into the
 * default SharedPreferences. It also downloads the mandator logo into app-private storage when the
 * logo URL has changed. The summary must be set through the constructor or setSummary before
 * onPerformSync runs. The string fields are staged in one editor and committed together. The logo
 * download is queued on the API's request queue, commits its own preference entries in a separate
 * editor when the file arrives, and is bracketed by syncLock.addRequest and
 * syncLock.removeRequest.
 */
package de.pridevo.cloud.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import de.pridevo.cloud.datasource.webservice.PridevoCloudApi;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronisiert die passenden Einstellungen für den eingeloggten Benutzer.
 */
public class UserPreferencesSync extends AbstractSimpleSync {

    private static final String TAG = UserPreferencesSync.class.getName();

    private Context context;
    private JSONObject summary;
    private PridevoCloudApi pridevoCloudApi;

    private RequestQueue requestQueue;

    /**
     * Takes the request queue from the API object once, so every logo download of this instance
     * goes through that same queue.
     */
    public UserPreferencesSync(Context context, JSONObject summary, PridevoCloudApi pridevoCloudApi) {
        this.context = context;
        this.summary = summary;
        this.pridevoCloudApi = pridevoCloudApi;

        requestQueue = this.pridevoCloudApi.getRequestQueue();
    }

    /**
     * Lets a caller supply a fresh summary and reuse this instance for another sync.
     */
    public void setSummary(JSONObject summary) {
        this.summary = summary;
    }

    @Override
    public void onPerformSync() {
        if (summary == null) {
            throw new IllegalStateException("Summary wasn't set!");
        }

        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            // A missing key makes getJSONObject or getString throw and jumps to the catch before
            // editor.commit, so none of the values staged in that run are saved.
            JSONObject employee = summary.getJSONObject("employee");
            editor.putString("employee_name", employee.getString("name"));
            editor.putString("employee_username", employee.getString("username"));
            editor.putString("employee_zusatz", employee.getString("zusatz"));

            JSONObject mandator = summary.getJSONObject("mandator");
            editor.putString("mandator_firma", mandator.getString("firma"));
            editor.putString("mandator_zusatz", mandator.getString("zusatz"));
            editor.putString("mandator_strasse", mandator.getString("strasse"));
            editor.putString("mandator_hausnr", mandator.getString("hausNr"));
            editor.putString("mandator_hausnr_zusatz", mandator.getString("hausNrZusatz"));
            editor.putString("mandator_land", mandator.getString("land"));
            editor.putString("mandator_plz", mandator.getString("plz"));
            editor.putString("mandator_ortsteil", mandator.getString("ortsteil"));
            editor.putString("mandator_ort", mandator.getString("ort"));

            final String logoUrl = mandator.getString("logo");
            // The stored URL is written only in the download callback, so a failed or unfinished
            // download keeps the old value and the next sync compares again and retries. On a
            // first run the null stored value differs from any logo URL, which triggers a
            // download.
            String savedLogoUrl = sp.getString("mandator_logo_url", null);
            File mandatorLogoFile = new File(context.getDir("user", Context.MODE_PRIVATE), "mandator.jpg");

            if (!TextUtils.equals(savedLogoUrl, logoUrl)) {
                editor.remove("mandator_logo"); //altes Logo entfernen, bis das neue heruntergeladen ist
                // Registered before the request is enqueued, and matched by the removeRequest in
                // onResponse when the download succeeds.
                syncLock.addRequest();
                Request<File> fileRequest = pridevoCloudApi.getFileRequest(logoUrl, mandatorLogoFile,
                        new Response.Listener<File>() {
                            @Override
                            public void onResponse(File response) {
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                editor.putString("mandator_logo", response.getAbsolutePath());
                                editor.putString("mandator_logo_url", logoUrl);
                                editor.commit();

                                syncLock.removeRequest();
                            }
                        }, this);
                requestQueue.add(fileRequest);

            }

            // Also commits the removal of the old logo path staged above, so the old path is
            // cleared even while the new logo is still downloading.
            editor.commit();
        } catch (JSONException e) {
            Log.e(TAG, "unable to load user preferences", e);
        }
    }
}
