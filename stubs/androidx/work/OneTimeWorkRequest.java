// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

/** Work that runs once (again after each retry) and then ends. */
public final class OneTimeWorkRequest extends WorkRequest {

    private OneTimeWorkRequest(Builder builder) {
        super(builder);
    }

    public static final class Builder extends WorkRequest.Builder<Builder, OneTimeWorkRequest> {

        public Builder(Class<? extends ListenableWorker> workerClass) {
            super(workerClass);
        }

        /**
         * Marks the work as expedited. Nothing limits how much work runs here, so there is no
         * quota to run out of and the work runs like any other.
         */
        public Builder setExpedited(OutOfQuotaPolicy policy) {
            return this;
        }

        @Override
        Builder thisBuilder() {
            return this;
        }

        @Override
        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
