/*
 * Tests the home-screen widget providers. Widget ids are bound in the shadow AppWidgetManager, and
 * a snapshot is saved through HomeWidgetStore. APPWIDGET_UPDATE broadcasts then go straight to
 * each provider's receiver, and the texts are read from the rendered views. Cases cover every size
 * rendered from one snapshot, placeholders when the snapshot is missing or unreadable,
 * requestUpdate reaching each provider class, the reported size choosing the layout, a tap opening
 * MainActivity, and a save-and-load round trip. Each test runs in UTC and restores the prior zone
 * afterwards, so the stored time shows as 06:45.
 */
package com.lormevia.app.lormevia_app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.caltetro.lifering.R
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeWidgetProvidersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * Captured when the test instance is built, before utc switches the default zone.
     */
    private val savedZone = TimeZone.getDefault()
    /**
     * Each bind takes the next id, so within one test the first bound widget is id 1.
     */
    private var nextId = 1

    // 2026-03-01 06:45 UTC
    private val snapshotMap = mapOf(
        "deviceName" to "Ring A1",
        "statusTitle" to "已连接",
        "statusDetail" to "同步完成",
        "connected" to true,
        "batteryPercent" to 73,
        "batteryCharging" to true,
        "updatedAtMs" to 1772347500000L,
        "heroLabel" to "心率",
        "heroValue" to "72",
        "heroHint" to "平稳",
        "chartState" to "calm",
        "metrics" to listOf(mapOf("key" to "hr", "label" to "心率", "value" to "72")),
        "steps" to 8765,
        "stepsGoal" to 8000,
        "stepsProgress" to 130,
        "stepsCalories" to "320 kcal",
        "stepsDistanceKm" to "5.6 km",
        "sleepHours" to 7.5,
        "sleepScore" to 82,
        "sleepDeepText" to "1h 50m",
        "sleepLightText" to "4h 10m",
        "heartRateBpm" to 72,
        "spo2Percent" to 98,
        "stressScore" to 40,
    )

    @Before
    fun utc() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    private fun bind(cls: Class<out AppWidgetProvider>, options: Bundle? = null): Int {
        // Ids are never reused within a test, so each view lookup sees only one provider's
        // rendering.
        val id = nextId++
        manager.bindAppWidgetIdIfAllowed(id, ComponentName(context, cls), options)
        return id
    }

    /**
     * The manifest's receivers by class. Robolectric hands an explicit broadcast to every receiver
     * whose filter holds its action, so these tests deliver each one to its component alone, as the
     * system does.
     */
    private val receivers = shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
        .associate { it.broadcastReceiver.javaClass.name to it.broadcastReceiver }
        .also { it.values.forEach(context::unregisterReceiver) }

    /**
     * getValue throws for a component class with no registered receiver, and the intent must name
     * a component.
     */
    private fun deliver(intent: Intent) =
        receivers.getValue(intent.component!!.className).onReceive(context, intent)

    /** The system's APPWIDGET_UPDATE for one provider, as the launcher host sends it. */
    private fun systemUpdate(cls: Class<out AppWidgetProvider>, id: Int) = deliver(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(context, cls))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
    )

    /**
     * Returns the view the shadow manager last rendered for this id.
     */
    private fun view(id: Int): View = shadowOf(manager).getViewFor(id)

    /**
     * Throws when the layout has no view with that id, so a missing field fails instead of reading
     * as empty.
     */
    private fun View.text(viewId: Int) = requireViewById<TextView>(viewId).text.toString()

    /**
     * Builds the snapshot from the map form, then saves it.
     */
    private fun storeSnapshot() =
        HomeWidgetStore.saveSnapshot(context, HomeWidgetStore.snapshotFromMap(snapshotMap))

    @Test
    fun systemUpdateRendersEverySizeFromTheStoredSnapshot() {
        storeSnapshot()
        // The steps sizes group thousands, so 8765 shows as 8,765. Their badge shows 100% although
        // stepsProgress is 130, while the large health size shows 130%. 8765 reaching the goal of
        // 8000 selects the goal-reached hint.
        val steps = listOf(
            R.id.widget_steps_value to "8,765",
            R.id.widget_steps_rate_badge to "100%",
            R.id.widget_steps_goal to "目标 8,000 步",
            R.id.widget_steps_calories to "320 kcal",
            R.id.widget_steps_status_hint to "太棒了！今日步数目标已顺利达成！",
            R.id.widget_updated_at to "06:45",
        )
        // 7.5 sleep hours read as 7h 30m, and a score of 82 is rated 良.
        val sleep = listOf(
            R.id.widget_sleep_value to "7h 30m",
            R.id.widget_sleep_score_badge to "82分 · 良",
            R.id.widget_sleep_quality to "睡眠良好 · 保持健康作息",
            R.id.widget_sleep_deep to "1h 50m",
            R.id.widget_updated_at to "06:45",
        )
        // batteryCharging puts a plus sign before 73%, and updatedAtMs reads 06:45 in UTC.
        val header = listOf(
            R.id.widget_device_name to "Ring A1",
            R.id.widget_status_title to "已连接",
            R.id.widget_status_detail to "同步完成",
            R.id.widget_battery to "+73%",
            R.id.widget_updated_at to "06:45",
        )
        // The compact and bar health sizes show steps ungrouped as 8765, while the wide size
        // groups them and adds a unit.
        val expected: Map<Class<out AppWidgetProvider>, List<Pair<Int, String>>> = mapOf(
            LormeViaHealthWidgetProvider::class.java to header + listOf(
                R.id.widget_hero_value to "72",
                R.id.widget_hero_hint to "平稳",
                R.id.widget_metric_1_value to "72 bpm",
                R.id.widget_metric_2_value to "98%",
                R.id.widget_metric_3_value to "8765",
                R.id.widget_metric_4_value to "7h 30m",
            ),
            LormeViaHealthWidgetProviderWide::class.java to header + listOf(
                R.id.widget_metric_3_value to "8,765 步",
                R.id.widget_metric_4_value to "7h 30m",
            ),
            LormeViaHealthWidgetProviderLarge::class.java to header + listOf(
                R.id.widget_hr_value to "72",
                R.id.widget_spo2_badge to "98%",
                R.id.widget_stress_hint to "压力 40/100",
                R.id.widget_steps_rate_badge to "130%",
                R.id.widget_steps_sub to "消耗 320 kcal · 距离 5.6 km",
                R.id.widget_sleep_score_badge to "82分",
                R.id.widget_sleep_sub to "深睡 1h 50m · 良好",
            ),
            LormeViaHealthWidgetProviderBar::class.java to header + listOf(
                R.id.widget_bar_hr to "72",
                R.id.widget_bar_steps to "8765",
                R.id.widget_bar_sleep to "7h 30m",
            ),
            LormeViaStepsWidgetProvider::class.java to steps,
            LormeViaStepsWidgetProviderWide::class.java to steps,
            LormeViaStepsWidgetProviderLarge::class.java to steps,
            LormeViaStepsWidgetProviderBar::class.java to steps,
            LormeViaSleepWidgetProvider::class.java to sleep,
            LormeViaSleepWidgetProviderWide::class.java to sleep,
            LormeViaSleepWidgetProviderLarge::class.java to sleep,
            LormeViaSleepWidgetProviderBar::class.java to sleep,
        )
        // mapOf keeps insertion order, so LormeViaHealthWidgetProvider is bound first and gets id
        // 1.
        for ((cls, texts) in expected) {
            val id = bind(cls)
            systemUpdate(cls, id)
            val root = view(id)
            for ((viewId, text) in texts) {
                // The message names the provider and the view's resource entry, so a failure
                // points to the exact field.
                assertEquals("${cls.simpleName} ${context.resources.getResourceEntryName(viewId)}", text, root.text(viewId))
            }
        }
        // The health sizes show the connected ring only while it is connected.
        val image = view(1).requireViewById<ImageView>(R.id.widget_device_image)
        assertEquals(R.drawable.widget_device_connected, shadowOf(image.drawable).createdFromResId)
    }

    @Test
    fun withoutASnapshotEachProviderShowsItsPlaceholder() {
        // No snapshot is stored in this test, so each provider falls back to its placeholders.
        val health = bind(LormeViaHealthWidgetProvider::class.java)
        val steps = bind(LormeViaStepsWidgetProviderWide::class.java)
        val sleep = bind(LormeViaSleepWidgetProviderLarge::class.java)
        systemUpdate(LormeViaHealthWidgetProvider::class.java, health)
        systemUpdate(LormeViaStepsWidgetProviderWide::class.java, steps)
        systemUpdate(LormeViaSleepWidgetProviderLarge::class.java, sleep)

        assertEquals("LifeRing", view(health).text(R.id.widget_device_name))
        assertEquals("打开应用同步数据", view(health).text(R.id.widget_status_title))
        assertEquals("生命戒指", view(health).text(R.id.widget_hero_label))
        assertEquals("--", view(health).text(R.id.widget_metric_1_value))
        // With no snapshot, the steps goal defaults to 10,000.
        assertEquals("目标 10,000 步", view(steps).text(R.id.widget_steps_goal))
        assertEquals("打开应用同步步数数据", view(steps).text(R.id.widget_steps_status_hint))
        assertEquals("等待同步昨晚睡眠", view(sleep).text(R.id.widget_sleep_quality))

        // A stored string that is not JSON is no snapshot either.
        context.getSharedPreferences(HomeWidgetStore.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putString("snapshot_json", "{broken").commit()
        // A fresh update over the broken value still gives the placeholder hint rather than
        // failing.
        systemUpdate(LormeViaHealthWidgetProvider::class.java, health)
        assertEquals("打开应用同步数据", view(health).text(R.id.widget_hero_hint))
    }

    @Test
    fun requestUpdateReachesEveryProvider() {
        // One id is bound for each class in ALL_PROVIDER_CLASSES before the snapshot is stored.
        val ids = LormeViaBaseWidgetProvider.ALL_PROVIDER_CLASSES.associateWith { bind(it) }
        storeSnapshot()

        // Called through one provider, the request still reaches every provider class.
        LormeViaHealthWidgetProvider.requestUpdate(context)
        // Idling the main looper runs any broadcasts the request posted.
        shadowOf(Looper.getMainLooper()).idle()

        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        // One broadcast per provider class, with none extra.
        assertEquals(ids.size, sent.size)
        for (intent in sent) {
            // single fails unless exactly one bound class matches the intent's component.
            val id = ids.entries.single { it.key.name == intent.component!!.className }.value
            assertEquals(listOf(id), intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
            // Delivering each intent renders its widget, so each one shows the stored time.
            deliver(intent)
            assertEquals(intent.component!!.className, "06:45", view(id).text(R.id.widget_updated_at))
        }
    }

    @Test
    fun reportedSizeChoosesTheLayoutOverTheProviderDefault() {
        storeSnapshot()
        // Binds a new compact health widget with the given minimum width and height in dp, then
        // renders it.
        fun sized(width: Int, height: Int): View {
            val options = Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
            }
            val id = bind(LormeViaHealthWidgetProvider::class.java, options)
            systemUpdate(LormeViaHealthWidgetProvider::class.java, id)
            return view(id)
        }
        // A wide, low widget is a bar, not the 4x2 variant.
        assertNotNull(sized(250, 70).findViewById(R.id.widget_bar_hr))
        // At 200 by 120, the wide layout has the fourth metric but no hero value.
        val wide = sized(200, 120)
        assertNotNull(wide.findViewById(R.id.widget_metric_4_value))
        assertNull(wide.findViewById(R.id.widget_hero_value))
        // 250 by 250 selects the large layout with its heart-rate field.
        assertNotNull(sized(250, 250).findViewById(R.id.widget_hr_value))
        // 120 by 60 is also low enough for the bar layout.
        assertNotNull(sized(120, 60).findViewById(R.id.widget_bar_sleep))
    }

    @Test
    fun tappingAWidgetOpensMainActivity() {
        val id = bind(LormeViaSleepWidgetProvider::class.java)
        systemUpdate(LormeViaSleepWidgetProvider::class.java, id)

        // The click fires the root view's pending intent, which starts an activity.
        view(id).requireViewById<View>(R.id.widget_root).performClick()

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The intent names MainActivity in this app's package explicitly.
        assertEquals("com.lormevia.app.lormevia_app.MainActivity", started.component?.className)
        assertEquals(context.packageName, started.component?.packageName)
    }

    @Test
    fun aSavedSnapshotLoadsBackWithEveryField() {
        val snapshot = HomeWidgetStore.snapshotFromMap(snapshotMap)
        HomeWidgetStore.saveSnapshot(context, snapshot)
        // Equality compares every field of the data class, so any field lost in storage fails
        // here.
        assertEquals(snapshot, HomeWidgetStore.loadSnapshot(context))

        // An unknown battery level stays unknown rather than reading back as 0%.
        val noBattery = snapshot.copy(batteryPercent = null, statusDetail = null)
        // A null battery level and a null status detail are both stored and loaded back as null.
        HomeWidgetStore.saveSnapshot(context, noBattery)
        assertEquals(noBattery, HomeWidgetStore.loadSnapshot(context))
    }
}
