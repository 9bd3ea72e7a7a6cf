/*
 * Lets a Sy02UnbindAckPolicy be passed wherever a (ByteArray) -> Boolean predicate is expected.
 */
package com.lormevia.app.lormevia_app

/** RW 解绑 ACK 判定适配器，委托给 `Sy02UnbindAckPolicy.matches`。 */
internal class RwBleControllerUnbindDeviceMatcher(
    private val policy: Sy02UnbindAckPolicy,
) : (ByteArray) -> Boolean {
    override fun invoke(bytes: ByteArray): Boolean = policy.matches(bytes)
}
