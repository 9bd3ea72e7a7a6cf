package com.lormevia.app.lormevia_app

/** RW 血压的单条测量样本。 */
data class RwBloodPressureSample(
    /** 测量时间戳（秒）。 */
    val tsSec: Long,
    /** 收缩压。 */
    val systolic: Int,
    /** 舒张压。 */
    val diastolic: Int,
)
