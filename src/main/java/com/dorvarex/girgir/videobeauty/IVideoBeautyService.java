package com.dorvarex.girgir.videobeauty;

import androidx.fragment.app.FragmentActivity;

/** The video beauty features other screens open. */
public interface IVideoBeautyService {
    IStickerApi getStickerApi();

    interface IStickerApi {
        /** Opens the AR sticker panel over the activity. */
        void showStickerFragment(FragmentActivity activity);
    }
}
