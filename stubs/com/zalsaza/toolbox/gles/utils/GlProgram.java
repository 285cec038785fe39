// Stand-in for a linked GL shader program (GLES has no implementation under Robolectric): keeps the uniform values a renderer sets, by name, and whether it is in use.
package com.zalsaza.toolbox.gles.utils;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

public class GlProgram {
    public final String name;
    public final int programId;
    public final Map<String, Object> uniforms = new HashMap<>();
    public boolean inUse = false;

    public GlProgram(String name) {
        this.name = name;
        this.programId = GLES20.glCreateProgram();
    }

    /** Use. */
    public void 勺() {
        GLES20.glUseProgram(programId);
        inUse = true;
    }

    /** Stop using. */
    public void ﯠ() {
        GLES20.glUseProgram(0);
        inUse = false;
    }

    /** A mat4 uniform (count matrices). */
    public void 器(String uniform, int count, boolean transpose, float[] matrix) {
        uniforms.put(uniform, matrix.clone());
    }

    /** An int (sampler) uniform. */
    public void ﵔ(String uniform, int value) {
        uniforms.put(uniform, value);
    }

    /** A float uniform. */
    public void ﺻ(String uniform, float value) {
        uniforms.put(uniform, value);
    }

    public void use() {
        勺();
    }

    public void unuse() {
        ﯠ();
    }

    public void setUniformMatrix4fv(String uniform, int count, boolean transpose, float[] matrix) {
        器(uniform, count, transpose, matrix);
    }

    /** A mat3 uniform (count matrices). */
    public void setUniformMatrix3fv(String uniform, int count, boolean transpose, float[] matrix) {
        uniforms.put(uniform, matrix.clone());
    }

    public void setUniform1i(String uniform, int value) {
        ﵔ(uniform, value);
    }

    public void release() {
        GLES20.glDeleteProgram(programId);
        uniforms.clear();
    }
}
