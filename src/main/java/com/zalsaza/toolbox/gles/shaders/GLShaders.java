package com.zalsaza.toolbox.gles.shaders;

/** Shader interface shared by the library's programs. */
public class GLShaders {
    /** Attribute locations every program binds its vertex inputs to. */
    public enum AttributeType {
        ATTRIBUTE_POSITION(0),
        ATTRIBUTE_TEXTURECOORDINATE(1);

        private final int value;

        AttributeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
