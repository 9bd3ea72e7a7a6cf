package com.meltelio.sdk.ble.keepfit.service.utils;

import android.content.Context;
import android.util.Xml;
import java.io.InputStream;
import java.util.HashMap;
import org.xmlpull.v1.XmlPullParser;

/** Reads the SDK's app credentials (vid, appid, secret) from an XML asset such as JySDK.xml. */
public final class AssetConfigReader {
    private final Context context;

    public AssetConfigReader(Context context) {
        this.context = context;
    }

    /** Each element with text becomes an entry; a missing or unreadable asset gives an empty map. */
    public HashMap<String, String> loadAppConfig(String assetName) {
        HashMap<String, String> out = new HashMap<>();
        try (InputStream in = context.getAssets().open(assetName)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null && !parser.getText().trim().isEmpty()) {
                    out.put(tag, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception ignored) {
            // No credentials: the licence check then fails.
        }
        return out;
    }
}
