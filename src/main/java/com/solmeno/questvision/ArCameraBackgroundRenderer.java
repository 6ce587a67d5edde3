/*
 * Renders the ARCore camera feed as a full-screen background through OpenGL ES 2.0 and an external
 * OES texture. createOnGlThread must run first, on the GL thread: it creates the texture whose
 * name it returns, links the shader pair and caches attribute locations. draw then runs once per
 * frame with the current ARCore Frame. It recomputes texture coordinates only when the display
 * geometry changes, then draws a four-vertex strip. The program, texture name and two direct
 * buffers are the state shared between these calls.
 */
package com.solmeno.questvision;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws ARCore's camera image behind everything as a full-screen quad. Call on the GL thread only. */
final class ArCameraBackgroundRenderer {
    /** Triangle strip over the whole view in normalized device coordinates. */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Passes corners straight through as clip-space positions, so no projection is applied and the
     * quad covers the viewport exactly.
     */
    private static final String VERTEX_SHADER =
            "attribute vec4 a_Position;\n"
            + "attribute vec2 a_TexCoord;\n"
            + "varying vec2 v_TexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = a_Position;\n"
            + "  v_TexCoord = a_TexCoord;\n"
            + "}\n";
    /**
     * The camera image arrives as an external OES texture, so the extension is required and the
     * sampler is samplerExternalOES rather than sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 v_TexCoord;\n"
            + "uniform samplerExternalOES u_Texture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_Texture, v_TexCoord);\n"
            + "}\n";

    /**
     * Positions never change after this put; draw rewinds the buffer because put leaves its
     * position at the end.
     */
    private final FloatBuffer quadPositions = floats(QUAD.length).put(QUAD);
    /**
     * Refilled in draw only when ARCore reports new display geometry; between changes it keeps
     * what was last copied in.
     */
    private final FloatBuffer quadTexCoords = floats(QUAD.length);
    /** Texture coordinates for QUAD under the current display geometry. */
    final float[] texCoords = new float[QUAD.length];
    private int textureId;
    private int program;
    private int positionAttribute;
    private int texCoordAttribute;

    int createOnGlThread() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("Shader kamera gagal ditautkan: " + GLES20.glGetProgramInfoLog(program));
        }
        // glUniform1i writes to the program in use, so the program is made current first; unit 0
        // matches the GL_TEXTURE0 that draw activates.
        GLES20.glUseProgram(program);
        positionAttribute = GLES20.glGetAttribLocation(program, "a_Position");
        texCoordAttribute = GLES20.glGetAttribLocation(program, "a_TexCoord");
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);
        return textureId;
    }

    void draw(Frame frame) {
        // transformCoordinates2d maps each of QUAD's four NDC corners to the camera-image texture
        // coordinate that belongs there, which accounts for rotation and crop under the current
        // view size; the eight floats land in texCoords and are copied into the direct buffer.
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, QUAD,
                    Coordinates2d.TEXTURE_NORMALIZED, texCoords);
            quadTexCoords.position(0);
            quadTexCoords.put(texCoords);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUseProgram(program);
        // glVertexAttribPointer with a client buffer reads from the buffer's current position, so
        // both buffers are rewound after any earlier put.
        quadPositions.position(0);
        quadTexCoords.position(0);
        GLES20.glVertexAttribPointer(positionAttribute, 2, GLES20.GL_FLOAT, false, 0, quadPositions);
        GLES20.glVertexAttribPointer(texCoordAttribute, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);
        GLES20.glEnableVertexAttribArray(positionAttribute);
        GLES20.glEnableVertexAttribArray(texCoordAttribute);
        // The strip vertices (-1,-1), (1,-1), (-1,1), (1,1) form two triangles that cover the
        // screen.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttribute);
        GLES20.glDisableVertexAttribArray(texCoordAttribute);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("Shader kamera gagal dikompilasi: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * GL reads client arrays from native memory, so the buffer is direct and in native byte order,
     * at 4 bytes per float.
     */
    private static FloatBuffer floats(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
