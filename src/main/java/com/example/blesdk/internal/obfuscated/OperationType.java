/*
 * Each operation carries an integer code, and NONE uses 0xff to mark an undefined operation.
 */
package com.example.blesdk.internal.obfuscated;

public enum OperationType {

    UPDATE(0x00),
    READ(0x10),
    READ_CONTINUE(0x11),
    CREATE(0x20),
    DELETE(0x30),

    // undefined
    NONE(0xff);

    public final int code;

    OperationType(int code) {
        this.code = code;
    }
}
