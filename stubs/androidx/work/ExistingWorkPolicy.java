// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

/** What enqueueUniqueWork does when work of that name already exists. */
public enum ExistingWorkPolicy {
    /** Cancels the existing work (stopping it if running) and enqueues the new one. */
    REPLACE,
    /** Keeps existing pending or running work and drops the new one. */
    KEEP,
    /**
     * Runs the new work after the existing chain; if that chain failed or was cancelled, the new
     * work is dropped with it.
     */
    APPEND,
    /** Like APPEND, but a failed or cancelled chain is replaced rather than extended. */
    APPEND_OR_REPLACE
}
