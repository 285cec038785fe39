/*
 * Shows a swipeable full-screen preview of photos and videos. launch passes the list and the start
 * index through static fields, and onCreate reads them to build a ViewPager adapter. Inflated
 * pages are cached in three slots keyed by position modulo 3. The page-change listener looks a
 * page up there, resets the video view that last played, and binds the new page. Videos start as a
 * thumbnail with a play button; playing shows a loading bar and starts a VideoView, and completion
 * or an error restores the thumbnail. Tapping a photo or either back button closes the screen.
 */
package com.dorvarex.girgir.commonresource.mediapreview;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.dorvarex.girgir.commonresource.R;
import com.dorvarex.girgir.commonresource.util.GiftBagAddMessage;
import com.dorvarex.girgir.commonresource.util.ResourceStrings;
import com.dorvarex.girgir.framework.glide.GlideUtilsKt;
import com.dorvarex.girgir.framework.platform.BaseActivity;
import com.dorvarex.girgir.framework.util.ToastUtil;
import com.dorvarex.girgir.framework.util.UriUtils;

import java.io.File;
import java.util.List;

import log.Logger;

public class PreviewActivity extends BaseActivity {

    /**
     * Shared by reference between launch and onCreate, so the adapter uses the caller's own list
     * object. If it is null when onCreate runs, the pager shows zero pages.
     */
    public static List<MediaEntry> mediaEntries;
    /**
     * Set by launch; the -1 default only lasts until the first launch call.
     */
    public static int startIndex = -1;
    public ViewPager viewPager;

    /**
     * Keyed by position % 3. With an offscreen limit of 1, the live pages are the selected one and
     * its two neighbours, which always fall in three different slots. For example, pages 4, 5 and
     * 6 map to slots 1, 2 and 0.
     */
    public SparseArray<View> viewsByPosition;
    public PreviewAdapter adapter;
    /**
     * Set only by playVideo, so it is always a video page. onPageSelected resets and clears it
     * before binding the next page.
     */
    public View currentView;
    /**
     * True only when onCreate starts at a nonzero index. In that case instantiateItem binds each
     * page as soon as it is inflated, instead of waiting for onPageSelected.
     */
    public boolean currentItemSet;

    public static void launch(Context context, List<MediaEntry> list, int startIndex) {
        // A null or empty list starts nothing and leaves the static fields unchanged.
        if (list == null || list.isEmpty()) {
            return;
        }
        PreviewActivity.mediaEntries = list;
        PreviewActivity.startIndex = startIndex;
        Intent intent = new Intent(context, PreviewActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_media_preview);

        // Capacity 3 matches the position % 3 slot scheme.
        viewsByPosition = new SparseArray<>(3);
        viewPager = findViewById(R.id.viewPager);
        adapter = new PreviewAdapter(mediaEntries);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // At index 0 the pager is already on page 0, so it fires no selection. Page 0 is selected
        // manually in a posted call so that it runs after the pager's pending layout. If page 0 is
        // still not cached by then, onPageSelected returns without binding.
        if (startIndex == 0) {
            viewPager.post(this::selectFirstPage);
        } else {
            // The selection this fires can run before any page is inflated, in which case the
            // lookup finds nothing. The flag makes instantiateItem do the binding instead.
            viewPager.setCurrentItem(startIndex);
            currentItemSet = true;
        }
    }

