/*
 * Robolectric tests of the contacts plugin's blocked-number and default-account methods, called
 * over its MethodChannel. Each test first installs FakeBlockedNumberProvider under
 * BlockedNumberContract.AUTHORITY and then registers the generated plugins on a new engine, so the
 * plugin's provider calls reach the fake. call turns each reply into a comparable value, with
 * errors as "error:<code>".
 */
package co.lordaria.flutter_contacts

import android.content.Context
import android.os.Looper
import android.provider.BlockedNumberContract
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterContactsPluginTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var dart: DartMessenger
    private lateinit var provider: FakeBlockedNumberProvider

    @Before
    fun registerAsTheAppDoes() {
        // The returned instance is kept so tests can flip refuse.
        provider = Robolectric.setupContentProvider(FakeBlockedNumberProvider::class.java, BlockedNumberContract.AUTHORITY)
        val engine = FlutterEngine(context)
        GeneratedPluginRegistrant.registerWith(engine)
        dart = engine.dartExecutor.dartMessenger
    }

    private fun call(method: String, args: Any? = null): Any? {
        // The anonymous Result sets these, and the loop checks them after each idle.
        var reply: Any? = null
        var done = false
        dart.call("co.lordaria.flutter_contacts", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; done = true }
            override fun error(code: String, message: String?, details: Any?) { reply = "error:$code"; done = true }
            override fun notImplemented() { reply = "notImplemented"; done = true }
        })
        // Up to 500 rounds of idle plus a 10 ms sleep before failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done) return reply
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $method")
    }

    @Test
    fun blockListAndUnblockANumber() {
        assertEquals(false, call("blockedNumbers.isBlocked", mapOf("number" to "+12025550143")))
        // The 7 in the list is not a string. The call still succeeds, and getAll later shows only
        // the one real number stored.
        assertEquals(null, call("blockedNumbers.blockNumbers", mapOf("numbers" to listOf("(202) 555-0143", 7))))
        // The fake matches exact strings, so this is true only if the plugin stored the E.164 form
        // beside the original.
        assertEquals(true, call("blockedNumbers.isBlocked", mapOf("number" to "+12025550143")))
        assertEquals(
            listOf(mapOf("number" to "(202) 555-0143", "normalizedNumber" to "+12025550143", "label" to null)),
            call("blockedNumbers.getAll"),
        )

        // Unblocking by the original form removes the row, so both the check and the list come
        // back empty.
        assertEquals(null, call("blockedNumbers.unblockNumbers", mapOf("numbers" to listOf("(202) 555-0143"))))
        assertEquals(false, call("blockedNumbers.isBlocked", mapOf("number" to "+12025550143")))
        assertEquals(emptyList<Any>(), call("blockedNumbers.getAll"))
    }

    @Test
    fun refusedAccessRepliesTheSecurityCodeAndBadArgumentsAnError() {
        provider.refuse = true
        // A SecurityException from the provider is reported with the code security_error.
        assertEquals("error:security_error", call("blockedNumbers.getAll"))
        provider.refuse = false
        // A missing number argument gives the generic code "error".
        assertEquals("error:error", call("blockedNumbers.isBlocked", emptyMap<String, Any>()))
        // An unknown method answers notImplemented.
        assertEquals("notImplemented", call("blockedNumbers.nothing"))
    }

    @Test
    fun defaultAccountPickerIsLaunched() {
        // The call succeeds with null once the activity is started, and the shadow records the
        // intent for the next line.
        assertEquals(null, call("accounts.showDefaultPicker"))
        assertEquals("android.provider.action.SET_DEFAULT_ACCOUNT", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
    }

    @Test
    fun defaultAccountPickerWithNoAppToHandleItRepliesAnError() {
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // The plugin reports that as the generic error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals("error:error", call("accounts.showDefaultPicker"))
    }
}
