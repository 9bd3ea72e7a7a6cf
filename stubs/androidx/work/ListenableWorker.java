// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

import android.content.Context;

/**
 * The base of a worker. WorkManager constructs a subclass reflectively with (Context,
 * WorkerParameters) and calls {@link #runWork} on a background thread.
 */
public abstract class ListenableWorker {

    private final Context appContext;
    private final WorkerParameters workerParams;
    volatile boolean stopped;

    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
        this.workerParams = workerParams;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final Data getInputData() {
        return workerParams.getInputData();
    }

    /**
     * Does the work on the calling (background) thread and returns its result. An exception counts
     * as {@link Result#failure()}, unless the worker was stopped, when the result is not used.
     */
    protected abstract Result runWork() throws Exception;

    /** Called once when WorkManager stops this worker, e.g. when its work is cancelled or replaced. */
    public void onStopped() {
    }

    final synchronized void stop() {
        if (!stopped) {
            stopped = true;
            onStopped();
        }
    }

    /** How a run ended: success, retry (after backoff) or failure. */
    public abstract static class Result {

        Result() {
        }

        public static Result success() {
            return new Success();
        }

        /** Runs the work again after its backoff delay. */
        public static Result retry() {
            return new Retry();
        }

        /** Ends the work; work appended after it is dropped. Periodic work still runs next period. */
        public static Result failure() {
            return new Failure();
        }

        static final class Success extends Result {
        }

        static final class Retry extends Result {
        }

        static final class Failure extends Result {
        }
    }
}
