// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

/** Conditions that must hold before work runs; WorkManager checks them when the work is due. */
public final class Constraints {

    static final Constraints NONE = new Builder().build();

    final NetworkType requiredNetworkType;

    private Constraints(Builder builder) {
        requiredNetworkType = builder.requiredNetworkType;
    }

    public static final class Builder {
        private NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;

        public Builder() {
        }

        public Builder setRequiredNetworkType(NetworkType networkType) {
            requiredNetworkType = networkType;
            return this;
        }

        public Constraints build() {
            return new Constraints(this);
        }
    }
}
