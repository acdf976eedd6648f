// Stand-in for WebRTC: camera enumeration read from android.hardware.Camera.
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraEnumerationAndroid {

    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    public static String getNameOfFrontFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    static String getDeviceName(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A failing Camera.getCameraInfo call throws out of this stub, whereas WebRTC catches it,
        // logs it and returns null instead.
        Camera.getCameraInfo(index, info);
        String facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
        return "Camera " + index + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    static int getDeviceIndex(String name) {
        for (int i = 0; i < getDeviceCount(); i++) {
            if (getDeviceName(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String getNameOfDevice(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < getDeviceCount(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return getDeviceName(i);
            }
        }
        return null;
    }
}