    private void selectFirstPage() {
        pageChangeListener.onPageSelected(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the static list so it is not held after the screen closes; a screen that is only
        // recreated keeps it.
        if (isFinishing()) {
            mediaEntries = null;
        }
    }

    public class PreviewAdapter extends PagerAdapter {

        public List<MediaEntry> entries;

        public PreviewAdapter(List<MediaEntry> entries) {
            this.entries = entries;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            MediaEntry entry = entries.get(position);
            int layoutId = entry.isVideoType() ? R.layout.common_preview_video : R.layout.common_preview_photo;
            View view = LayoutInflater.from(PreviewActivity.this).inflate(layoutId, null);
            container.addView(view);

            // Overwrites whatever view held the same slot, so the cache always reflects the most
            // recently inflated page for each residue.
            viewsByPosition.put(position % 3, view);
            // When this is skipped (start index 0), the page stays unbound until it is selected.
            if (currentItemSet) {
                bindMedia(view, entry);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            // The view's slot in viewsByPosition is not cleared here; the next page with the same
            // residue replaces it.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return entries == null ? 0 : entries.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        public MediaEntry getEntry(int position) {
            return entries.get(position);
        }
    }

    public final void bindMedia(View view, MediaEntry mediaEntry) {
        if (mediaEntry.isVideoType()) {
            initVideo(view, mediaEntry);
        } else {
            initImage(view, mediaEntry);
        }
    }

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // If the selected page has not been inflated yet, nothing is bound and the previous
            // video keeps its state.
            View view = viewsByPosition.get(position % 3);
            if (view == null) {
                return;
            }
            // Stops the video that is playing before the new page is bound, so only one video
            // plays at a time.
            if (currentView != null) {
                resetMediaView(currentView);
                currentView = null;
            }
            MediaEntry mediaEntry = adapter.getEntry(position);
            // Runs again on every selection, which reloads the image and reattaches all listeners
            // for that page.
            bindMedia(view, mediaEntry);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public final void initImage(View convertView, MediaEntry mediaEntry) {
        Logger.debug("PreviewActivity", "initImage view: " + convertView + "  type： " + mediaEntry.getType());
        PhotoView imageView = convertView.findViewById(R.id.ivPreview);
        // Passes the placeholder drawable, the thumbnail URL and the photo URL to the shared Glide
        // helper.
        GlideUtilsKt.INSTANCE.loadImage(imageView, R.drawable.avatar_loading_default_pic,mediaEntry.getThumbnailUrl(), mediaEntry.getPhotoUrl());
        // The tap-to-close and back listeners are attached only when the photo layout contains the
        // PhotoView.
        if (imageView != null) {
            imageView.setOnPhotoTapListener(this::onPhotoTap);
            convertView.findViewById(R.id.iv_back).setOnClickListener(this::onBackClickImage);
        }
    }

    public final void initVideo(View view, MediaEntry mediaEntry) {
        Logger.debug("PreviewActivity", "initVideo view: " + view + "  type： " + mediaEntry.getType());
        // A new controller is created on every bind, including when a page is reselected.
        MediaController mediaController = new MediaController(view.getContext());

        ImageView imageView = view.findViewById(R.id.imageView);
        if (imageView == null) {
            Logger.debug("PreviewActivity", "imageView is null");
            // Without the thumbnail view the page stays unbound, and no back or play listeners are
            // attached.
            return;
        }
        GlideUtilsKt.INSTANCE.loadImage(imageView, R.drawable.avatar_loading_default_pic, mediaEntry.getThumbnailUrl(), mediaEntry.getPhotoUrl());

        VideoView videoView = view.findViewById(R.id.videoView);
        // Sets the idle state: player hidden, loading bar hidden, play button shown over the
        // thumbnail.
        videoView.setVisibility(View.INVISIBLE);
        videoView.setMediaController(mediaController);

        ProgressBar loadingBar = view.findViewById(R.id.loading);
        loadingBar.setVisibility(View.GONE);

        view.findViewById(R.id.iv_back).setOnClickListener(this::onBackClickVideo);

        ImageView btnVideo = view.findViewById(R.id.btnVideo);
        btnVideo.setVisibility(View.VISIBLE);

        imageView.setOnClickListener(v -> onThumbnailClick(view, btnVideo, mediaEntry, v));
        btnVideo.setOnClickListener(v -> onPlayClick(view, btnVideo, mediaEntry, v));

        // A single video plays at once. With several videos, the user must tap the thumbnail or
        // the play button.
        if (adapter != null && adapter.getCount() == 1) { //如果只有一个视频，直接播放吧。
            Logger.debug("PreviewActivity", "only one video,play now");
            playEntry(view, btnVideo, mediaEntry);
        }
    }

    private void onThumbnailClick(View view, ImageView btnVideo, MediaEntry mediaEntry, View v) {
        playEntry(view, btnVideo, mediaEntry);
    }

    private void onPlayClick(View view, ImageView btnVideo, MediaEntry mediaEntry, View v) {
        playEntry(view, btnVideo, mediaEntry);
    }

    public final void playEntry(View view, ImageView btnVideo, MediaEntry mediaEntry) {
        String path = mediaEntry.getMediaUrl();
        // A null or empty URL does nothing, and the play button stays visible.
        if (path == null || TextUtils.isEmpty(path)) {
            return;
        }
        btnVideo.setVisibility(View.INVISIBLE);
        // A video URI is first mapped through getVideoPath. Any other string is treated as a local
        // file path, and if that file is missing a toast reports the video as deleted.
        if (UriUtils.isVideoUri(Uri.parse(path))) {
            path = GiftBagAddMessage.INSTANCE.getVideoPath(path);
            playVideo(view, path);
        } else if (new File(path).exists()) {
            playVideo(view, path);
        } else {
            ToastUtil.showToast(ResourceStrings.getString(R.string.im_chat_video_deleted));
        }
    }

    public final void playVideo(View convertedView, String videoPath) {
        VideoView videoView = convertedView.findViewById(R.id.videoView);
        videoView.setVisibility(View.GONE);

        ImageView btnVideo = convertedView.findViewById(R.id.btnVideo);
        final ImageView imageView = convertedView.findViewById(R.id.imageView);
        btnVideo.setVisibility(View.GONE);

        ProgressBar loadingBar = convertedView.findViewById(R.id.loading);
        // The loading bar stays visible until the prepared listener hides it.
        loadingBar.setVisibility(View.VISIBLE);

        // Recorded so that swiping to another page can stop this playback through resetMediaView.
        this.currentView = convertedView;

        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoPath);
        videoView.setOnErrorListener((mp, what, extra) -> {
            return onVideoError(convertedView, mp, what, extra);
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingBar.setVisibility(View.GONE);
                // Hiding the thumbnail only once the video is prepared keeps the preview image on
                // screen while the video loads.
                imageView.setVisibility(View.GONE);
            }
        });
        // When playback ends, the page returns to the thumbnail and play button.
        videoView.setOnCompletionListener(mp -> onVideoCompletion(convertedView, mp));

        videoView.start();
    }

