/*
 * Pure boolean rules for sleep recovery: each function reads only its arguments, so callers supply
 * the session, time and sync facts.
 */
package com.lormevia.app.lormevia_app

/** F01 睡眠链路的纯状态策略；0505 只在用户主动发起时允许发送。 */
internal object F01SleepRecoveryPolicy {
    fun canSend0505(userInitiated: Boolean): Boolean = userInitiated

    /**
     * True only after initial sync, when the device lacks valid sleep and no attempt was made in
     * this GATT session.
     */
    fun shouldStartAutomaticRecovery(initialSyncFinished: Boolean, deviceHasValidSleep: Boolean, attemptedInCurrentGattSession: Boolean): Boolean =
        initialSyncFinished && !deviceHasValidSleep && !attemptedInCurrentGattSession

    /** 仅在同步完成、已过早上六点、今日仍无有效睡眠且本次 GATT 会话未尝试过时，才开始睡眠恢复。 */
    fun shouldStartSleepRecoveryAfter0502(
        syncFinished: Boolean,
        afterSixAm: Boolean,
        receivedValidSleepForToday: Boolean,
        attemptedInCurrentGattSession: Boolean,
    ): Boolean =
        syncFinished && afterSixAm && !receivedValidSleepForToday && !attemptedInCurrentGattSession

    /**
     * With maxRetries=2, retries are allowed at 0 and 1 used; the default of 0 allows none.
     */
    fun canRetry(failedRetriesUsed: Int, maxRetries: Int = 0): Boolean = failedRetriesUsed < maxRetries

    /**
     * Returns RETRY_0405 while retries remain, else FINISH_NO_DATA; with the default maxRetries it
     * always finishes.
     */
    fun resultTimeoutAction(failedRetriesUsed: Int, maxRetries: Int = 0): F01Sleep0405TimeoutAction =
        if (canRetry(failedRetriesUsed, maxRetries)) F01Sleep0405TimeoutAction.RETRY_0405 else F01Sleep0405TimeoutAction.FINISH_NO_DATA
}
