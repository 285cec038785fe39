/*
 * Declares an empty base class, a checked exception that carries a message and an optional cause,
 * and an empty default subclass.
 */
package com.dorvarex.girgir;

/**
 * 反射器
 */
public class Reflector {

    public static class ReflectedException extends Exception {

        public ReflectedException(String message) {
            super(message);
        }

        public ReflectedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class DefaultReflector extends Reflector {

    }
}
