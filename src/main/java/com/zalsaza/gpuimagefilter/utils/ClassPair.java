/*
 * Holds two Class references, both null until a caller assigns them.
 */
package com.zalsaza.gpuimagefilter.utils;

public class ClassPair {
    public Class primaryClass = null;
    public Class secondaryClass = null;
}
