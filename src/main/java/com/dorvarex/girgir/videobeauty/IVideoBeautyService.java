package com.dorvarex.girgir.videobeauty;

import androidx.fragment.app.FragmentActivity;

/** The video beauty features other screens open. */
public interface IVideoBeautyService {
    IStickerApi getStickerApi();

    /**
     * Hands the effect renderer the locally kept effect data when a camera preview starts. The
     * renderer (EffectRender) is a stand-in that draws nothing, so there is nothing to hand it.
     */
    default void setEffectRenderLocalDataWhenStartPreview() {
        log.Logger.INSTANCE.info("IVideoBeautyService", "effect render local data: none");
    }

    /** The beauty panel; none in this build (no beauty renderer), so callers skip it. */
    default IBeautyApi getBeautyApi() {
        return null;
    }

    interface IBeautyApi {
        /** Opens the beauty panel over the activity. */
        void showBeautyFragment(FragmentActivity activity);
    }

    interface IStickerApi {
        /** Opens the AR sticker panel over the activity. */
        void showStickerFragment(FragmentActivity activity);
    }
}
