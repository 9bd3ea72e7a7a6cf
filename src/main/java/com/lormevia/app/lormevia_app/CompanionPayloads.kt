package com.lormevia.app.lormevia_app

/** A Dart call's map arguments with their keys as strings; anything other than a map gives an empty map. */
fun lifeCompanionPayloadMap(arguments: Any?): Map<String, Any?> =
    (arguments as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value }.orEmpty()
