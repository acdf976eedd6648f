// Stand-in for WebRTC: a camera capturer that selects a camera by name (no frames are captured).
package org.webrtc;

public class VideoCapturerAndroid {

    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);
    }

    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private final CameraEventsHandler eventsHandler;
    private int cameraIndex;

    private VideoCapturerAndroid(int cameraIndex, CameraEventsHandler eventsHandler) {
        this.cameraIndex = cameraIndex;
        this.eventsHandler = eventsHandler;
    }

    /**
     * Returns null when no camera has that name.
     */
    public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler) {
        int index = name == null ? -1 : CameraEnumerationAndroid.getDeviceIndex(name);
        if (index < 0) {
            if (eventsHandler != null) {
                eventsHandler.onCameraError("No camera named " + name);
            }
            return null;
        }
        return new VideoCapturerAndroid(index, eventsHandler);
    }

    /**
     * Moves to the next camera in order.
     */
    public void switchCamera(CameraSwitchHandler switchHandler) {
        int count = CameraEnumerationAndroid.getDeviceCount();
        if (count < 2) {
            if (switchHandler != null) {
                switchHandler.onCameraSwitchError("No camera to switch to");
            }
            return;
        }
        // Only the index changes and the handler runs at once on the calling thread; in WebRTC the
        // switch reopens the camera on its own thread.
        cameraIndex = (cameraIndex + 1) % count;
        if (switchHandler != null) {
            switchHandler.onCameraSwitchDone(
                    CameraEnumerationAndroid.getDeviceName(cameraIndex).contains("Facing front"));
        }
    }
}
