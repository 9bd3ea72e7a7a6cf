package com.lormevia.app.lormevia_app.start

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.lormevia.app.lormevia_app.LoopbackHttpServer
import com.lormevia.app.lormevia_app.sr09.Sr09VendorBleService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.PrintWriter
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity under Robolectric with the app's manifest and resources, then
 * plays the Dart side from the calls file named by -Dcalls, a line each:
 *
 *   grant <permission> ...            grant runtime permissions before or after the launch
 *   location on|off                   the system's location services (Bluetooth scans need them on)
 *   bluetooth on|off                  the Bluetooth adapter
 *   pref <file> <key> <json value>    write a SharedPreferences value (before launch: as stored by Flutter)
 *   launch                            start MainActivity (done by the first line that needs the engine)
 *   call <channel> <method> [json]    call a method; prints its reply
 *   listen <channel> [json]           listen on an event channel; prints each event
 *   cancel <channel>                  stop listening
 *   broadcast <action> [json extras]  send a broadcast to the app
 *   engine <n>                        play the Dart side of live engine n (0 = the activity's; workers add more)
 *   ring <address> <name> [hex]       a fake ring (FakeRingDevice) advertising its name, or the raw scan record given
 *   ring service <uuid> <uuid>:<props> ...  the GATT service it offers (characteristic uuid and property bits)
 *   notify <hex> [characteristic uuid] the ring sends these bytes
 *   writes                            print what the app wrote to the ring
 *   idle <ms>                         advance the main looper's clock (handlers, work)
 *   wait <ms>                         let background threads run for that long in real time
 *   alarm                             fire the next scheduled AlarmManager alarm, as the system does when it is due
 *   notifications                     print the posted notifications (id, channel, title, text)
 *   server <property> <path> <status> [body]  a LoopbackHttpServer answering path; the system property names its
 *                                     base URL (keepfit.licenceServer: the SR09 licence checks, refused)
 *
 * The start plays the system's part for the app's own services: after each line, each service the app
 * started is created and started with its intent, a stop destroys it, and a bind to Sr09VendorBleService
 * gets the real service's binder.
 * Every reply, event and native-to-Dart call is printed, and written to target/start-output.txt.
 * It runs outside the normal test run (surefire leaves out the start folder).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val out = StringBuilder()
    private var activity: Activity? = null
    private var dart: DartMessenger? = null
    private var ring: FakeRingDevice? = null
    private var server: LoopbackHttpServer? = null
    private val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
    private var startId = 0

    @Test
    fun run() {
        val path = System.getProperty("calls") ?: error("give the calls file with -Dcalls=<file>")
        File(path).readLines().forEach { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            print("> $line")
            runCatching { play(line) }.onFailure { print("! ${it.javaClass.simpleName}: ${it.message}") }
            idleMain()
        }
        server?.close()
        PrintWriter(File("target/start-output.txt")).use { it.print(out) }
    }

    private fun play(line: String) {
        val parts = line.split(Regex("\\s+"), limit = 4)
        val context: Context = RuntimeEnvironment.getApplication()
        when (parts[0]) {
            "grant" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*parts.drop(1).joinToString(" ").split(" ").toTypedArray())
            "pref" -> {
                val rest = line.split(Regex("\\s+"), limit = 4)
                val editor = context.getSharedPreferences(rest[1], Context.MODE_PRIVATE).edit()
                when (val value = JSONArray("[${rest[3]}]").get(0)) {
                    is Boolean -> editor.putBoolean(rest[2], value)
                    is Int -> editor.putLong(rest[2], value.toLong())
                    is Long -> editor.putLong(rest[2], value)
                    is Number -> editor.putFloat(rest[2], value.toFloat())
                    else -> editor.putString(rest[2], value.toString())
                }
                editor.commit()
            }
            "location" -> shadowOf(context.getSystemService(android.location.LocationManager::class.java))
                .setLocationEnabled(parts[1] == "on")
            "bluetooth" -> shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(parts[1] == "on")
            "launch" -> launch()
            "call" -> {
                val channel = parts[1]
                val method = parts[2]
                messenger().call(channel, method, parts.getOrNull(3)?.let(::fromJson), object : MethodChannel.Result {
                    override fun success(result: Any?) = print("reply $channel.$method: ${toJson(result)}")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        print("error $channel.$method: $errorCode ${errorMessage ?: ""}")
                    override fun notImplemented() = print("not implemented $channel.$method")
                })
            }
            "listen" -> {
                val channel = parts[1]
                val args = line.split(Regex("\\s+"), limit = 3).getOrNull(2)?.let(::fromJson)
                val listening = messenger().listen(channel, args, object : EventChannel.EventSink {
                    override fun success(event: Any?) = print("event $channel: ${toJson(event)}")
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        print("event error $channel: $errorCode ${errorMessage ?: ""}")
                    override fun endOfStream() = print("end of stream $channel")
                })
                if (!listening) print("no stream handler on $channel")
            }
            "cancel" -> messenger().cancel(parts[1], null)
            "broadcast" -> {
                val intent = Intent(parts[1]).setPackage(context.packageName)
                line.split(Regex("\\s+"), limit = 3).getOrNull(2)?.let { json ->
                    val extras = JSONObject(json)
                    extras.keys().forEach { key ->
                        when (val value = extras.get(key)) {
                            is Boolean -> intent.putExtra(key, value)
                            is Int -> intent.putExtra(key, value)
                            is Long -> intent.putExtra(key, value)
                            is Double -> intent.putExtra(key, value)
                            else -> intent.putExtra(key, value.toString())
                        }
                    }
                }
                context.sendBroadcast(intent)
            }
            "engine" -> {
                val engines = FlutterEngine.engines()
                val index = parts[1].toInt()
                dart = engines[index].dartExecutor.dartMessenger
                attachDartHandler(dart!!, "engine $index")
                print("engine $index of ${engines.size}: ${dart!!.methodChannels()}")
            }
            "ring" -> if (parts[1] == "service") {
                val words = line.split(Regex("\\s+")).drop(2)
                ring!!.services = listOf(FakeRingDevice.Service(UUID.fromString(words[0]), words.drop(1).map {
                    FakeRingDevice.Characteristic(UUID.fromString(it.substringBeforeLast(':')), it.substringAfterLast(':').toInt())
                }))
            } else {
                ring = FakeRingDevice(parts[1]).also { fake ->
                    val raw = parts.getOrNull(3)
                    if (raw == null) fake.advertise(parts[2]) else fake.advertise(parts[2], hex(raw))
                }
            }
            "notify" -> ring!!.notify(hex(parts[1]), parts.getOrNull(2)?.let(UUID::fromString))
            "writes" -> ring!!.writes.forEach { print("write ${it.characteristic}: ${it.bytes.joinToString("") { b -> "%02X".format(b) }}") }
            "idle" -> shadowOf(Looper.getMainLooper()).idleFor(parts[1].toLong(), TimeUnit.MILLISECONDS)
            "alarm" -> {
                val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
                val next = alarms.peekNextScheduledAlarm() ?: return print("no alarm scheduled")
                print("alarm fired (type ${next.type}, at ${next.triggerAtTime}): ${next.operation?.let { shadowOf(it).savedIntent } ?: next.tag}")
                alarms.fireAlarm(next)
            }
            "notifications" -> context.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
                val extras = it.notification.extras
                print("notification ${it.id} ${it.notification.channelId}: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            "server" -> {
                val words = line.split(Regex("\\s+"), limit = 5)
                val loopback = server ?: LoopbackHttpServer().also { server = it }
                loopback.answer(words[2], words[3].toInt(), words.getOrElse(4) { "" })
                System.setProperty(words[1], loopback.baseUrl)
            }
            "wait" -> {
                val until = System.currentTimeMillis() + parts[1].toLong()
                while (System.currentTimeMillis() < until) {
                    idleMain()
                    Thread.sleep(20)
                }
            }
            else -> print("? unknown line")
        }
    }

    private fun launch() {
        if (activity != null) return
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName("com.lormevia.app.lormevia_app.MainActivity") as Class<out Activity>
        // A bind to the keepfit service gets the real service's binder, as the system would hand it over.
        val app = RuntimeEnvironment.getApplication()
        val sr09 = ComponentName(app, Sr09VendorBleService::class.java)
        val service = Robolectric.buildService(Sr09VendorBleService::class.java).create().also { services[sr09] = it }
        shadowOf(app).setComponentNameAndServiceForBindService(sr09, service.get().onBind(Intent().setComponent(sr09)))
        val started = Robolectric.buildActivity(main).setup().get()
        activity = started
        val engine = FlutterEngine.engines().last()
        dart = engine.dartExecutor.dartMessenger
        attachDartHandler(dart!!, "main")
        print("started ${main.simpleName}; channels: ${dart!!.methodChannels()}; event channels: ${dart!!.eventChannels()}")
    }

    private fun messenger(): DartMessenger {
        launch()
        return dart!!
    }

    private fun attachDartHandler(messenger: DartMessenger, name: String) {
        messenger.setDartHandler { channel, call, reply ->
            print("native call ($name) $channel.${call.method}: ${toJson(call.arguments)}")
            reply.success(null)
        }
    }

    private fun idleMain() {
        shadowOf(Looper.getMainLooper()).idle()
        runServices()
    }

    /** Each service intent the app started for one of its own services: created once, started with the intent; a stop destroys it. */
    private fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val component = ownService(intent) ?: return@forEach
            // A bind is recorded among the started services too; the bound keepfit service is not started.
            if (component.className == Sr09VendorBleService::class.java.name) return@forEach
            val controller = services.getOrPut(component) {
                print("service started ${component.shortClassName}")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent).create()
            }
            controller.get().onStartCommand(intent, 0, ++startId)
        }
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.mapNotNull(::ownService).toSet()
        services.entries.removeIf { (component, controller) ->
            (component in stopped || shadowOf(controller.get()).isStoppedBySelf).also { stop ->
                if (stop) {
                    controller.destroy()
                    print("service destroyed ${component.shortClassName}")
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ownService(intent: Intent): ComponentName? {
        val app = RuntimeEnvironment.getApplication()
        val info = app.packageManager.resolveService(intent, 0)?.serviceInfo ?: return null
        return if (info.packageName == app.packageName) ComponentName(info.packageName, info.name) else null
    }

    private fun print(text: String) {
        println(text)
        out.append(text).append('\n')
    }

    private fun hex(text: String): ByteArray = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun fromJson(json: String): Any? = unwrap(JSONArray("[$json]").get(0))

    private fun unwrap(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { unwrap(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?): String = when (value) {
        null -> "null"
        is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { wrap(it.value) }).toString()
        is Collection<*> -> JSONArray(value.map { wrap(it) }).toString()
        is ByteArray -> "bytes[${value.size}]"
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }

    private fun wrap(value: Any?): Any? = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject(value.mapKeys { it.key.toString() }.mapValues { wrap(it.value) })
        is Collection<*> -> JSONArray(value.map { wrap(it) })
        is ByteArray -> "bytes[${value.size}]"
        else -> value
    }
}
