package com.lormevia.app.lormevia_app

/**
 * This has no validation of its own, so delayMs and nextAttempt are used as given.
 */
data class RwConnectionRecoveryDecision(
    /** 是否重试。 */
    val shouldRetry: Boolean,
    /** 下一次尝试编号。 */
    val nextAttempt: Int,
    /** 重试前的延迟毫秒。 */
    val delayMs: Long,
    /** 是否需要重置 SDK runtime。 */
    val resetSdkRuntime: Boolean,
)
