package com.altatro.paycontrol.sdk.v2;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one network time correction: the offset from the time source, rounded to whole seconds, is
 * stored in the TimeCorrection. The first listener added starts it; a listener added while it runs
 * gets onStarted, and one added after it is done gets the stored result.
 */
class TimeCorrector {

    interface Listener {
        void onStarted();

        void onDone(CorrectionResult result);
    }

    enum CorrectionResult {
        /** The new correction equals the stored one. */
        TIME_ALREADY_CORRECT,
        /** The new correction differs from the stored one and has been stored. */
        TIME_CORRECTED,
        ERROR_CONNECTIVITY_ISSUE,
        CANCELLED_BY_USER
    }

    private enum State {
        NOT_STARTED, IN_PROGRESS, DONE
    }

    private final TimeCorrection clock;
    private final HttpTimeSource source;
    private final List<Listener> listeners = new ArrayList<>();
    private State state = State.NOT_STARTED;
    private CorrectionResult result;

    TimeCorrector(TimeCorrection clock, HttpTimeSource source) {
        this.clock = clock;
        this.source = source;
    }

    /**
     * Calls should come from the main thread: the state and the list have no lock, and results are
     * applied on the main looper.
     */
    void addListener(Listener listener) {
        listeners.add(listener);
        switch (state) {
            case NOT_STARTED:
                state = State.IN_PROGRESS;
                listener.onStarted();
                // The fetch blocks on the network, so it runs off the calling thread.
                new Thread(this::queryNetworkTime).start();
                break;
            case IN_PROGRESS:
                listener.onStarted();
                break;
            case DONE:
                listener.onDone(result);
                break;
        }
    }

    private void queryNetworkTime() {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            long networkTime = source.fetchTimeMillis();
            // Rounded to whole seconds, positive when the server is ahead. For example, 2,400 ms
            // ahead gives 2, 2,600 ms gives 3, and 2,400 ms behind gives -2.
            int seconds = (int) Math.round((networkTime - System.currentTimeMillis()) / 1000d);
            main.post(() -> applyCorrection(seconds));
        } catch (IOException | RuntimeException e) {
            Logger.logError("TimeCorrector", "Failed to obtain network time: " + e);
            main.post(() -> complete(CorrectionResult.ERROR_CONNECTIVITY_ISSUE));
        }
    }

    private void applyCorrection(int seconds) {
        // The new value is compared with the stored correction, so an unchanged value is not
        // written again.
        if (seconds == clock.getTimeCorrectionSeconds()) {
            complete(CorrectionResult.TIME_ALREADY_CORRECT);
        } else {
            clock.setTimeCorrectionSeconds(seconds);
            complete(CorrectionResult.TIME_CORRECTED);
        }
    }

    private void complete(CorrectionResult correctionResult) {
        // Once DONE, no new query starts, and every later listener gets this stored result.
        state = State.DONE;
        result = correctionResult;
        for (Listener listener : listeners) {
            listener.onDone(result);
        }
    }
}
