package com.lormevia.app.lormevia_app

import com.lormevia.app.lormevia_app.sy02.isCurrentSy02SyncAttempt
import com.example.blesdk.bean.sync.BloodOxySyncBean
import com.example.blesdk.bean.sync.BloodPressSyncBean
import com.example.blesdk.bean.sync.BloodSugarSyncBean
import com.example.blesdk.bean.sync.BodyTempSyncBean
import com.example.blesdk.bean.sync.BreatheSyncBean
import com.example.blesdk.bean.sync.HeartRateSyncBean
import com.example.blesdk.bean.sync.HrvSyncBean
import com.example.blesdk.bean.sync.MuslimCountSyncBean
import com.example.blesdk.bean.sync.PressureSyncBean
import com.example.blesdk.bean.sync.SleepSyncBean
import com.example.blesdk.bean.sync.StepSyncBean
import com.example.blesdk.blering.RingConnectBleCallback
import com.example.blesdk.callback.HealthDataSyncCallback
import com.example.blesdk.callback.ScanDeviceCallback
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class RwBleController : RingConnectBleCallback, HealthDataSyncCallback, ScanDeviceCallback {
	private data class RwSyncBatchStats(
		var steps: Int = 0,
		var sleep: Int = 0,
		var heartRate: Int = 0,
		var bloodPressure: Int = 0,
		var spo2: Int = 0,
		var hrv: Int = 0,
		var stress: Int = 0,
		var temperature: Int = 0,
		var bloodSugar: Int = 0,
		var muslimCount: Int = 0,
	)

	data class ScanResult(val ok: Boolean, val reason: String)

	/**
	 * One worker thread means forwarded callbacks run one at a time, in submission order, against
	 * the controller's state.
	 */
	private val executor: ExecutorService = Executors.newSingleThreadExecutor()

	/**
	 * Id of the current health sync session.
	 */
	@Volatile
	private var syncSessionId: Int = 0

	/**
	 * Token of the current SY02 sync attempt; callbacks carrying another token are ignored.
	 */
	@Volatile
	private var sy02SyncAttemptToken: Int = 0

	/**
	 * Whether a terminal sync event was already sent for the current session.
	 */
	@Volatile
	private var syncTerminalSent: Boolean = false

	/**
	 * True while a history bulk sync is running.
	 */
	@Volatile
	private var rwHistoryBulkSyncActive: Boolean = false

	/**
	 * Forwards health-sync callbacks to the controller on its executor, dropping those
	 * that no longer belong to the current sync attempt.
	 */
	private inner class Sy02AttemptSyncCallback(
		private val session: Int,
		private val attemptToken: Int,
	) : HealthDataSyncCallback {
		private fun dispatch(block: RwBleController.() -> Unit) {
			// The staleness check runs when the task executes, not when the SDK calls in, so a
			// callback queued before a newer attempt started is still dropped.
			executor.execute {
				if (!isCurrentSy02SyncAttempt(
						session = session,
						expectedSyncSessionId = syncSessionId,
						callbackAttemptToken = attemptToken,
						expectedAttemptToken = sy02SyncAttemptToken,
						isHistoryBulkSyncActive = rwHistoryBulkSyncActive,
						terminalAlreadySent = syncTerminalSent,
					)
				) {
					// The logged currentToken is the one read at drop time, which may differ from
					// the token when the callback arrived.
					emitDebugLog(
						"rw_sync_callback_ignored_stale_attempt",
						mapOf(
							"session" to session,
							"attemptToken" to attemptToken,
							"currentToken" to sy02SyncAttemptToken,
						),
					)
					// Returning here means a stale callback never reaches the controller, so it
					// cannot change progress, data or terminal state.
					return@execute
				}
				// Invoked with the outer instance as receiver so the block acts on the controller.
				block(this@RwBleController)
			}
		}

		override fun onSyncProgress(progress: Int) {
			// The lambda's receiver is the controller, so this resolves to the controller's own
			// handler rather than recursing into this wrapper; the same holds for every override
			// below.
			dispatch { onSyncProgress(progress) }
		}

		override fun onSyncFinish() {
			dispatch { onSyncFinish() }
		}

		override fun onSyncError(error: Int) {
			dispatch { onSyncError(error) }
		}

		override fun onSyncStep(data: List<StepSyncBean>?) {
			dispatch { onSyncStep(data) }
		}

		override fun onSyncSleep(data: List<SleepSyncBean>?) {
			dispatch { onSyncSleep(data) }
		}

		override fun onSyncHr(data: List<HeartRateSyncBean>?) {
			dispatch { onSyncHr(data) }
		}

		override fun onSyncBp(data: List<BloodPressSyncBean>?) {
			dispatch { onSyncBp(data) }
		}

		override fun onSyncBo(data: List<BloodOxySyncBean>?) {
			dispatch { onSyncBo(data) }
		}

		override fun onSyncHrv(data: List<HrvSyncBean>?) {
			dispatch { onSyncHrv(data) }
		}

		override fun onSyncPressure(data: List<PressureSyncBean>?) {
			dispatch { onSyncPressure(data) }
		}

		override fun onSyncBloodSugar(data: List<BloodSugarSyncBean>?) {
			dispatch { onSyncBloodSugar(data) }
		}

		override fun onSyncMuslimCount(data: List<MuslimCountSyncBean>?) {
			dispatch { onSyncMuslimCount(data) }
		}

		override fun onSyncBreath(data: List<BreatheSyncBean>?) {
			dispatch { onSyncBreath(data) }
		}

		override fun onSyncTemp(data: List<BodyTempSyncBean>?) {
			dispatch { onSyncTemp(data) }
		}
	}
}
