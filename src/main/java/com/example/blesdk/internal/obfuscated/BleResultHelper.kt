/*
 * Turns the payloads of device protocol frames into result beans and delivers them to the
 * listeners registered for each key code. handleFrame is the entry point. It sends bare
 * set-acknowledgements to dispatchResponse. For every other frame it looks up callbacks with
 * findCallbacks and picks a static parser in the companion through a large when on the key code.
 * Most parsers skip a 3-byte header, read fixed-offset fields or fixed-size records, and convert
 * device seconds counted from 2000 into epoch seconds shifted by the default time zone. Instance
 * state covers the listener list, a page cache for the record file list, and a chunk buffer for
 * file transfer. resetTransfer must run before a transfer, because handleRecordTransfer accepts
 * each chunk only at the offset equal to the bytes already buffered.
 */
package com.example.blesdk.internal.obfuscated

import android.util.Log
import com.example.blesdk.bean.function.AlarmRemainderBean
import com.example.blesdk.bean.function.BaseAnswerBean
import com.example.blesdk.callback.data.SportGetControlCallback
import com.example.blesdk.bean.function.BindInfoBean
import com.example.blesdk.bean.function.BoReminderBean
import com.example.blesdk.bean.function.BrightScreenBean
import com.example.blesdk.bean.function.BrightScreenLedBean
import com.example.blesdk.bean.function.BrightScreenTimeBean
import com.example.blesdk.bean.function.BrightVibrationBean
import com.example.blesdk.bean.function.BtNameBean
import com.example.blesdk.bean.function.DrinkReminderBean
import com.example.blesdk.bean.function.FactoryInBean
import com.example.blesdk.bean.function.FirmVersionBean
import com.example.blesdk.bean.function.HealthMonitorBean
import com.example.blesdk.bean.function.HrBoActualReminderBean
import com.example.blesdk.bean.function.HrReminderBean
import com.example.blesdk.bean.function.MuslimAlarmWakeupBean
import com.example.blesdk.bean.function.MuslimFlashCountBean
import com.example.blesdk.bean.function.MuslimGoalModeBean
import com.example.blesdk.bean.function.PowerBean
import com.example.blesdk.bean.function.RecordFileItemBean
import com.example.blesdk.bean.function.RecordFileTransferBean
import com.example.blesdk.bean.function.RecordStatusBean
import com.example.blesdk.bean.function.SensorHistoryRawBean
import com.example.blesdk.bean.function.SensorRawDataBean
import com.example.blesdk.bean.function.SupportMenuBean
import com.example.blesdk.bean.function.SwitchStatusBean
import com.example.blesdk.bean.function.VideoHidBean
import com.example.blesdk.bean.sync.BloodOxyItemBean
import com.example.blesdk.bean.sync.BloodOxySyncBean
import com.example.blesdk.bean.sync.BloodPressItemBean
import com.example.blesdk.bean.sync.BloodPressSyncBean
import com.example.blesdk.bean.sync.BloodSugarItemBean
import com.example.blesdk.bean.sync.BloodSugarSyncBean
import com.example.blesdk.bean.sync.BoPartData
import com.example.blesdk.bean.sync.BodyTempItemBean
import com.example.blesdk.bean.sync.BodyTempSyncBean
import com.example.blesdk.bean.sync.BpPartData
import com.example.blesdk.bean.sync.DeviceLogSyncBean
import com.example.blesdk.bean.sync.HealthDataSyncBean
import com.example.blesdk.bean.sync.HeartRateItemBean
import com.example.blesdk.bean.sync.HeartRateSyncBean
import com.example.blesdk.bean.sync.HrPartData
import com.example.blesdk.bean.sync.HrvItemBean
import com.example.blesdk.bean.sync.HrvSyncBean
import com.example.blesdk.bean.sync.JLSleepSyncBean
import com.example.blesdk.bean.sync.JLStepSyncBean
import com.example.blesdk.bean.sync.MuslimCountItemBean
import com.example.blesdk.bean.sync.MuslimCountSyncBean
import com.example.blesdk.bean.sync.NewSportBean
import com.example.blesdk.bean.sync.PressureItemBean
import com.example.blesdk.bean.sync.PressurePartData
import com.example.blesdk.bean.sync.PressureSyncBean
import com.example.blesdk.bean.sync.SportDataPushBean
import com.example.blesdk.bean.sync.SportResultBean
import com.example.blesdk.bean.sync.StepItemBean
import com.example.blesdk.bean.sync.StepSyncBean
import com.example.blesdk.bean.sync.TempPartData
import com.example.blesdk.blering.BaseDataCallback
import com.example.blesdk.blering.DevicePushType
import com.example.blesdk.blering.HealthDataType
import com.example.blesdk.callback.data.HealthRealtimeValue
import com.example.blesdk.utils.BleActivityMode
import com.example.blesdk.utils.ByteConvertUtil.Byte2Int
import com.example.blesdk.utils.ByteConvertUtil.byteToBitOfArray
import com.example.blesdk.utils.ByteConvertUtil.bytes2Int
import com.example.blesdk.utils.ByteConvertUtil.bytes2StringUTF8
import com.example.blesdk.utils.ByteConvertUtil.bytes2long
import com.example.blesdk.utils.ByteConvertUtil.bytes2longLittleEndian
import com.example.blesdk.utils.ByteConvertUtil.bytesLE2Int16
import com.example.blesdk.utils.ByteConvertUtil.bytesLE2Int32
import com.example.blesdk.utils.ByteConvertUtil.bytesToHexString
import com.example.blesdk.utils.ByteConvertUtil.bytesToInt
import com.example.blesdk.utils.ByteConvertUtil.bytesToUnsignedInt
import com.example.blesdk.utils.ByteConvertUtil.getBool
import com.example.blesdk.utils.ParserUtils.groupByMode
import com.example.blesdk.utils.WorkoutControlType
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.StringJoiner
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min

/**
 * Instance members hold mutable state shared by every frame: the listener registry and the
 * record-file caches. The transfer fields are plain vars with no locking, so the offset checks in
 * handleRecordTransfer assume frames are handled one at a time and in arrival order.
 */
class BleResultHelper {

	/**
	 * The copy-on-write list lets findCallbacks and hasCallback iterate without locking while
	 * addListener or removeListener change it on another thread. Each iteration sees a snapshot of
	 * the list, and no ConcurrentModificationException can occur.
	 */
	val listeners: CopyOnWriteArrayList<ResultCallback<Any>>

	// region 多帧文件传输缓存
	val recordFileItems = ArrayList<RecordFileItemBean>()
	/**
	 * Holds the chunk bytes received so far, concatenated. Its size() is both the received count
	 * and the offset the next chunk must carry. Only resetTransfer empties it, so chunks from an
	 * earlier transfer stay here until the next reset.
	 */
	val fileBuffer = ByteArrayOutputStream()
	/**
	 * Holds the file size taken from the first accepted chunk. Once sizeKnown is true, every later
	 * chunk must report this same size or it is rejected.
	 */
	var fileSize = 0L
	/**
	 * Set by resetTransfer. While it is above 0, a chunk whose file id differs is rejected and
	 * transferFailed is set. A value of 0 turns the id check off.
	 */
	var requestedFileId = 0L

	/**
	 * fileId, fileType, format and duration are copied from the most recently accepted chunk
	 * header. They are read back only by buildTransferBean.
	 */
	var fileId = 0L
	var fileType = 0
	var format = 0
	var duration = 0L
	/**
	 * Holds epoch seconds converted from the device timestamp in the chunk header. It is 0 when
	 * the device sent 0, so no conversion is applied to an absent time.
	 */
	var timestamp = 0L

	/**
	 * Stays false until the first chunk is accepted. This keeps the first chunk's size from being
	 * compared with the reset value of 0.
	 */
	var sizeKnown = false
	/**
	 * A transfer frame too short to carry a header counts as the completion signal only while this
	 * is true. Otherwise the frame is logged and dropped. resetTransfer clears it.
	 */
	var transferReady = false

	/**
	 * Set when a chunk is rejected for a wrong file id, offset, size or range. resetTransfer
	 * clears it. handleRecordTransfer itself only writes this flag.
	 */
	var transferFailed = false
	/**
	 * Counts accepted chunks, including chunks that carry zero data bytes, since the increment
	 * happens whether or not anything is written.
	 */
	var chunkCount = 0
	// endregion

