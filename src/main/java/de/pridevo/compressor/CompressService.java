/*
 * Runs Compress.zip on an AsyncTask background thread and passes the outcome to an optional
 * CompressListener through onPostExecute. compress stores the files and target in fields that the
 * task reads later, so a second call before the task reads them can replace them.
 */
package de.pridevo.compressor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class CompressService {

    private File[] files;
    private File zipFile;

    private CompressListener compressListener;

    private static final String TAG = "de.pridevo.compressor.CompressService";

    public CompressService(CompressListener listener) {
        this.compressListener = listener;
    }

    public void compress(File[] files, File zipFile) {
        this.files = files;
        this.zipFile = zipFile;
        new CompressZipTask().execute();
    }

    private class CompressZipTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Compress compress = new Compress();
            try {
                compress.zip(files, zipFile);
            }
            catch (Exception e) {
                Log.e(TAG, "compress", e);
                // Any exception, including the unchecked ones, is logged and turned into false.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A null listener is allowed; the result is then dropped.
            if (compressListener != null) {
                compressListener.onCompressFinished(result);
            }
        }
    }

}
