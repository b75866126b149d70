/*
 * Measures the offset between local time and a web server's Date header and hands it to a
 * ServerTimeCorrector. start moves the controller from NOT_STARTED to IN_PROGRESS to DONE. The
 * first call starts a worker thread for the HTTP request. The worker posts its outcome to the main
 * looper, where applyCorrection and complete finish the run and notify the listener. Each start
 * call replaces the listener field, so only the listener from the latest call is notified.
 */
package tech.brisavik.sdk.v5;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Runs one network time sync per instance. Once DONE, it is never restarted, and later start
 * calls replay the stored result.
 */
class TimeSyncController {
    /**
     * onStarted is called synchronously from start. onFinished is called once per run on the main
     * thread, or at once from start when the run is already DONE.
     */
    interface SyncListener {
        void onStarted();
        void onFinished(SyncResult result);
    }


    enum SyncResult {
        /** New time correction differs from the old one and has been applied */
        TIME_CORRECTED,
        /** Old time correction is the same as new one */
        TIME_ALREADY_CORRECT,
        CANCELLED_BY_USER,
        ERROR_CONNECTIVITY_ISSUE
    }

    private enum SyncState {
        NOT_STARTED, IN_PROGRESS, DONE
    }

	/**
	 * Read and written only by start and the main-thread callbacks; the worker thread posts
	 * results and never touches it.
	 */
	private SyncState state = SyncState.NOT_STARTED;
	/**
	 * Null until complete runs; later start calls replay it.
	 */
	private SyncResult result;
	private SyncListener listener;
    private final ServerTimeCorrector timeCorrector;

    /** The server whose "Date" header gives the time; the pcsdk.timeUrl property points it elsewhere. */
    static String timeUrl = System.getProperty("pcsdk.timeUrl", "https://www.google.com");

    TimeSyncController(ServerTimeCorrector timeCorrector) {
        this.timeCorrector = timeCorrector;
    }

    /** Returns:
     * <li> milliseconds from the beginning of the epoch (1 January 1970) up until "Date" header
     * <li> or throws exception
     */
    private long fetchNetworkTime() throws IOException {
        // getResponseCode can throw IOException itself, which reaches queryNetworkTime as a
        // connectivity failure. Only the Date header is used, whatever the status code.
        HttpURLConnection connection = HttpApiClient.openConnection(timeUrl, "GET", null);

        int responseCode = connection.getResponseCode();
        PCSDKLogger.info("PCSyncTimeController", "Sending 'GET' request to URL : " + timeUrl);
        PCSDKLogger.info("PCSyncTimeController", "Response Code : " + responseCode);

        try {
            String date = connection.getHeaderField("Date");
            try {
                return HttpDateParser.parse(date).getTime();
            } catch (Exception err) {
                throw new IOException("Invalid Date header format in response: \"" + date + "\"");
            }
        } catch (Exception err) {
            throw new IOException("No Date header in response");
        }
    }

	private void onTimeReceived(int networkTimeCorrection) {
	    applyCorrection(networkTimeCorrection);
    }

    private void onConnectivityError() {
        complete(SyncResult.ERROR_CONNECTIVITY_ISSUE);
    }

    private void queryNetworkTime() {
        try {
            long correctTime;
            try {
                correctTime = fetchNetworkTime();
                // The offset is rounded to whole seconds: a server time 1400 ms ahead gives 1.4,
                // rounded to 1, and 1600 ms behind gives -1.6, rounded to -2.
                int timeCorrection = (int) Math.round(
                        (correctTime - System.currentTimeMillis()) / 1000d);

                // Jump from non-UI thread to UI thread
                new Handler(PCSDK.getInstance().getContext()
                        .getMainLooper())
                        .post(() -> onTimeReceived(timeCorrection));
            } catch (IOException err) {
                // Jump from non-UI thread to UI thread
                PCSDKLogger.errorWithThrowable("PCSyncTimeController",
                        "Failed to obtain network time due to connectivity issues", err);
                // Failures are also posted to the main thread, so complete runs on the same thread
                // as applyCorrection.
                new Handler(PCSDK.getInstance().getContext()
                        .getMainLooper())
                        .post(this::onConnectivityError);
            }
        } catch (Exception err) {
            // Other exceptions, such as a failure while building the Handler, are only logged and
            // post nothing, so no listener is told.
            PCSDKLogger.errorWithThrowable("PCSyncTimeController",
                    "Caught exception", err);
        }
    }

    private void startWorker() {
        // Android does not allow network I/O on the main thread, so the request runs on a new
        // plain thread.
        new Thread(this::queryNetworkTime).start();
    }

    private void startSync() {
        // The state changes before onStarted and before the worker starts, so a start call made
        // from inside onStarted takes the IN_PROGRESS branch instead of starting a second worker.
        state = SyncState.IN_PROGRESS;
        if (listener != null) {
            listener.onStarted();
        }
        startWorker();
    }

    private void complete(SyncResult syncResult) {
        // Keeps a second completion from reaching the listener.
        if (state == SyncState.DONE)  return;
        state = SyncState.DONE;
        result = syncResult;
        if (listener != null) {
            listener.onFinished(result);
        }
    }

    private void applyCorrection(int newTimeCorrectionSeconds) {
        // A correction that arrives when the run is not IN_PROGRESS is dropped.
        if (state != SyncState.IN_PROGRESS) return;
        long oldTimeCorrection = timeCorrector.getTimeCorrectionSeconds();
        PCSDKLogger.info("PCSyncTimeController",
                "Obtained new time correction: " + newTimeCorrectionSeconds + " seconds, " +
                                 "old time correction: " + oldTimeCorrection + " seconds");
        // Only a changed value is written to the corrector: old 3 and new 3 give
        // TIME_ALREADY_CORRECT, while old 3 and new 5 store 5 and give TIME_CORRECTED.
        if (newTimeCorrectionSeconds == oldTimeCorrection) {
            complete(SyncResult.TIME_ALREADY_CORRECT);
        } else {
            timeCorrector.setTimeCorrectionSeconds(newTimeCorrectionSeconds);
            complete(SyncResult.TIME_CORRECTED);
        }
    }

    /**
     * May be called any number of times; a null listener is allowed and simply receives nothing.
     */
    void start(SyncListener listener) {
        this.listener = listener;
        switch (state) {
            case NOT_STARTED:
                startSync();
                break;

            case IN_PROGRESS:
                if (this.listener != null) this.listener.onStarted();
                break;

            case DONE:
                if (this.listener != null) this.listener.onFinished(result);
                break;
        }
    }
}
