/*
 * Orders lines by the Long before " | "; an unparsable prefix counts as 0, so "42 | x" sorts after
 * "abc | y".
 */
package com.lormevia.app.lormevia_app

class SxrBleControllerStepsProtocolTraceComparator : Comparator<String> {
        override fun compare(a: String, b: String): Int {
            val ta = a.substringBefore(" | ").toLongOrNull() ?: 0L
            val tb = b.substringBefore(" | ").toLongOrNull() ?: 0L
            return ta.compareTo(tb)
        }
}
