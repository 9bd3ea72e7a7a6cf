// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

/** The network a piece of work needs before it runs. */
public enum NetworkType {
    NOT_REQUIRED,
    /** Any connected network. */
    CONNECTED
}
