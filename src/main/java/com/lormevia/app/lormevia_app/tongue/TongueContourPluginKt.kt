@file:JvmName("TongueContourPluginKt")

package com.lormevia.app.lormevia_app.tongue

/**
 * Side of the square model input, in pixels.
 */
private const val INPUT_SIZE = 128

/**
 * One colour plane: 128 × 128 = 16384 values.
 */
private const val PLANE = INPUT_SIZE * INPUT_SIZE
