// TEMPORARY stand-in, not a library: the app's MainActivity (seven pieces, issue 14) is not in the build yet, and
// NightSoundAutoSchedule's bedtime reminder opens it. This empty activity lets sleep/ compile and run until then.
// Delete this file when MainActivity.kt enters the build (the two then clash as duplicate classes).
package com.lormevia.app.lormevia_app

import android.app.Activity

class MainActivity : Activity()
