/*
 * Plays a looping background video behind a stack of child fragments held in a content container.
 * configureView releases any earlier player, registers this fragment as the TextureView's surface
 * listener, and pushes the initial child if the child manager holds none. The player is only
 * created once the texture surface becomes available, and the lifecycle callbacks then pause,
 * resume and release it. Back presses pop the child stack while it holds more than one entry.
 * popFragment falls back to the fragment service to pop this fragment itself.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.Utils;

public class StartupFragment extends BaseFragment implements TextureView.SurfaceTextureListener {

    private static final String TAG = "StartupFragment";
    private TextureView videoView;
    private MediaPlayer mediaPlayer;
    /**
     * Child class pushed first by configureView; null means InitialFragment.class is used.
     */
    private Class initialFragment;


    @Override
    protected int getLayout() {
        return R.layout.fragment_startup;
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        // A player from an earlier view is stopped and released here, because a new one is created
        // when the new view's surface becomes available.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        videoView = (TextureView) view.findViewById(R.id.startup_video_background);
        videoView.setSurfaceTextureListener(this);

        // Pushes only when the child manager holds no non-null fragment, so children restored
        // after recreation are kept rather than stacked with a second copy.
        if (Utils.sizeExcludingNulls(getChildFragmentManager().getFragments()) == 0) {
            if (initialFragment != null) {
                pushFragment(initialFragment);
            } else {
                pushFragment(InitialFragment.class);
            }
        }
    }

    /**
     * Returns this for chaining, and only matters if called before configureView runs with an
     * empty child stack.
     */
    public StartupFragment setInitialFragment(Class initialFragment) {
        this.initialFragment = initialFragment;
        return this;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The player is null until the surface is available, so an early resume does nothing;
        // onSurfaceTextureAvailable starts playback itself.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // The bottom entry is the initial child, so with one entry this returns false and leaves
        // the back press to the caller instead of emptying the container.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            Log.d(TAG, "child Count " + getChildFragmentManager().getBackStackEntryCount());
            popFragment();
            return true;
        } else {
            Log.d(TAG, "no children");
            return false;
        }
    }

    /**
     * Builds the fragment through its no-argument constructor, wrapping any reflection failure in
     * a RuntimeException, then replaces the container's content and records the change on the back
     * stack; the result is cast back to T unchecked.
     */
    public <T extends BaseFragment> T pushFragment(Class<T> fragmentClass) {
        BaseFragment fragment;
        try {
            fragment = fragmentClass.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        final FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // The first child appears without animation, and later pushes slide in from the right,
        // with the pop animations reversing the slide.
        if (Utils.sizeExcludingNulls(childFragmentManager.getFragments()) != 0) {
            transaction.setCustomAnimations(
                    R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right);
        }

        // commitAllowingStateLoss lets a push happen even after state has been saved, at the cost
        // of that transaction being lost if state is restored.
        transaction
                .replace(R.id.startup_content_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();

        return (T) fragment;
    }

    public void popFragment() {
        // Same threshold as onBackPressed: with one or no entries, the fragment service pops this
        // whole fragment instead.
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            Log.d(TAG, "popFragment -> getChildFragmentManager().popBackStackImmediate()");
            getChildFragmentManager().popBackStackImmediate();
        } else {
            Log.d(TAG, "popFragment -> getServices().getFragmentService().popFragment()");
            getServices().getFragmentService().popFragment();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Surface videoTextureSurface = new Surface(surface);

        // The landscape video is used only when landscape is allowed, and otherwise the portrait
        // one is.
        int videoRes = getServices().getSystemService().isLandscapeAllowed() ? R.raw.login_background_video : R.raw.login_background_video_portrait;

        AssetFileDescriptor afd = getResources().openRawResourceFd(videoRes);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            // The player keeps its own copy of the descriptor.
            afd.close();
            mediaPlayer.setSurface(videoTextureSurface);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // Setup failures are only printed and not rethrown.
            e.printStackTrace();
        }
        // The player holds its own reference to the surface, so this one is released.
        videoTextureSurface.release();
        // Only the landscape video is rescaled, and the portrait one is shown as the view lays it
        // out.
        if (getServices().getSystemService().isLandscapeAllowed()) {
            resizeSurfaceView();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (getServices().getSystemService().isLandscapeAllowed()) {
            resizeSurfaceView();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) { }

    // Scales the video view so the video keeps its aspect ratio across the screen
    private void resizeSurfaceView() {
        final Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        final float screenWidth = size.x;
        final float screenHeight = size.y;
        final int centerX = size.x / 2;
        final int centerY = size.y / 2;
        final float videoWidth = mediaPlayer.getVideoWidth();
        final float videoHeight = mediaPlayer.getVideoHeight();

        // Width over height, for example 1280 / 720 ≈ 1.778.
        float videoProportion = videoWidth / videoHeight;

        float scaleX, scaleY;
        // A TextureView stretches content to its bounds, so scaling one axis restores the aspect
        // ratio. For a 1920x1080 landscape screen and a 640x480 video (1.333), scaleY = 1920 /
        // 1.333 / 1080 ≈ 1.333, so the height overflows and is cropped. For a 1080x1920 portrait
        // screen and a 720x1280 video (0.5625), scaleX = 1920 × 0.5625 / 1080 = 1.0.
        if (getServices().getSystemService().isLandscape()) {
            scaleX = 1.0f;
            scaleY = screenWidth / videoProportion / screenHeight;
        } else {
            scaleX = screenHeight * videoProportion / screenWidth;
            scaleY = 1.0f;
        }
        final Matrix matrix = new Matrix();
        // Pivoting on the screen centre splits any overflow evenly between both edges.
        matrix.setScale(scaleX, scaleY, centerX, centerY);

        videoView.setTransform(matrix);
    }

}
