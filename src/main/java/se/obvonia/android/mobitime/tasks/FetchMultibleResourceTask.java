/*
 * Downloads a batch of resources in the background and hands them to a callback on the UI thread
 * as a map. Each resource is identified by a region and a filename. doInBackground fetches each
 * distinct FileModel through ResourceValidity.getResource and optionally transforms the bytes with
 * the pre-process callback. It stores the result under its model, so a failed item is simply
 * absent from the map. FileModel's equals and hashCode make duplicate requests collapse into one
 * fetch and one entry.
 */
package se.obvonia.android.mobitime.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.util.XUtils;

public class FetchMultibleResourceTask extends AsyncTask<FetchMultibleResourceTask.FileModel, Void, HashMap<FetchMultibleResourceTask.FileModel, Object>> {

    /**
     * Held weakly so the task does not keep the receiver alive; if it has been collected by
     * onPostExecute, the result is dropped with a warning.
     */
    final WeakReference<IOnDownloaded> callbackRef;
    /**
     * If this has been collected, or was null, the raw byte arrays are stored in the map instead.
     */
    final WeakReference<IOnPreProcess> preProcessCallbackRef;

    public interface IOnDownloaded {
        void onDownloaded(HashMap<FileModel, Object> map);
    }

    public interface IOnPreProcess {
        Object process(byte[] response) throws Exception;
    }

    public FetchMultibleResourceTask(FetchMultibleResourceTask.IOnDownloaded callback, FetchMultibleResourceTask.IOnPreProcess preProcessCallback) {
        this.callbackRef = new WeakReference<>(callback);
        this.preProcessCallbackRef = new WeakReference<>(preProcessCallback);
    }

    @Override
    protected void onPostExecute(HashMap<FileModel, Object> result) {
        // Runs on the UI thread after doInBackground; the map may be partial or empty, since
        // failed items are left out.
        IOnDownloaded callback = callbackRef.get();
        if (null != callback) {
            callback.onDownloaded(result);
        } else {
            Log.w("MFetcher", "Could not fetch any resources");
        }
    }

    @Override
    protected HashMap<FileModel, Object> doInBackground(FileModel... params) {
        // Sized for the request count, though duplicates and failures leave fewer entries.
        HashMap<FileModel, Object> map = new HashMap<>(params.length);
        Object result = null;

        for (int i = 0; i < params.length; i++) {
            try {
                // Checked before each item, so cancelling stops further fetches and returns what
                // was gathered so far.
                if (isCancelled()) return map;

                // Duplicates are skipped by FileModel equality, e.g. two FileModel(3, "a.png")
                // requests are fetched once.
                if (!map.containsKey(params[i])) {
                    byte[] response = ResourceValidity.getResource(params[i].region, 0, params[i].filename);
                    if (null == response) {
                        // Thrown only to reach the catch below, so this item is skipped and the
                        // loop continues.
                        throw new Exception("Could not fetch resource: " + params[i]);
                    }

                    result = response;

                    IOnPreProcess preProcessCallback = preProcessCallbackRef.get();
                    if (null != preProcessCallback) {
                        // An exception from the pre-process callback also skips just this item.
                        result = preProcessCallback.process(response);
                    }

                    map.put(params[i], result);

                }

            } catch (Exception e) {
                // Per-item failures are printed, and the remaining items are still attempted.
                e.printStackTrace();
            }
        }

        return map;
    }

    public static class FileModel {
        public int region;
        public String filename;

        public FileModel(int region, String filename) {
            this.region = region;
            this.filename = filename;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof FileModel)) return false;

            FileModel other = (FileModel) obj;
            return XUtils.equals(other.filename, this.filename) && other.region == this.region;
        }

        @Override
        public int hashCode() {
            // Builds the hash from the region digits followed by the filename, so equal models
            // give equal hashes; "1" + "2.png" and "12" + ".png" collide, but equals still tells
            // them apart.
            String key = Integer.toString(region) + filename;
            return key.hashCode();
        }
    }
}
