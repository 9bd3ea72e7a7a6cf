// Stand-in for the scanner-compat ScanSettings the vendor SDK repackages under ble.scan: builds
// android.bluetooth.le.ScanSettings.
package com.example.blesdk.ble.scan;

public final class ScanSettings {
    final android.bluetooth.le.ScanSettings settings;

    private ScanSettings(android.bluetooth.le.ScanSettings settings) {
        this.settings = settings;
    }

    public static final class Builder {
        private final android.bluetooth.le.ScanSettings.Builder builder = new android.bluetooth.le.ScanSettings.Builder();

        public Builder setScanMode(int scanMode) {
            builder.setScanMode(scanMode);
            return this;
        }

        public Builder setMatchMode(int matchMode) {
            builder.setMatchMode(matchMode);
            return this;
        }

        public Builder setNumOfMatches(int numOfMatches) {
            builder.setNumOfMatches(numOfMatches);
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(builder.build());
        }
    }
}
