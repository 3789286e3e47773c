/*
 * Compiles GLSL vertex and fragment sources into a linked GLES 2.0 program and returns the program
 * handle, or 0 if a shader fails to compile or the program fails to link. As with all GL calls, a
 * current GL context on the calling thread is required.
 */
package com.jalnerel.onecut.nativelib.media;

import android.opengl.GLES20;

class ShaderUtil {
    /**
     * 加载指定shader源码对应的shader对象
     */
    private static int createShader(int shaderType, String source) {
        // glCreateShader returns 0 on failure, and that 0 is passed straight through.
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] != GLES20.GL_TRUE) {
                // A shader that failed to compile is deleted here, so callers never have to free a
                // 0 result.
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    /**
     * 获取渲染程序对象
     */
    static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = createShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int pixelShader = createShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
            // The vertex shader is already compiled, so it must be freed when the fragment shader
            // fails.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, pixelShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Shaders that are still attached are only flagged for deletion, so this frees them once
        // the program itself is deleted, whether or not linking succeeded.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        return program;
    }
}
