// Stand-in for WebRTC: the GL renderer of a GLSurfaceView; keeps the layout of each renderer but
// draws nothing.
package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VideoRendererGui {

    private static class Renderer implements VideoRenderer.Callbacks {
        int x;
        int y;
        int width;
        int height;
        RendererCommon.ScalingType scalingType;
        boolean mirror;

        void setPosition(int x, int y, int width, int height,
                         RendererCommon.ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    private static EglBase.Context eglContext;
    private static final List<Renderer> renderers = new ArrayList<Renderer>();

    /**
     * The callback runs on the main thread once the (stand-in) EGL context exists.
     */
    public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        // The view is left untouched, so nothing renders; WebRTC sets a GL renderer on the view
        // and builds the real EGL context when its surface is created.
        eglContext = new EglBase.Context() {
        };
        if (eglContextReadyCallback != null) {
            new Handler(Looper.getMainLooper()).post(eglContextReadyCallback);
        }
    }

    public static synchronized EglBase.Context getEglBaseContext() {
        return eglContext;
    }

    /**
     * Position and size are percentages of the view.
     */
    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                              RendererCommon.ScalingType scalingType,
                                                              boolean mirror) {
        if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100
                || height < 0 || height > 100 || x + width > 100 || y + height > 100) {
            throw new RuntimeException("Incorrect window parameters.");
        }
        Renderer renderer = new Renderer();
        renderer.setPosition(x, y, width, height, scalingType, mirror);
        // The renderer only records its layout; in WebRTC it draws the track's frames into that
        // area of the view.
        renderers.add(renderer);
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width,
                                           int height, RendererCommon.ScalingType scalingType,
                                           boolean mirror) {
        if (renderers.contains(renderer)) {
            ((Renderer) renderer).setPosition(x, y, width, height, scalingType, mirror);
        }
    }

    public static synchronized void remove(VideoRenderer.Callbacks renderer) {
        renderers.remove(renderer);
    }

    public static synchronized void dispose() {
        renderers.clear();
        eglContext = null;
    }
}
