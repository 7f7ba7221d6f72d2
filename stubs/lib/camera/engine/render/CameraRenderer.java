package lib.camera.engine.render;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the camera library's GL preview renderer, which draws the camera's frames on the
 * GL view through the chosen filter's shader. A renderer is not rebuilt here: this one gives the
 * camera a texture to stream into and clears the view to black; the chosen filter is only kept.
 */
public class CameraRenderer implements GLSurfaceView.Renderer {
    public static final String[] FILTERS = {"原图", "黑白", "反色", "高对比度"};

    private final SurfaceTexture surfaceTexture = new SurfaceTexture(false);
    private String filter = FILTERS[0];

    public CameraRenderer(GLSurfaceView view) {
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void release() {
        surfaceTexture.release();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
