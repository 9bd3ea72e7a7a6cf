/*
 * Creates a resource lazily, only while the consent check passes, and caches it for later calls.
 * When consent is missing on access, or on an explicit release, the cached resource goes to the
 * disposer. Both methods lock the instance, so creation and disposal never interleave.
 */
package io.quadarex.flutterappauth;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class ConsentGatedResource<T> {
    private final BooleanSupplier hasConsent;
    private final Supplier<T> factory;
    private final Consumer<T> disposer;
    /**
     * Null until the first successful get and again after each dispose.
     */
    private T resource;

    ConsentGatedResource(
        BooleanSupplier hasConsent,
        Supplier<T> factory,
        Consumer<T> disposer
    ) {
        this.hasConsent = hasConsent;
        this.factory = factory;
        this.disposer = disposer;
    }

    synchronized T get() {
        // Without consent, any previously created resource is released before failing.
        if (!hasConsent.getAsBoolean()) {
            dispose();
            throw new ConsentRequiredException();
        }
        if (resource == null) {
            resource = factory.get();
        }
        return resource;
    }

    synchronized void dispose() {
        T previous = resource;
        // Cleared before the disposer runs, so a repeated dispose finds null and never hands the
        // same object over twice.
        resource = null;
        if (previous != null) {
            disposer.accept(previous);
        }
    }

    static final class ConsentRequiredException extends IllegalStateException {
        ConsentRequiredException() {
            super("Privacy consent is required before authentication.");
        }
    }
}
