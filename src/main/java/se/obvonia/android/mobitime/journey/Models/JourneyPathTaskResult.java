package se.obvonia.android.mobitime.journey.Models;

/**
 * What FetchJourneyPathTask hands on: resultCode 1 with the JourneyMapPath in data, or another code
 * with the Exception in data.
 */
public class JourneyPathTaskResult {
    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 0;

    public final int resultCode;
    public final Object data;

    public JourneyPathTaskResult(int resultCode, Object data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}
