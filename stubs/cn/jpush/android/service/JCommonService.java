// Stand-in for the JPush push service's common service (cn.jpush.android.service.JCommonService), which an app
// subclasses and declares so the SDK can run in its process. There is no SDK here: it does nothing.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
