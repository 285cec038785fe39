package com.dorvarex.girgir.videobeauty;

import androidx.fragment.app.FragmentActivity;

/** The video beauty features other screens open. */
public interface IVideoBeautyService {
    IStickerApi getStickerApi();

    /** Hands the effect renderer the user's locally kept effect data when a camera preview starts. */
    void setEffectRenderLocalDataWhenStartPreview();

    /** The beauty panel. */
    IBeautyApi getBeautyApi();

    interface IBeautyApi {
        /** Opens the beauty panel over the activity. */
        void showBeautyFragment(FragmentActivity activity);
    }

    interface IStickerApi {
        /** Opens the AR sticker panel over the activity. */
        void showStickerFragment(FragmentActivity activity);
    }
}
