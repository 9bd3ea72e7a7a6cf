// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (Google Maven only).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
