/*
 * Gives the Android side of the app its user-visible strings in the language the user picked in
 * the Flutter layer, or in the system language when nothing was picked. Every lookup goes through
 * text, which resolves a table tag with appLocaleTag on each call, picks a template and formats
 * it. notificationContent and notificationCopy take status or body strings produced elsewhere,
 * which may arrive in Chinese, and replace them with translated copy when they can be recognised.
 * refreshExistingChannels rewrites the names and descriptions of notification channels that
 * already exist, so they follow the language resolved now. The resolved language is never cached,
 * so a change of the saved value takes effect on the next call.
 */
package com.lormevia.app.lormevia_app

import android.app.NotificationManager
import android.content.Context

import java.util.Locale

/**
 * Singleton holding only immutable tables and stateless functions. Any component with a Context
 * can call it, and each call reads shared preferences again.
 */
object NativeAppLocalization {
    /**
     * Name of the preferences file that Flutter's shared_preferences plugin uses on Android.
     * Reading it lets native code see the language choice stored from Dart.
     */
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"
    /**
     * The plugin prefixes keys written from Dart with "flutter.", so this is the Dart key
     * general.locale_code. The stored value may use '_' or '-' and any letter case; appLocaleTag
     * normalises both.
     */
    private const val LOCALE_KEY = "flutter.general.locale_code"

