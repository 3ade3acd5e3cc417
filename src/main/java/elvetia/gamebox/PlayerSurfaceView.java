/*
 * A GLSurfaceView that is its own renderer. The constructor makes the SurfaceTexture at once so a
 * decoder can target it; onSurfaceCreated builds the shader program and an external OES texture
 * and attaches the SurfaceTexture to it; onDrawFrame latches the newest frame and draws it across
 * the viewport. Rendering happens only on demand, when requestRender is called or the surface is
 * made or resized. release, onSurfaceCreated and onDrawFrame all lock the view, so once released
 * the GL thread only clears the screen.
 */
package elvetia.gamebox;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brivitor.playsdk.widget.PlayerEventHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the SurfaceTexture the video decoder renders into, drawn as one full-view quad on
 * request. Touch and key input go to the PlayerEventHandler; size changes are told to the
 * handler as message 1.
 */
public class PlayerSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Passes the position through and maps each texture coordinate by the SurfaceTexture's
     * transform, which can flip or crop the decoded frame.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTexCoord;\n"
                    + "uniform mat4 uTexMatrix;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
                    + "}\n";
    /**
     * An external OES sampler is needed to read the frames of a SurfaceTexture.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTexCoord);\n"
                    + "}\n";
    // x, y, s, t for a triangle strip covering the view
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f};

    private final SurfaceTexture surfaceTexture;
    /**
     * A direct buffer in native order, as glVertexAttribPointer needs for client-side arrays.
     */
    private final FloatBuffer quad;
    /**
     * Refilled from the SurfaceTexture on every frame.
     */
    private final float[] texMatrix = new float[16];
    private PlayerEventHandler playerEventHandler;
    private Handler handler;
    /**
     * Stays 0 until the GL thread creates the surface.
     */
    private int program;
    private boolean released = false;

    public PlayerSurfaceView(Context context) {
        super(context);
        // Made before any GL context exists, so the decoder can render into it at once; it is
        // attached to the GL context when the GL thread creates one.
        surfaceTexture = new SurfaceTexture(0);
        // 4 bytes per float, so the 16 floats need 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position goes back to 0 after the put, so reads start at the first vertex.
        quad.put(QUAD).position(0);
        // An ES 2.0 context, to match the GLES20 calls and the shaders.
        setEGLContextClientVersion(2);
        setRenderer(this);
        // Set after setRenderer, because GLSurfaceView only accepts a render mode once a renderer
        // exists.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        // Focusable, so key events reach onKeyDown and onKeyUp.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setPlayerEventHandler(PlayerEventHandler playerEventHandler) {
        this.playerEventHandler = playerEventHandler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public synchronized void release() {
        // Sets the flag and then releases the texture, both under the lock, so a frame can never
        // be in the middle of updateTexImage when it happens.
        released = true;
        surfaceTexture.release();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (handler != null) {
            // Only message 1 is sent, with no size in it; the receiver has to read the size
            // itself.
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a handler set, every event is consumed here; without one, the view's default
        // handling applies.
        if (playerEventHandler != null) {
            playerEventHandler.setOnTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (playerEventHandler != null) {
            playerEventHandler.setOnKeyDown(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (playerEventHandler != null) {
            playerEventHandler.setOnKeyUp(keyCode, event);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time a new EGL context is made, so the program and the
        // texture are rebuilt each time.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        // External textures allow only clamp-to-edge wrapping; linear filtering smooths the scaled
        // video.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Skipped once released, so a released SurfaceTexture is never attached.
        if (!released) {
            // The texture was made with no GL context; move it onto this one's texture.
            surfaceTexture.detachFromGLContext();
            surfaceTexture.attachToGLContext(textures[0]);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The viewport follows the new size, so the quad stretches with the view.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // After release the screen is still cleared, but the texture is left untouched.
        if (released) {
            return;
        }
        // Latches the newest decoded frame into the texture; this needs the GL thread with the
        // texture's context current.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // Stride 16 bytes is one vertex (x, y, s, t): from position 0 the pointer reads x and y,
        // and from position 2 it reads s and t, as the next call does.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Four vertices drawn as a strip make two triangles that cover the whole view.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Returns the shader name for onSurfaceCreated to attach to the program.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
