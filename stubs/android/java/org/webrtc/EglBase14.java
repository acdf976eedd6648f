// Stand-in for WebRTC: the EGL 1.4 variant; EGL 1.4 is there from API level 18.
package org.webrtc;

import android.os.Build;

public abstract class EglBase14 extends EglBase {
    public static boolean isEGL14Supported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
