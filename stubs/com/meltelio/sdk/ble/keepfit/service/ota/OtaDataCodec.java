// Stand-in for the keepfit SDK's watch-OTA transfer library (vendor code, not in the tree): a plain stand-in that
// lets the service run; it keeps what it is given and transfers nothing.
package com.meltelio.sdk.ble.keepfit.service.ota;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class OtaDataCodec {
    private OtaDataCodec() {
    }

    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
