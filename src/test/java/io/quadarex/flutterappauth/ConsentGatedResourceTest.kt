/*
 * ConsentGatedResource gets lambdas for the consent check, the factory and the disposer. While
 * consent holds, get hands out one shared instance; once consent is withdrawn, get throws and
 * disposes the held instance only once; when consent returns, the factory makes a new one.
 */
package io.quadarex.flutterappauth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class ConsentGatedResourceTest {
    private class Session(val id: Int)

    @Test
    fun withConsentOneResourceIsSharedAndWithoutItItIsDisposedAndRefused() {
        var consent = true
        var created = 0
        val disposed = mutableListOf<Int>()
        val gate = ConsentGatedResource({ consent }, { Session(++created) }, { disposed.add(it.id) })

        val first = gate.get()
        assertSame(first, gate.get())
        assertEquals(1, created)

        consent = false
        val refused = assertThrows(ConsentGatedResource.ConsentRequiredException::class.java) { gate.get() }
        assertEquals("Privacy consent is required before authentication.", refused.message)
        assertEquals(listOf(1), disposed)
        assertThrows(ConsentGatedResource.ConsentRequiredException::class.java) { gate.get() }
        assertEquals(listOf(1), disposed)

        consent = true
        /**
         * Id 2 shows a fresh factory call, not the disposed session coming back.
         */
        assertEquals(2, gate.get().id)
    }
}
