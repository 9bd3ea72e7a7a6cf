/*
 * Groups objects by a String field read through reflection, and formats raw bytes as upper-case,
 * dash-separated hex. groupByMode relies on getFields to search the class hierarchy. The
 * characteristic and descriptor parse overloads pass their current value to parse(byte[]), which
 * returns "" for null or empty input.
 */
package com.example.blesdk.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParserUtils {
    private static final char[] HEX_ARRAY = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    // Looks the field up in the class and then in its superclasses.
    private static Field getFields(Class<?> cls, String fieldName) {
        Field field = null;
        while (cls != null) {
            try {
                Field declaredField = cls.getDeclaredField(fieldName);
                if (declaredField != null) {
                    return declaredField;
                }
                cls = cls.getSuperclass();
                field = declaredField;
            } catch (Exception e) {
                e.printStackTrace();
                cls = cls.getSuperclass();
            }
        }
        return field;
    }

    // Groups the items by the String value of the named field.
    public static <T> Map<String, List<T>> groupByMode(String fieldName, List<T> list) {
        Map<String, List<T>> groups = new HashMap();
        for (T t : list) {
            String key;
            try {
                // A missing field gives null here and setAccessible then throws; that, a
                // non-String value or an access failure all put the item under the null key.
                Field field = getFields(t.getClass(), fieldName);
                field.setAccessible(true);
                key = (String) field.get(t);
            } catch (Exception e) {
                e.printStackTrace();
                key = null;
            }
            // HashMap allows a null key, so all failed lookups share one group; items keep their
            // list order within each group.
            if (groups.containsKey(key)) {
                groups.get(key).add(t);
            } else {
                List<T> group = new ArrayList();
                group.add(t);
                groups.put(key, group);
            }
        }
        return groups;
    }

    public static boolean isEmpty(CharSequence charSequence) {
        return charSequence == null || charSequence.length() == 0;
    }

    public static String parse(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        return parse(bluetoothGattCharacteristic.getValue());
    }

    public static String parse(BluetoothGattDescriptor bluetoothGattDescriptor) {
        return parse(bluetoothGattDescriptor.getValue());
    }

    public static String parse(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        // Each byte takes three characters except the last, which has no separator, e.g. 2 bytes
        // need 5 characters.
        char[] chars = new char[((bytes.length * 3) - 1)];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 255;
            chars[i * 3] = HEX_ARRAY[value >>> 4];
            chars[(i * 3) + 1] = HEX_ARRAY[value & 15];
            if (i != bytes.length - 1) {
                chars[(i * 3) + 2] = '-';
            }
        }
        // e.g. {0x0A, 0xFF} gives "(0x) 0A-FF".
        return new StringBuilder("(0x) ").append(new String(chars)).toString();
    }
}