	companion object {

		// region 协议响应分发与解析
		@get:JvmName("lazyInstance")
		private val instance: BleResultHelper by lazy { BleResultHelper() }

		/**
		 * Returns the lazily created shared instance. Kotlin's default lazy mode is synchronized,
		 * so concurrent first calls still build only one helper.
		 */
		@JvmStatic
		fun getInstance() = instance

		@JvmStatic
		fun analysisJLSportPushData(
			bytes: ByteArray,
			callbacks: ArrayList<ResultCallback<Any>>,
		) {
			// Reads fixed offsets: time in bytes 3-6, steps in 7-10, distance in 11-14, calorie in
			// 15-18, and heart rate in byte 19. A payload shorter than 20 bytes throws on
			// bytes[19]; handleFrame catches that and reports onFail. Calorie is divided by 10
			// with integer division, so a raw 1234 becomes 123. Every callback gets the same bean
			// instance.
			Log.e("RWSDK", "analysisJLSportPushData")
			val item = SportDataPushBean()
			item.settActivityTime(bytes2Int(bytes, 3, 6))
			item.settActivitySteps(bytes2Int(bytes, 7, 10))
			item.settActivityDistance(bytes2Int(bytes, 11, 14))
			item.settActivityCalorie(bytes2Int(bytes, 15, 18) / 10)
			item.settActivityHr(Byte2Int(bytes[19]))
			for (callback in callbacks) {
				callback.onResult(item)
			}
		}

		@JvmStatic
		fun analysisJLSyncBloodSugar(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Parses 6-byte records that start at offset 3: four time bytes, then a two-byte
			// value. Items are grouped per calendar day into one BloodSugarSyncBean each. For
			// example, a 15-byte payload yields records at offsets 3 and 9. The arraycopy sits
			// outside the try, so a trailing fragment under four bytes throws, and handleFrame
			// turns that into onFail.
			Log.e("RWSDK", "analysisJLSyncBloodSugar " + bytes.size)
			val resultList = ArrayList<BloodSugarSyncBean>(1)
			val items = ArrayList<BloodSugarItemBean>(1)
			var i = 3
			while (i < bytes.size) {
				val sync = BloodSugarItemBean()
				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				// Worked time example: raw device seconds 3600 become 946684800 + 3600 =
				// 946688400. With a default zone of UTC+8, the current offset of 28800 s is
				// subtracted, giving 946659600. The offset is read at parse time, not at the
				// sample's own time.
				try {
					// 设备秒数以2000-01-01为起点，减去时区偏移后得到时间戳
					val time = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					sync.setTimeMills(time)
					// Multiplies by 1000 because SimpleDateFormat takes milliseconds. Formatting
					// happens in the default zone, which adds back the offset subtracted above.
					// The strings therefore show the device clock digits: raw 3600 in UTC+8
					// formats as date 2000-01-01 and hour 01.
					val date = time * 1000
					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: String? = null
					try {
						dddate = format.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					// Stays null when formatting failed. Such an item then groups under whatever
					// key groupByMode assigns to a null date.
					sync.setDate(dddate)

					val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
					var hhhhh: String? = null
					try {
						hhhhh = formatHour.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setHour(hhhhh)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				// Bytes i+4..i+5 form the value, which is divided by 10 as a float; a raw 56
				// becomes 5.6. Byte i+5 is the last byte of the record, so a record needs all six
				// bytes.
				sync.setSugar(bytes2Int(bytes, i + 4, i + 5) / 10F)
				i += 6
				items.add(sync)
			}

			// An empty payload or one with only a header skips grouping. The callbacks then
			// receive an empty list rather than onFail.
			if (items.size > 0) {
				val map = groupByMode("date", items)
				for (key in map.keys) {
					val childItems = map[key] as List<BloodSugarItemBean>
					val childResults = BloodSugarSyncBean()

					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: Date? = null
					try {
						// Parsing the day key gives local midnight of that day. Its epoch seconds
						// become the group's time, and that time is 0 if the key cannot be parsed.
						dddate = format.parse(key)
					} catch (e: Exception) {
						XjLogger.write(XjLogger.bluetoothTag, key + " date translate error " + e.message)
					}

					// 获取时间戳
					val date = dddate?.time?.div(1000) ?: 0L
					childResults.setTime(date)
					childResults.setItemCount(childItems.size)
					childResults.setItems(childItems)
					resultList.add(childResults)
				}
			}

			// Callbacks receive one list for the whole frame, with one bean per day and that day's
			// items inside.
			for (callback in callbacks) {
				callback.onResult(resultList)
			}
		}

		@JvmStatic
		fun analysisJLSyncBloodOxy(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Uses the same 6-byte record layout, time conversion and per-day grouping as
			// analysisJLSyncBloodSugar. Only byte i+4 is read as the value; byte i+5 is skipped.
			val resultList = ArrayList<BloodOxySyncBean>(1)
			val items = ArrayList<BloodOxyItemBean>(1)
			var i = 3
			while (i < bytes.size) {
				val sync = BloodOxyItemBean()
				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				try {
					val time = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					sync.setTimeMills(time)
					val date = time * 1000
					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: String? = null
					try {
						dddate = format.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setDate(dddate)

					val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
					var hhhhh: String? = null
					try {
						hhhhh = formatHour.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setHour(hhhhh)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				// Records are added even when the value is 0, unlike the heart-rate and pressure
				// parsers, which drop zero readings.
				sync.setBloodOxy(Byte2Int(bytes[i + 4]))
				i += 6
				items.add(sync)
			}

			if (items.size > 0) {
				val map = groupByMode("date", items)
				for (key in map.keys) {
					val childItems = map[key] as List<BloodOxyItemBean>
					val childResults = BloodOxySyncBean()

					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: Date? = null
					try {
						dddate = format.parse(key)
					} catch (e: Exception) {
						XjLogger.write(XjLogger.bluetoothTag, key + " date translate error " + e.message)
					}

					// 获取时间戳
					val date = dddate?.time?.div(1000) ?: 0L

					childResults.setTime(date)
					childResults.setItemCount(childItems.size)
					childResults.setItems(childItems)
					resultList.add(childResults)
				}
			}

			for (callback in callbacks) {
				callback.onResult(resultList)
			}
		}

		@JvmStatic
		fun analysisJLSyncBloodPressure(
			bytes: ByteArray,
			callbacks: ArrayList<ResultCallback<Any>>,
		) {
			// Uses the same 6-byte records and day grouping as the other sync parsers. The two
			// value bytes hold the two pressure readings.
			val resultList = ArrayList<BloodPressSyncBean>(1)
			val items = ArrayList<BloodPressItemBean>(1)

			var i = 3
			while (i < bytes.size) {
				val sync = BloodPressItemBean()
				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				try {
					val time = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					sync.setTimeMills(time)
					val date = time * 1000

					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: String? = null
					try {
						dddate = format.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setDate(dddate)

					val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
					var hhhhh: String? = null
					try {
						hhhhh = formatHour.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setHour(hhhhh)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				// Byte i+4 goes to sp and byte i+5 to dp, so the record's last two bytes are both
				// values.
				sync.setSp(Byte2Int(bytes[i + 4]))
				sync.setDp(Byte2Int(bytes[i + 5]))
				i += 6
				items.add(sync)
			}

			if (items.size > 0) {
				val map = groupByMode("date", items)
				for (key in map.keys) {
					val childItems = map[key] as List<BloodPressItemBean>
					val childResults = BloodPressSyncBean()

					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: Date? = null
					try {
						dddate = format.parse(key)
					} catch (e: Exception) {
						XjLogger.write(XjLogger.bluetoothTag, key + " date translate error " + e.message)
					}

					// 获取时间戳
					val date = dddate?.time?.div(1000) ?: 0L

					childResults.setTime(date)
					childResults.setItemCount(childItems.size)
					childResults.setItems(childItems)
					resultList.add(childResults)
				}
			}

			for (callback in callbacks) {
				callback.onResult(resultList)
			}
		}

		@JvmStatic
		fun analysisJLSyncBodyTemp(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Uses the same 6-byte records and per-day grouping. The two value bytes are combined
			// into one integer temperature.
			val resultList = ArrayList<BodyTempSyncBean>(1)
			val items = ArrayList<BodyTempItemBean>(1)
			var i = 3
			while (i < bytes.size) {
				val sync = BodyTempItemBean()
				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				try {
					val time = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					sync.setTimeMills(time)
					val date = time * 1000
					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: String? = null
					try {
						dddate = format.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setDate(dddate)

					val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
					var hhhhh: String? = null
					try {
						hhhhh = formatHour.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setHour(hhhhh)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				// Combines the value bytes as byte4 * 10 + byte5 / 10 with integer division. For
				// example, bytes 36 and 55 give 360 + 5 = 365.
				sync.setTemp(Byte2Int(bytes[i + 4]) * 10 + Byte2Int(bytes[i + 5]) / 10)
				i += 6
				items.add(sync)
			}

			if (items.size > 0) {
				val map = groupByMode("date", items)
				for (key in map.keys) {
					val childItems = map[key] as List<BodyTempItemBean>
					val childResults = BodyTempSyncBean()

					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: Date? = null
					try {
						dddate = format.parse(key)
					} catch (e: Exception) {
						XjLogger.write(XjLogger.bluetoothTag, key + " date translate error " + e.message)
					}

					// 获取时间戳
					val date = dddate?.time?.div(1000) ?: 0L

					childResults.setTime(date)
					childResults.setItemCount(childItems.size)
					childResults.setItems(childItems)
					resultList.add(childResults)
				}
			}

			for (callback in callbacks) {
				callback.onResult(resultList)
			}
		}

		@JvmStatic
		fun analysisJLSyncHeartRate(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Uses the same 6-byte records and per-day grouping. Records with a heart rate of 0
			// are dropped before grouping.
			val resultList = ArrayList<HeartRateSyncBean>(1)
			val items = ArrayList<HeartRateItemBean>(1)

			var i = 3
			while (i < bytes.size) {
				val sync = HeartRateItemBean()
				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				try {
					val time = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					sync.setTimeMills(time)
					val date = time * 1000
					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: String? = null
					try {
						dddate = format.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setDate(dddate)

					val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
					var hhhhh: String? = null
					try {
						hhhhh = formatHour.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setHour(hhhhh)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				sync.setHr(Byte2Int(bytes[i + 4]))
				i += 6
				// Filtering happens after i advances, so a zero reading skips exactly one record.
				// A day with only zero readings produces no day bean at all.
				if (sync.hr > 0) items.add(sync)
			}

			if (items.size > 0) {
				val map = groupByMode("date", items)
				for (key in map.keys) {
					val childItems = map[key] as List<HeartRateItemBean>
					val childResults = HeartRateSyncBean()

					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: Date? = null
					try {
						dddate = format.parse(key)
					} catch (e: Exception) {
						XjLogger.write(XjLogger.bluetoothTag, key + " date translate error " + e.message)
					}

					// 获取时间戳
					val date = dddate?.time?.div(1000) ?: 0L

					childResults.setTime(date)
					childResults.setItemCount(childItems.size)
					childResults.setItems(childItems)
					resultList.add(childResults)
				}
			}

			for (callback in callbacks) {
				callback.onResult(resultList)
			}
		}

		@JvmStatic
		fun analysisJLSyncHrv(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Uses the same 6-byte record layout and per-day grouping. Byte i+4 is the value, and
			// zero values are kept.
			val resultList = ArrayList<HrvSyncBean>(1)
			val items = ArrayList<HrvItemBean>(1)
			var i = 3
			while (i < bytes.size) {
				val hrvResults = HrvItemBean()
				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				try {
					val time = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					hrvResults.setTimeMills(time)
					val date = time * 1000
					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: String? = null
					try {
						dddate = format.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					hrvResults.setDate(dddate)

					val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
					var hhhhh: String? = null
					try {
						hhhhh = formatHour.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					hrvResults.setHour(hhhhh)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				hrvResults.setHrv(Byte2Int(bytes[i + 4]))
				i += 6
				items.add(hrvResults)
			}

			if (items.size > 0) {
				val map = groupByMode("date", items)
				for (key in map.keys) {
					val childItems = map[key] as List<HrvItemBean>
					val childResults = HrvSyncBean()

					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: Date? = null
					try {
						dddate = format.parse(key)
					} catch (e: Exception) {
						XjLogger.write(XjLogger.bluetoothTag, key + " date translate error " + e.message)
					}

					// 获取时间戳
					val date = dddate?.time?.div(1000) ?: 0L

					childResults.setTime(date)
					childResults.setItemCount(childItems.size)
					childResults.setItems(childItems)
					resultList.add(childResults)
				}
			}

			for (callback in callbacks) {
				// Logs every callback and the list size before delivering, so the log shows how
				// many listeners received each sync.
				XjLogger.write(
					XjLogger.defaultTag,
					"BleResultHelper",
					"analysisJLSyncHrv $callback size ${callbacks.size}"
				)
				callback.onResult(resultList)
			}
		}

		@JvmStatic
		fun analysisJLSyncMuslimCount(
			bytes: ByteArray,
			callbacks: ArrayList<ResultCallback<Any>>,
		) {
			// Records here are 8 bytes long: four time bytes, then a four-byte count at i+4..i+7.
			// The LinkedHashMap keeps one item per date plus hour.
			val list = ArrayList<MuslimCountSyncBean>(1)
			val itemMap = LinkedHashMap<String, MuslimCountItemBean>()
			var i = 3
			while (i < bytes.size) {
				val item = MuslimCountItemBean()

				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				try {
					val time = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					item.setTimeMills(time)
					val date = time * 1000
					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: String? = null
					try {
						dddate = format.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					item.setDate(dddate)

					val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
					var hhhhh: String? = null
					try {
						hhhhh = formatHour.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					item.setHour(hhhhh)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				item.setCount(bytes2Int(bytes, i + 4, i + 7))
				i += 8
				// 同一日期同一小时只保留最后一条
				itemMap[item.date + item.hour] = item
			}

			val items = ArrayList(itemMap.values)
			if (items.isNotEmpty()) {
				val map = groupByMode("date", items)
				for (key in map.keys) {
					val childItems = map[key] as List<MuslimCountItemBean>
					// The last item of the day group is taken as the day's total. With the example
					// above, totalCount for that day is 9.
					val last = childItems[childItems.size - 1]

					val childResults = MuslimCountSyncBean()

					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: Date? = null
					try {
						dddate = format.parse(key)
					} catch (e: Exception) {
						XjLogger.write(XjLogger.bluetoothTag, key + " date translate error " + e.message)
					}

					// 获取时间戳
					val date = dddate?.time?.div(1000) ?: 0L

					childResults.setTime(date)
					childResults.setItemCount(childItems.size)
					childResults.setItems(childItems)
					childResults.setTotalCount(last.count)
					list.add(childResults)
				}
			}

			for (callback in callbacks) {
				callback.onResult(list)
			}
		}

		@JvmStatic
		fun analysisJLSyncPressure(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Uses the same 6-byte records and day grouping as the heart-rate sync. Zero readings
			// are dropped as well.
			val resultList = ArrayList<PressureSyncBean>(1)
			val items = ArrayList<PressureItemBean>(1)

			var i = 3
			while (i < bytes.size) {
				val sync = PressureItemBean()
				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				try {
					val time = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					// Logs the raw device seconds, the converted time and the current zone offset
					// in milliseconds, so conversions can be checked record by record.
					Log.e(
						"RWSDK", "analysisJLSyncPressure ${bytes2long(timeBytes)}"
								+ " getTimestamp $time"
								+ " getJLUTCTimeOffset ${TimeZone.getDefault().getOffset(System.currentTimeMillis()).toLong()}"
					)
					sync.setTimeMills(time)

					val date = time * 1000
					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: String? = null
					try {
						dddate = format.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setDate(dddate)

					val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
					var hhhhh: String? = null
					try {
						hhhhh = formatHour.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setHour(hhhhh)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				sync.setPressure(Byte2Int(bytes[i + 4]))
				i += 6
				if (sync.pressure > 0) items.add(sync)
			}

			if (items.size > 0) {
				val map = groupByMode("date", items)
				for (key in map.keys) {
					val childItems = map[key] as List<PressureItemBean>
					val childResults = PressureSyncBean()

					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: Date? = null
					try {
						dddate = format.parse(key)
					} catch (e: Exception) {
						XjLogger.write(XjLogger.bluetoothTag, key + " date translate error " + e.message)
					}

					// 获取时间戳
					val date = dddate?.time?.div(1000) ?: 0L

					childResults.setTime(date)
					childResults.setItemCount(childItems.size)
					childResults.setItems(childItems)
					resultList.add(childResults)
				}
			}

			for (callback in callbacks) {
				callback.onResult(resultList)
			}
		}

		@JvmStatic
		fun analysisJLSyncSleep(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Parses 7-byte records with no day grouping: time, sleep model, a temporary flag, and
			// one byte that is skipped. The list is delivered as parsed, in payload order.
			val list = ArrayList<JLSleepSyncBean>(1)
			var i = 3
			while (i < bytes.size) {
				val result = JLSleepSyncBean()
				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				try {
					result.setTime(
						bytes2long(timeBytes) + 946684800L -
								TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				// toInt() sign-extends, so a model byte of 0xFF becomes -1 here.
				result.setSleepModel(bytes[i + 4].toInt())
				result.setIsTemporary(Byte2Int(bytes[i + 5]))
				i += 7
				list.add(result)
			}

			for (callback in callbacks) {
				callback.onResult(list)
			}
		}

		@JvmStatic
		fun analysisJLDrinkWater(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Payloads under 9 bytes are logged and dropped without calling any callback, so
			// listeners get neither onResult nor onFail.
			if (bytes.size < 9) {
				XjLogger.write(
					XjLogger.defaultTag,
					"BleResultHelper",
					"BLE_KEY_DRINK_WATER_SITE short frame length=${bytes.size}"
				)
				return
			}
			val mode = Byte2Int(bytes[3])
			val result = DrinkReminderBean()

			// 最高位为开关，低7位为每周重复
			result.setOpen((mode and 0x80) != 0)

			val enables = IntArray(7)
			for (i in 0..6) {
				enables[i] = (mode shr i) and 1
			}

			result.setRepeatModel(enables)
			result.startHour = Byte2Int(bytes[4])
			result.startMin = Byte2Int(bytes[5])
			result.endHour = Byte2Int(bytes[6])
			result.endMin = Byte2Int(bytes[7])

			// Byte 8 is the reminder interval, which the log labels interval.
			result.remindDuration = Byte2Int(bytes[8])

			XjLogger.write(
				XjLogger.defaultTag,
				"BleResultHelper",
				"BLE_KEY_DRINK_WATER_SITE open=${result.isOpen} repeats=" +
						bytesToHexString(byteArrayOf((mode and 0x7f).toByte())) +
						" start=${result.startHour}:${result.startMin} end=${result.endHour}:${result.endMin}" +
						" interval=${result.remindDuration}"
			)
			for (callback in callbacks) {
				callback.onResult(result)
			}
		}

		@JvmStatic
		fun analysisJLSedentary(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Uses the same 9-byte layout as analysisJLDrinkWater and reuses DrinkReminderBean.
			// Short frames are dropped without any callback.
			if (bytes.size < 9) {
				XjLogger.write(
					XjLogger.defaultTag,
					"BleResultHelper",
					"BLE_KEY_SEDENTARINESS short frame length=${bytes.size}"
				)
				return
			}
			val mode = Byte2Int(bytes[3])
			val result = DrinkReminderBean()

			result.setOpen((mode and 0x80) != 0)
			val enables = IntArray(7)
			for (i in 0..6) {
				enables[i] = (mode shr i) and 1
			}
			result.setRepeatModel(enables)
			result.startHour = Byte2Int(bytes[4])
			result.startMin = Byte2Int(bytes[5])
			result.endHour = Byte2Int(bytes[6])
			result.endMin = Byte2Int(bytes[7])
			result.remindDuration = Byte2Int(bytes[8])
			XjLogger.write(
				XjLogger.defaultTag,
				"BleResultHelper",
				"BLE_KEY_SEDENTARINESS open=${result.isOpen} repeats=" +
						bytesToHexString(byteArrayOf((mode and 0x7f).toByte())) +
						" start=${result.startHour}:${result.startMin} end=${result.endHour}:${result.endMin}" +
						" interval=${result.remindDuration}"
			)
			for (callback in callbacks) {
				callback.onResult(result)
			}
		}

		@JvmStatic
		fun analysisJLStepHistory(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Parses 16-byte records. The loop runs only while a whole record fits, so a cut-off
			// record is skipped instead of throwing.
			val list = ArrayList<JLStepSyncBean>()
			var i = 3
			while (i + 16 <= bytes.size) {
				val sync = JLStepSyncBean()
				val timeBytes = ByteArray(4)
				System.arraycopy(bytes, i, timeBytes, 0, 4)
				try {
					val time = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					sync.setTime(time)
					val date = time * 1000
					val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
					var dddate: String? = null
					try {
						dddate = format.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}

					sync.setDate(dddate)

					val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
					var hhhhh: String? = null
					try {
						hhhhh = formatHour.format(date)
					} catch (e: Exception) {
						XjLogger.write(
							XjLogger.bluetoothTag,
							date.toString() + " date translate error " + e.message
						)
					}
					sync.setHour(hhhhh)
				} catch (e: Exception) {
					e.printStackTrace()
				}

				// Byte i+4 is not read. Steps come from i+5..i+7, calorie from i+8..i+11 divided
				// by 10, and distance from i+12..i+15 divided by 10000, all with integer division.
				sync.steps = bytes2Int(bytes, i + 5, i + 7)
				sync.calorie = bytes2Int(bytes, i + 8, i + 11) / 10
				sync.distance = bytes2Int(bytes, i + 12, i + 15) / 10000
				i += 16

				Log.e(
					"RWSDK",
					"HistoryStep date=${sync.date} hour=${sync.hour} steps=${sync.steps}"
				)
				list.add(sync)
			}

			// For example, a 38-byte payload yields records at offsets 3 and 19. The loop stops at
			// i = 35, and the 3 leftover bytes are only logged.
			if (i < bytes.size) {
				Log.e("RWSDK", "HistoryStep ignore tail len=${bytes.size - i}")
			}

			for (callback in callbacks) {
				callback.onResult(list)
			}
		}

		@JvmStatic
		fun analysisJLLog(
			bytes: ByteArray,
			callbacks: ArrayList<ResultCallback<Any>>,
		) {
			// Everything after the 3-byte header is treated as log content. A payload of 3 bytes
			// or fewer gives empty content.
			val content = if (bytes.size > 3) bytes.copyOfRange(3, bytes.size) else ByteArray(0)
			val filePath = XjLogger.saveRawLog(content)
			XjLogger.write(
				XjLogger.defaultTag,
				"BleResultHelper",
				"BLE_KEY_LOG sync finished bytes=${content.size}${if (filePath.isEmpty()) " no file" else " file=$filePath"}"
			)
			// Non-empty content with no saved file path is reported as onFail(1291, 4). Empty
			// content goes on to a result with byteSize 0, whatever path was returned.
			if (content.isNotEmpty() && filePath.isEmpty()) {
				for (callback in callbacks) {
					callback.onFail(1291, 4)
				}
				return
			}

			val result = DeviceLogSyncBean()
			result.setFilePath(filePath)
			result.setByteSize(content.size)
			for (callback in callbacks) {
				callback.onResult(result)
			}
		}

		/**
		 * 设备支持功能列表2
		 */
		@JvmStatic
		fun analysisDeviceSupportV2(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Reads capability flags from fixed byte positions, mostly bit 0 of each byte, up to
			// byte 94. A payload shorter than 95 bytes throws an index exception, which
			// handleFrame turns into onFail, so no partial menu is stored.
			Log.e("RWSDK", "analysisDeviceSupportV2 ${bytes.size}")
			val supportBean = SupportMenuBean()
			val addressBook = getBool(bytes[3], 0)
			val msgNotification = getBool(bytes[4], 0)
			val takePhoto = getBool(bytes[5], 0)
			val dnd = getBool(bytes[6], 0)
			val ledLight = getBool(bytes[7], 0)
			val wearDir = getBool(bytes[8], 0)
			val videoHid = getBool(bytes[9], 0)
			val healthMonitor = getBool(bytes[10], 0)
			val setBtName = getBool(bytes[11], 0)
			val findDevice = getBool(bytes[12], 0)
			val recovery = getBool(bytes[13], 0)
			val powerOff = getBool(bytes[14], 0)
			val videoHidBook = getBool(bytes[15], 0)
			val videoHidMusic = getBool(bytes[16], 0)
			val videoHidAndroidBook = getBool(bytes[17], 0)
			val childAppSwitch = getBool(bytes[18], 0)
			val pushMsgEnableSwitch = getBool(bytes[19], 0)

			// 消息推送开关 (bytes 20-23)
			val byMsg = ByteArray(4)
			System.arraycopy(bytes, 20, byMsg, 0, 4)
			// Any exception from the conversion is rethrown as RuntimeException. That aborts the
			// whole parse and reaches the catch in handleFrame.
			val pushMsgSwitchValue: Long = try {
				bytes2longLittleEndian(byMsg)
			} catch (e: Exception) {
				throw RuntimeException(e)
			}
			getBool(bytes[24], 0)
			val alarm = getBool(bytes[25], 0)
			// Byte 26 carries two flags: bit 0 for sleep time and bit 1 for screen control.
			val brightScreenSleepTime = getBool(bytes[26], 0) // 睡眠设置
			val screenControl = if (bytes.size <= 26) false else getBool(bytes[26], 1) // 屏幕控制
			getBool(bytes[27], 0)
			getBool(bytes[28], 0)
			val newSport = getBool(bytes[29], 0)
			val appFrontAndBack = getBool(bytes[30], 0)
			val rememberSwitch = getBool(bytes[31], 0)
			val hrReminder = getBool(bytes[32], 0)
			// Bytes 32 to 35 each pack several features into separate bits. The bit index passed
			// to getBool picks the feature.
			val boReminder = getBool(bytes[32], 1)
			val raiseBrightScreen = getBool(bytes[33], 0)
			val fallDetect = getBool(bytes[33], 1)
			val unitSetting = getBool(bytes[33], 2)
			val sedentary = getBool(bytes[33], 3)
			val drink = getBool(bytes[33], 4)
			val motoVibrationLevel = getBool(bytes[34], 0)
			val alarmVibrationDuration = getBool(bytes[34], 1)
			val vibrationInterval = getBool(bytes[34], 2)
			val countReminder = getBool(bytes[34], 3)
			val motoVibrationLevelBR = getBool(bytes[34], 4)
			val sensorRawPPG = getBool(bytes[35], 1)
			val sensorRawACC = getBool(bytes[35], 0)
			val sensorRawPPGRed = getBool(bytes[35], 2)
			val sensorRawIR = getBool(bytes[35], 3)
			val sensorRawSleep = getBool(bytes[35], 4)
			val muslimTimeDisplayMode = getBool(bytes[36], 0)
			val ppgMonitoring = getBool(bytes[37], 0)
			val temperatureMonitoring = getBool(bytes[37], 1)
			// 是否支持录音
			val recording = getBool(bytes[38], 0)

			// 消息推送开关2 (bytes 39-42)
			val byMsg1 = ByteArray(4)
			System.arraycopy(bytes, 39, byMsg1, 0, 4)
			val pushMsgSwitchValue2: Long = try {
				bytes2longLittleEndian(byMsg1)
			} catch (e: Exception) {
				throw RuntimeException(e)
			}

			// A value of 0 or less is replaced by 60. analysisJLSyncToDayStep divides by this
			// interval through the stored function menu, so the substitution keeps that division
			// away from zero.
			var tActivityDataInterval = Byte2Int(bytes[43])
			if (tActivityDataInterval <= 0) {
				tActivityDataInterval = 60
			}

			val devicePasswordAuth = getBool(bytes[44], 0)
			val deviceChallenge = getBool(bytes[44], 1)
			// AI 功能开关
			val supportAI = getBool(bytes[45], 0)

			supportBean.setAlarm(alarm)
			supportBean.setMsgNotification(msgNotification)
			supportBean.setAddressBook(addressBook)
			supportBean.setTakePhoto(takePhoto)
			supportBean.setDND(dnd)
			supportBean.setLEDLight(ledLight)
			supportBean.setWearDir(wearDir)
			supportBean.setVideoHid(videoHid)
			supportBean.setHealthMontior(healthMonitor)
			supportBean.setSetBTName(setBtName)
			supportBean.setFindDevice(findDevice)
			supportBean.setRecovery(recovery)
			supportBean.setPowerOff(powerOff)
			supportBean.setVideoHidBook(videoHidBook)
			supportBean.setVideoHidMusic(videoHidMusic)
			supportBean.setVideoHidAndroidBook(videoHidAndroidBook)
			supportBean.setChildAppSwitch(childAppSwitch)
			supportBean.setPushMsgEnableSwitch(pushMsgEnableSwitch)
			supportBean.setPushMsgSwitchValue(pushMsgSwitchValue)
			supportBean.setPushMsgSwitchValue2(pushMsgSwitchValue2)
			supportBean.setNewSport(newSport)
			// The bright screen time flag is set to false whatever the payload holds.
			supportBean.setBrightScreenTime(false)
			supportBean.setBrightScreenSleepTime(brightScreenSleepTime)
			supportBean.setAppFrontAndBack(appFrontAndBack)
			supportBean.setRememberSwitch(rememberSwitch)
			supportBean.setSupportHrReminder(hrReminder)
			supportBean.setSupportBoReminder(boReminder)
			supportBean.setRaiseBrightScreen(raiseBrightScreen)
			supportBean.setSupportFallDetect(fallDetect)
			supportBean.setSupportSedentary(sedentary)
			supportBean.setDrink(drink)
			supportBean.setSupportUnitSetting(unitSetting)
			supportBean.setSupportRecording(recording)
			supportBean.setSupportMotoVibrationLevel(motoVibrationLevel)
			supportBean.setSupportMotoVibrationLevelBR(motoVibrationLevelBR)
			supportBean.setSupportAlarmVibrationDuration(alarmVibrationDuration)
			supportBean.setSupportVibrationInterval(vibrationInterval)
			supportBean.setSupportCountReminder(countReminder)
			supportBean.setSupportMuslimTimeDisplayMode(muslimTimeDisplayMode)
			supportBean.setSupportPPGMonitoring(ppgMonitoring)
			supportBean.setSupportTemperatureMonitoring(temperatureMonitoring)
			supportBean.setSupportSensorRawPPG(sensorRawPPG)
			supportBean.setSupportSensorRawACC(sensorRawACC)
			supportBean.setSupportSensorRawPPGRed(sensorRawPPGRed)
			supportBean.setSupportSensorRawIR(sensorRawIR)
			supportBean.setSupportSensorRawSleep(sensorRawSleep)
			supportBean.setActivityDataInterval(tActivityDataInterval)
			supportBean.setSupportDevicePasswordAuth(devicePasswordAuth)
			supportBean.setSupportDeviceChallenge(deviceChallenge)
			supportBean.setSupportScreenControl(screenControl)
			supportBean.setSupportAI(supportAI)

			XjLogger.write(
				XjLogger.defaultTag,
				"BleResultHelper",
				"pushMsgSwitchValue2=0x${java.lang.Long.toHexString(pushMsgSwitchValue2)} activityDataInterval=$tActivityDataInterval" +
						" supportDevicePasswordAuth $devicePasswordAuth" +
						" isSupportMotoVibrationLevelBR $motoVibrationLevelBR" +
						" isSupportScreenControl $screenControl" +
						" isSupportUnitSetting $unitSetting" +
						" isSupportAI $supportAI"
			)

			// 健康数据类型支持 (bytes 83-94)
			val healthAllSwitch = getBool(bytes[83], 0)
			val step = getBool(bytes[84], 0)
			val hr = getBool(bytes[85], 0)
			val bloodPress = getBool(bytes[86], 0)
			val sleep = getBool(bytes[87], 0)
			getBool(bytes[88], 0)
			val bloodOxy = getBool(bytes[89], 0)
			val hrv = getBool(bytes[90], 0)
			val pressure = getBool(bytes[91], 0)
			val bloodSugar = getBool(bytes[92], 0)
			val muslimCountData = getBool(bytes[93], 0)
			val temperature = getBool(bytes[94], 0)
			// The per-type health flags are copied only when the master switch in byte 83 is set.
			// Otherwise the bean keeps its defaults for them.
			supportBean.setFunc2HealthAllSwitch(healthAllSwitch)
			if (healthAllSwitch) {
				supportBean.setStep(step)
				supportBean.setHr(hr)
				supportBean.setBloodPress(bloodPress)
				supportBean.setSleep(sleep)
				supportBean.setBloodOxy(bloodOxy)
				supportBean.setHrv(hrv)
				supportBean.setPressure(pressure)
				supportBean.setBloodSugar(bloodSugar)
				supportBean.setMuslimCountData(muslimCountData)
				supportBean.setDataTypeTemperature(temperature)
			}

			// The menu is stored globally before any callback runs, so code reacting to the
			// callback can already read it. analysisJLSyncToDayStep also reads
			// activityDataInterval from it.
			RingBleDataManager.functionMenu = supportBean
			// The connect callback is told about the menu only when the device does not support
			// password authentication.
			if (!supportBean.isSupportDevicePasswordAuth) {
				val ringCallback = RingBleConnection.connectCallback
				ringCallback?.onRingDidFunctionMenu(RingBleConnection.device, supportBean)
			}

			for (callback in callbacks) {
				callback.onResult(supportBean)
			}
		}

		@JvmStatic
		fun analysisJLHealthData(keCode: Int, callbacks: ArrayList<ResultCallback<Any>>, bytes: ByteArray) {
			// Parses a burst of health records for one key code into HealthDataSyncBean part data.
			// It also tracks the last record as a realtime value. Each branch advances i by its
			// own record size, and a trailing partial record makes arraycopy throw, which
			// handleFrame turns into onFail.
			Log.e("RWSDK", "analysisJLHealthData ${keCode and 0xFF}")
			val syncBean = HealthDataSyncBean()
			var i = 3
			// 实时数值：类型、时间、主值、次值
			var healthCode = 0
			var realtimeTime = 0L
			var realtimeValue = 0.0
			var realtimeValue2 = 0.0
			when (keCode) {
				548 -> {
					syncBean.setDataType(1)
					val items = ArrayList<HrPartData>(1)
					val resultList9 = ArrayList<HeartRateItemBean>(1)
					while (i < bytes.size) {
						val heartResults = HeartRateItemBean()
						val items1 = HrPartData()
						val timeBytes = ByteArray(4)
						System.arraycopy(bytes, i, timeBytes, 0, 4)
						try {
							val time = bytes2long(timeBytes) + 946684800L -
									TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
							heartResults.setTimeMills(time)
							items1.time = time
						} catch (e: Exception) {
							e.printStackTrace()
						}

						heartResults.setHr(Byte2Int(bytes[i + 4]))
						i += 6

						items1.hr = heartResults.hr
						healthCode = HealthDataType.HEART_RATE.code
						// For example, heart-rate records of 70, 72 and 75 leave a realtimeValue
						// of 75.0 with the time of that last record.
						realtimeTime = items1.time
						realtimeValue = items1.hr.toDouble()
						resultList9.add(heartResults)
						items.add(items1)
					}
					syncBean.setHrPartData(items)
				}
				590 -> {
					syncBean.setDataType(3)
					val items = ArrayList<BoPartData>(1)

					while (i < bytes.size) {
						val bloodOxyItemBean = BloodOxyItemBean()
						val items88 = BoPartData()
						val timeBytes = ByteArray(4)
						System.arraycopy(bytes, i, timeBytes, 0, 4)
						try {
							bloodOxyItemBean.setTimeMills(
								bytes2long(timeBytes) + 946684800L -
										TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
							)
						} catch (e: Exception) {
							e.printStackTrace()
						}

						bloodOxyItemBean.setBloodOxy(Byte2Int(bytes[i + 4]))
						i += 6

						items88.time = bloodOxyItemBean.timeMills
						items88.bo = bloodOxyItemBean.bloodOxy
						healthCode = HealthDataType.BLOOD_OXYGEN.code
						realtimeTime = items88.time
						realtimeValue = items88.bo.toDouble()
						items.add(items88)
					}
					syncBean.setBoPartData(items)
				}
				561 -> {
					syncBean.setDataType(4)

					val items = ArrayList<BpPartData>(1)
					while (i < bytes.size) {
						val sync1 = BloodPressItemBean()
						val items01 = BpPartData()
						val timeBytes = ByteArray(4)
						System.arraycopy(bytes, i, timeBytes, 0, 4)
						try {
							sync1.setTimeMills(
								bytes2long(timeBytes) + 946684800L -
										TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
							)
						} catch (e: Exception) {
							e.printStackTrace()
						}

						sync1.setSp(Byte2Int(bytes[i + 4]))
						sync1.setDp(Byte2Int(bytes[i + 5]))
						i += 6

						items01.time = sync1.timeMills
						items01.sp = sync1.sp
						items01.dp = sync1.dp
						healthCode = HealthDataType.BLOOD_PRESSURE.code
						realtimeTime = items01.time
						realtimeValue = items01.sp.toDouble()
						val dp = items01.dp
						items.add(items01)
						// Only this branch sets a second value, the dp reading. Every other branch
						// leaves realtimeValue2 at 0.0.
						realtimeValue2 = dp.toDouble()
					}

					syncBean.setBpPartData(items)
				}
				591 -> {
					syncBean.setDataType(8)
					val items = ArrayList<PressurePartData>(1)
					while (i < bytes.size) {
						val sync1 = PressureItemBean()
						val items999 = PressurePartData()
						val timeBytes = ByteArray(4)
						System.arraycopy(bytes, i, timeBytes, 0, 4)
						try {
							sync1.setTimeMills(
								bytes2long(timeBytes) + 946684800L -
										TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
							)
						} catch (e: Exception) {
							e.printStackTrace()
						}

						sync1.setPressure(Byte2Int(bytes[i + 4]))
						i += 6

						items999.time = sync1.timeMills
						items999.pressure = sync1.pressure
						healthCode = HealthDataType.STRESS.code
						realtimeTime = items999.time
						realtimeValue = items999.pressure.toDouble()
						items.add(items999)
					}

					syncBean.setPressurePartData(items)
				}
				560 -> {
					syncBean.setDataType(11)
					val items = ArrayList<TempPartData>(1)
					while (i < bytes.size) {
						val items999 = TempPartData()
						val timeBytes = ByteArray(4)
						System.arraycopy(bytes, i, timeBytes, 0, 4)
						try {
							items999.time = bytes2long(timeBytes) + 946684800L -
									TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
						} catch (e: Exception) {
							e.printStackTrace()
						}

						// Uses the same combination as analysisJLSyncBodyTemp, and realtimeValue
						// divides by 10.0. For example, bytes 36 and 50 give 365, reported as
						// 36.5.
						items999.temp = Byte2Int(bytes[i + 4]) * 10 + Byte2Int(bytes[i + 5]) / 10
						i += 6

						healthCode = HealthDataType.TEMPERATURE.code
						realtimeTime = items999.time
						realtimeValue = items999.temp / 10.0
						items.add(items999)
					}

					syncBean.setTempPartData(items)
				}
				589 -> {
					val result = ArrayList<JLStepSyncBean>()
					syncBean.setDataType(0)
					while (i < bytes.size) {
						// Step records here are 16 bytes, as in analysisJLStepHistory. The loop
						// runs while i is below size, so a cut-off final record throws. This
						// branch never sets healthCode, so its frames always go out as syncBean.
						val sync = JLStepSyncBean()
						val timeBytes = ByteArray(4)
						System.arraycopy(bytes, i, timeBytes, 0, 4)
						try {
							val time = bytes2long(timeBytes) + 946684800L -
									TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
							sync.setTime(time)
							val date = time * 1000
							val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
							var dddate: String? = null
							try {
								dddate = format.format(date)
							} catch (e: Exception) {
								XjLogger.write(
									XjLogger.bluetoothTag,
									date.toString() + " date translate error " + e.message
								)
							}

							sync.setDate(dddate)

							val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
							var hhhhh: String? = null
							try {
								hhhhh = formatHour.format(date)
							} catch (e: Exception) {
								XjLogger.write(
									XjLogger.bluetoothTag,
									date.toString() + " date translate error " + e.message
								)
							}
							sync.setHour(hhhhh)
						} catch (e: Exception) {
							e.printStackTrace()
						}

						sync.steps = bytes2Int(bytes, i + 5, i + 7)
						sync.calorie = bytes2Int(bytes, i + 8, i + 11) / 10
						sync.distance = bytes2Int(bytes, i + 12, i + 15) / 10000
						i += 16

						result.add(sync)
					}

					syncBean.setStepJLPartData(result)
				}
				595 -> {
					syncBean.setDataType(10)
					// A single item is overwritten by each 8-byte record, so only the last
					// record's time and count survive. This branch also leaves healthCode at 0.
					val resultList2 = MuslimCountItemBean()
					while (i < bytes.size) {
						val timeBytes = ByteArray(4)
						System.arraycopy(bytes, i, timeBytes, 0, 4)
						try {
							val time = bytes2long(timeBytes) + 946684800L -
									TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
							resultList2.setTimeMills(time)
							val date = time * 1000
							val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
							var dddate: String? = null
							try {
								dddate = format.format(date)
							} catch (e: Exception) {
								XjLogger.write(
									XjLogger.bluetoothTag,
									date.toString() + " date translate error " + e.message
								)
							}
							resultList2.setDate(dddate)

							val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
							var hhhhh: String? = null
							try {
								hhhhh = formatHour.format(date)
							} catch (e: Exception) {
								XjLogger.write(
									XjLogger.bluetoothTag,
									date.toString() + " date translate error " + e.message
								)
							}
							resultList2.setHour(hhhhh)
						} catch (e: Exception) {
							e.printStackTrace()
						}

						resultList2.setCount(bytes2Int(bytes, i + 4, i + 7))
						i += 8
					}

					syncBean.setMuslimCountPartData(resultList2)
					// The same item is also pushed through DevicePushDispatcher, in addition to
					// the callbacks below.
					DevicePushDispatcher.dispatch(DevicePushType.MUSLIM_COUNT, resultList2)
				}
				620 -> {
					syncBean.setDataType(9)
					Log.e("RWSDK", "analysisBreatheData JL_BLE_KEY_APP_REAL_TIME_BLOODSUGAR_DATA_ID")
					val items = ArrayList<TempPartData>(1)
					while (i < bytes.size) {
						val sync1 = BloodSugarItemBean()
						val items999 = TempPartData()
						val timeBytes = ByteArray(4)
						System.arraycopy(bytes, i, timeBytes, 0, 4)
						try {
							val time = bytes2long(timeBytes) + 946684800L -
									TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
							sync1.setTimeMills(time)
							items999.time = time
						} catch (e: Exception) {
							e.printStackTrace()
						}

						// Unlike analysisJLSyncBloodSugar, the raw value is kept without dividing
						// by 10. It is stored in the temp field, and realtimeValue scales it, so a
						// raw 56 is reported as 5.6.
						sync1.setSugar(bytes2Int(bytes, i + 4, i + 5).toFloat())
						i += 6

						items999.temp = sync1.sugar.toInt()
						healthCode = HealthDataType.BLOOD_SUGAR.code
						realtimeTime = items999.time
						realtimeValue = items999.temp / 10.0
						items.add(items999)
					}

					syncBean.setTempPartData(items)
				}
				617 -> {
					syncBean.setDataType(13)
					Log.e("RWSDK", "analysisBreatheData JL_BLE_KEY_APP_REAL_TIME_HRV_DATA_ID")
					val items = ArrayList<HrPartData>(1)
					val resultList9 = ArrayList<HrvItemBean>(1)
					while (i < bytes.size) {
						val heartResults = HrvItemBean()
						val items1 = HrPartData()
						val timeBytes = ByteArray(4)
						System.arraycopy(bytes, i, timeBytes, 0, 4)
						try {
							val time = bytes2long(timeBytes) + 946684800L -
									TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
							heartResults.setTimeMills(time)
							items1.time = time
						} catch (e: Exception) {
							e.printStackTrace()
						}

						heartResults.setHrv(Byte2Int(bytes[i + 4]))
						i += 6

						// The HRV value is carried in HrPartData's hr field, the same part type
						// the heart-rate branch uses.
						items1.hr = heartResults.hrv
						healthCode = HealthDataType.HRV.code
						realtimeTime = items1.time
						realtimeValue = items1.hr.toDouble()
						resultList9.add(heartResults)
						items.add(items1)
					}

					syncBean.setHrPartData(items)
				}
			}

			for (callback in callbacks) {
				// A listener whose wrapped callback is a SyncCallbackMarker receives only the last
				// record as HealthRealtimeValue, and only when a record set healthCode. All other
				// listeners, and every listener when healthCode is 0, receive the full syncBean.
				if (healthCode != 0 && callback.getCallback() is SyncCallbackMarker) {
					callback.onResult(HealthRealtimeValue(healthCode, realtimeTime, realtimeValue, realtimeValue2))
					continue
				}
				callback.onResult(syncBean)
			}
		}

		@JvmStatic
		fun analysisRecordStatus(bytes: ByteArray): RecordStatusBean? {
			// Returns null for payloads under 20 bytes instead of calling callbacks. handleFrame
			// then delivers nothing for that frame.
			if (bytes.size < 20) {
				XjLogger.write(
					XjLogger.defaultTag,
					"BleResultHelper",
					"BLE_KEY_RECORD_STATUS short frame length=${bytes.size}"
				)
				return null
			}
			val status = Byte2Int(bytes[3])
			// The capacities are big-endian uint32 values at offsets 12 and 16. With at least 20
			// bytes, readUInt32 never hits its out-of-range 0 for these offsets.
			val totalCapacity = readUInt32(12, bytes)
			val remainingCapacity = readUInt32(16, bytes)
			val isRecording = status == 1
			var startTime = 0L
			val duration: Long
			// Start time and duration are read only while status equals 1. Any other status
			// reports startTime 0 and duration 0, whatever the bytes hold.
			if (isRecording) {
				val jlTs = readUInt32(4, bytes)
				// A device time of 0 stays 0 instead of being converted, so an absent start time
				// does not turn into a date in 1999 or 2000.
				if (jlTs > 0) {
					startTime = jlTs + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
				}
				duration = readUInt32(8, bytes)
			} else {
				duration = 0L
			}
			XjLogger.write(
				XjLogger.defaultTag,
				"BleResultHelper",
				"BLE_KEY_RECORD_STATUS status=$status isRecording=${isRecording} startTime=$startTime duration=$duration totalCapacity=$totalCapacity remainingCapacity=$remainingCapacity"
			)
			Log.e("RWSDK", "BLE_KEY_RECORD_STATUS totalCapacity=$totalCapacity remainingCapacity=$remainingCapacity")
			val result = RecordStatusBean()
			result.setStatus(status)
			result.setRecording(isRecording)
			result.setStartTime(startTime)
			result.setDuration(duration)
			result.setTotalCapacity(totalCapacity)
			result.setRemainingCapacity(remainingCapacity)
			return result
		}

		//蓝牙同步记步
		@JvmStatic
		fun analysisJLSyncToDayStep(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Payloads under 19 bytes deliver an empty list instead of onFail.
			val list = ArrayList<StepSyncBean>(1)
			// 头(3) + 时间(4) + 1字节 + 今日步数/卡路里/距离(11) = 19字节
			if (bytes.size < 19) {
				Log.e("RWSDK", "TodayStep data too short len=${bytes.size}")
				for (callback in callbacks) {
					callback.onResult(list)
				}
				return
			}

			val result = StepSyncBean()
			// Uses the interval from the stored function menu, or 60 when analysisDeviceSupportV2
			// has not stored a menu yet.
			result.setActivityDataInterval(RingBleDataManager.functionMenu?.activityDataInterval ?: 60)

			// 1. 读取时间戳 (bytes 3-6)
			val timeBytes = ByteArray(4)
			System.arraycopy(bytes, 3, timeBytes, 0, 4)
			try {
				val time = bytes2long(timeBytes) + 946684800L -
						TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
				result.setTime(time)

				val date = (time * 1000)

				val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
				var dddate: String? = null
				try {
					dddate = format.format(date)
				} catch (e: Exception) {
					XjLogger.write(XjLogger.bluetoothTag, date.toString() + " date translate error " + e.message)
				}
				result.setDate(dddate)

				val formatHour = SimpleDateFormat("HH", Locale.ENGLISH)
				var hhhhh: String? = null
				try {
					hhhhh = formatHour.format(date)
				} catch (e: Exception) {
					XjLogger.write(XjLogger.bluetoothTag, date.toString() + " date translate error " + e.message)
				}
				result.setHour(hhhhh)
			} catch (e: Exception) {
				e.printStackTrace()
			}

			// 2. 读取今日总汇总 (bytes 8-18)
			result.setTotalSteps(bytes2Int(bytes, 8, 10))
			// Calorie is divided by 10 and distance by 10000 with integer division, matching the
			// per-record scaling below.
			result.setTotalCalorie(bytes2Int(bytes, 11, 14) / 10)
			result.setTotalDistance(bytes2Int(bytes, 15, 18) / 10000)

			Log.e(
				"RWSDK", "TodayStep total date=${result.getDate()} steps=${result.getTotalSteps()}" +
						" cal=${result.getTotalCalorie()} dist=${result.getTotalDistance()}"
			)

			val items = ArrayList<StepItemBean>(1)
			// The Calendar uses the default zone, so hour and minute come out as the device clock
			// digits, as in the date formatting above.
			val calendar = Calendar.getInstance()
			val activityDataInterval = result.getActivityDataInterval()
			var idx = 19
			while (idx + 16 <= bytes.size) {
				val item = StepItemBean()
				// Reuses the timeBytes buffer from the header time, since each record copies its
				// own four bytes into it.
				System.arraycopy(bytes, idx, timeBytes, 0, 4)
				try {
					val stamp = bytes2long(timeBytes) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
					val date = stamp * 1000
					calendar.timeInMillis = date
					// 当天分钟数按上报间隔折算成序号
					val index = (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) / activityDataInterval
					item.setTimestamp(stamp)
					item.setIndex(index)
					Log.e("RWSDK", "TodayStep item index=$index timestamp=$stamp")
				} catch (e: Exception) {
					e.printStackTrace()
				}

				item.setSteps(bytes2Int(bytes, idx + 5, idx + 7))
				item.setCalorie(bytes2Int(bytes, idx + 8, idx + 11) / 10)
				item.setDistance(bytes2Int(bytes, idx + 12, idx + 15) / 10000)
				idx += 16

				items.add(item)
			}
			if (idx < bytes.size) {
				Log.e("RWSDK", "TodayStep ignore tail len=${bytes.size - idx}")
			}

			// Items are sorted by timestamp because record order in the payload is not relied on.
			items.sortBy { it.timestamp }
			result.setItemCount(items.size)
			result.setItems(items)
			// The day summary is delivered only when at least one per-interval item was parsed. A
			// frame with totals but no items yields an empty list.
			if (items.size > 0) {
				list.add(result)
			}

			for (callback in callbacks) {
				callback.onResult(list)
			}
		}

		@JvmStatic
		fun analysisFirmware(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Payloads under 6 bytes cannot hold the three version bytes and are reported as
			// onFail(516, 2001).
			if (bytes.size < 6) {
				for (callback in callbacks) {
					callback.onFail(516, 2001)
				}
				return
			}
			val result = FirmVersionBean()
			try {
				// Builds the version from bytes 3-5 joined by dots, so 1, 2, 3 become "1.2.3". The
				// substring drops the trailing dot.
				val deviceNo = StringBuilder()
				for (i in 3..5) {
					deviceNo.append(Byte2Int(bytes[i]))
					deviceNo.append(".")
				}
				result.setDeviceNo(deviceNo.substring(0, deviceNo.length - 1))

				// Screen type, size and model are read only when the payload is longer than 18
				// bytes. Shorter payloads get screen type 0 and 240 by 284, and no model or UI
				// version is set.
				if (bytes.size > 18) {
					val tScreenType = Byte2Int(bytes[6])
					// 屏幕宽高为小端16位
					val tScreenWidth = (bytes[7].toInt() and 0xff) + ((bytes[8].toInt() and 0xff) shl 8)
					val tScreenHeight = (bytes[9].toInt() and 0xff) + ((bytes[10].toInt() and 0xff) shl 8)
					val modelByte = ByteArray(8)
					System.arraycopy(bytes, 11, modelByte, 0, 8)
					// The 8 model bytes are decoded with the platform default charset, including
					// any padding bytes.
					val tDeviceModel = String(modelByte)
					var tUIVersion = "1.0.0"

					// The UI version is read from bytes 20-22 only when they exist. Otherwise it
					// stays "1.0.0".
					if (bytes.size > 22) {
						val uiVersion = StringBuilder()
						for (i in 20..22) {
							uiVersion.append(Byte2Int(bytes[i]))
							uiVersion.append(".")
						}
						tUIVersion = uiVersion.substring(0, uiVersion.length - 1)
					}

					result.setUiVersion(tUIVersion)
					Log.e(
						"RWSDK", "tScreenType $tScreenType tScreenWidth $tScreenWidth " +
								"tScreenHeight $tScreenHeight tDeviceModel $tDeviceModel UIVersion ${result.uiVersion}"
					)
					result.setDeviceClazz(tDeviceModel)
					result.setScreenType(tScreenType)
					result.setScreenWidth(tScreenWidth)
					result.setScreenHeight(tScreenHeight)
				} else {
					result.setScreenType(0)
					result.setScreenWidth(240)
					result.setScreenHeight(284)
				}
			} catch (e: Exception) {
				// Any exception inside the block is logged, and the partly filled bean is still
				// delivered below.
				e.printStackTrace()
				XjLogger.write(XjLogger.defaultTag, "BleResultHelper", "analysisFirmware " + e.message)
			}
			for (callback in callbacks) {
				callback.onResult(result)
			}
		}

		@JvmStatic
		fun analysisMeasureUnit(
			bytes: ByteArray?,
			callbacks: ArrayList<ResultCallback<Any>>,
		) {
			// A null or headerless reply is reported as onFail(529, 4), so a read never completes
			// silently.
			if (bytes == null || bytes.size < 4) {
				XjLogger.write(
					XjLogger.defaultTag,
					"BleResultHelper",
					"BLE_KEY_UNIT read response missing unit value"
				)
				for (callback in callbacks) {
					callback.onFail(529, 4)
				}
				return
			}
			require(bytes.size >= 4) { "Measure unit payload requires 4 bytes" }
			// The unit code is delivered as a raw Int without mapping.
			val unit = Byte2Int(bytes[3])
			for (callback in callbacks) {
				callback.onResult(unit)
			}
		}

		@JvmStatic
		fun analysisScreenStatus(bytes: ByteArray?, callbacks: ArrayList<ResultCallback<Any>>) {
			// A null or headerless reply is reported as onFail(645, 4).
			if (bytes == null || bytes.size < 4) {
				XjLogger.write(
					XjLogger.defaultTag,
					"BleResultHelper",
					"BLE_KEY_SCREEN_CONTROL read response missing state value"
				)
				for (callback in callbacks) {
					callback.onFail(645, 4)
				}
				return
			}
			require(bytes.size >= 4) { "Screen status payload requires 4 bytes" }
			// Only a byte value of exactly 1 counts as on. Every other value, 2 included, reports
			// false.
			val isOn = Byte2Int(bytes[3]) == 1
			for (callback in callbacks) {
				callback.onResult(isOn)
			}
		}

		@JvmStatic
		fun analysisSensorRaw(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val result = SensorRawDataBean()
			// A payload without a type byte still delivers an empty bean rather than onFail.
			if (bytes.size <= 3) {
				for (callback in callbacks) {
					callback.onResult(result)
				}
				return
			}

			val type = Byte2Int(bytes[3])
			result.setType(type)
			var offset = 4
			// Each type defines its own sample size, and each loop stops when a whole sample no
			// longer fits. Trailing partial bytes are ignored. For example, type 2 with 13 data
			// bytes yields two x/y/z triples and drops 1 byte. An unknown type delivers a bean
			// with only the type set.
			when (type) {
				0 -> {
					if (offset + 4 <= bytes.size) {
						try {
							// The mask keeps the 32-bit value unsigned before the 2000-epoch and
							// zone conversion. Type 0 carries only this timestamp.
							result.setTimestamp(
								(bytesLE2Int32(bytes, offset).toLong() and 0xffffffffL) + 946684800L -
										TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
							)
						} catch (e: Exception) {
							e.printStackTrace()
						}
					}
				}
				1 -> {
					val ppgDataList = ArrayList<Int>()
					while (offset + 4 <= bytes.size) {
						ppgDataList.add(bytesLE2Int32(bytes, offset))
						offset += 4
					}
					result.setPpgDataList(ppgDataList)
				}
				2 -> {
					val accDataList = ArrayList<SensorRawDataBean.AccRawItem>()
					while (offset + 6 <= bytes.size) {
						val x = bytesLE2Int16(bytes, offset)
						val y = bytesLE2Int16(bytes, offset + 2)
						val z = bytesLE2Int16(bytes, offset + 4)
						offset += 6
						accDataList.add(SensorRawDataBean.AccRawItem(x.toInt(), y.toInt(), z.toInt()))
					}
					result.setAccDataList(accDataList)
				}
				3 -> {
					val ppgRedDataList = ArrayList<Int>()
					while (offset + 4 <= bytes.size) {
						ppgRedDataList.add(bytesLE2Int32(bytes, offset))
						offset += 4
					}
					result.setPpgRedDataList(ppgRedDataList)
				}
				4 -> {
					val irDataList = ArrayList<Int>()
					while (offset + 4 <= bytes.size) {
						irDataList.add(bytesLE2Int32(bytes, offset))
						offset += 4
					}
					result.setIrDataList(irDataList)
				}
				5 -> {
					val sleepDataList = ArrayList<LongArray>()
					while (offset + 5 <= bytes.size) {
						// Sleep samples are 5 bytes: a four-byte time converted like the others,
						// then one value byte at valueIndex.
						val time = (bytesLE2Int32(bytes, offset).toLong() and 0xffffffffL) + 946684800L -
								TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
						val valueIndex = offset + 4
						offset += 5
						sleepDataList.add(longArrayOf(time, Byte2Int(bytes[valueIndex]).toLong()))
					}
					result.setSleepDataList(sleepDataList)
				}
			}

			for (callback in callbacks) {
				callback.onResult(result)
			}
		}

		@JvmStatic
		fun analysisMuslimAlarmWakeup(
			bytes: ByteArray,
			callbacks: ArrayList<ResultCallback<Any>>,
		) {
			// Parses 5-byte records into maps with the keys time and wakeup. The time key is
			// missing when conversion throws. A trailing fragment under four bytes makes arraycopy
			// throw.
			val result = MuslimAlarmWakeupBean()
			val list = ArrayList<HashMap<String, Long>>(1)
			var i = 3
			while (i < bytes.size) {
				val dd: HashMap<String, Long> = HashMap()
				val byTime = ByteArray(4)
				System.arraycopy(bytes, i, byTime, 0, 4)
				try {
					dd["time"] = bytes2long(byTime) + 946684800L -
							TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
				} catch (mE: Exception) {
					mE.printStackTrace()
				}

				dd["wakeup"] = Byte2Int(bytes[i + 4]).toLong()
				i += 5
				list.add(dd)
			}

			result.setList(list)

			for (callback in callbacks) {
				callback.onResult(result)
			}
		}

		@JvmStatic
		fun analysisMuslimGoal(bytes: ByteArray?, callbacks: ArrayList<ResultCallback<Any>>) {
			// require throws IllegalArgumentException for null or under 7 bytes. handleFrame
			// catches it and reports onFail.
			require(!(bytes == null || bytes.size < 7)) { "Muslim goal payload requires at least 7 bytes" }
			val result = MuslimGoalModeBean()
			result.setMuslimGoal(bytes2Int(bytes, 3, 6))
			// The mode byte is optional. An exactly 7-byte payload reports mode 0.
			result.setMuslimMode(if (bytes.size > 7) Byte2Int(bytes[7]) else 0)
			for (callback in callbacks) {
				callback.onResult(result)
			}
		}

		@JvmStatic
		fun analysisDeviceChallenge(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Payloads under 35 bytes are logged and dropped with no callback. Bytes 3 to 34 hold
			// the 32 challenge bytes.
			if (bytes.size < 35) {
				XjLogger.write(
					XjLogger.defaultTag,
					"BleResultHelper",
					"BLE_KEY_DEVICE_CHALLENGE short frame length=${bytes.size}"
				)
				return
			}
			// The range end is exclusive, so the copy holds exactly the 32 bytes at indices 3 to
			// 34.
			val challenge = bytes.copyOfRange(3, 35)
			// 转为小写十六进制字符串
			val sb = StringBuilder(challenge.size * 2)
			for (value in challenge) {
				// Each byte becomes two lowercase digits, high nibble first, so 32 bytes always
				// give 64 characters. For example, 0x0A becomes "0a".
				sb.append("0123456789abcdef"[(value.toInt() and 0xff) ushr 4])
					.append("0123456789abcdef"[value.toInt() and 0xf])
			}
			val blockB = sb.toString()
			XjLogger.write(XjLogger.defaultTag, "BleResultHelper", "BLE_KEY_DEVICE_CHALLENGE response=${blockB}")
			for (callback in callbacks) {
				callback.onResult(blockB)
			}
		}

		@JvmStatic
		fun analysisWorkoutControl(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Payloads under 5 bytes are reported as onFail(1540, 2001).
			if (bytes.size < 5) {
				for (callback in callbacks) {
					callback.onFail(1540, 2001)
				}
				return
			}
			val result = NewSportBean()
			val type = Byte2Int(bytes[3])
			val status = Byte2Int(bytes[4])
			// Type and status bytes are mapped through fromValue. What those enums return for
			// unknown values is decided in their own code.
			result.setSportType(BleActivityMode.fromValue(type))
			result.setStatus(WorkoutControlType.fromValue(status))
			for (callback in callbacks) {
				callback.onResult(result)
			}
		}

		@JvmStatic
		fun analysisWorkoutControlRead(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// The failure uses 394241, the same code handleFrame used to look these callbacks up
			// for a read.
			if (bytes.size < 5) {
				for (callback in callbacks) {
					callback.onFail(394241, 2001)
				}
				return
			}
			val result = NewSportBean()
			val type = Byte2Int(bytes[3])
			val status = Byte2Int(bytes[4])
			result.setSportType(BleActivityMode.fromValue(type))
			result.setStatus(WorkoutControlType.fromValue(status))
			for (callback in callbacks) {
				// Read replies go only to SportGetControlCallback listeners. Other listeners under
				// 394241 get nothing.
				if (callback is SportGetControlCallback) {
					callback.onResult(result)
				}
			}
		}

		@JvmStatic
		fun analysisTakePhoto(bytes: ByteArray, list: ArrayList<ResultCallback<Any>>) {
			// The log line is written once per callback, so with no listeners nothing is logged.
			// Only 4-byte replies deliver their last byte, and longer replies are filtered out.
			for (callback in list) {
				Log.e("RWSDK", "analysisJLTakePhoto ${bytesToHexString(bytes)}")
				if (bytes.size == 4) {
					callback.onResult(Byte2Int(bytes[bytes.size - 1]))
				} else {
					Log.e("RWSDK", "analysisJLTakePhoto 过滤5个字节回复的")
				}
			}
		}

		@JvmStatic
		fun analysisLEDLevel(
			bytes: ByteArray,
			callbacks: ArrayList<ResultCallback<Any>>,
		) {
			// Byte 3 equal to 1 means open, and byte 4 is the level. A payload under 5 bytes
			// throws, and handleFrame turns that into onFail.
			Log.e("RWSDK", "analysisRingLedLevel ${bytes.size}")
			val bean = BrightScreenLedBean()
			bean.setOpen(Byte2Int(bytes[3]) == 1)
			bean.setLcdLevel(Byte2Int(bytes[4]))
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisJLSportResult(
			bytes: ByteArray?,
			results: ArrayList<ResultCallback<Any>>,
		) {
			// Null or under 10 bytes is reported as onFail(1308, 201) before any parsing.
			if (bytes == null || bytes.size < 10) {
				for (callback in results) {
					callback.onFail(1308, 201)
				}
				return
			}

			// The 2000-epoch and zone shift is computed once and added to every start and end time
			// in the frame.
			val jlTime2Timestamp = 946684800L - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L

			val sportResultBeans = ArrayList<SportResultBean>()
			try {
				val byTime = ByteArray(4)
				val byHR = ByteArray(2)
				var i = 0x03
				// Each record has a 58-byte fixed part followed by marker sections. The guard only
				// checks i + 40, so a record cut short after that throws in arraycopy. The catch
				// below then replaces the whole result with onFail.
				while (i < bytes.size && i + 40 <= bytes.size) {
					val sportResultItem = SportResultBean()

					System.arraycopy(bytes, i, byTime, 0, 4)
					sportResultItem.startTime = bytes2long(byTime) + jlTime2Timestamp
					System.arraycopy(bytes, i + 4, byTime, 0, 4)
					sportResultItem.endTime = bytes2long(byTime) + jlTime2Timestamp
					System.arraycopy(bytes, i + 8, byHR, 0, 2)
					sportResultItem.exerciseTime = bytesToInt(byHR)
					System.arraycopy(bytes, i + 10, byHR, 0, 2)
					sportResultItem.height = bytesToInt(byHR)
					System.arraycopy(bytes, i + 12, byHR, 0, 2)
					sportResultItem.barometricPressure = bytesToInt(byHR)
					sportResultItem.cadence = Byte2Int(bytes[i + 14])
					sportResultItem.workModel = Byte2Int(bytes[i + 15])
					System.arraycopy(bytes, i + 16, byTime, 0, 4)
					sportResultItem.step = bytes2long(byTime)
					System.arraycopy(bytes, i + 20, byTime, 0, 4)
					sportResultItem.distance = bytes2long(byTime)
					System.arraycopy(bytes, i + 24, byTime, 0, 4)
					sportResultItem.calorie = bytes2long(byTime)
					System.arraycopy(bytes, i + 28, byTime, 0, 4)
					// 速度为小端 float
					val f = (byTime[0].toInt() and 0xff) or ((byTime[1].toInt() and 0xff) shl 8) or
							((byTime[2].toInt() and 0xff) shl 16) or ((byTime[3].toInt() and 0xff) shl 24)
					// Worked example: bytes 00 00 20 41 assemble to 0x41200000, which
					// intBitsToFloat reads as 10.0.
					sportResultItem.speed = java.lang.Float.intBitsToFloat(f)
					System.arraycopy(bytes, i + 32, byTime, 0, 4)
					sportResultItem.pace = bytesToUnsignedInt(byTime)
					sportResultItem.averageHr = Byte2Int(bytes[i + 36])
					sportResultItem.maxHr = Byte2Int(bytes[i + 37])
					sportResultItem.minHr = Byte2Int(bytes[i + 38])
					sportResultItem.viewType = Byte2Int(bytes[i + 39])
					System.arraycopy(bytes, i + 40, byHR, 0, 2)
					sportResultItem.maxCadence = bytesToInt(byHR)
					System.arraycopy(bytes, i + 42, byHR, 0, 2)
					sportResultItem.minCadence = bytesToInt(byHR)
					System.arraycopy(bytes, i + 44, byTime, 0, 4)
					sportResultItem.maxPace = bytesToUnsignedInt(byTime)
					System.arraycopy(bytes, i + 48, byTime, 0, 4)
					sportResultItem.minPace = bytesToUnsignedInt(byTime)
					System.arraycopy(bytes, i + 56, byHR, 0, 2)
					// Bytes i+52..i+55 are not read. The two bytes at i+56 give the number of
					// heart-rate bytes the 0xFFFFFFFF section may carry.
					val hrCount = bytesToInt(byHR)
					sportResultItem.setHrCount(hrCount)
					i += 58

					// 变长段：4字节标记后跟数据，0xFFFFFFFF 为心率，0xFFFFFFEE 为每公里配速
					while (true) {
						// Each pass reads a four-byte marker. The compared values -1 and -18 are
						// the two marker patterns read as signed Int. Any other marker ends this
						// record's sections and leaves i on it, so the outer loop starts the next
						// record there.
						var next = i + 4
						if (next > bytes.size) {
							break
						}
						System.arraycopy(bytes, i, byTime, 0, 4)
						val marker = bytesToUnsignedInt(byTime)
						Log.e("RWSDK", String.format("marker %X", marker))
						if (marker != -1) {
							if (marker != -18) {
								break
							}
							// The pace section takes every remaining 2-byte value up to the end of
							// the payload. After it, no bytes are left for another record, so the
							// next marker check breaks.
							val paceList = StringBuilder()
							while (true) {
								val end = next + 2
								if (end > bytes.size) {
									break
								}
								val value = bytesLE2Int16(bytes, next).toInt() and 0xffff
								if (paceList.isNotEmpty()) {
									paceList.append(',')
								}
								paceList.append(value)
								next = end
							}
							if (paceList.isNotEmpty()) {
								sportResultItem.setPacePerKmList(paceList.toString())
								Log.e("RWSDK", "setPacePerKmList $paceList")
							}
						} else if (hrCount > 0 && next + hrCount <= bytes.size) {
							// For example, an hrCount of 3 with bytes 0x48, 0x4B and 0x50 gives
							// "72,75,80". deleteCharAt removes the trailing comma.
							val sb = StringBuilder(hrCount * 3)
							for (idx in 0 until hrCount) {
								sb.append(Byte2Int(bytes[next])).append(',')
								next++
							}
							sb.deleteCharAt(sb.length - 1)
							sportResultItem.setNewSportHrs(sb.toString())
							Log.e("RWSDK", "setNewSportHrs $sb")
						}
						i = next
					}
					sportResultBeans.add(sportResultItem)
				}
				// Callbacks get the list only after every record parsed without an exception. A
				// failure anywhere delivers onFail instead of a partial list.
				for (callback in results) {
					callback.onResult(sportResultBeans)
				}
			} catch (e: Exception) {
				e.printStackTrace()
				for (callback in results) {
					callback.onFail(1308, 201)
				}
			}
		}

		@JvmStatic
		fun parseDurationNums(bytes: ByteArray?, bean: HealthMonitorBean) {
			// Byte 9 holds a count, and that many bytes from offset 10 are joined with "_". For
			// example, a count of 2 with bytes 30 and 60 gives "30_60".
			var durationNums: String? = null
			if (bytes != null && bytes.size > 9) {
				val count = Byte2Int(bytes[9])
				if (count > 0) {
					val end = count + 10
					if (bytes.size >= end) {
						val joiner = StringJoiner("_")
						for (i in 10 until end) {
							joiner.add(Byte2Int(bytes[i]).toString())
						}
						durationNums = joiner.toString()
					}
				}
			}
			// When the count is 0 or the bytes run short, the bean keeps whatever durationNums the
			// caller set before.
			if (durationNums != null) {
				bean.setDurationNums(durationNums)
			}
		}

		@JvmStatic
		fun analysisJLMuslimResetMode(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Byte 3 is passed through unchanged. A payload under 4 bytes throws, and handleFrame
			// turns that into onFail.
			val mode = Byte2Int(bytes[3])
			Log.e("RWSDK", "analysisJLSettingMuslimCountResetMode $mode")
			for (callback in callbacks) {
				callback.onResult(mode)
			}
		}

		@JvmStatic
		fun analysisJLMuslimSwitch(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val open = Byte2Int(bytes[3])
			Log.e("RWSDK", "analysisJLSettingMuslimCountSwitch $open")
			for (callback in callbacks) {
				callback.onResult(open)
			}
		}

		@JvmStatic
		fun analysisJLHealthStress(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val repeats = IntArray(7)
			Log.e("RWSDK", "analysisJLSettingStress")
			// Starts from a default of "60", which parseDurationNums may replace. The repeat array
			// stays all zeros because no repeat bits are read.
			val bean = HealthMonitorBean()
			bean.setDurationNums("60")
			// The comparison is on the signed byte, so 0x80 to 0xFF read as not open.
			bean.setOpen(bytes[3] > 0)
			bean.setRepeatModel(repeats)
			bean.setStartHour(Byte2Int(bytes[4]))
			bean.setStartMin(Byte2Int(bytes[5]))
			bean.setEndHour(Byte2Int(bytes[6]))
			bean.setEndMin(Byte2Int(bytes[7]))
			bean.setRemindDuration(Byte2Int(bytes[8]))
			parseDurationNums(bytes, bean)
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisJLHealthMonitorSimple(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val repeats = IntArray(7)
			// Unlike the other health settings parsers, this one sets no durationNums default and
			// does not call parseDurationNums.
			val bean = HealthMonitorBean()
			bean.setOpen(bytes[3] > 0)
			bean.setRepeatModel(repeats)
			bean.setStartHour(Byte2Int(bytes[4]))
			bean.setStartMin(Byte2Int(bytes[5]))
			bean.setEndHour(Byte2Int(bytes[6]))
			bean.setEndMin(Byte2Int(bytes[7]))
			bean.setRemindDuration(Byte2Int(bytes[8]))
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisHealthMonitorDefault(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val bean = HealthMonitorBean()
			// The default here is "30_60", and open requires byte 3 to be exactly 1 rather than
			// merely positive.
			bean.setDurationNums("30_60")
			bean.setOpen(bytes[3].toInt() == 1)
			bean.setStartHour(Byte2Int(bytes[4]))
			bean.setStartMin(Byte2Int(bytes[5]))
			bean.setEndHour(Byte2Int(bytes[6]))
			bean.setEndMin(Byte2Int(bytes[7]))
			bean.setRemindDuration(Byte2Int(bytes[8]))
			parseDurationNums(bytes, bean)
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisJLVibrationInterval(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// The mask turns the signed 16-bit result into 0..65535, so a stored -1 reads as
			// 65535.
			val interval = bytesLE2Int16(bytes, 3).toInt() and 0xffff
			Log.e("RWSDK", "analysisJLVibrationInterval ${interval}ms")
			for (callback in callbacks) {
				callback.onResult(interval)
			}
		}

		@JvmStatic
		fun analysisBtName(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val bean = BtNameBean()
			// The length byte is stored but not used to bound the name. Every byte from offset 4
			// to the end is decoded as UTF-8, including any padding.
			bean.setNameLen(Byte2Int(bytes[3]))
			val name = bytes2StringUTF8(bytes.copyOfRange(4, bytes.size))
			bean.setBtName(name)
			Log.e("RWSDK", "analysisRingBtName $name")
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisPower(bytes: ByteArray): PowerBean {
			val bean = PowerBean()
			// Each field is set only when its bytes exist, so short payloads return a partly
			// filled bean instead of throwing.
			if (bytes.size > 3) {
				bean.setPower(Byte2Int(bytes[3]))
			}
			if (bytes.size > 5) {
				bean.setVoltage(bytesToInt(byteArrayOf(bytes[4], bytes[5])))
			}
			if (bytes.size > 6) {
				bean.setPowerStatus(Byte2Int(bytes[6]))
			}
			return bean
		}

		@JvmStatic
		fun analysisBrightScreenTime(advanceIndex: Int, callbacks: ArrayList<ResultCallback<Any>>, bytes: ByteArray) {
			val bean = BrightScreenTimeBean()
			bean.setTimeSecond(Byte2Int(bytes[3]))
			// advanceIndex tells the two callers apart: handleFrame passes 0 for key 520 and 1 for
			// key 626.
			bean.setAdvanceIndex(advanceIndex)
			if (bytes.size > 4) {
				// 0xFF 标记后为开关及起止时间，否则为时长列表
				if (bytes.size > 5 && (bytes[5].toInt() and 0xff) == 255) {
					val open = bytes[6].toInt() and 0xff
					val startHour = bytes[7].toInt() and 0xff
					val startMin = bytes[8].toInt() and 0xff
					val endHour = bytes[9].toInt() and 0xff
					val endMin = bytes[10].toInt() and 0xff
					bean.setOpen(open == 1)
					bean.setStartHour(startHour)
					bean.setStartMin(startMin)
					bean.setEndHour(endHour)
					bean.setEndMin(endMin)
				} else {
					val values = ArrayList<String>()
					for (i in 4 until bytes.size) {
						values.add("" + (bytes[i].toInt() and 0xff))
					}
					val joiner = StringJoiner("_")
					for (value in values) {
						joiner.add(value)
					}
					bean.setDurationNums(joiner.toString())
				}
			}
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		// 大端读取无符号32位，越界返回0
		@JvmStatic
		fun readUInt32(offset: Int, bytes: ByteArray): Long {
			// Returns 0 when any of the four bytes is out of range, so a missing field cannot be
			// told apart from a real zero. Worked value: 00 00 01 00 reads as 256.
			if (offset + 3 >= bytes.size) return 0L
			return ((bytes[offset].toLong() and 0xFF) shl 24) or
					((bytes[offset + 1].toLong() and 0xFF) shl 16) or
					((bytes[offset + 2].toLong() and 0xFF) shl 8) or
					(bytes[offset + 3].toLong() and 0xFF)
		}

		@JvmStatic
		fun analysisAlarmRemainder(protocolFlag: Int, callbacks: ArrayList<ResultCallback<Any>>, bytes: ByteArray) {
			Log.e(
				"RWSDK",
				"BLE_KEY_ALARM response received: protocolFlag=" + protocolFlag + ", keyFlag=" +
						(if (bytes.size > 2) String.format("0x%02X", bytes[2].toInt() and 0xff) else "missing") +
						", payloadLength=" + bytes.size
			)
			// Byte 2 equal to 48 marks a delete reply, which carries only the deleted id in byte
			// 3. Any other flag value is parsed as a run of 28-byte alarm records.
			val list = ArrayList<AlarmRemainderBean>()
			if (bytes[2].toInt() == 48) {
				val bean = AlarmRemainderBean()
				bean.setAlarmId(Byte2Int(bytes[3]))
				bean.setDelete(true)
				list.add(bean)
			} else {
				var i = 3
				while (i < bytes.size) {
					val bean = AlarmRemainderBean()
					bean.setAlarmId(Byte2Int(bytes[i]))
					bean.setDelete(false)
					val repeats = IntArray(7)
					// The repeat byte's bit array is rotated: bits[6] goes to repeats[0] and
					// bits[0]..bits[5] go to repeats[1..6]. bits[7] becomes the open flag.
					val bits = byteToBitOfArray(bytes[i + 1])
					repeats[0] = bits[6].toInt()
					repeats[1] = bits[0].toInt()
					repeats[2] = bits[1].toInt()
					repeats[3] = bits[2].toInt()
					repeats[4] = bits[3].toInt()
					repeats[5] = bits[4].toInt()
					repeats[6] = bits[5].toInt()
					bean.setOpen(getBool(bits[7], 0))
					bean.setRepeatModel(repeats)
					// Bytes i+2..i+4 are not read. Hour and minute are at i+5 and i+6, then a
					// 21-byte UTF-8 tag, filling the 28-byte record. A trailing partial record
					// makes arraycopy throw.
					bean.setStartHour(Byte2Int(bytes[i + 5]))
					bean.setStartMin(Byte2Int(bytes[i + 6]))
					val tagBytes = ByteArray(21)
					System.arraycopy(bytes, i + 7, tagBytes, 0, 21)
					bean.setAlarmTag(bytes2StringUTF8(tagBytes))
					// The edit flag is set only when protocolFlag is 1 and the key flag byte is 0.
					if (protocolFlag == 1 && bytes[2].toInt() == 0) {
						bean.setEdit(true)
					}
					i += 28
					list.add(bean)
				}
			}
			Log.e("RWSDK", "BLE_KEY_ALARM response parsed: alarmCount=" + list.size + ", empty=" + list.isEmpty())
			for (callback in callbacks) {
				// Each delivery is wrapped on its own, so one listener throwing does not stop the
				// rest from getting the list.
				try {
					callback.onResult(list)
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
		}

		@JvmStatic
		fun analysisJLAlarmVibrationDuration(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Byte 3 is delivered as the duration with no scaling.
			val duration = Byte2Int(bytes[3])
			Log.e("RWSDK", "analysisJLAlarmVibrationDuration $duration")
			for (callback in callbacks) {
				callback.onResult(duration)
			}
		}

		@JvmStatic
		fun analysisJLBindInfo(bytes: ByteArray, resultCallbacks: ArrayList<ResultCallback<Any>>) {
			Log.e("RWSDK", "analysisJLBindInfo")
			val bean = BindInfoBean()
			// 绑定状态
			bean.setBindStatus(Byte2Int(bytes[3]))
			if (bytes.size > 8) {
				// Fields after byte 8 are separated by zero bytes. The first loop records the
				// start after the 4th zero as the model start and the start after the 5th zero as
				// the name start.
				val mm = ByteArray(bytes.size - 8)
				System.arraycopy(bytes, 8, mm, 0, mm.size)

				// 以0分隔的字段：第4个0之后为型号，第5个0之后为设备名称
				var index = 0
				var count = 0
				var startIndex = 0
				var startIndex2 = 0
				while (true) {
					if (index >= mm.size) {
						// If the data runs out before the 5th zero, startIndex drops to 0. The
						// model array size below then goes negative and throws, and handleFrame
						// turns that into onFail.
						startIndex = 0
						break
					}
					if (count == 0) {
						val da1 = mm[index]
						val da2 = mm[index + 1]
					}
					if (mm[index].toInt() == 0) {
						count++
					}
					if (count == 4 && startIndex2 == 0) {
						startIndex2 = index + 1
					}
					if (count == 5) {
						startIndex = index + 1
						break
					}
					index++
				}
				var endIndex: Int
				// Scans on until the 6th zero. At the break, endIndex is that zero's position and
				// index is the byte just before it. The fixed fields below are addressed relative
				// to that index.
				while (true) {
					endIndex = index + 1
					if (endIndex >= mm.size) {
						break
					}
					if (mm[endIndex].toInt() == 0) {
						count++
					}
					if (count == 6) {
						break
					}
					index = endIndex
				}
				Log.e("RWSDK", "startIndex $startIndex startIndex2 $startIndex2")
				// 设备型号
				val tDeviceModelBytes = ByteArray(startIndex - 1 - startIndex2)
				System.arraycopy(mm, startIndex2, tDeviceModelBytes, 0, tDeviceModelBytes.size)
				val tDeviceModel = String(tDeviceModelBytes)
				// 设备名称
				val deviceByte = ByteArray(endIndex - startIndex)
				System.arraycopy(mm, startIndex, deviceByte, 0, deviceByte.size)
				val deviceName = String(deviceByte)

				// The model is stored as the device class only when the name equals pxi, ignoring
				// case.
				if (deviceName.equals("pxi", ignoreCase = true)) {
					bean.setDeviceClazz(tDeviceModel)
				}
				Log.e("RWSDK", "deviceClazz $deviceName tDeviceModel $tDeviceModel device $deviceByte")

				// 蓝牙地址
				val tBtAddressByte = ByteArray(17)
				// The 17 address bytes start 6 past index and are decoded with the default
				// charset. The later flag bytes sit at fixed distances from the same index.
				System.arraycopy(mm, index + 6, tBtAddressByte, 0, 17)
				bean.setBtAddress(String(tBtAddressByte))

				bean.setBatteryNumDisable(mm[index + 24])
				bean.setAntiLostEnable(mm[index + 25])
				bean.setNewSleepAlgoEnable(mm[index + 26])
				bean.setDateFormatEnable(mm[index + 27])
				bean.setTemperatureUnitEnable(mm[index + 29])
				bean.setDrinkWaterEnable(mm[index + 30])
				bean.setSpo2DetectSetEnable(mm[index + 33])
				bean.setWashHandsEnable(mm[index + 34])
				bean.setWeather2Enable(mm[index + 53])
				bean.setIsMenstrualCycle(mm[index + 60])
				// The two trailing flags are optional and read only when mm is long enough. A
				// frame can carry both, just the first, or neither.
				var flagIndex = index + 62
				if (mm.size > flagIndex) {
					index += 63
					bean.setIsActivityDataStaticTran2(mm[flagIndex])
					flagIndex = index
				}
				if (mm.size > flagIndex) {
					bean.setIsBLESupport_Function_V2(mm[flagIndex])
				}
				// The health ring flag is set to 1 whatever the payload holds.
				bean.setIsHealthRing(1.toByte())
				Log.e(
					"RWSDK",
					" IsMenstrualCycle " + bean.getIsMenstrualCycle().toInt() + " weather2Enable " +
							bean.getWeather2Enable().toInt() + " tJLVaperPower " + bean.getIsVaperPowerData().toInt() +
							" tJLStress " + bean.getIsPressure().toInt() + " tJLStep " + bean.getIsStep().toInt() +
							" tActivity_Data_Static_Tran_2 " + bean.getIsActivityDataStaticTran2().toInt() +
							" tMID_BLE_SUPPORT_FUNCTION_V2 " + bean.getIsBLESupport_Function_V2().toInt() +
							" isHealthRing " + bean.getIsHealthRing().toInt()
				)
			}
			for (callback in resultCallbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisHealthMonitor(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val bean = HealthMonitorBean()
			bean.setDurationNums("60")
			// Under 4 bytes, no callback is called at all. From 4 to 8 bytes, the reads of bytes
			// 4-8 throw, and handleFrame reports onFail.
			if (bytes.size >= 4) {
				val repeats = IntArray(7)
				bean.setOpen(bytes[3] > 0)
				bean.setRepeatModel(repeats)
				bean.setStartHour(Byte2Int(bytes[4]))
				bean.setStartMin(Byte2Int(bytes[5]))
				bean.setEndHour(Byte2Int(bytes[6]))
				bean.setEndMin(Byte2Int(bytes[7]))
				bean.setRemindDuration(Byte2Int(bytes[8]))
				parseDurationNums(bytes, bean)
				for (callback in callbacks) {
					callback.onResult(bean)
				}
			}
		}

		@JvmStatic
		fun analysisBoReminder(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			Log.e("RWSDK", "analysisJLBoReminder")
			val bean = BoReminderBean()
			// open is a signed comparison, so byte values of 0x80 and above count as closed.
			bean.setOpen(bytes[3] > 0)
			bean.setRemindValue(Byte2Int(bytes[4]))
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisBrightScreen(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val bean = BrightScreenBean()
			bean.setOpen(getBool(bytes[3], 0))
			// With more than 4 bytes, bytes 4-7 must all exist. hasData tells listeners whether
			// the time window was present.
			if (bytes.size > 4) {
				bean.setStartHour(Byte2Int(bytes[4]))
				bean.setStartMin(Byte2Int(bytes[5]))
				bean.setEndHour(Byte2Int(bytes[6]))
				bean.setEndMin(Byte2Int(bytes[7]))
				bean.setHasData(true)
			} else {
				bean.setHasData(false)
			}
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisSwitchStatus(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val bean = SwitchStatusBean()
			// Under 7 bytes, a bean with default flags is delivered. Otherwise byte 6 holds the
			// first eight app flags, byte 5 the next eight, and byte 4 the third eight, bit 0
			// first. Bit 7 of byte 3 is the all switch.
			if (bytes.size >= 7) {
				val first = bytes[6]
				bean.setOther(getBool(first, 0))
				bean.setPhoneCall(getBool(first, 1))
				bean.setSms(getBool(first, 2))
				bean.setEmail(getBool(first, 3))
				bean.setSkype(getBool(first, 4))
				bean.setFacebook(getBool(first, 5))
				bean.setWhatsApp(getBool(first, 6))
				bean.setLine(getBool(first, 7))
				val second = bytes[5]
				bean.setInstagram(getBool(second, 0))
				bean.setKakaoTalk(getBool(second, 1))
				bean.setGmail(getBool(second, 2))
				bean.setTwitter(getBool(second, 3))
				bean.setLinkedin(getBool(second, 4))
				bean.setWeibo(getBool(second, 5))
				bean.setQQ(getBool(second, 6))
				bean.setWeChat(getBool(second, 7))
				val third = bytes[4]
				bean.setBand(getBool(third, 0))
				bean.setTelegram(getBool(third, 1))
				bean.setBetween(getBool(third, 2))
				bean.setNaverCafe(getBool(third, 3))
				bean.setYoutube(getBool(third, 4))
				bean.setNetFlix(getBool(third, 5))
				bean.setMax(getBool(third, 6))
				bean.setVk(getBool(third, 7))
				bean.setAll(getBool(bytes[3], 7))
			}
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisFactoryTest(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Under 8 bytes, nothing is delivered. Otherwise listeners get a two-element array of
			// the test mode and the four-byte result, and the result is 0 if conversion throws.
			if (bytes.size >= 8) {
				val testMode = Byte2Int(bytes[3])
				val resultBytes = ByteArray(4)
				System.arraycopy(bytes, 4, resultBytes, 0, 4)
				val testResult: Long = try {
					bytes2long(resultBytes)
				} catch (e: Exception) {
					e.printStackTrace()
					0L
				}
				Log.e("RWSDK", "analysisJLFactoryTest testMode=0x" + Integer.toHexString(testMode) + " result=" + testResult)
				for (callback in callbacks) {
					callback.onResult(longArrayOf(testMode.toLong(), testResult))
				}
			}
		}

		@JvmStatic
		fun analysisCountResponse(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			var value = 0
			// IntValueCallback listeners get the little-endian uint16 from bytes 3-4, so 03 01
			// gives 259. All others get byte 5 plus 10, or 0 when byte 5 is missing.
			val count = if (bytes.size > 5) Byte2Int(bytes[5]) + 10 else 0
			if (bytes.size > 4) {
				value = (bytes[3].toInt() and 0xff) or ((bytes[4].toInt() and 0xff) shl 8)
			}
			for (callback in callbacks) {
				val dataCallback = callback.getCallback()
				if (dataCallback is IntValueCallback) {
					dataCallback.onValue(value)
					// IntValueCallback listeners skip onResult, so each listener gets exactly one
					// of the two values.
					continue
				}
				callback.onResult(count)
			}
		}

		@JvmStatic
		fun analysisHrBoActualReminder(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			Log.e("RWSDK", "analysisJLHrBoActualReminder")
			val bean = HrBoActualReminderBean()
			bean.setType(Byte2Int(bytes[3]))
			bean.setRemindValue(Byte2Int(bytes[4]))
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisHrReminder(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			Log.e("RWSDK", "analysisJLHrReminder")
			val bean = HrReminderBean()
			bean.setOpen(bytes[3] > 0)
			bean.setRemindValue(Byte2Int(bytes[4]))
			// The under-value byte is sign-extended when present, and -1 marks it as absent.
			bean.setUnderValue(if (bytes.size > 5) bytes[5].toInt() else -1)
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisBaseAnswer(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			if (bytes.size < 4) {
				for (callback in callbacks) {
					callback.onFail(770, 2001)
				}
				return
			}
			val bean = BaseAnswerBean()
			// The raw status byte is passed on without interpretation.
			bean.setStatusCode(bytes[3])
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisMuslimFlashCount(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			val bean = MuslimFlashCountBean()
			bean.setGoalFlashCount(Byte2Int(bytes[3]))
			// Byte 4 acts as an offset: the alarm count sits at index byte4 + 4. For example, a
			// byte 4 of 2 reads bytes[6].
			bean.setAlarmFlashCount(Byte2Int(bytes[Byte2Int(bytes[4]) + 4]))
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisSensorHistoryRaw(bytes: ByteArray?, callbacks: ArrayList<ResultCallback<Any>>) {
			// Null or under 5 bytes is reported as onFail(1310, 201).
			if (bytes == null || bytes.size < 5) {
				for (callback in callbacks) {
					callback.onFail(1310, 201)
				}
				return
			}
			val list = ArrayList<SensorHistoryRawBean>()
			var offset = 3
			// 每段：类型(1) + 序号(2) + 数量(2) + 数据
			outer@ while (true) {
				// Each segment needs its 5-byte header. Parsing ends when no full header remains.
				val next = offset + 5
				try {
					if (next <= bytes.size) {
						val bean = SensorHistoryRawBean()
						val type = Byte2Int(bytes[offset])
						bean.setType(type)
						val sequence = bytesLE2Int16(bytes, offset + 1).toInt() and 0xffff
						bean.setSequence(sequence)
						val count = 0xffff and bytesLE2Int16(bytes, offset + 3).toInt()
						offset += 5
						Log.e("RWSDK", "sensorType $type sequence $sequence count $count")
						var read = 0
						when (type) {
							2 -> {
								val accDataList = ArrayList<SensorRawDataBean.AccRawItem>(count)
								// Each type reads at most count samples and stops early when the
								// bytes run out. For example, a count of 2 for type 1 consumes 8
								// bytes if they are present.
								while (read < count && offset + 6 <= bytes.size) {
									val x = bytesLE2Int16(bytes, offset)
									val y = bytesLE2Int16(bytes, offset + 2)
									val z = bytesLE2Int16(bytes, offset + 4)
									offset += 6
									accDataList.add(SensorRawDataBean.AccRawItem(x.toInt(), y.toInt(), z.toInt()))
									read++
								}
								bean.setAccDataList(accDataList)
							}
							1 -> {
								val ppgDataList = ArrayList<Int>(count)
								while (read < count) {
									val end = offset + 4
									if (end > bytes.size) {
										break
									}
									ppgDataList.add(bytesLE2Int32(bytes, offset))
									read++
									offset = end
								}
								bean.setPpgDataList(ppgDataList)
							}
							3 -> {
								val ppgRedDataList = ArrayList<Int>(count)
								while (read < count) {
									val end = offset + 4
									if (end > bytes.size) {
										break
									}
									ppgRedDataList.add(bytesLE2Int32(bytes, offset))
									read++
									offset = end
								}
								bean.setPpgRedDataList(ppgRedDataList)
							}
							4 -> {
								val irDataList = ArrayList<Int>(count)
								while (read < count) {
									val end = offset + 4
									if (end > bytes.size) {
										break
									}
									irDataList.add(bytesLE2Int32(bytes, offset))
									read++
									offset = end
								}
								bean.setIrDataList(irDataList)
							}
							else -> break@outer
						}
						// Type 0 and any unknown type stop all parsing, and that segment is not
						// added. Earlier segments are still delivered.
						list.add(bean)
						continue@outer
					}
				} catch (e: Exception) {
					// An exception stops parsing but keeps the segments already parsed. The list
					// is still delivered below instead of onFail.
					e.printStackTrace()
				}
				break
			}
			for (callback in callbacks) {
				callback.onResult(list)
			}
		}

		@JvmStatic
		fun analysisJLHealthBloodPressure(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Same layout and defaults as analysisJLHealthStress. Bytes 3-8 must exist, and
			// parseDurationNums may replace the "60" default.
			val repeats = IntArray(7)
			Log.e("RWSDK", "analysisJLSettingBloodPressure")
			val bean = HealthMonitorBean()
			bean.setDurationNums("60")
			bean.setOpen(bytes[3] > 0)
			bean.setRepeatModel(repeats)
			bean.setStartHour(Byte2Int(bytes[4]))
			bean.setStartMin(Byte2Int(bytes[5]))
			bean.setEndHour(Byte2Int(bytes[6]))
			bean.setEndMin(Byte2Int(bytes[7]))
			bean.setRemindDuration(Byte2Int(bytes[8]))
			parseDurationNums(bytes, bean)
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisJLHealthBloodSugar(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Same layout and defaults as analysisJLHealthStress, including the signed test on
			// byte 3 for open.
			val repeats = IntArray(7)
			Log.e("RWSDK", "analysisJLSettingBloodSugar")
			val bean = HealthMonitorBean()
			bean.setDurationNums("60")
			bean.setOpen(bytes[3] > 0)
			bean.setRepeatModel(repeats)
			bean.setStartHour(Byte2Int(bytes[4]))
			bean.setStartMin(Byte2Int(bytes[5]))
			bean.setEndHour(Byte2Int(bytes[6]))
			bean.setEndMin(Byte2Int(bytes[7]))
			bean.setRemindDuration(Byte2Int(bytes[8]))
			parseDurationNums(bytes, bean)
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}

		@JvmStatic
		fun analysisJLHealthHrv(bytes: ByteArray, callbacks: ArrayList<ResultCallback<Any>>) {
			// Same layout and defaults as analysisJLHealthStress. The repeat array stays all
			// zeros.
			val repeats = IntArray(7)
			Log.e("RWSDK", "analysisJLSettingHrv")
			val bean = HealthMonitorBean()
			bean.setDurationNums("60")
			bean.setOpen(bytes[3] > 0)
			bean.setRepeatModel(repeats)
			bean.setStartHour(Byte2Int(bytes[4]))
			bean.setStartMin(Byte2Int(bytes[5]))
			bean.setEndHour(Byte2Int(bytes[6]))
			bean.setEndMin(Byte2Int(bytes[7]))
			bean.setRemindDuration(Byte2Int(bytes[8]))
			parseDurationNums(bytes, bean)
			for (callback in callbacks) {
				callback.onResult(bean)
			}
		}
	}

	init {
		listeners = CopyOnWriteArrayList()
	}

	fun handleFrame(frame: BleProtocolFrame) {
		val bleKey = frame.bleKey
		// Frames pass on as acknowledgements only when two conditions hold. First, the key is not
		// MUSLIM_COUNT_CLEAR, unless protocolFlag is 17. Second, the frame is not a read of a
		// record file operation. Record file reads always go to the parsers below.
		if ((bleKey != BleKey.BLE_KEY_MUSLIM_COUNT_CLEAR || frame.protocolFlag == 17)
			&& (!bleKey.isRecordFileOperation() || frame.keyFlag != OperationType.READ)
		) {
			// An IDENTITY create, or any frame whose payloadLength is exactly 3, counts as a bare
			// acknowledgement. The exception is a read of ALARM, SCREEN_CONTROL or UNIT, which
			// still reaches the parsers, where for example analysisMeasureUnit reports onFail(529,
			// 4).
			if ((bleKey == BleKey.BLE_KEY_IDENTITY && frame.keyFlag == OperationType.CREATE)
				|| ((bleKey != BleKey.BLE_KEY_ALARM || frame.keyFlag != OperationType.READ)
						&& (bleKey != BleKey.BLE_KEY_SCREEN_CONTROL || frame.keyFlag != OperationType.READ)
						&& (bleKey != BleKey.BLE_KEY_UNIT || frame.keyFlag != OperationType.READ)
						&& frame.payloadLength == 3)
			) {
				XjLogger.write(
					XjLogger.defaultTag,
					"BleResultHelper",
					"设置指令收到应答 --> CMD = ", frame.bleKey, " payload = ", bytesToHexString(frame.payload)
				)
				dispatchResponse(frame.bleKey.code, frame.payload)
				return
			}
		}

		// Workout control reads are looked up under 394241 instead of the key code. The when below
		// still switches on the real code, 1540, and then picks the read parser from keyFlag.
		val resultCallbacks = findCallbacks(
			if (bleKey == BleKey.BLE_KEY_APP_WORKOUT_CONTROL &&
				frame.keyFlag == OperationType.READ
			) 394241 else bleKey.code
		)
		val code = frame.bleKey.code
		val bytes = frame.payload
		// Any exception thrown by a parser is caught here and reported as onFail(code, 4) to
		// resultCallbacks. For code 628, those are the 628 listeners, not the 547 list used for
		// parsing.
		try {
			when (code) {
				769 -> analysisJLBindInfo(bytes, resultCallbacks)
				523 -> {
					Log.e("RWSDK", "analysisRingVibrationLevel")
					val vBean = BrightVibrationBean()
					vBean.setLevel(Byte2Int(bytes[3]))
					vBean.setCount(Byte2Int(bytes[4]))
					for (callback in resultCallbacks) {
						callback.onResult(vBean)
					}
				}
				770 -> analysisBaseAnswer(bytes, resultCallbacks)
				516 -> analysisFirmware(bytes, resultCallbacks)
				515 -> {
					val power = analysisPower(bytes)
					for (callback in resultCallbacks) {
						callback.onResult(power)
					}
				}
				611 -> analysisDeviceSupportV2(bytes, resultCallbacks)
				// These three codes deliver byte 3 as an Int, or 0 when the payload has no byte 3.
				2049, 2057, 2058 -> {
					var value = 0
					if (bytes.size > 3) {
						value = Byte2Int(bytes[3])
					}
					for (callback in resultCallbacks) {
						callback.onResult(value)
					}
				}
				521 -> analysisJLSedentary(bytes, resultCallbacks)
				545 -> analysisJLDrinkWater(bytes, resultCallbacks)
				773 -> analysisDeviceChallenge(bytes, resultCallbacks)
				2050 -> {
					// A null status, from a frame under 20 bytes, is dropped without any callback.
					analysisRecordStatus(bytes)?.let { status ->
						for (callback in resultCallbacks) {
							callback.onResult(status)
						}
					}
				}
				2055 -> handleRecordFileList(frame, resultCallbacks)
				2056 -> handleRecordTransfer(frame, resultCallbacks)
				772 -> {
					// A headerless reply is reported as onFail(772, 4). Otherwise byte 3 goes to
					// onData with the code.
					if (bytes.size <= 3) {
						for (callback in resultCallbacks) {
							callback.onFail(772, 4)
						}
					} else {
						val `val` = bytes[3]
						for (callback in resultCallbacks) {
							callback.onData(`val`, 772)
						}
					}
				}
				1306 -> analysisJLSyncToDayStep(bytes, resultCallbacks)
				1282 -> analysisJLStepHistory(bytes, resultCallbacks)
				1285 -> analysisJLSyncSleep(bytes, resultCallbacks)
				1283 -> analysisJLSyncHeartRate(bytes, resultCallbacks)
				1284 -> analysisJLSyncBloodPressure(bytes, resultCallbacks)
				1289 -> analysisJLSyncBloodOxy(bytes, resultCallbacks)
				1288 -> analysisJLSyncBodyTemp(bytes, resultCallbacks)
				1290 -> analysisJLSyncHrv(bytes, resultCallbacks)
				1293 -> analysisJLSyncPressure(bytes, resultCallbacks)
				1296 -> analysisJLSyncBloodSugar(bytes, resultCallbacks)
				1303 -> analysisJLSyncMuslimCount(bytes, resultCallbacks)
				614 -> analysisLEDLevel(bytes, resultCallbacks)
				612 -> {
					val videoHidBean = VideoHidBean()
					videoHidBean.setDefaultOpen(Byte2Int(bytes[4]) == 1)
					videoHidBean.setHidOpen(Byte2Int(bytes[3]))
					for (callback in resultCallbacks) {
						callback.onResult(videoHidBean)
					}
				}
				616 -> {
					Log.e("RWSDK", "analysisRingWearHand")
					val vBean = FactoryInBean()
					vBean.setOpen(Byte2Int(bytes[3]))
					for (callback in resultCallbacks) {
						callback.onResult(vBean)
					}
				}
				632 -> analysisJLMuslimSwitch(bytes, resultCallbacks)
				640 -> analysisJLMuslimResetMode(bytes, resultCallbacks)
				642 -> analysisJLAlarmVibrationDuration(bytes, resultCallbacks)
				643 -> analysisJLVibrationInterval(bytes, resultCallbacks)
				534, 638 -> analysisHealthMonitorDefault(bytes, resultCallbacks)
				549 -> analysisHealthMonitor(bytes, resultCallbacks)
				618 -> analysisJLHealthHrv(bytes, resultCallbacks)
				619 -> analysisJLHealthStress(bytes, resultCallbacks)
				622 -> analysisJLHealthBloodSugar(bytes, resultCallbacks)
				636 -> analysisJLHealthBloodPressure(bytes, resultCallbacks)
				639, 637, 644 -> {
					val value = Byte2Int(bytes[3])
					for (callback in resultCallbacks) {
						callback.onResult(value)
					}
				}
				645 -> analysisScreenStatus(bytes, resultCallbacks)
				529 -> analysisMeasureUnit(bytes, resultCallbacks)
				520 -> analysisBrightScreenTime(0, resultCallbacks, bytes)
				626 -> analysisBrightScreenTime(1, resultCallbacks, bytes)
				629 -> analysisMuslimAlarmWakeup(bytes, resultCallbacks)
				633 -> analysisHrReminder(bytes, resultCallbacks)
				634 -> analysisBoReminder(bytes, resultCallbacks)
				// The frame is parsed as sport push data for the listeners of code 547. The
				// listeners of 628 get only a plain acknowledgement through dispatchResponse.
				628 -> {
					analysisJLSportPushData(bytes, findCallbacks(547))
					dispatchResponse(code, bytes)
				}
				547 -> analysisJLSportPushData(bytes, resultCallbacks)
				1308 -> analysisJLSportResult(bytes, resultCallbacks)
				1291 -> analysisJLLog(bytes, resultCallbacks)
				// Frames with this code are accepted and ignored.
				1553 -> {
				}
				1552 -> {
					Log.e("RWSDK", "analysisJLMuslimCountControl")
					val value = Byte2Int(bytes[3])
					for (callback in resultCallbacks) {
						callback.onResult(value)
					}
				}
				1545 -> analysisCountResponse(bytes, resultCallbacks)
				1540 -> {
					if (frame.keyFlag == OperationType.READ) {
						analysisWorkoutControlRead(bytes, resultCallbacks)
					} else {
						analysisWorkoutControl(bytes, resultCallbacks)
					}
				}
				1539 -> {
					for (callback in resultCallbacks) {
						// Delivers the last payload byte plus one. For example, a last byte of 0
						// is reported as 1.
						callback.onResult(Byte2Int(bytes[bytes.size - 1]) + 1)
					}
				}
				1537 -> analysisTakePhoto(bytes, resultCallbacks)
				1026 -> {
					Log.e("RWSDK", "JL_SET_MUSIC_ID 音乐控制相关")
					for (callback in resultCallbacks) {
						callback.onResult(Byte2Int(bytes[bytes.size - 1]))
					}
				}
				2570 -> analysisFactoryTest(bytes, resultCallbacks)
				532 -> analysisSwitchStatus(bytes, resultCallbacks)
				613 -> analysisBtName(bytes, resultCallbacks)
				615 -> {
					Log.e("RWSDK", "analysisRingFactoryIn")
					val bean = FactoryInBean()
					bean.setOpen(Byte2Int(bytes[3]))
					for (callback in resultCallbacks) {
						callback.onResult(bean)
					}
				}
				524 -> analysisBrightScreen(bytes, resultCallbacks)
				528 -> analysisAlarmRemainder(frame.protocolFlag, resultCallbacks, bytes)
				542 -> {
					val value = Byte2Int(bytes[3])
					for (callback in resultCallbacks) {
						callback.onResult(value)
					}
				}
				// These replies carry no parsed content, and 0 is delivered as a plain completion.
				623 -> {
					for (callback in resultCallbacks) {
						callback.onResult(0)
					}
				}
				608 -> analysisMuslimGoal(bytes, resultCallbacks)
				539 -> analysisJLHealthMonitorSimple(bytes, resultCallbacks)
				// All nine health keys share one parser, which switches on the code again to pick
				// the record layout.
				548, 589, 590, 591, 617, 620, 595, 561, 560 -> analysisJLHealthData(code, resultCallbacks, bytes)
				763 -> analysisSensorRaw(bytes, resultCallbacks)
				762 -> {
					var value = 0
					if (bytes.size > 3) {
						value = Byte2Int(bytes[3])
					}
					for (callback in resultCallbacks) {
						callback.onResult(value)
					}
				}
				1310 -> analysisSensorHistoryRaw(bytes, resultCallbacks)
				635 -> analysisHrBoActualReminder(bytes, resultCallbacks)
				630 -> {
					for (callback in resultCallbacks) {
						callback.onResult(0)
					}
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
			XjLogger.write(XjLogger.defaultTag, "BleResultHelper", "消息体解析错误：${e.message}")
			for (callback in resultCallbacks) {
				callback.onFail(code, 4)
			}
		}
	}

	fun handleRecordFileList(frame: BleProtocolFrame, results: ArrayList<ResultCallback<Any>>) {
		val payload = frame.payload
		// 无列表数据时回调已缓存的全部文件
		if (frame.payloadLength <= 4) {
			// The copy is taken before clear(), so the list handed to listeners is not emptied by
			// it.
			val list = ArrayList(recordFileItems)
			recordFileItems.clear()
			for (callback in results) {
				callback.onResult(list)
			}
			return
		}

		var offset = 3
		// Frames under 8 bytes are logged and dropped without delivery, and cached pages stay
		// cached.
		if (payload.size < 3 + 1 + 2 + 1 + 1) {
			XjLogger.write(
				XjLogger.defaultTag,
				"BleResultHelper",
				"BLE_KEY_RECORD_FILE_LIST short frame length=${payload.size}"
			)
			return
		}

		// 录音文件总数
		val totalCount = ((payload[offset++].toInt() and 0xFF) shl 8) or (payload[offset++].toInt() and 0xFF)

		// 本包文件列表数量
		val listSize = Byte2Int(payload[offset++])

		// 本包起始索引
		val currentIndex = ((payload[offset++].toInt() and 0xFF) shl 8) or (payload[offset++].toInt() and 0xFF)

		// 解析文件列表
		val currentList = ArrayList<RecordFileItemBean>()
		var idx = 0
		// Each entry takes 16 bytes: four big-endian uint32 values for id, size, duration and
		// time. For example, listSize 2 in a 40-byte frame yields two entries. The loop also stops
		// when fewer than 16 bytes remain, even if listSize is larger.
		while (idx < listSize && offset + 12 + 4 <= payload.size) {
			val item = RecordFileItemBean()
			item.fileId = readUInt32(offset, payload)
			item.fileSize = readUInt32(offset + 4, payload)
			item.duration = readUInt32(offset + 8, payload)
			val ts = readUInt32(offset + 12, payload)
			var timestamp = 0L
			// A time of 0 stays 0 instead of being converted.
			if (ts > 0) {
				timestamp = ts + 946684800L - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
			}
			item.timestamp = timestamp
			offset += 16
			recordFileItems.add(item)
			currentList.add(item)
			idx++
		}

		XjLogger.write(
			XjLogger.defaultTag,
			"BleResultHelper",
			"BLE_KEY_RECORD_FILE_LIST totalCount=$totalCount startIndex=$currentIndex pageCount=${currentList.size}"
		)
	}

	fun handleRecordTransfer(frame: BleProtocolFrame, results: ArrayList<ResultCallback<Any>>) {
		val payload = frame.payload
		// 数据包结构：Header(3) + FileType(1) + Duration(4) + Timestamp(4) + FileId(4) + Format(1) + FileSize(4) + Offset(4) + ChunkData(n)
		if (payload.size < 3 + 1 + 4 + 4 + 4 + 1 + 4 + 4) {
			if (!transferReady) {
				XjLogger.write(
					XjLogger.defaultTag,
					"BleResultHelper",
					"BLE_KEY_RECORD_TRANSFER_FILE short frame length=${payload.size} payloadLen=${frame.payloadLength}"
				)
				return
			}

			val result = buildTransferBean(complete = true)
			for (callback in results) {
				callback.onResult(result)
			}
			return
		}

		var offset = 3
		val incomingFileType = Byte2Int(payload[offset++])
		val incomingDuration = readUInt32(offset, payload)
		offset += 4

		val jlTimestamp = readUInt32(offset, payload)
		offset += 4

		val incomingFileId = readUInt32(offset, payload)
		offset += 4

		val incomingFormat = Byte2Int(payload[offset++])
		val incomingFileSize = readUInt32(offset, payload)
		offset += 4

		val incomingOffset = readUInt32(offset, payload)
		offset += 4

		// 校验是否为当前请求的文件
		if (requestedFileId > 0L && incomingFileId != requestedFileId) {
			XjLogger.write(
				XjLogger.defaultTag,
				"BleResultHelper",
				"BLE_KEY_RECORD_TRANSFER_FILE fileId mismatch request=$requestedFileId receive=$incomingFileId"
			)
			transferFailed = true
			return
		}

		// Everything after the 25-byte header is chunk data. max guards the count, but the earlier
		// length check already ensures at least 25 bytes.
		val chunkSize = max(0, payload.size - offset)
		val expectedOffset = fileBuffer.size()
		// Worked check: after two 200-byte chunks, the buffer holds 400 bytes, so the next chunk
		// must carry offset 400. Any other offset, whether a resend or a gap, is rejected.
		val invalidOffset = incomingOffset != expectedOffset.toLong()
		// The size is compared only after the first accepted chunk, because fileSize starts at 0
		// after a reset.
		val invalidSize = sizeKnown && fileSize != incomingFileSize
		// For example, offset 900 with a 200-byte chunk in a 1000-byte file gives 1100, which is
		// over the size and is rejected.
		val invalidRange = (incomingOffset + chunkSize) > incomingFileSize

		// 偏移需与已接收长度一致，文件大小不变，且数据不超出文件大小
		if (invalidOffset || invalidSize || invalidRange) {
			XjLogger.write(
				XjLogger.defaultTag,
				"BleResultHelper",
				"BLE_KEY_RECORD_TRANSFER_FILE invalid data offset=$incomingOffset expectedOffset=$expectedOffset fileSize=$incomingFileSize expectedFileSize=$fileSize chunkSize=$chunkSize"
			)
			transferFailed = true
			return
		}

		// 缓存当前文件的信息
		sizeKnown = true
		fileType = incomingFileType
		duration = incomingDuration
		// A device time of 0 is kept as 0 instead of being converted.
		timestamp = if (jlTimestamp > 0) {
			jlTimestamp + 946684800L - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000L
		} else {
			0L
		}
		fileId = incomingFileId
		format = incomingFormat
		fileSize = incomingFileSize

		// 缓存当前接收到的部分数据
		if (chunkSize > 0) {
			fileBuffer.write(payload, offset, chunkSize)
		}

		// 统计接收到的数据段数量
		chunkCount++

		// 当前文件进度信息
		val result = buildTransferBean(false)
		result.setReceived(fileBuffer.size().toLong())
		for (callback in results) {
			callback.onResult(result)
		}
	}

	fun buildTransferBean(complete: Boolean): RecordFileTransferBean {
		val result = RecordFileTransferBean()
		result.setFileType(fileType)
		result.setDuration(duration)
		result.setTimestamp(timestamp)
		result.setFileId(fileId)
		result.setFormat(format)
		result.setFileSize(fileSize)
		result.setReceived(fileBuffer.size().toLong())
		// The ratio is capped at 1, and a fileSize of 0 gives 0 instead of dividing. For example,
		// 400 of 1000 bytes gives 0.4.
		result.setProgress(if (fileSize > 0) min(1f, fileBuffer.size() * 1f / fileSize) else 0f)
		result.setComplete(complete)
		// Only the completion bean gets a completion time in epoch seconds and the data.
		// toByteArray returns a copy, so a later reset does not change data already handed out.
		if (complete) {
			result.setCompletedAt(System.currentTimeMillis() / 1000L)
			result.setFileData(fileBuffer.toByteArray())
		}
		return result
	}

	fun resetTransfer(requestedFileId: Long) {
		// 文件传输开始时重置缓存数据
		fileBuffer.reset()
		fileSize = 0
		this.requestedFileId = requestedFileId
		fileId = 0
		fileType = 0
		format = 0
		duration = 0
		timestamp = 0
		sizeKnown = false
		transferReady = false
		transferFailed = false
		chunkCount = 0
	}

	/**
	 * The payload is only logged. Each listener of the code gets onData(0, cmdId) as a plain
	 * acknowledgement, whatever the payload holds.
	 */
	fun dispatchResponse(cmdId: Int, payload: ByteArray) {
		try {
			XjLogger.write(XjLogger.defaultTag, "BleResultHelper", bytesToHexString(payload))
			val callbackList = findCallbacks(cmdId)
			if (callbackList.size > 0) {
				for (callback in callbackList) {
					callback.onData(0, cmdId)
				}
			}
		} catch (e: Exception) {
			// A failure while logging or notifying is reported as onFail(cmdId, 4). The callbacks
			// are looked up again for that.
			e.printStackTrace()
			XjLogger.write(XjLogger.defaultTag, "BleResultHelper", "设备应答解析错误：${e.message}")
			val callbackList = findCallbacks(cmdId)
			if (callbackList.size > 0) {
				for (callback in callbackList) {
					callback.onFail(cmdId, 4)
				}
			}
		}
	}

	fun failCallbacks(cmdId: Int) {
		// Fails every listener of the code with onFail(cmdId, 7). When there are none, it only
		// logs.
		val notifyCallbacks = findCallbacks(cmdId)
		if (notifyCallbacks.isEmpty()) {
			XjLogger.write(
				XjLogger.defaultTag,
				"BleResultHelper",
				StringConcat.concat("not found callback 22 cmdId ", cmdId)
			)
			return
		}
		for (callback in notifyCallbacks) {
			callback.onFail(cmdId, 7)
		}
	}

	// endregion

	fun findCallbacks(code: Int): ArrayList<ResultCallback<Any>> {
		// A listener is added once for each time the code appears in its getCodes(), so a repeated
		// code delivers twice. An empty result means nobody waits on the code.
		val result = ArrayList<ResultCallback<Any>>(1)
		for (item in listeners) {
			if (item == null) continue
			for (i in item.getCodes()) {
				if (i == code) result.add(item)
			}
		}
		return result
	}

	fun hasCallback(callback: BaseDataCallback<*>?): Boolean {
		// Compares the wrapped callbacks by identity, not equals. A null argument matches any
		// listener whose wrapped callback is null.
		for (item in listeners) {
			if (item == null) continue
			if (item.getCallback() === callback) return true
		}
		return false
	}

	/**
	 * A second listener wrapping the same callback is ignored, so a callback is registered at most
	 * once. Synchronization keeps this check-then-add from interleaving with removeListener.
	 */
	@Synchronized
	fun addListener(callback: ResultCallback<*>) {
		if (hasCallback(callback.getCallback())) return
		@Suppress("UNCHECKED_CAST")
		listeners.add(callback as ResultCallback<Any>)
	}

	/**
	 * Removes only the first listener found that wraps the given callback, compared by identity.
	 * Unknown callbacks are ignored.
	 */
	@Synchronized
	fun removeListener(callback: BaseDataCallback<*>?) {
		if (!hasCallback(callback)) return
		var item: ResultCallback<Any>? = null
		for (listener in listeners) {
			if (listener == null) continue
			if (listener.getCallback() === callback) {
				item = listener
				break
			}
		}

		if (item == null) return
		listeners.remove(item)
	}
}
