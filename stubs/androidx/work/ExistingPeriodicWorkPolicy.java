// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

/** What enqueueUniquePeriodicWork does when work of that name already exists. */
public enum ExistingPeriodicWorkPolicy {
    /** Keeps the existing work and drops the new one. */
    KEEP,
    /** Same as CANCEL_AND_REENQUEUE. */
    REPLACE,
    /**
     * Gives the existing work the new request's spec; a running period is not interrupted, and the
     * next period is timed with the new interval.
     */
    UPDATE,
    /** Cancels the existing work (stopping it if running) and enqueues the new one. */
    CANCEL_AND_REENQUEUE
}
