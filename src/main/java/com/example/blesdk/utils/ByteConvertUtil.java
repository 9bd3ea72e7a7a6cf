/*
 * Static helpers that convert between byte arrays, bit arrays, hex text, strings, integers, floats
 * and 16-bit colour values. Most readers and writers are big-endian, with separate little-endian
 * readers (bytes2longLittleEndian, bytesLE2Int16, bytesLE2Int32). The slice readers bytes2Int and
 * bytes2UnsignedInt copy a range and defer to bytesToInt and bytesToUnsignedInt, which parse
 * through a hex string. IntToBin is the common big-endian writer reused by FloatToBin, the rgb
 * converters and getBitmapPix. The only shared state is a hex-digit map filled once by the static
 * block.
 */
package com.example.blesdk.utils;

import android.graphics.Bitmap;
import android.os.Build;

import com.example.blesdk.internal.obfuscated.XjLogger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ByteConvertUtil {
    private static String CHAR_ENCODE = "UTF-8";
    private static final char[] HEX_CHAR_TABLE = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Holds each upper-case hex digit with its value 0..15; filled by the static block below.
     */
    private static final Map<Character, Byte> MAP = new HashMap();

    /**
     * Reads the bytes big-endian as a signed int by building a hex string and parsing it, e.g.
     * {0x01, 0x0A} gives "010a" and then 266.
     */
    public static int bytesToInt(byte[] bytes) {
        int value;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(bytes[i] & 255);
                // Pads single digits so each byte takes exactly two hex characters; without it
                // {0x0A, 0x01} would read as "a1" instead of "0a01".
                if (hex.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hex);
            }
            value = Integer.valueOf(stringBuilder.toString(), 16).intValue();
        } catch (Throwable th) {
            XjLogger.write(XjLogger.defaultTag, new Object[]{"ByteConvertUtil", new StringBuilder().append("数据转换异常 ").append(th.getMessage()).toString()});
            value = 0;
        }
        return value;
    }

    public static int bytesToUnsignedInt(byte[] bytes) {
        int value;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                String hex = Integer.toHexString(bytes[i] & 255);
                if (hex.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hex);
            }
            // parseUnsignedInt accepts up to eight hex digits of value, so {0xFF, 0xFF, 0xFF,
            // 0xFF} gives -1 as an int instead of failing as bytesToInt would.
            value = Integer.parseUnsignedInt(stringBuilder.toString(), 16);
        } catch (Throwable th) {
            XjLogger.write(XjLogger.defaultTag, new Object[]{"ByteConvertUtil", new StringBuilder().append("  ").append(th.getMessage()).toString()});
            value = 0;
        }
        return value;
    }

    /**
     * Treats each element as one bit, most significant first, e.g. {1, 0, 1} gives 5.
     */
    public static byte Bit8Array2Byte(byte[] bits) {
        int length = bits.length - 1;
        byte b = (byte) 0;
        for (int i = length; i >= 0; i--) {
            // Element i is shifted by its distance from the last element, so the last element is
            // bit 0.
            b = (byte) ((bits[i] << ((length - i) + 0)) + b);
        }
        return b;
    }

    /**
     * Same bit order as Bit8Array2Byte but sums into an int, so arrays longer than 8 elements keep
     * their high bits.
     */
    public static int Bit8Array2Int(byte[] bits) {
        int length = bits.length - 1;
        int i = 0;
        for (int index = length; index >= 0; index--) {
            i += bits[index] << ((length - index) + 0);
        }
        return i;
    }

    public static int Byte2Int(byte b) {
        return b & 255;
    }

    /**
     * Writes the IEEE 754 bit pattern big-endian; size 4 keeps the whole float, smaller sizes keep
     * only its low bytes.
     */
    public static byte[] FloatToBin(float f, int size) {
        return IntToBin(Float.floatToIntBits(f), size);
    }

    public static byte Int2Byte(int value) {
        return (byte) (value & 255);
    }

    // Big-endian: the most significant of the requested bytes comes first.
    public static byte[] IntToBin(int value, int size) {
        byte[] result = new byte[size];
        int index = 0;
        for (int length = result.length - 1; length >= 0; length--) {
            // The shift counts down from (size-1)*8 to 0, e.g. IntToBin(0x1234, 2) gives {0x12,
            // 0x34}.
            result[index] = (byte) ((value >> (length * 8)) & 255);
            index++;
        }
        return result;
    }

    /**
     * Produces exactly the same big-endian bytes as IntToBin.
     */
    public static byte[] IntToBinReverseArray(int value, int size) {
        return IntToBin(value, size);
    }

    /**
     * Accepts only strings of 4 or 8 binary digits; null or any other length gives 0.
     */
    public static byte bitToByte(String bits) {
        if (bits == null) {
            return (byte) 0;
        }
        int length = bits.length();
        if (length != 4 && length != 8) {
            return (byte) 0;
        }
        // An 8-digit string starting with 0 fits in 0..127 and converts directly.
        if (length == 8 && bits.charAt(0) == '0') {
            return (byte) Integer.parseInt(bits, 2);
        }
        // Subtracting 256 leaves the low 8 bits unchanged: "11111111" gives 255-256 = -1 (0xFF),
        // and "0101" gives -251, which casts to 5.
        return (byte) (Integer.parseInt(bits, 2) - 256);
    }

    /**
     * Index i holds bit i, least significant first, e.g. 0x05 gives {1, 0, 1, 0, 0, 0, 0, 0}; the
     * sign-extending shift does not matter because only 8 bits are taken.
     */
    public static byte[] byteToBitOfArray(byte b) {
        byte[] bits = new byte[8];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }
        return bits;
    }

    /**
     * start and end are both inclusive, e.g. start 2 and end 3 copy two bytes; end below start - 1
     * gives a negative array size.
     */
    public static int bytes2Int(byte[] bytes, int start, int end) {
        byte[] part = new byte[((end - start) + 1)];
        System.arraycopy(bytes, start, part, 0, part.length);
        return bytesToInt(part);
    }

    /**
     * Decodes as UTF-16LE, the counterpart of getBytes.
     */
    public static String bytes2String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_16LE);
    }

    public static String bytes2StringUTF8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static int bytes2UnsignedInt(byte[] bytes, int start, int end) {
        byte[] part = new byte[((end - start) + 1)];
        System.arraycopy(bytes, start, part, 0, part.length);
        return bytesToUnsignedInt(part);
    }

    /**
     * Big-endian read accepting lengths 0, 1, 2, 4 and 8; odd lengths above 1, lengths above 8 and
     * length 6 throw.
     */
    public static long bytes2long(byte[] bytes) throws Exception {
        long result = 0;
        int length = bytes.length;
        if (length > 1) {
            if (length % 2 != 0 || length > 8) {
                throw new Exception("not support");
            }
        } else if (length == 0) {
            return 0;
        }
        if (length == 1) {
            return (long) (bytes[0] & 255);
        } else if (length == 2) {
            // Sixteen bits fit in int arithmetic, e.g. {0x01, 0x02} gives 258.
            return (long) ((bytes[1] & 255) | ((bytes[0] & 255) << 8));
        } else {
            long value;
            if (length == 4) {
                // The 255L masks keep the arithmetic in long without sign extension, so {0xFF,
                // 0xFF, 0xFF, 0xFF} gives 4294967295, not -1.
                result = ((255L & bytes[0]) << 24) | ((255L & bytes[1]) << 16) | ((255L & bytes[2]) << 8) | (255L & bytes[3]);
            } else if (length == 8) {
                // All 64 bits are used, so a first byte of 0x80 or more gives a negative long.
                value = (255L & bytes[0]) << 56;
                value |= (255 & ((long) bytes[1])) << 48;
                value |= (255 & ((long) bytes[2])) << 40;
                value |= (255 & ((long) bytes[3])) << 32;
                value |= (255 & ((long) bytes[4])) << 24;
                value |= (255 & ((long) bytes[5])) << 16;
                value |= (255 & ((long) bytes[6])) << 8;
                result = value | (255 & ((long) bytes[7]));
            } else {
                throw new Exception("not support");
            }
            return result;
        }
    }

    /**
     * Little-endian read accepting lengths 0, 1, 2 and 4; lengths 6 and 8 pass the first check but
     * throw below.
     */
    public static long bytes2longLittleEndian(byte[] bytes) throws Exception {
        int length = bytes.length;
        if (length > 1) {
            if (length % 2 != 0 || length > 8) {
                throw new Exception("not support");
            }
        } else if (length == 0) {
            return 0;
        }
        if (length == 1) {
            return (long) (bytes[0] & 255);
        } else if (length == 2) {
            // The first byte is the low one, e.g. {0x01, 0x02} gives 513.
            return (long) ((bytes[0] & 255) | ((bytes[1] & 255) << 8));
        } else {
            if (length == 4) {
                return ((255L & bytes[3]) << 24) | ((255L & bytes[2]) << 16) | ((255L & bytes[1]) << 8) | (255L & bytes[0]);
            }
            throw new Exception("not support");
        }
    }

    /**
     * Little-endian signed 16-bit read of bytes offset and offset+1. Both must lie inside the
     * array.
     */
    public static short bytesLE2Int16(byte[] bytes, int offset) {
        return (short) (((bytes[offset + 1] & 255) << 8) | (bytes[offset] & 255));
    }

    /**
     * Little-endian 32-bit read of bytes offset to offset+3, e.g. {0x01, 0, 0, 0} gives 1.
     */
    public static int bytesLE2Int32(byte[] bytes, int offset) {
        return (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16) | ((bytes[offset + 3] & 255) << 24);
    }

    static {
        for (int i = 0; i < HEX_CHAR_TABLE.length; i++) {
            MAP.put(Character.valueOf(HEX_CHAR_TABLE[i]), Byte.valueOf((byte) i));
        }
    }

    /**
     * Writes two lower-case hex digits and a trailing space per byte, e.g. {0x0A, 0xFF} gives "0a
     * ff "; null or empty input gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        if (bytes.length <= 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hex).append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * Same digits without separators, but null or empty input returns null instead of "".
     */
    public static String bytesToHexString2(byte[] bytes) {
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }

    /**
     * Expects unseparated hex pairs; an odd trailing digit is dropped because the length is
     * halved, e.g. "0aF" gives {0x0A}, and non-hex characters throw NumberFormatException.
     */
    public static byte[] toBytes(String hex) {
        if (hex == null || hex.trim().equals("")) {
            return new byte[0];
        }
        byte[] bytes = new byte[(hex.length() / 2)];
        for (int i = 0; i < hex.length() / 2; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, (i * 2) + 2), 16);
        }
        return bytes;
    }

    // Left-pads the hex form to 8 digits and returns its first 4 bytes.
    public static byte[] crcs(long value) {
        // e.g. 0x1234 becomes "00001234" and then {0, 0, 0x12, 0x34}; a negative value yields 16
        // digits, so only its high 4 bytes are kept.
        String hex = Long.toHexString(value);
        int length = 8 - hex.length();
        if (length > 0) {
            String padding = "";
            for (int i = 0; i < length; i++) {
                padding = new StringBuilder().append("0").append(padding).toString();
            }
            hex = new StringBuilder().append(padding).append(hex).toString();
        }
        byte[] bytes = toBytes(hex);
        byte[] result = new byte[4];
        for (int index = 0; index < 4; index++) {
            if (index < bytes.length) {
                result[index] = bytes[index];
            }
        }
        return result;
    }

    /**
     * ByteBuffer is big-endian by default, so the bytes match FloatToBin(f, 4).
     */
    public static byte[] floatToBytes(float f) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putFloat(f);
        return buffer.array();
    }

    // Packs every pixel into two bytes in 5-6-5 bit layout.
    public static byte[] getBitmapPix(Bitmap bitmap) {
        int pixelCount = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] result = new byte[(pixelCount * 2)];
        int i = 0;
        int offset = 0;
        while (i < pixels.length) {
            // The low byte of the ARGB pixel (blue on Android) goes to bits 11-15, the top 6 green
            // bits to bits 5-10 and the top 5 bits of bits 16-23 (red) to bits 0-4; alpha is
            // dropped and each pair is written high byte first.
            byte[] packed = IntToBin(((((pixels[i] & 255) >> 3) << 11) + ((pixels[i] & 65280) >> 10 << 5)) + ((pixels[i] & 16711680) >> 19), 2);
            result[offset] = packed[0];
            result[offset + 1] = packed[1];
            i++;
            offset += 2;
        }
        return result;
    }

    /**
     * bit counts from the least significant bit, e.g. getBool(0x04, 2) is true.
     */
    public static boolean getBool(byte b, int bit) {
        return ((b >> bit) & 1) == 1;
    }

    /**
     * Index i holds bit i, least significant first, the int form of byteToBitOfArray.
     */
    public static int[] getBoolArray(byte b) {
        int[] bits = new int[8];
        for (int i = bits.length - 1; i >= 0; i--) {
            bits[i] = (b >> i) & 1;
        }
        return bits;
    }

    /**
     * Fills from the end, so index 0 is the most significant bit, e.g. 0x05 gives {0, 0, 0, 0, 0,
     * 1, 0, 1}; this matches the order Bit8Array2Byte reads.
     */
    public static byte[] getBooleanArray(byte b) {
        byte[] bits = new byte[8];
        for (int i = bits.length - 1; i >= 0; i--) {
            bits[i] = (byte) (b & 1);
            b = (byte) (b >> 1);
        }
        return bits;
    }

    public static byte[] getBytes(String text) {
        if (text == null) {
            return new byte[0];
        }
        return text.getBytes(StandardCharsets.UTF_16LE);
    }

    public static byte[] getBytesUtf8(String text) {
        if (text == null) {
            return new byte[0];
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * XORs all bytes together, e.g. {0x01, 0x02, 0x03} gives 0; an empty array throws on bytes[0].
     */
    public static byte getCheckCode(byte[] bytes) {
        byte b = bytes[0];
        for (int i = 1; i < bytes.length; i++) {
            b = (byte) (b ^ bytes[i]);
        }
        return b;
    }

    /**
     * Reads the first 14 elements as a most-significant-first bit array, so the input needs at
     * least 14 elements.
     */
    public static int getCurrentIndex(byte[] bytes) {
        int i = 14;
        byte[] bits = new byte[i];
        System.arraycopy(bytes, 0, bits, 0, i);
        return Bit8Array2Int(bits);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Returns 16 bit values, most significant first: the bits of bytes[0] followed by those of
     * bytes[1].
     */
    public static byte[] getFlag(byte[] bytes) {
        byte[] firstBits = getBooleanArray(bytes[0]);
        byte[] secondBits = getBooleanArray(bytes[1]);
        byte[] result = new byte[(firstBits.length + secondBits.length)];
        System.arraycopy(firstBits, 0, result, 0, firstBits.length);
        System.arraycopy(secondBits, 0, result, firstBits.length, secondBits.length);
        return result;
    }

    public static int getHeight(byte b) {
        // The byte is sign-extended first, so the result is 0 for 0..127 and -1 for negative
        // bytes.
        return b >> 8;
    }

    // Shortens the string until its UTF-8 form fits into the given number of bytes.
    public static String getLegalStr(String text, int maxBytes) {
        int length = getBytesUtf8(text).length;
        if (length > maxBytes) {
            // Cuts (excess / 3) + 1 characters per pass and recurses until the UTF-8 form fits,
            // e.g. "abcdef" with 4 bytes: excess 2 cuts 1 to "abcde", then excess 1 cuts 1 to
            // "abcd".
            text = text.substring(0, text.length() - (((length - maxBytes) / 3) + 1));
        }
        return getBytesUtf8(text).length > maxBytes ? getLegalStr(text, maxBytes) : text;
    }

    /**
     * Parses colon-separated hex pairs; fewer than six parts leave trailing zeros, and more than
     * six throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] getMacBytes(String mac) {
        byte[] bytes = new byte[6];
        String[] split = mac.split(":");
        for (int i = 0; i < split.length; i++) {
            bytes[i] = (byte) Integer.parseInt(split[i], 16);
        }
        return bytes;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * Index i holds bit i of the low 7 bits, e.g. 0x41 gives {1, 0, 0, 0, 0, 0, 1}.
     */
    public static int[] getWeekArray(byte b) {
        int[] days = new int[7];
        for (int i = 0; i < 7; i++) {
            days[i] = (b >> i) & 1;
        }
        return days;
    }

    /**
     * Weights bits[i] by 2^i, the reverse of getBoolArray, e.g. {1, 0, 1} gives 5; sums above 255
     * keep only their low 8 bits, and null or empty input gives 0.
     */
    public static byte intArray2Byte(int[] bits) {
        int i = 0;
        if (bits != null) {
            if (bits.length != 0) {
                int sum = 0;
                while (i < bits.length) {
                    sum = (int) (((double) sum) + (((double) bits[i]) * Math.pow(2.0d, (double) i)));
                    i++;
                }
                return Int2Byte(sum);
            }
        }
        return (byte) 0;
    }

    /**
     * Writes only the low 32 bits, least significant first, e.g. 0x01020304 gives {4, 3, 2, 1}.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) ((int) ((value >> 24) & 255));
        bytes[2] = (byte) ((int) ((value >> 16) & 255));
        bytes[1] = (byte) ((int) ((value >> 8) & 255));
        bytes[0] = (byte) ((int) (value & 255));
        return bytes;
    }

    /**
     * Scales channels by 31/255 and 63/255 instead of shifting. Bits 16-23 of rgb land in bits 0-4,
     * so 0xFF0000 gives {0x00, 0x1F}.
     */
    public static byte[] rgb82Rgb565(int rgb) {
        byte[] channels = IntToBin(rgb, 3);
        bytesToHexString(channels);
        int rgb565 = (Byte2Int(channels[0]) * 31) / 255;
        rgb565 |= ((Byte2Int(channels[1]) * 63) / 255) << 5;
        // The low input byte goes to the top 5 bits, e.g. 0x0000FF gives 31 << 11 = 0xF800, that
        // is {0xF8, 0x00}.
        return IntToBin((((Byte2Int(channels[2]) * 31) / 255) << 11) | rgb565, 2);
    }

    public static byte[] rgb82Rgb5651(int rgb) {
        // Shift-based packing in the opposite channel order to rgb82Rgb565: bits 16-23 land in
        // bits 11-15, so 0xFF0000 gives {0xF8, 0x00}.
        return IntToBin((((rgb & 16711680) >> 19) << 11) + (((rgb & 65280) >> 10) << 5) + ((rgb & 255) >> 3), 2);
    }
}
