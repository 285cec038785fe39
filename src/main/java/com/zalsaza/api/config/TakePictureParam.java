package com.zalsaza.api.config;

/** Where the next picture is saved. */
public class TakePictureParam {
    public String path;
}
