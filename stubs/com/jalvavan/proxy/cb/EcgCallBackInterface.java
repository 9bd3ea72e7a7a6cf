// Stand-in for the jalvavan ECG library's com.jalvavan.proxy.cb.EcgCallBackInterface (vendor code no
// registry serves): where EcgFilter hands each sample and each automatically filtered value.
package com.jalvavan.proxy.cb;

import com.jalvavan.ndk.EcgInfo;

public interface EcgCallBackInterface {
    void receiveEcgInfo(EcgInfo info);

    void receiveAutoFilterData(double value);
}
