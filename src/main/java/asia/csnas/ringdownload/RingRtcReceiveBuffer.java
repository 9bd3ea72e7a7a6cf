/*
 * Gates calls into a native receive-buffer library behind a small session table and turns its raw
 * integer results into status maps. A caller opens a session with begin, passes its key to observe
 * for each TUNE, TUNE_LARGE or READ request, and ends it with close; detach shuts the table for
 * good. observe checks the session, the deadline and the address list before any native call.
 * Rejections before or around the native call return a map with only a code, while a well-formed
 * seven-value result also yields its counts.
 */
package asia.csnas.ringdownload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class RingRtcReceiveBuffer {
  /**
   * Set once by the static loader; when false, begin refuses every key, so observe never reaches a
   * native method.
   */
  private static final boolean nativeAvailable;
  /**
   * Keys of open sessions, capped at 16 by begin.
   */
  private final HashSet<String> owners = new HashSet<>();
  /**
   * Cleared by detach; no method sets it back to true.
   */
  private boolean attached = true;

  static {
    boolean loaded;
    try {
      // A missing or incompatible library is caught below rather than failing class
      // initialization.
      System.loadLibrary("ring_receive_buffer");
      loaded = true;
    } catch (final LinkageError | SecurityException ignored) {
      loaded = false;
    }
    nativeAvailable = loaded;
  }

  private static boolean valid(final String key) {
    // Accepts exactly 32 lowercase hex characters; uppercase and null keys are rejected.
    return key != null && key.matches("[a-f0-9]{32}");
  }

  boolean begin(final String key) {
    // Fails on a seventeenth open key, and on a key already open, since HashSet.add then returns
    // false.
    return attached && nativeAvailable && valid(key) && owners.size() < 16 && owners.add(key);
  }

  boolean close(final String key) {
    // Returns false for an unknown or already closed key, so a double close is reported.
    return valid(key) && owners.remove(key);
  }

  void detach() {
    attached = false;
    owners.clear();
  }

  private static Map<String, Object> status(final String value) {
    final Map<String, Object> result = new HashMap<>();
    result.put("code", value);
    return result;
  }

  Map<String, Object> observe(final String key, final List<?> addresses, final long deadline, final Operation operation) {
    if (!attached || !valid(key) || !owners.contains(key)) return status("closed");
    // The remaining time must fall in 1..250 ms: a deadline 300 ms ahead returns expired, as does
    // one already passed.
    final long millis = deadline - System.currentTimeMillis();
    if (millis <= 0L || millis > 250L) return status("expired");
    // READ accepts exactly one address; the tuning operations accept one to eight.
    if (addresses == null || addresses.isEmpty() || addresses.size() > 8 || operation == Operation.READ && addresses.size() != 1) return status("invalid");
    final String[] names = new String[addresses.size()];
    final int[] ports = new int[addresses.size()];
    for (int i = 0; i < names.length; i += 1) {
      if (!(addresses.get(i) instanceof final Map<?, ?> entry)) return status("invalid");
      final Object address = entry.get("address");
      final Object port = entry.get("port");
      // Each entry needs a String address of at most 45 characters and an Integer or Long port;
      // other Number types are rejected.
      if (!(address instanceof final String value) || value.length() > 45 || !(port instanceof Integer || port instanceof Long)) return status("invalid");
      final long value0 = ((Number) port).longValue();
      if (value0 < 1L || value0 > 65535L) return status("invalid");
      names[i] = value;
      ports[i] = (int) value0;
    }
    final int[] result;
    try {
      result = switch (operation) {
        case TUNE -> nativeTune(names, ports);
        case TUNE_LARGE -> nativeTuneLarge(names, ports);
        case READ -> nativeRead(names, ports);
      };
    } catch (final RuntimeException | LinkageError error) {
      return status("unavailable");
    }
    // Anything but seven non-negative values counts as unavailable, which keeps the indexing below
    // in range.
    if (result == null || result.length != 7) return status("unavailable");
    for (final int value : result) if (value < 0) return status("unavailable");

    // result: [status, matched, adjusted, unmatched, ambiguous, failed, minBufferBytes]
    final String code;
    // Status 0 picks the code from the counts in priority order: any failure, or adjustments mixed
    // with ambiguity, gives partial. Example: [0, 3, 2, 1, 0, 0, 0] has no failures or ambiguity
    // and two adjusted, so the code is adjusted.
    if (result[0] == 0) {
      if (result[5] > 0) code = "partial";
      else if (result[4] > 0 && result[2] > 0) code = "partial";
      else if (result[2] > 0) code = "adjusted";
      else if (result[4] > 0) code = "ambiguous";
      else if (result[1] > 0) code = "unchanged";
      else code = "unmatched";
    } else {
      // Nonzero statuses still carry their counts in the map built below.
      code = switch (result[0]) {
        case 3 -> "scan_limit";
        case 4 -> "expired";
        case 1 -> "invalid";
        default -> "unavailable";
      };
    }

    final Map<String, Object> mapped = status(code);
    mapped.put("matched", result[1]);
    mapped.put("adjusted", result[2]);
    mapped.put("unmatched", result[3]);
    mapped.put("ambiguous", result[4]);
    mapped.put("failed", result[5]);
    // minBufferBytes is left out when zero.
    if (result[6] > 0) mapped.put("minBufferBytes", result[6]);
    return mapped;
  }

  private static native int[] nativeTune(String[] addresses, int[] ports);

  private static native int[] nativeTuneLarge(String[] addresses, int[] ports);

  private static native int[] nativeRead(String[] addresses, int[] ports);

  enum Operation {TUNE, READ, TUNE_LARGE}
}
