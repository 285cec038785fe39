package com.zalsaza.api.videorecord;

/** Told once a picture is saved (result 0) or failed (-1), with the file's path. */
public interface ITakePictureListener {
    void onTakenPicture(int result, String path);
}
