// Stand-in for androidx.work (Google Maven only): a small working replacement that runs work on a background thread and times it on the main looper.
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Immutable key/value input for a worker. */
public final class Data {

    public static final Data EMPTY = new Builder().build();

    private final Map<String, Object> values;

    private Data(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    /** The boolean stored under {@code key}, or {@code defaultValue} if there is none. */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** The string stored under {@code key}, or null if there is none. */
    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder() {
        }

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            values.put(key, value);
            return this;
        }

        public Data build() {
            return new Data(values);
        }
    }
}
