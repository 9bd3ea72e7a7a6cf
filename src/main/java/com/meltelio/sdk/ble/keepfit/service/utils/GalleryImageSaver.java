/*
 * Adds a JPEG to the shared image collection under DCIM: it first inserts a MediaStore row, then
 * writes the compressed bitmap through the returned URI. If the bitmap is null or the compression
 * or stream fails, the row is deleted again so no empty entry is left. Other exceptions are only
 * logged, and the caller gets no result either way.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;

public class GalleryImageSaver {
    public static void saveImageToGallery(Context context, Bitmap bitmap, String fileName, long timestamp) {
        HexUtils.logMessage(context, "saveImageToGallery " + fileName + ", dateTaken = " + timestamp);
        ContentValues values = new ContentValues();

        // 文件基本信息
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

        // 时间信息
        long currentTimeMillis = System.currentTimeMillis();
        // The caller's timestamp is in milliseconds: DATE_TAKEN stores it as it is, and DATE_ADDED
        // stores seconds by integer division, so 5,250 ms becomes 5.
        HexUtils.logMessage(context, "currentTimeMillis： " + timestamp + ", currentTimeSeconds = " + System.currentTimeMillis() / 1000);
        // 毫秒时间戳
        values.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);

        // 秒级时间戳
        values.put(MediaStore.Images.Media.DATE_ADDED, timestamp / 1000);

        try {
            Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                HexUtils.logMessage(context, "insert image uri = " + uri.toString());
                if (bitmap == null) {
                    HexUtils.logMessage(context, "bitmap is null");
                    context.getContentResolver().delete(uri, null, null);
                    return;
                }
                try (OutputStream outputStream = context.getContentResolver().openOutputStream(uri)) {
                    // Quality 100 is the highest JPEG quality; a false return becomes an
                    // IOException so that the same catch removes the row.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
                        throw new IOException("compress failed");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    context.getContentResolver().delete(uri, null, null);
                }
            }
        } catch (Exception e) {
            HexUtils.logMessage(context, "插入系统相册异常: " + e.getMessage());
        }
    }
}
