/*
 * Fans out parsed device pushes: dispatch wraps the type, value and current time in one PushData
 * and hands that same object to each registered listener in turn on the calling thread, logging
 * and skipping any listener that throws.
 */
package com.example.blesdk.internal.obfuscated

import com.example.blesdk.blering.DevicePushType
import com.example.blesdk.blering.OnDevicePushListener
import com.example.blesdk.blering.PushData
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 戒指主动推送分发器。
 */
internal object DevicePushDispatcher {

    /**
     * A copy-on-write list, so listeners added or removed while dispatch iterates do not affect
     * the snapshot being looped over.
     */
    val listeners = CopyOnWriteArrayList<OnDevicePushListener>()

    /**
     * 分发主动推送：
     *  - 无监听者时丢弃并记录日志；
     *  - 否则以 [PushData] 同步回调全部监听者，单个监听者的异常被记录并忽略。
     */
    fun dispatch(type: DevicePushType, value: Any) {
        if (listeners.isEmpty()) {
            XjLogger.write(XjLogger.defaultTag, "DevicePushDispatcher", "notify key=${type.code} 已解析但无监听者, 忽略")
            return
        }
        val data = PushData(
            type,
            value,
            System.currentTimeMillis()
        )
        listeners.forEach { listener ->
            try {
                listener.onPush(data)
            } catch (e: Exception) {
                XjLogger.write(
                    XjLogger.defaultTag,
                    "DevicePushDispatcher",
                    "notify key=${type.code} 业务监听器异常, 忽略: ${e.javaClass.simpleName}: ${e.message}"
                )
            }
        }
    }
}
