/*
 * Seven command kinds, with OTHER covering any case the named kinds do not.
 */
package com.example.blesdk.internal.obfuscated;

public enum CommandKind {
    SET_ACK,

    GET_ACK,

    GET_DEL_GET_DEL,

    GET_GET_DEL,

    GET_GET,

    ADD_NOTIFY,

    // 其它情况
    OTHER,
}
