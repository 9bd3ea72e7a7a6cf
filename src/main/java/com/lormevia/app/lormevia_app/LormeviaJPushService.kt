/*
 * Subclasses the JPush SDK's JCommonService with no added behavior.
 */
package com.lormevia.app.lormevia_app

import cn.jpush.android.service.JCommonService

class LormeviaJPushService : JCommonService()
