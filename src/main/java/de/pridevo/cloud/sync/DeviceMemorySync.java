/*
 * Uploads every file in the app's deviceMemorySync folder as its own POST request, carrying the
 * current timezone offset. Each file takes a lock slot before its request is queued. On success
 * the file is deleted, an insert is counted and the slot is freed. On error the inherited handler
 * runs and the file stays in place for the next run, which isLocalChange detects.
 */
package de.pridevo.cloud.sync;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import de.pridevo.cloud.datasource.webservice.PridevoCloudApi;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class DeviceMemorySync extends AbstractChangeHashSync {

    private Context context;
    private PridevoCloudApi pridevoCloudApi;

    public DeviceMemorySync(Context context, PridevoCloudApi pridevoCloudApi) {
        this.context = context;
        this.pridevoCloudApi = pridevoCloudApi;
    }

    @Override
    public void onPerformSync(boolean forceSync) throws Exception {
        final RequestQueue requestQueue = pridevoCloudApi.getRequestQueue();
        File[] files = getFolder(context).listFiles();

        for (final File file : files) {
            // The slot is taken before the request is queued, so the lock never sees zero open
            // requests while this upload is still pending.
            syncLock.addRequest();

            JSONObject deviceMemory = new JSONObject();
            TimeZone timeZone = TimeZone.getDefault();
            // getOffset is in milliseconds and includes daylight saving for the current instant,
            // e.g. 7200000 at UTC+2.
            deviceMemory.put("timezone", timeZone.getOffset(GregorianCalendar.getInstance(timeZone).getTimeInMillis()));
            Request<String> deviceMemoryPostRequest = pridevoCloudApi.getDeviceMemoryPostRequest(file, deviceMemory, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    file.delete();
                    syncCounter.numInserts++;
                    syncLock.removeRequest();
                }
            }, this);
            requestQueue.add(deviceMemoryPostRequest);
        }
    }

    public static File getFolder(Context context) {
        // mkdirs creates the folder on first use, so listFiles in onPerformSync and isLocalChange
        // finds a directory.
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "deviceMemorySync" + File.separator);
        file.mkdirs();
        return file;
    }

    @Override
    protected boolean isLocalChange() throws Exception {
        return getFolder(context).listFiles().length > 0;
    }

    @Override
    public String getSummaryName() {
        return null;
    }

    @Override
    public String getSyncBroadcastExtraName() {
        return "counterDeviceMemory";
    }

}