    private void onVideoCompletion(View v, MediaPlayer mp) {
        resetMediaView(v);
    }

    private void onBackClickVideo(View v) {
        finish();
    }

    private void onBackClickImage(View v) {
        finish();

    }

    private void onPhotoTap(ImageView view, float x, float y) {
        PreviewActivity.this.finish();
    }

    private boolean onVideoError(View convertView, MediaPlayer mediaPlayer, int what, int extra) {
        Toast.makeText(PreviewActivity.this, "play error", Toast.LENGTH_SHORT).show();
        resetMediaView(convertView);
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // and does not call the completion listener.
        return true;
    }

    /**
     * Looks up all four video views without null checks. This holds because it is only given views
     * that playVideo ran on, which have the video layout.
     */
    public final void resetMediaView(View converted) {
        ImageView imageView = converted.findViewById(R.id.imageView);
        ProgressBar progressBar = converted.findViewById(R.id.loading);
        ImageView btn = converted.findViewById(R.id.btnVideo);
        VideoView videoPlayer = converted.findViewById(R.id.videoView);

        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        btn.setVisibility(View.VISIBLE);

        // Releases the player before hiding it, so a page that is swiped away or has finished
        // stops decoding.
        videoPlayer.stopPlayback();
        videoPlayer.setVisibility(View.GONE);
    }
}
