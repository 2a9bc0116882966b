/*
 * Fetches one named resource for a fixed region in the background. It reports to the callback
 * either the result, optionally transformed by the pre-process callback, or the exception that
 * stopped it. ResourceData carries exactly one of the two from doInBackground to onPostExecute.
 * HTTP failures and a null response both surface as Resources.NotFoundException. Nothing is
 * delivered if there are no parameters, the task was cancelled, or the callback has been
 * collected.
 */
package se.obvonia.android.mobitime.tasks;

import android.content.res.Resources;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import se.obvonia.android.mobitime.res.ResourceValidity;
import se.obvonia.android.net.HttpException;

public class FetchResourceTask extends AsyncTask<String, Void, FetchResourceTask.ResourceData> {

    public interface IOnDownloaded{
        void onSuccess(Object result) ;
        void onError(Exception e);
    }

    /**
     * Processes the fetched bytes before they are returned.
     * When onPreProcess is not null, its return value is passed to onSuccess instead of the raw bytes.
     */
    public interface IOnPreProcess{
        Object process(byte[] data) throws Exception ;
    }

    private final WeakReference<IOnDownloaded> callbackRef ;
    private final WeakReference<IOnPreProcess> onPreProcess ;
    /**
     * Optional label; the shorter constructor stores null here.
     */
    private String tag;
    private final int regionID;


    public FetchResourceTask(int regionID, IOnDownloaded callback, String tag, IOnPreProcess onPreProcess) {
        this.callbackRef = new WeakReference<>(callback);
        this.regionID = regionID;
        this.tag = tag;
        this.onPreProcess = new WeakReference<>(onPreProcess);
    }

    public FetchResourceTask(int regionID, IOnDownloaded callback, IOnPreProcess onPreProcess){
        this(regionID, callback, null, onPreProcess) ;
    }

    @Override
    protected void onPostExecute(ResourceData result) {
        // A null result means doInBackground received no parameters, so no callback fires.
        if(!isCancelled() && null != result){
            IOnDownloaded callback = callbackRef.get() ;
            if(null != callback){
                // The exception is checked first; each ResourceData is built with either data or
                // an exception, never both.
                if(null != result.exception){
                    callback.onError(result.exception);
                }
                else {
                    callback.onSuccess(result.data);
                }
            }
        }
    }

    @Override
    protected ResourceData doInBackground(String... params) {
        // Only params[0] is fetched, and any further parameters are ignored.
        if(params.length > 0) {
            byte[] response = null;
            Object raw = null;

            try {
                response = ResourceValidity.getResource(regionID, 0, params[0]);
                // Defaults to the raw bytes, so without a pre-process callback onSuccess receives
                // the byte array.
                raw = response;

            }
            catch(HttpException e){
                // report HTTP errors as a missing resource
                try {
                    throw new Resources.NotFoundException(e.getMessage());
                } catch (Exception e1) {
                    return new ResourceData(e1) ;
                }

            }
            catch(Exception e){
                return new ResourceData(e);
            }

            try {
                if(null != response) {
                    // Held weakly; if collected, the raw bytes are returned unchanged.
                    IOnPreProcess callback = onPreProcess.get();
                    if (null != callback) {
                        raw = callback.process(response);
                    }

                    return new ResourceData(raw) ;
                }
                else{
                    String errorMessage = "Could not fetch resource: " + params[0];
                    // A null response is reported with the same exception type as an HTTP failure,
                    // naming the requested resource.
                    throw new Resources.NotFoundException(errorMessage) ;
                }
            } catch (Exception e) {
                return new ResourceData(e);
            }
        }
        return null;
    }

    /**
     * An inner, non-static class, so each instance is created through and tied to this task; it
     * holds either data or an exception.
     */
    public class ResourceData{
        public Object data ;
        public Exception exception ;
        public ResourceData(Object data){
            this.data = data ;
        }

        public ResourceData(Exception e){
            exception = e ;
        }

    }
}
