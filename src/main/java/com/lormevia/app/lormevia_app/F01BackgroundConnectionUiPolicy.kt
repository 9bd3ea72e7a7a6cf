package com.lormevia.app.lormevia_app

/**
 * 后台窗口内的 UI 事件抑制策略。
 *
 * 本类只负责"是否应当抑制"这个布尔判定与显示态映射，不直接操作 UI，便于单测覆盖。
 *
 * 决策维度：
 * - [facadeActive]：引擎 facade 是否已启动。没启动引擎就不抑制。
 * - [appInForeground]：App 是否在前台。在前台时状态要正常显示。
 *
 * 同时返回聚合后的"显示态"三元组（status / connected / reconnectBusy）。
 * 在 suppressUi 模式下，非失败类事件回落到 "已连接"；
 * **失败类事件** (连接失败 / recovery_not_found) 照常显示。
 */
object F01BackgroundConnectionUiPolicy {
    data class Presentation(
        val status: String,
        val connected: Boolean,
        val reconnectBusy: Boolean,
    )

    /**
     * @param facadeActive 引擎已初始化
     * @param appInForeground App 是否在前台
     */
    fun shouldSuppressEvents(
        facadeActive: Boolean,
        appInForeground: Boolean,
    ): Boolean {
        /**
         * Suppress only while the engine is running and the app is in the background.
         */
        return facadeActive && !appInForeground
    }

    /**
     * 把引擎事件类型映射到 UI 显示态。
     * 调用方传入"未抑制时本该显示的态"，返回"应显示"。
     */
    fun present(
        actualStatus: String,
        connected: Boolean,
        reconnectBusy: Boolean,
        suppressUi: Boolean,
    ): Presentation {
        // Exact string match. Any other status counts as non-failure and is masked while
        // suppressing.
        val isFailure = actualStatus == "连接失败" ||
            actualStatus == "recovery_not_found"
        if (suppressUi && !isFailure) {
            // 抑制模式下非失败的瞬时态显示为"已连接"。
            return Presentation(
                status = "已连接",
                connected = true,
                reconnectBusy = false,
            )
        }
        // When not suppressing, or on failure, the caller's values pass through unchanged.
        return Presentation(
            status = actualStatus,
            connected = connected,
            reconnectBusy = reconnectBusy,
        )
    }
}
