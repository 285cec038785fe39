// Stand-in for the library's GL shader programs (GLES has no implementation under Robolectric, and the shaders are not part of this app): one GlProgram per program type, made on first use.
package com.zalsaza.toolbox.gles.shaders;

import com.zalsaza.toolbox.gles.utils.GlProgram;

import java.util.EnumMap;

public class GLProgramManager {
    public enum ProgramType {
        MVP_TEXTURE_PROGRAM,
        MVP_TEXTURE_EXT_PROGRAM,
        ORIGIN_TEXTURE_PROGRAM,
        ORIGIN_TEXTURE_EXT_PROGRAM,
        CLIP_TEXTURE_FRAGMENT_PROGRAM,
        CLIP_TEXTURE_FRAGMENT_EXT_PROGRAM,
        FADE_BLEND_PROGRAM,
        YUV_PROGRAM,
        NV12_PROGRAM
    }

    public final EnumMap<ProgramType, GlProgram> programs = new EnumMap<>(ProgramType.class);

    /** The program of the type. */
    public GlProgram 卵(ProgramType type) {
        GlProgram program = programs.get(type);
        if (program == null) {
            program = new GlProgram(type.name());
            programs.put(type, program);
        }
        return program;
    }

    public GlProgram getProgram(ProgramType type) {
        return 卵(type);
    }

    public void release() {
        for (GlProgram program : programs.values()) {
            program.release();
        }
        programs.clear();
    }
}
