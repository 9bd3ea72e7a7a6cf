// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** What to run (a worker class), with what input, under what constraints and retry backoff. */
public abstract class WorkRequest {

    /** Default backoff: exponential from 30 seconds. */
    static final long DEFAULT_BACKOFF_DELAY_MILLIS = 30_000L;
    static final long MIN_BACKOFF_MILLIS = 10_000L;
    static final long MAX_BACKOFF_MILLIS = 5L * 60 * 60 * 1000;

    final UUID id;
    final Class<? extends ListenableWorker> workerClass;
    final Data inputData;
    final Constraints constraints;
    final BackoffPolicy backoffPolicy;
    final long backoffDelayMillis;

    WorkRequest(Builder<?, ?> builder) {
        id = UUID.randomUUID();
        workerClass = builder.workerClass;
        inputData = builder.inputData;
        constraints = builder.constraints;
        backoffPolicy = builder.backoffPolicy;
        backoffDelayMillis = builder.backoffDelayMillis;
    }

    /** The wait before the run after {@code retries} retries in a row (retries >= 1). */
    long backoffMillis(int retries) {
        long delay = backoffDelayMillis;
        for (int i = 1; i < retries && delay < MAX_BACKOFF_MILLIS; i++) {
            delay *= 2;
        }
        return Math.min(delay, MAX_BACKOFF_MILLIS);
    }

    public abstract static class Builder<B extends Builder<B, W>, W extends WorkRequest> {
        final Class<? extends ListenableWorker> workerClass;
        Data inputData = Data.EMPTY;
        Constraints constraints = Constraints.NONE;
        BackoffPolicy backoffPolicy = BackoffPolicy.EXPONENTIAL;
        long backoffDelayMillis = DEFAULT_BACKOFF_DELAY_MILLIS;

        Builder(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        abstract B thisBuilder();

        public abstract W build();

        public final B setInputData(Data inputData) {
            this.inputData = inputData;
            return thisBuilder();
        }

        public final B setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return thisBuilder();
        }

        /** The delay is kept between 10 seconds and 5 hours. */
        public final B setBackoffCriteria(BackoffPolicy backoffPolicy, long backoffDelay, TimeUnit timeUnit) {
            this.backoffPolicy = backoffPolicy;
            this.backoffDelayMillis = Math.max(MIN_BACKOFF_MILLIS,
                    Math.min(MAX_BACKOFF_MILLIS, timeUnit.toMillis(backoffDelay)));
            return thisBuilder();
        }
    }
}
