// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

/** How the wait before a retried run grows. */
public enum BackoffPolicy {
    /** The backoff delay doubles with each retry: delay * 2^(retries - 1). */
    EXPONENTIAL
}