    /**
     * Maps a table tag to a key-to-template table. The five tags here are exactly the values
     * appLocaleTag can return, so a new language needs both a table here and a branch there.
     * Templates use java.util.Formatter syntax: %s, %d, positional %1$d and %% for a literal
     * percent sign. Callers pass the same arguments whatever the language, so the placeholders for
     * a key must agree in count and type across all tables. A key missing from a non-English table
     * falls back to the English template.
     */
    private val translations: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "app.name" to "LifeRing",
            "sync.channel" to "%s automatic sync",
            "sync.channelDescription" to "Scheduled sync of ring health data and cloud updates",
            "sync.title" to "%s is syncing",
            "sync.body" to "Syncing ring data and cloud updates",
            "family.channel" to "%s family sync",
            "family.channelDescription" to "Sync of ring health data requested by a family member",
            "family.body" to "Processing family health data sync request",
            "remote.channel" to "%s remote measurement",
            "remote.channelDescription" to "Ring health measurement requested by Life Companion",
            "remote.title" to "%s is measuring",
            "remote.body" to "Processing a Life Companion health measurement request",
            "resident.channelDescription" to "Keeps the device connected and data in sync",
            "resident.channel" to "LifeRing Bluetooth service",
            "resident.title" to "LifeRing",
            "status.prefix" to "Status: %s",
            "status.battery" to "Status: %1\$s · Battery %2\$d%%",
            "status.waiting" to "Waiting for connection",
            "status.connected" to "Connected",
            "status.disconnected" to "Disconnected",
            "status.connecting" to "Connecting",
            "status.syncing" to "Syncing",
            "status.charging" to "Charging",
            "status.notWorn" to "Not worn",
            "status.measurement" to "Health measurement in progress",
            "status.unknown" to "Device status is being updated",
            "ota.inProgressTitle" to "Ring firmware update",
            "ota.channel" to "Firmware update",
            "ota.channelDescription" to "Firmware update progress and results",
            "ota.progress" to "Firmware update in progress (%d%%)",
            "ota.downloading" to "Downloading firmware (%d%%)",
            "ota.entering" to "Entering update mode (%d%%)",
            "ota.preparing" to "Preparing firmware (%d%%)",
            "ota.writing" to "Writing firmware (%d%%)",
            "ota.finishing" to "Finishing firmware update (%d%%)",
            "ota.failedTitle" to "Firmware update failed",
            "ota.failed" to "Firmware update failed. Reconnect the ring and try again.",
            "ota.successTitle" to "Firmware update complete",
            "ota.success" to "Update successful. The device will restart shortly.",
            "health.reminder.channel" to "Health reminders",
            "health.reminder.channelDescription" to "Activity, inactivity, bedtime and charging reminders",
            "health.critical.channel" to "Critical health alerts",
            "health.critical.channelDescription" to "Important heart rate, blood oxygen, blood pressure and stress alerts",
            "family.critical.channel" to "Family critical health alerts",
            "family.critical.channelDescription" to "Important sleep and health alerts for family members",
            "health.foreground.critical" to "In-app critical alert",
            "health.foreground.reminder" to "In-app health reminder",
            "health.foreground.description" to "Health reminder display; audio follows system volume settings",
            "health.playback.channel" to "Health reminder playback service",
            "health.playback.description" to "Briefly plays a health reminder in the background",
            "health.playback.title.delayed" to "Preparing health reminder test",
            "health.playback.title.playing" to "Playing health reminder",
            "health.playback.body.delayed" to "Playing in %d seconds",
            "health.playback.body.playing" to "Closes automatically after playback",
            "bedtime.title" to "Bedtime reminder",
            "bedtime.body" to "It is time to wind down for sleep. Get ready to rest and keep a regular sleep schedule.",
            "mens.reminder.title" to "Men's health reminder",
            "mens.reminder.body" to "Check your recent men's health records and follow the reminder in the app.",
            "womens.reminder.title" to "Women's health reminder",
            "womens.reminder.body" to "Check your recent women's health records and follow the reminder in the app.",
            "health.alert.hr.title" to "Abnormal heart rate",
            "health.alert.hr.body" to "Heart rate is %d bpm. Please pay attention to how you feel.",
            "health.alert.spo2.title" to "Abnormal blood oxygen",
            "health.alert.spo2.body" to "Blood oxygen is %d%%. Please monitor it.",
            "health.alert.bp.title" to "Abnormal blood pressure",
            "health.alert.bp.body" to "Blood pressure is %1\$d/%2\$d mmHg. Please monitor it.",
            "health.alert.bp.measured" to "Measured at %s",
            "health.alert.bp.history.title" to "Past blood pressure readings",
            "health.alert.bp.history.body" to "%1\$d previously unreported high readings were synced. Latest: %2\$d/%3\$d mmHg, measured at %4\$s.",
            "health.alert.stress.title" to "High stress level",
            "health.alert.stress.body" to "Stress score is %d. Consider taking a break and relaxing.",
            "health.alert.charging.title" to "Charging reminder",
            "health.alert.charging.started" to "The ring has started charging.",
            "health.alert.charging.full" to "The ring is fully charged.",
            "health.alert.steps.title" to "Step goal reached",
            "health.alert.steps.body" to "You have walked %1\$d steps today and reached your goal of %2\$d steps.",
            "widget.placeholder" to "Open the app to sync data",
            "widget.deviceDescription" to "Device",
            "error.privacyConsent" to "Accept the privacy agreement to continue.",
            "error.paymentOrderMissing" to "Payment order information is missing.",
            "error.updatePathEmpty" to "The update package path is empty.",
            "error.updateFileMissing" to "The update package file could not be found.",
            "error.imagePathEmpty" to "The image path is empty.",
            "error.legacyPath" to "This SY02 operation is no longer supported. Use SeltaVik instead.",
            "error.mapUpdateInvalid" to "The map update data is invalid.",
            "error.coordinateInvalid" to "The coordinate is invalid.",
            "permission.location.title" to "Location services required",
            "permission.location.body" to "Bluetooth scanning on this device requires Location Services. Turn it on, then return to continue connecting your ring.",
            "permission.bluetooth.title" to "Cannot connect to the ring",
            "permission.bluetooth.disabled" to "Bluetooth is off. Turn it on and return to connect your ring.",
            "permission.bluetooth.denied" to "Nearby devices permission is off. Allow it in system settings to connect your ring.",
            "permission.bluetooth.notEnabled" to "Bluetooth permission is required to find and connect your ring. Allow it in system settings.",
            "permission.cancel" to "Cancel",
            "permission.later" to "Later",
            "permission.settings" to "Settings",
            "permission.prerequisiteError" to "Enable Bluetooth, Nearby devices, Location permission and Location Services as prompted.",
            "permission.connectInvalid" to "The device identifier is empty, so the connection cannot start.",
            "permission.scanFailed" to "Turn on Bluetooth and allow Location and Bluetooth permissions. Some devices also require Location Services."
        ),
        "ms" to mapOf(
            "app.name" to "LifeRing",
            "sync.channel" to "%s penyegerakan automatik",
            "sync.channelDescription" to "Penyegerakan berjadual data kesihatan cincin dan kemas kini awan",
            "sync.title" to "%s sedang menyegerak",
            "sync.body" to "Menyegerakkan data cincin dan kemas kini awan",
            "family.channel" to "%s penyegerakan keluarga",
            "family.channelDescription" to "Penyegerakan data kesihatan cincin atas permintaan ahli keluarga",
            "family.body" to "Memproses permintaan penyegerakan data kesihatan keluarga",
            "remote.channel" to "%s pengukuran jarak jauh",
            "remote.channelDescription" to "Pengukuran kesihatan cincin atas permintaan Life Companion",
            "remote.title" to "%s sedang mengukur",
            "remote.body" to "Memproses permintaan pengukuran kesihatan Life Companion",
            "resident.channelDescription" to "Mengekalkan sambungan peranti dan penyegerakan data",
            "resident.channel" to "Perkhidmatan Bluetooth LifeRing",
            "resident.title" to "LifeRing",
            "status.prefix" to "Status: %s",
            "status.battery" to "Status: %1\$s · Bateri %2\$d%%",
            "status.waiting" to "Menunggu sambungan",
            "status.connected" to "Disambungkan",
            "status.disconnected" to "Tidak disambungkan",
            "status.connecting" to "Menyambung",
            "status.syncing" to "Menyegerakkan",
            "status.charging" to "Sedang dicas",
            "status.notWorn" to "Tidak dipakai",
            "status.measurement" to "Pengukuran kesihatan sedang berlangsung",
            "status.unknown" to "Status peranti sedang dikemas kini",
            "ota.inProgressTitle" to "Kemas kini perisian tegar cincin",
            "ota.channel" to "Kemas kini perisian tegar",
            "ota.channelDescription" to "Kemajuan dan hasil kemas kini perisian tegar",
            "ota.progress" to "Kemas kini perisian tegar sedang berlangsung (%d%%)",
            "ota.downloading" to "Memuat turun perisian tegar (%d%%)",
            "ota.entering" to "Memasuki mod kemas kini (%d%%)",
            "ota.preparing" to "Menyediakan perisian tegar (%d%%)",
            "ota.writing" to "Menulis perisian tegar (%d%%)",
            "ota.finishing" to "Menyelesaikan kemas kini perisian tegar (%d%%)",
            "ota.failedTitle" to "Kemas kini perisian tegar gagal",
            "ota.failed" to "Kemas kini gagal. Sambungkan semula cincin dan cuba lagi.",
            "ota.successTitle" to "Kemas kini perisian tegar selesai",
            "ota.success" to "Kemas kini berjaya. Peranti akan dimulakan semula sebentar lagi.",
            "health.reminder.channel" to "Peringatan kesihatan",
            "health.reminder.channelDescription" to "Peringatan aktiviti, kurang bergerak, waktu tidur dan pengecasan",
            "health.critical.channel" to "Amaran kesihatan kritikal",
            "health.critical.channelDescription" to "Amaran penting tentang kadar denyutan jantung, oksigen darah, tekanan darah dan stres",
            "family.critical.channel" to "Amaran kesihatan kritikal keluarga",
            "family.critical.channelDescription" to "Amaran penting tentang tidur dan kesihatan ahli keluarga",
            "health.foreground.critical" to "Amaran kritikal dalam aplikasi",
            "health.foreground.reminder" to "Peringatan kesihatan dalam aplikasi",
            "health.foreground.description" to "Paparan peringatan kesihatan; audio mengikut tetapan kelantangan sistem",
            "health.playback.channel" to "Perkhidmatan main balik peringatan kesihatan",
            "health.playback.description" to "Memainkan bunyi peringatan kesihatan di latar belakang untuk seketika",
            "health.playback.title.delayed" to "Menyediakan ujian peringatan kesihatan",
            "health.playback.title.playing" to "Memainkan peringatan kesihatan",
            "health.playback.body.delayed" to "Akan dimainkan dalam %d saat",
            "health.playback.body.playing" to "Ditutup secara automatik selepas main balik",
            "bedtime.title" to "Peringatan waktu tidur",
            "bedtime.body" to "Sudah tiba masa untuk bersedia tidur. Berehatlah dan kekalkan jadual tidur yang teratur.",
            "mens.reminder.title" to "Peringatan kesihatan lelaki",
            "mens.reminder.body" to "Semak rekod kesihatan lelaki terkini dan ikuti peringatan dalam aplikasi.",
            "womens.reminder.title" to "Peringatan kesihatan wanita",
            "womens.reminder.body" to "Semak rekod kesihatan wanita terkini dan ikuti peringatan dalam aplikasi.",
            "health.alert.hr.title" to "Kadar denyutan jantung tidak normal",
            "health.alert.hr.body" to "Kadar denyutan jantung ialah %d bpm. Sila perhatikan keadaan diri anda.",
            "health.alert.spo2.title" to "Oksigen darah tidak normal",
            "health.alert.spo2.body" to "Bacaan oksigen darah ialah %d%%. Sila pantau bacaan ini.",
            "health.alert.bp.title" to "Tekanan darah tidak normal",
            "health.alert.bp.body" to "Tekanan darah ialah %1\$d/%2\$d mmHg. Sila pantau bacaan ini.",
            "health.alert.bp.measured" to "Diukur pada %s",
            "health.alert.bp.history.title" to "Bacaan tekanan darah terdahulu",
            "health.alert.bp.history.body" to "%1\$d bacaan tinggi yang belum dimaklumkan telah disegerakkan. Terkini: %2\$d/%3\$d mmHg, diukur pada %4\$s.",
            "health.alert.stress.title" to "Tahap stres tinggi",
            "health.alert.stress.body" to "Skor stres ialah %d. Pertimbangkan untuk berehat dan menenangkan diri.",
            "health.alert.charging.title" to "Peringatan pengecasan",
            "health.alert.charging.started" to "Cincin mula dicas.",
            "health.alert.charging.full" to "Cincin telah dicas sepenuhnya.",
            "health.alert.steps.title" to "Matlamat langkah dicapai",
            "health.alert.steps.body" to "Anda telah berjalan %1\$d langkah hari ini dan mencapai sasaran %2\$d langkah.",
            "widget.placeholder" to "Buka aplikasi untuk menyegerakkan data",
            "widget.deviceDescription" to "Peranti",
            "error.privacyConsent" to "Sila terima perjanjian privasi untuk meneruskan.",
            "error.paymentOrderMissing" to "Maklumat pesanan pembayaran tiada.",
            "error.updatePathEmpty" to "Laluan pakej kemas kini kosong.",
            "error.updateFileMissing" to "Fail pakej kemas kini tidak ditemukan.",
            "error.imagePathEmpty" to "Laluan imej kosong.",
            "error.legacyPath" to "Operasi SY02 ini tidak lagi disokong. Gunakan SeltaVik.",
            "error.mapUpdateInvalid" to "Data kemas kini peta tidak sah.",
            "error.coordinateInvalid" to "Koordinat tidak sah.",
            "permission.location.title" to "Perkhidmatan lokasi diperlukan",
            "permission.location.body" to "Pengimbasan Bluetooth pada peranti ini memerlukan Perkhidmatan Lokasi. Hidupkannya, kemudian kembali untuk menyambungkan cincin.",
            "permission.bluetooth.title" to "Tidak dapat menyambungkan cincin",
            "permission.bluetooth.disabled" to "Bluetooth dimatikan. Hidupkannya dan kembali untuk menyambungkan cincin.",
            "permission.bluetooth.denied" to "Kebenaran peranti berdekatan dimatikan. Benarkannya dalam tetapan sistem untuk menyambungkan cincin.",
            "permission.bluetooth.notEnabled" to "Kebenaran Bluetooth diperlukan untuk mencari dan menyambungkan cincin. Benarkannya dalam tetapan sistem.",
            "permission.cancel" to "Batal",
            "permission.later" to "Kemudian",
            "permission.settings" to "Tetapan",
            "permission.prerequisiteError" to "Benarkan Bluetooth, peranti berdekatan, lokasi dan Perkhidmatan Lokasi seperti yang diminta.",
            "permission.connectInvalid" to "Pengenal peranti kosong, sambungan tidak dapat dimulakan.",
            "permission.scanFailed" to "Hidupkan Bluetooth dan benarkan kebenaran lokasi serta Bluetooth. Sesetengah peranti juga memerlukan Perkhidmatan Lokasi."
        ),
        "zh" to mapOf(
            "app.name" to "生命戒指",
            "sync.channel" to "%s 自动同步",
            "sync.channelDescription" to "用于定时同步戒指健康数据与云端数据",
            "sync.title" to "%s正在同步",
            "sync.body" to "正在同步戒指数据与云端更新",
            "family.channel" to "%s 亲友同步",
            "family.channelDescription" to "用于同步亲友请求的戒指健康数据",
            "family.body" to "正在处理亲友健康数据同步请求",
            "remote.channel" to "%s 远程测量",
            "remote.channelDescription" to "用于生命伴侣请求的戒指健康测量",
            "remote.title" to "%s正在测量",
            "remote.body" to "正在处理生命伴侣健康测量请求",
            "resident.channelDescription" to "用于保持设备连接与数据同步",
            "resident.channel" to "生命戒指蓝牙服务",
            "resident.title" to "生命戒指",
            "status.prefix" to "状态：%s",
            "status.battery" to "状态：%1\$s · 当前电量：%2\$d%%",
            "status.waiting" to "等待连接",
            "status.connected" to "已连接",
            "status.disconnected" to "未连接",
            "status.connecting" to "连接中",
            "status.syncing" to "同步中",
            "status.charging" to "充电中",
            "status.notWorn" to "未佩戴",
            "status.measurement" to "远程健康测量执行中",
            "status.unknown" to "设备状态更新中",
            "ota.channel" to "固件更新",
            "ota.channelDescription" to "固件更新进度与结果",
            "ota.inProgressTitle" to "戒指固件升级中",
            "ota.progress" to "正在升级固件（%d%%）",
            "ota.downloading" to "正在下载固件（%d%%）",
            "ota.entering" to "正在进入升级模式（%d%%）",
            "ota.preparing" to "正在准备固件（%d%%）",
            "ota.writing" to "正在写入固件（%d%%）",
            "ota.finishing" to "正在完成升级（%d%%）",
            "ota.failedTitle" to "戒指固件升级失败",
            "ota.failed" to "固件升级失败，请重新连接戒指后重试。",
            "ota.successTitle" to "戒指固件升级成功",
            "ota.success" to "更新成功，设备即将重启。",
            "health.reminder.channel" to "健康提醒",
            "health.reminder.channelDescription" to "运动、久坐、就寝和充电等健康提醒",
            "health.critical.channel" to "健康紧急提醒",
            "health.critical.channelDescription" to "心率、血氧、血压、情绪等重要异常提醒",
            "family.critical.channel" to "亲友健康紧急提醒",
            "family.critical.channelDescription" to "亲友睡眠、心率、血氧等重要异常提醒",
            "health.foreground.critical" to "应用内紧急提醒",
            "health.foreground.reminder" to "应用内健康提醒",
            "health.foreground.description" to "展示健康提醒；声音由应用按系统音量策略播放",
            "health.playback.channel" to "健康提醒播放服务",
            "health.playback.description" to "在后台短时播放健康提醒音",
            "health.playback.title.delayed" to "健康提醒测试准备中",
            "health.playback.title.playing" to "正在播放健康提醒",
            "health.playback.body.delayed" to "将在 %d 秒后播放",
            "health.playback.body.playing" to "播放结束后将自动关闭",
            "bedtime.title" to "作息提醒",
            "bedtime.body" to "已到你设定的入睡时间，建议准备休息，保持规律作息。",
            "mens.reminder.title" to "男性健康提醒",
            "mens.reminder.body" to "请查看近期男性健康记录，并按应用提示进行管理。",
            "womens.reminder.title" to "女性健康提醒",
            "womens.reminder.body" to "请查看近期女性健康记录，并按应用提示进行管理。",
            "health.alert.hr.title" to "心率异常提醒",
            "health.alert.hr.body" to "检测到心率为 %d 次/分钟，请留意身体状态。",
            "health.alert.spo2.title" to "血氧异常提醒",
            "health.alert.spo2.body" to "检测到血氧为 %d%%，请及时关注。",
            "health.alert.bp.title" to "血压异常提醒",
            "health.alert.bp.body" to "检测到血压为 %1\$d/%2\$d mmHg，请及时关注。",
            "health.alert.bp.measured" to "测量时间：%s",
            "health.alert.bp.history.title" to "历史血压提醒",
            "health.alert.bp.history.body" to "同步到 %1\$d 条未提醒的偏高记录，最近一次为 %2\$d/%3\$d mmHg，测量时间：%4\$s。",
            "health.alert.stress.title" to "压力偏高提醒",
            "health.alert.stress.body" to "检测到压力指数为 %d，建议适当休息和放松。",
            "health.alert.charging.title" to "充电提醒",
            "health.alert.charging.started" to "戒指已开始充电。",
            "health.alert.charging.full" to "戒指电量已充满。",
            "health.alert.steps.title" to "步数目标达成",
            "health.alert.steps.body" to "今天已完成 %1\$d 步，达到 %2\$d 步目标。",
            "widget.placeholder" to "打开应用同步数据",
            "widget.deviceDescription" to "设备",
            "error.privacyConsent" to "请先同意隐私协议再继续。",
            "error.paymentOrderMissing" to "支付订单信息为空。",
            "error.updatePathEmpty" to "升级包路径为空。",
            "error.updateFileMissing" to "找不到升级包文件。",
            "error.imagePathEmpty" to "图片路径为空。",
            "error.legacyPath" to "此 SY02 操作已停止支持，请改用 SeltaVik。",
            "error.mapUpdateInvalid" to "地图更新数据无效。",
            "error.coordinateInvalid" to "坐标无效。",
            "permission.location.title" to "需要开启定位服务",
            "permission.location.body" to "系统蓝牙扫描需要定位服务。请开启后返回继续连接生命戒指。",
            "permission.bluetooth.title" to "无法连接戒指",
            "permission.bluetooth.disabled" to "蓝牙未开启，请开启后返回继续连接生命戒指。",
            "permission.bluetooth.denied" to "附近设备权限已关闭，无法连接生命戒指。请在系统设置中允许。",
            "permission.bluetooth.notEnabled" to "需要开启蓝牙、附近设备和定位权限才能发现并连接生命戒指。",
            "permission.cancel" to "取消",
            "permission.later" to "稍后",
            "permission.settings" to "去设置",
            "permission.prerequisiteError" to "请按提示开启蓝牙、附近设备、定位权限和定位服务",
            "permission.connectInvalid" to "设备标识为空，无法发起连接",
            "permission.scanFailed" to "请打开蓝牙，并授予定位与蓝牙权限；部分机型还需开启系统定位服务。"
        ),
        "zh-Hant-TW" to mapOf(
            "app.name" to "生命戒指",
            "sync.channel" to "%s 自動同步",
            "sync.channelDescription" to "定時同步戒指健康資料與雲端更新",
            "sync.title" to "%s 正在同步",
            "sync.body" to "正在同步戒指資料與雲端更新",
            "family.channel" to "%s 親友同步",
            "family.channelDescription" to "正在同步親友請求的戒指健康資料",
            "family.body" to "正在處理親友健康資料同步要求",
            "remote.channel" to "%s 遠端測量",
            "remote.channelDescription" to "Life Companion 要求進行戒指健康測量",
            "remote.title" to "%s 正在測量",
            "remote.body" to "正在處理 Life Companion 健康測量要求",
            "resident.channelDescription" to "用於保持裝置連線與資料同步",
            "ota.channel" to "韌體更新",
            "ota.channelDescription" to "韌體更新進度與結果",
            "resident.channel" to "生命戒指藍牙服務",
            "resident.title" to "生命戒指",
            "status.prefix" to "狀態：%s",
            "status.battery" to "狀態：%1\$s · 電量 %2\$d%%",
            "status.waiting" to "等待連線",
            "status.connected" to "已連線",
            "status.disconnected" to "未連線",
            "status.connecting" to "連線中",
            "status.syncing" to "同步中",
            "status.charging" to "充電中",
            "status.notWorn" to "未佩戴",
            "status.measurement" to "健康測量進行中",
            "status.unknown" to "裝置狀態更新中",
            "ota.inProgressTitle" to "戒指韌體更新",
            "ota.progress" to "韌體更新進行中（%d%%）",
            "ota.downloading" to "正在下載韌體（%d%%）",
            "ota.entering" to "正在進入韌體更新模式（%d%%）",
            "ota.preparing" to "正在準備韌體（%d%%）",
            "ota.writing" to "正在寫入韌體（%d%%）",
            "ota.finishing" to "正在完成韌體更新（%d%%）",
            "ota.failedTitle" to "韌體更新失敗",
            "ota.failed" to "韌體更新失敗，請重新連線戒指後再試。",
            "ota.successTitle" to "韌體更新完成",
            "ota.success" to "更新成功，裝置即將重新啟動。",
            "health.reminder.channel" to "健康提醒",
            "health.reminder.channelDescription" to "運動、久坐、就寢及充電等健康提醒",
            "health.critical.channel" to "健康緊急提醒",
            "health.critical.channelDescription" to "心率、血氧、血壓、情緒等重要異常提醒",
            "family.critical.channel" to "親友健康緊急提醒",
            "family.critical.channelDescription" to "親友睡眠、心率、血氧等重要異常提醒",
            "health.foreground.critical" to "應用程式內緊急提醒",
            "health.foreground.reminder" to "應用程式內健康提醒",
            "health.foreground.description" to "顯示健康提醒；聲音由應用程式按系統音量設定播放",
            "health.playback.channel" to "健康提醒播放服務",
            "health.playback.description" to "在背景短暫播放健康提醒音",
            "health.playback.title.delayed" to "健康提醒測試準備中",
            "health.playback.title.playing" to "正在播放健康提醒",
            "health.playback.body.delayed" to "將於 %d 秒後播放",
            "health.playback.body.playing" to "播放完畢後會自動關閉",
            "bedtime.title" to "作息提醒",
            "bedtime.body" to "已到你設定的入睡時間，建議準備休息，保持規律作息。",
            "mens.reminder.title" to "男性健康提醒",
            "mens.reminder.body" to "請查看近期男性健康記錄，並按應用程式提示進行管理。",
            "womens.reminder.title" to "女性健康提醒",
            "womens.reminder.body" to "請查看近期女性健康記錄，並按應用程式提示進行管理。",
            "health.alert.hr.title" to "心率異常提醒",
            "health.alert.hr.body" to "偵測到心率為 %d 次／分鐘，請留意身體狀況。",
            "health.alert.spo2.title" to "血氧異常提醒",
            "health.alert.spo2.body" to "偵測到血氧為 %d%%，請及時留意。",
            "health.alert.bp.title" to "血壓異常提醒",
            "health.alert.bp.body" to "偵測到血壓為 %1\$d/%2\$d mmHg，請及時留意。",
            "health.alert.bp.measured" to "測量時間：%s",
            "health.alert.bp.history.title" to "歷史血壓提醒",
            "health.alert.bp.history.body" to "同步到 %1\$d 筆尚未提醒的偏高紀錄，最近一次為 %2\$d/%3\$d mmHg，測量時間：%4\$s。",
            "health.alert.stress.title" to "壓力偏高提醒",
            "health.alert.stress.body" to "偵測到壓力指數為 %d，建議適當休息及放鬆。",
            "health.alert.charging.title" to "充電提醒",
            "health.alert.charging.started" to "戒指已開始充電。",
            "health.alert.charging.full" to "戒指電量已充滿。",
            "health.alert.steps.title" to "步數目標達成",
            "health.alert.steps.body" to "今天已完成 %1\$d 步，達到 %2\$d 步目標。",
            "widget.placeholder" to "開啟 App 同步資料",
            "widget.deviceDescription" to "裝置",
            "error.privacyConsent" to "請先同意隱私權政策再繼續。",
            "error.paymentOrderMissing" to "付款訂單資訊不足。",
            "error.updatePathEmpty" to "更新套件路徑為空。",
            "error.updateFileMissing" to "找不到更新套件檔案。",
            "error.imagePathEmpty" to "圖片路徑為空。",
            "error.legacyPath" to "此 SY02 操作已停止支援，請改用 SeltaVik。",
            "error.mapUpdateInvalid" to "地圖更新資料無效。",
            "error.coordinateInvalid" to "座標無效。",
            "permission.location.title" to "需要開啟定位服務",
            "permission.location.body" to "系統藍牙掃描需要定位服務。請開啟後返回繼續連接生命戒指。",
            "permission.bluetooth.title" to "無法連接戒指",
            "permission.bluetooth.disabled" to "藍牙未開啟，請開啟後返回繼續連接生命戒指。",
            "permission.bluetooth.denied" to "附近裝置權限已關閉，無法連接生命戒指。請在系統設定中允許。",
            "permission.bluetooth.notEnabled" to "需要開啟藍牙、附近裝置和定位權限才能尋找及連接生命戒指。",
            "permission.cancel" to "取消",
            "permission.later" to "稍後",
            "permission.settings" to "前往設定",
            "permission.prerequisiteError" to "請按提示開啟藍牙、附近裝置、定位權限和定位服務",
            "permission.connectInvalid" to "裝置識別碼為空，無法開始連接",
            "permission.scanFailed" to "請開啟藍牙並允許定位及藍牙權限；部分機型還需要開啟系統定位服務。"
        ),
        "zh-Hant-HK" to mapOf(
            "app.name" to "生命戒指",
            "sync.channel" to "%s 自動同步",
            "sync.channelDescription" to "定時同步戒指健康資料及雲端更新",
            "sync.title" to "%s 正在同步",
            "sync.body" to "正在同步戒指資料及雲端更新",
            "family.channel" to "%s 親友同步",
            "family.channelDescription" to "正在同步親友要求的戒指健康資料",
            "family.body" to "正在處理親友健康資料同步要求",
            "remote.channel" to "%s 遠端測量",
            "remote.channelDescription" to "Life Companion 要求進行戒指健康測量",
            "remote.title" to "%s 正在測量",
            "remote.body" to "正在處理 Life Companion 健康測量要求",
            "resident.channelDescription" to "用於保持裝置連線及資料同步",
            "ota.channel" to "韌體更新",
            "ota.channelDescription" to "韌體更新進度及結果",
            "resident.channel" to "生命戒指藍牙服務",
            "resident.title" to "生命戒指",
            "status.prefix" to "狀態：%s",
            "status.battery" to "狀態：%1\$s · 電量 %2\$d%%",
            "status.waiting" to "等待連線",
            "status.connected" to "已連線",
            "status.disconnected" to "未連接",
            "status.connecting" to "連接中",
            "status.syncing" to "同步中",
            "status.charging" to "充電中",
            "status.notWorn" to "未佩戴",
            "status.measurement" to "健康測量進行中",
            "status.unknown" to "裝置狀態更新中",
            "ota.inProgressTitle" to "戒指韌體更新",
            "ota.progress" to "韌體更新進行中（%d%%）",
            "ota.downloading" to "正在下載韌體（%d%%）",
            "ota.entering" to "正在進入韌體更新模式（%d%%）",
            "ota.preparing" to "正在準備韌體（%d%%）",
            "ota.writing" to "正在寫入韌體（%d%%）",
            "ota.finishing" to "正在完成韌體更新（%d%%）",
            "ota.failedTitle" to "韌體更新失敗",
            "ota.failed" to "韌體更新失敗，請重新連接戒指後再試。",
            "ota.successTitle" to "韌體更新完成",
            "ota.success" to "更新成功，裝置即將重新啟動。",
            "health.reminder.channel" to "健康提醒",
            "health.reminder.channelDescription" to "運動、久坐、就寢和充電等健康提醒",
            "health.critical.channel" to "健康緊急提醒",
            "health.critical.channelDescription" to "心率、血氧、血壓、情緒等重要異常提醒",
            "family.critical.channel" to "親友健康緊急提醒",
            "family.critical.channelDescription" to "親友睡眠、心率、血氧等重要異常提醒",
            "health.foreground.critical" to "應用程式內緊急提醒",
            "health.foreground.reminder" to "應用程式內健康提醒",
            "health.foreground.description" to "顯示健康提醒；聲音由應用程式按系統音量設定播放",
            "health.playback.channel" to "健康提醒播放服務",
            "health.playback.description" to "在背景短暫播放健康提醒音",
            "health.playback.title.delayed" to "健康提醒測試準備中",
            "health.playback.title.playing" to "正在播放健康提醒",
            "health.playback.body.delayed" to "將於 %d 秒後播放",
            "health.playback.body.playing" to "播放完畢後會自動關閉",
            "bedtime.title" to "作息提醒",
            "bedtime.body" to "已到你設定的入睡時間，建議準備休息，保持規律作息。",
            "mens.reminder.title" to "男性健康提醒",
            "mens.reminder.body" to "請查看近期男性健康記錄，並按應用程式提示進行管理。",
            "womens.reminder.title" to "女性健康提醒",
            "womens.reminder.body" to "請查看近期女性健康記錄，並按應用程式提示進行管理。",
            "health.alert.hr.title" to "心率異常提醒",
            "health.alert.hr.body" to "偵測到心率為 %d 次／分鐘，請留意身體狀態。",
            "health.alert.spo2.title" to "血氧異常提醒",
            "health.alert.spo2.body" to "偵測到血氧為 %d%%，請及時留意。",
            "health.alert.bp.title" to "血壓異常提醒",
            "health.alert.bp.body" to "偵測到血壓為 %1\$d/%2\$d mmHg，請及時留意。",
            "health.alert.bp.measured" to "量度時間：%s",
            "health.alert.bp.history.title" to "歷史血壓提醒",
            "health.alert.bp.history.body" to "同步到 %1\$d 項尚未提醒的偏高紀錄，最近一次為 %2\$d/%3\$d mmHg，量度時間：%4\$s。",
            "health.alert.stress.title" to "壓力偏高提醒",
            "health.alert.stress.body" to "偵測到壓力指數為 %d，建議適當休息及放鬆。",
            "health.alert.charging.title" to "充電提醒",
            "health.alert.charging.started" to "戒指已開始充電。",
            "health.alert.charging.full" to "戒指電量已充滿。",
            "health.alert.steps.title" to "步數目標達成",
            "health.alert.steps.body" to "今天已完成 %1\$d 步，達到 %2\$d 步目標。",
            "widget.placeholder" to "開啟 App 同步數據",
            "widget.deviceDescription" to "裝置",
            "error.privacyConsent" to "請先同意私隱政策再繼續。",
            "error.paymentOrderMissing" to "付款訂單資料不足。",
            "error.updatePathEmpty" to "更新套件路徑為空。",
            "error.updateFileMissing" to "找不到更新套件檔案。",
            "error.imagePathEmpty" to "圖片路徑為空。",
            "error.legacyPath" to "此 SY02 操作已停止支援，請改用 SeltaVik。",
            "error.mapUpdateInvalid" to "地圖更新資料無效。",
            "error.coordinateInvalid" to "座標無效。",
            "permission.location.title" to "需要開啟定位服務",
            "permission.location.body" to "系統藍牙掃描需要定位服務。請開啟後返回繼續連接生命戒指。",
            "permission.bluetooth.title" to "無法連接戒指",
            "permission.bluetooth.disabled" to "藍牙未開啟，請開啟後返回繼續連接生命戒指。",
            "permission.bluetooth.denied" to "附近裝置權限已關閉，無法連接生命戒指。請在系統設定中允許。",
            "permission.bluetooth.notEnabled" to "需要開啟藍牙、附近裝置和定位權限才能尋找及連接生命戒指。",
            "permission.cancel" to "取消",
            "permission.later" to "稍後",
            "permission.settings" to "前往設定",
            "permission.prerequisiteError" to "請按提示開啟藍牙、附近裝置、定位權限和定位服務",
            "permission.connectInvalid" to "裝置識別碼為空，無法開始連接",
            "permission.scanFailed" to "請開啟藍牙並允許定位及藍牙權限；部分機型還需要開啟系統定位服務。"
        )
    )

    /**
     * Matches one character in the Unicode range U+3400 to U+9FFF, which holds Han ideographs. The
     * code uses it to tell whether a string from elsewhere contains Chinese text. Full-width
     * punctuation such as '：' on its own does not match.
     */
    private val han = Regex("[\\u3400-\\u9FFF]")
    /**
     * Links a notification channel id to the keys of its localized name and description. When
     * titleArgument is set, it fills the single %s of the name template.
     */
    private data class ChannelCopy(
        val titleKey: String,
        val descriptionKey: String,
        val titleArgument: String? = null
    )

    /**
     * Channel ids whose copy refreshExistingChannels rewrites. An id must equal the one used when
     * the channel was created; an existing channel with any other id is skipped. The three sync
     * and measurement entries carry a titleArgument because their name templates contain %s. The
     * other entries use templates with no placeholders and pass no argument.
     */
    private val existingChannelCopies: Map<String, ChannelCopy> = mapOf(
        "lormevia_background_sync" to ChannelCopy(
            titleKey = "sync.channel",
            descriptionKey = "sync.channelDescription",
            titleArgument = "LifeRing"
        ),
        "lormevia_family_sync" to ChannelCopy(
            titleKey = "family.channel",
            descriptionKey = "family.channelDescription",
            titleArgument = "LifeRing"
        ),
        "lormevia_remote_measurement" to ChannelCopy(
            titleKey = "remote.channel",
            descriptionKey = "remote.channelDescription",
            titleArgument = "LifeRing"
        ),
        "lormevia_ble" to ChannelCopy("resident.channel", "resident.channelDescription"),
        "lormevia_firmware_update" to ChannelCopy("ota.channel", "ota.channelDescription"),
        "lormevia_banner_reminder_system_v1" to ChannelCopy("health.reminder.channel", "health.reminder.channelDescription"),
        "lormevia_banner_critical_system_v1" to ChannelCopy("health.critical.channel", "health.critical.channelDescription"),
        "lormevia_banner_family_system_v1" to ChannelCopy("family.critical.channel", "family.critical.channelDescription"),
        "lormevia_health_foreground_silent_v1" to ChannelCopy("health.foreground.reminder", "health.foreground.description"),
        "lormevia_health_foreground_critical_silent_v1" to ChannelCopy("health.foreground.critical", "health.foreground.description"),
        "lormevia_health_playback_service_v1" to ChannelCopy("health.playback.channel", "health.playback.description")
    )

    /**
     * Re-applies a localized name and description to each existing notification channel whose id
     * appears in existingChannelCopies, using the language appLocaleTag resolves at the time of
     * the call. This method never creates a channel that does not exist yet. Each rewritten
     * channel object comes from the manager, so its other settings are submitted unchanged.
     */
    fun refreshExistingChannels(context: Context) {
        // Without a NotificationManager there is nothing to update, and the method returns
        // quietly.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // notificationChannels returns only the channels this app has already created, and it
        // needs API level 26 or later. A listed id with no created channel therefore never reaches
        // the loop body.
        manager.notificationChannels.forEach { channel ->
            val copy = existingChannelCopies[channel.id] ?: return@forEach
            // With a titleArgument the name template is formatted; for example, "sync.channel" in
            // English becomes "<argument> automatic sync". Without one, the template is used
            // exactly as stored.
            channel.name = copy.titleArgument?.let { text(context, copy.titleKey, it) }
                ?: text(context, copy.titleKey)
            // The description templates have no placeholders, so no arguments are passed. Each
            // text call here re-reads the saved language.
            channel.description = text(context, copy.descriptionKey)
            // Passing a channel whose id already exists to createNotificationChannel updates the
            // stored name and description. It does not add a second channel.
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Returns the localized string for key. The table tag comes from appLocaleTag. The template
     * comes from that table, then from the English table, and finally the key itself is returned.
     * A misspelled key therefore appears as the raw key in the UI instead of throwing. Example:
     * "status.battery" with "Connected" and 80, in English, gives "Status: Connected · Battery
     * 80%".
     */
    fun text(context: Context, key: String, vararg args: Any?): String {
        // This is always one of the five table tags, since appLocaleTag returns no other value.
        val language = appLocaleTag(context)
        // Unknown tags fall back to the Traditional Chinese (Taiwan) or English table
        val table = translations[language]
            ?: translations[if (language.startsWith("zh-Hant")) "zh-Hant-TW" else "en"]
        // Lookup order is the chosen table, then English, then the key string itself, so the
        // result is never null.
        val template = table?.get(key)
            ?: translations["en"]?.get(key)
            ?: key
        // With no arguments the template is returned unformatted, so "%%" and any placeholders
        // stay literal. With arguments, String.format runs under Locale.ROOT, so the output does
        // not depend on the device's default locale. A mismatched argument, such as a String for
        // %d, makes String.format throw an IllegalFormatException, while surplus arguments are
        // ignored.
        return if (args.isEmpty()) template else String.format(Locale.ROOT, template, *args)
    }

    /**
     * Rewrites a status line into the current language. Example: "状态：已连接 · 当前电量：80%" loses its
     * prefix, yields battery 80 and status part "已连接", and becomes "Status: Connected · Battery
     * 80%" in English. A line without a recognised prefix is kept as it is if it has no Han
     * characters. If it has any, the generic "status.unknown" text replaces it.
     */
    fun notificationContent(context: Context, content: String): String {
        // Trimming first lets the ^-anchored prefix match despite leading whitespace, and trims
        // the text returned in the no-prefix case.
        val trimmed = content.trim()
        // Accepts Simplified "状态" or "Status" in any case, followed by an ASCII or full-width
        // colon with optional spaces around it. A line that starts with the Traditional form "狀態"
        // does not match and goes to the no-prefix branch.
        val statusPrefix = Regex("^(?:状态|Status)\\s*[:：]\\s*", RegexOption.IGNORE_CASE)
        // No recognised prefix means there is no structure to parse, so the whole line is judged
        // only by whether it contains Han characters.
        if (!statusPrefix.containsMatchIn(trimmed)) {
            // Han text that cannot be parsed becomes "status.unknown" in the current language,
            // even when that language is Chinese. Text without Han characters is returned trimmed
            // and untranslated.
            return if (han.containsMatchIn(trimmed)) text(context, "status.unknown") else trimmed
        }

        // replaceFirst removes only the leading prefix. The remainder may still contain the
        // battery fragment.
        val withoutPrefix = statusPrefix.replaceFirst(trimmed, "")
        // Looks for a battery fragment: "当前电量", "Battery" or "Bateri", an optional colon, then one
        // to three digits and %. The number is clamped to 0–100, so "Battery 150%" gives 100. With
        // no fragment, or with four or more digits, battery stays null and the output has no
        // battery part.
        val battery = Regex("(?:当前电量|Battery|Bateri)\\s*[:：]?\\s*(\\d{1,3})%", RegexOption.IGNORE_CASE)
            .find(withoutPrefix)
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
            ?.coerceIn(0, 100)
        // Removes the same battery fragment, then trims and strips trailing separator characters.
        // For example, "Connected · Battery 80%" becomes "Connected ·" after trim and "Connected "
        // after trimEnd. trimEnd removes only the listed characters, so a space before them can
        // remain; localizeStatus trims again before matching.
        val statusPart = withoutPrefix
            .replace(Regex("(?:当前电量|Battery|Bateri)\\s*[:：]?\\s*\\d{1,3}%", RegexOption.IGNORE_CASE), "")
            .trim()
            .trimEnd('·', '、', ',', '，')
        // Maps the remaining text to a known status key, or passes it through as described in
        // localizeStatus.
        val status = localizeStatus(context, statusPart)
        // The template depends on whether a battery level was found. battery is an Int, so it fits
        // the %2$d conversion of "status.battery" in every table.
        return if (battery == null) text(context, "status.prefix", status) else text(context, "status.battery", status, battery)
    }

    /**
     * Guards a notification text that may have been written in Chinese. It returns the trimmed
     * copy unless the copy contains Han characters and the resolved language is not Chinese.
     */
    fun notificationCopy(context: Context, copy: String, fallbackKey: String): String {
        val trimmed = copy.trim()
        // All three Chinese tags start with "zh", so this branch never fires for Chinese users.
        // Simplified copy is therefore shown unchanged to users of either Traditional table.
        if (han.containsMatchIn(trimmed) && !appLocaleTag(context).startsWith("zh")) {
            // The whole copy is replaced, not translated. fallbackKey must name a template without
            // placeholders, because text is called here with no arguments.
            return text(context, fallbackKey)
        }
        // Non-Chinese copy, or any copy for a Chinese-language user, is passed through trimmed.
        return trimmed
    }

    /**
     * Maps one status phrase to a status key by exact match after normalisation, and returns the
     * localized text or a fallback.
     */
    private fun localizeStatus(context: Context, status: String): String {
        // Lowercasing with Locale.ROOT makes English matching case-insensitive whatever the device
        // locale. A trailing run of '.' or '…' is dropped, so "Connecting..." and "同步中…" both
        // match. Inner whitespace is not collapsed, so a phrase with a doubled space does not
        // match.
        val value = status.trim().lowercase(Locale.ROOT).replace(Regex("[.…]+$"), "")
        // Each branch lists the English and Simplified Chinese phrasings that share one key. A
        // phrase is translated only if its normalised form appears here exactly, in lowercase.
        // "status.measurement" is reached only through its Chinese phrasings.
        val key = when (value) {
            "waiting for connection", "等待连接", "waiting", "正在等待连接" -> "status.waiting"
            "connected", "已连接", "戒指已连接" -> "status.connected"
            "disconnected", "未连接", "已断开连接", "not connected", "连接已断开" -> "status.disconnected"
            "connecting", "连接中", "正在连接" -> "status.connecting"
            "syncing", "同步中", "正在同步", "同步数据", "syncing data" -> "status.syncing"
            "charging", "充电中", "正在充电", "极速充电中" -> "status.charging"
            "not worn", "未佩戴", "当前佩戴状态为未佩戴" -> "status.notWorn"
            "远程健康测量执行中", "正在处理生命伴侣健康测量请求" -> "status.measurement"
            else -> null
        }
        // A recognised phrase is always replaced by the table text for the current language.
        if (key != null) return text(context, key)
        // An unrecognised phrase with Han characters becomes "status.unknown". Any other
        // unrecognised phrase is returned exactly as received, untrimmed, so wording in English or
        // Malay that the list does not know stays in its original language.
        return if (han.containsMatchIn(status)) text(context, "status.unknown") else status
    }

    /**
     * Resolves the table tag, first from the language saved by the Flutter side, then from the
     * system locale. It always returns one of "zh-Hant-HK", "zh-Hant-TW", "zh", "ms" or "en", each
     * a key of translations.
     */
    private fun appLocaleTag(context: Context): String {
        // Any exception while reading preferences counts as no saved language. Replacing '_' with
        // '-' makes "zh_Hant_HK" and "zh-Hant-HK" compare equal.
        val saved = try {
            context.applicationContext.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
                .getString(LOCALE_KEY, null)
                ?.trim()
                .orEmpty()
        } catch (e: Throwable) {
            ""
        }.replace('_', '-')
        // Lowercasing makes every comparison below case-insensitive, so "ZH-HANT-HK" behaves like
        // "zh-Hant-HK".
        val normalizedSaved = saved.lowercase(Locale.ROOT)
        // The first matching branch wins. The exact Hong Kong, Macau and Taiwan tags are therefore
        // checked before the generic "zh-hant-" prefix that would otherwise catch them.
        when {
            // Macau shares the Hong Kong table.
            normalizedSaved == "zh-hant-hk" || normalizedSaved == "zh-hant-mo" -> return "zh-Hant-HK"
            // Bare "zh-hant" with no region uses the Taiwan table.
            normalizedSaved == "zh-hant-tw" || normalizedSaved == "zh-hant" -> return "zh-Hant-TW"
            // "zh" alone, or any tag with the Simplified script such as "zh-hans-cn", selects the
            // Simplified table. A region-only tag such as "zh-cn" matches none of the Chinese
            // branches.
            normalizedSaved == "zh" || normalizedSaved.startsWith("zh-hans") -> return "zh"
            // Only "ms" and "ms-my" select Malay. Another Malay region, for example "ms-sg",
            // reaches the last branch.
            normalizedSaved == "ms" || normalizedSaved == "ms-my" -> return "ms"
            // "en" or "en-" followed by any region selects English.
            normalizedSaved == "en" || normalizedSaved.startsWith("en-") -> return "en"
            // Other Traditional regions, for example "zh-hant-sg", use the Taiwan table.
            normalizedSaved.startsWith("zh-hant-") -> return "zh-Hant-TW"
            // Any other non-empty saved value, such as "fr", "zh-cn" or "ms-sg", resolves to
            // English without consulting the system locale. Only an empty or unreadable value
            // reaches the system-locale code below.
            normalizedSaved.isNotEmpty() -> return "en"
        }
        // No saved app language: follow the system locale
        val locale = try {
            // The first entry of the configuration's locale list is the top system language.
            // Configuration.locales needs API level 24 or later.
            context.resources.configuration.locales[0]
        } catch (e: Throwable) {
            // If reading the configuration fails, null is mapped to Locale.ENGLISH, which ends in
            // the "en" table.
            null
        } ?: Locale.ENGLISH
        // Unlike the saved-value path, this path decides from the parsed language, script and
        // country fields, not from the tag text.
        return when {
            // Chinese counts as Traditional when the script is Hant or the region is TW, HK or MO.
            // For example, zh-Hans-HK takes this branch because of its region.
            locale.language.equals("zh", ignoreCase = true) &&
                (locale.script.equals("Hant", ignoreCase = true) ||
                    locale.country.equals("TW", ignoreCase = true) ||
                    locale.country.equals("HK", ignoreCase = true) ||
                    locale.country.equals("MO", ignoreCase = true)) -> {
                // Within the Traditional case, HK and MO select the Hong Kong table. Hant with any
                // other region, or with none, uses the Taiwan table.
                if (locale.country.equals("HK", ignoreCase = true) ||
                    locale.country.equals("MO", ignoreCase = true)) "zh-Hant-HK" else "zh-Hant-TW"
            }
            // Remaining Chinese locales, for example zh-CN or zh-SG, use the Simplified table.
            locale.language.equals("zh", ignoreCase = true) -> "zh"
            // Malay with any region selects Malay here, whereas a saved value must be exactly "ms"
            // or "ms-my"; every other language falls to English.
            locale.language.equals("ms", ignoreCase = true) -> "ms"
            else -> "en"
        }
    }
}
