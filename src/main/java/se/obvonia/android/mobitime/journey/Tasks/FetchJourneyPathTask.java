/*
 * Loads a journey's map path off the UI thread and reports it to a listener. doInBackground
 * fetches the path given as the first execute argument and parses it into a JourneyMapPath,
 * catching any failure into an error result. onPostExecute then delivers the result on the UI
 * thread, unless the task was cancelled or the listener has been collected.
 */
package se.obvonia.android.mobitime.journey.Tasks;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import se.obvonia.android.mobitime.journey.Models.JourneyMapPath;
import se.obvonia.android.mobitime.journey.Models.JourneyPathTaskResult;
import se.obvonia.android.net.XConnector;
import se.obvonia.util.ProtocolBufferInput;

/**
 * Loads a journey's path on the map (the path passed to execute, "/cgi/mtc/jmp?...") and hands on a
 * JourneyPathTaskResult: the JourneyMapPath, or the Exception that the request ended with.
 */
public class FetchJourneyPathTask extends AsyncTask<String, Void, JourneyPathTaskResult> {

    public interface IOnPathDownloaded {
        void onDownloaded(JourneyPathTaskResult result);
    }

    /**
     * Held weakly so a pending task does not keep a closed screen alive; the caller must keep its
     * own strong reference to the listener.
     */
    private final WeakReference<IOnPathDownloaded> callbackRef;

    public FetchJourneyPathTask(IOnPathDownloaded callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected JourneyPathTaskResult doInBackground(String... params) {
        try {
            // Only params[0] is read; any exception, including a parse failure, ends up in the
            // error result.
            JourneyMapPath path = new JourneyMapPath(new ProtocolBufferInput(XConnector.load(params[0])));
            return new JourneyPathTaskResult(JourneyPathTaskResult.RESULT_OK, path);
        } catch (Exception e) {
            return new JourneyPathTaskResult(JourneyPathTaskResult.RESULT_ERROR, e);
        }
    }

    @Override
    protected void onPostExecute(JourneyPathTaskResult result) {
        IOnPathDownloaded callback = callbackRef.get();
        // A cancelled task or a collected listener drops the result without notice.
        if (!isCancelled() && callback != null)
            callback.onDownloaded(result);
    }
}
