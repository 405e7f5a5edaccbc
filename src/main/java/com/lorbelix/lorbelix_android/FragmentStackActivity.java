/*
 * Hosts a single-activity fragment stack: ordinary screens replace one another in the fragment
 * container and go on the back stack, while modal screens are wrapped and shown through a
 * back-stacked transaction. Back presses go first to the top fragment, then close the activity
 * when one entry is left, and otherwise pop the back stack. The same class also manages window
 * chrome: snackbars anchored to a coordinator layout, status-bar and immersive flags, and a
 * permanent message banner. The banner's visibility depends on two flags together: whether a
 * message was asked for and whether the banner is enabled. The system UI flags read in onCreate
 * are the state that full-screen mode returns to.
 */
package com.lorbelix.lorbelix_android;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.lorbelix.lorbelix_android.fragments.BaseFragment;
import com.lorbelix.lorbelix_android.fragments.ModalWrapperFragment;
import com.lorbelix.lorbelix_android.services.FragmentService;
import com.lorbelix.lorbelix_android.utils.BackPressHandler;

import java.util.List;

public class FragmentStackActivity extends AppCompatActivity implements FragmentService {

    private static final String TAG = "FragmentStackActivity";

    private CoordinatorLayout snackBarLayout;
    private View permanentMessageContainer;
    private TextView permanentMessage;

    /**
     * Records the last value passed to showStatusBar, not a value read back from the window.
     */
    private boolean statusBarShowing = true;
    /**
     * Decor view visibility flags as they were in onCreate, restored by showSystemUI when
     * full-screen mode is switched off.
     */
    private int oldWindowOptions;
    /**
     * True between showPermanentMessage and hidePermanentMessage, so re-enabling the banner knows
     * whether to show it again.
     */
    private boolean permanentMessageShowing = false;
    private boolean permanentMessageEnabled = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_stack);

        snackBarLayout = (CoordinatorLayout)findViewById(R.id.fragment_stack_snackbar);
        permanentMessageContainer = findViewById(R.id.fragment_stack_permanent_message_container);
        permanentMessage = (TextView)findViewById(R.id.fragment_stack_permanent_message);

        // Captured after setContentView so later flag changes in this class can be undone to this
        // starting state.
        oldWindowOptions = getWindow().getDecorView().getSystemUiVisibility();
    }

    @Override
    public void onBackPressed() {
        // The top fragment must implement BackPressHandler, otherwise this cast throws; a null top
        // fragment casts fine and skips straight to the stack-size check.
        BackPressHandler topFragment = (BackPressHandler)getTopFragment();
        Log.d(TAG, "onBackPressed");
        if (topFragment != null) {
            Log.d(TAG, "topFragment: " + topFragment.getClass().getSimpleName());
        }

        if (topFragment != null && topFragment.onBackPressed()) {
            Log.d(TAG, " onBackPressed Fragment handled the back press.");
            return;
        }

        Log.d(TAG, "stack size " + getFragmentStackSize());

        // With only the first pushed screen on the back stack, the activity finishes instead of
        // popping that entry and leaving the container empty.
        if (getFragmentStackSize() == 1) {
            Log.d(TAG, "finish()");
            finish();
        }
        else {
            Log.d(TAG, "super to handle back button");
            super.onBackPressed();
        }
    }

    @Override
    public <T extends BaseFragment> T pushFragment(Class<T> clazz) {
        Log.d(TAG, "pushFragment " + clazz.getName());
        return pushFragmentImpl(clazz);
    }

    @Override
    public <T extends BaseFragment> T pushModalFragment(Class<T> clazz) {

        Log.d(TAG, "pushModalFragment " + clazz.getName());
        // The requested fragment becomes the content of a new wrapper, and the content fragment,
        // not the wrapper, is what the caller gets back.
        ModalWrapperFragment fragment = new ModalWrapperFragment();
        BaseFragment contentFragment;

        try {
            // newInstance needs a public no-argument constructor, and any reflection failure is
            // rethrown unchecked.
            contentFragment = clazz.newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        fragment.setContentFragment(contentFragment);

        // The transaction is put on the back stack before the wrapper's show call receives it, so
        // a back press or popFragment removes the modal like any other entry.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().addToBackStack(null);
        fragment.show(transaction, null);

        return (T)contentFragment;
    }

    @Override
    public <T extends BaseFragment> boolean isFragmentInStack(Class<T> clazz) {
        // Looks at the fragments currently added to the manager, not at the back stack entries,
        // and matches the exact class only, so subclasses do not count.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments == null || fragments.isEmpty()) {
            return false;
        }

        for (Fragment fragment : fragments) {
            if (fragment == null) { continue; }
            if (fragment.getClass() == clazz) {
                return true;
            }
        }
        return false;
    }

    public boolean isTopFragment(Class<? extends BaseFragment> clazz) {
        // Uses the same last non-null added fragment that onBackPressed treats as the top,
        // comparing the exact class.
        Fragment topFragment = getTopFragment();
        if (topFragment != null) {
            if (topFragment.getClass() == clazz) {
                return true;
            }
        }
        return false;
    }

    public int getFragmentStackSize() {
        // Counts back stack transactions, so each pushFragment and each pushModalFragment adds
        // one.
        return getSupportFragmentManager().getBackStackEntryCount();
    }

    @Override
    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    private <T extends BaseFragment> T pushFragmentImpl(Class<T> clazz) {

        Log.d(TAG, "pushFragmentImpl " + clazz.getName());

        BaseFragment fragment;
        try {
            fragment = clazz.newInstance();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The first screen appears without the slide animation; later pushes slide in from the
        // right and pops slide back to the right.
        if (getFragmentStackSize() != 0) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        }

        // The simple class name serves both as the fragment tag and as the back stack entry name;
        // commitAllowingStateLoss lets a push run even after the activity state has been saved, at
        // the cost of that transaction not surviving a restore.
        transaction
                .replace(R.id.fragment_stack, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();

        return (T)fragment;
    }

    /**
     * Every snackbar is anchored to the coordinator layout found in onCreate, so these helpers
     * must not be called before onCreate has run.
     */
    public Snackbar snackbar(String text, int length) {
        return Snackbar.make(snackBarLayout, text, length);
    }

    public Snackbar snackbar(String text) {
        return snackbar(text, Snackbar.LENGTH_LONG);
    }

    public Snackbar snackbar(int textResId, int length) {
        return Snackbar.make(snackBarLayout, textResId, length);
    }

    public Snackbar snackbar(int textResId) {
        return snackbar(textResId, Snackbar.LENGTH_LONG);
    }

    public void showStatusBar(boolean showing) {
        statusBarShowing = showing;
        if (showing) {
            // Each branch sets one flag and clears the opposite one, because having both flags set
            // at once would leave the full-screen state ambiguous.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    public boolean isStatusBarShowing() {
        return statusBarShowing;
    }

    public void colorStatusBar(boolean on) {
        // Below API 21 the status bar color cannot be set this way and the call does nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            // The window must draw system bar backgrounds and must not be translucent for
            // setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            if (on) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.yogaia_status_bar_primary_dark));
            }
            else {
                window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
            }
        }
    }

    protected Fragment getTopFragment() {
        // Scans the added fragments from the end and returns the last non-null one, or null when
        // nothing is added.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (int i=fragments.size() - 1; i >= 0; i--) {
                if ( fragments.get(i) != null ) {
                    return fragments.get(i);
                }
            }
        }
        return null;
    }

    public void fullScreenModeEnabled(boolean on) {
        if (on) {
            hideSystemUI();
        }
        else {
            showSystemUI();
        }
    }

    private void hideSystemUI() {
        // API 19 and later add the immersive flag so the bars stay hidden while the user interacts
        // until they swipe from the edge; API 16 to 18 get the same layout without it, and older
        // versions are left unchanged.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                            View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        else if (Build.VERSION.SDK_INT >= 16){
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);        }
    }

    /**
     * Has on-screen navigation bar and or keys
     */
    public boolean hasOnScreenNavigation()
    {
        boolean hasOnScreenNavigation = false;
        // Chooses the metrics comparison on API 17 and later and falls back to the hardware key
        // check on older devices.
        if( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) //17
        {
            hasOnScreenNavigation = hasSoftKeysAbove17Api();
        }
        else
        {
            hasOnScreenNavigation = hasSoftKeysBelow17Api();
        }

        return hasOnScreenNavigation;
    }

    private boolean hasSoftKeysBelow17Api()
    {
        // A device with neither a permanent menu key nor a hardware back key is taken to use
        // on-screen navigation.
        boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        return (!hasMenuKey && !hasBackKey);
    }

    private boolean hasSoftKeysAbove17Api()
    {
        boolean hasOnScreenNavigation = false;
        if( Build.VERSION.SDK_INT  >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) //17
        {

            Display d = getWindowManager().getDefaultDisplay();

            // Real metrics cover the whole display, while getMetrics leaves out the space taken by
            // system decorations such as a navigation bar.
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics( realDisplayMetrics );

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics( displayMetrics );

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            // Any gap in either dimension counts as on-screen navigation, for example a real
            // height of 1920 against an app height of 1794 leaves 126 pixels, so the result is
            // true.
            hasOnScreenNavigation = (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        }
        else
        {
            boolean hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

            hasOnScreenNavigation = !hasMenuKey && !hasBackKey;
        }

        return hasOnScreenNavigation;
    }


    private void showSystemUI() {
        if (Build.VERSION.SDK_INT >= 16) {
            // Each setSystemUiVisibility call replaces the whole flag set, so only the last call,
            // the original flags, is left in effect.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getWindow().getDecorView().setSystemUiVisibility(oldWindowOptions);
        }
    }

    public void showLiveSystemUi() {
        if (Build.VERSION.SDK_INT >= 16) {
            // Lays the content out behind the status and navigation bars while leaving both bars
            // visible, unlike hideSystemUI which also hides them.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);        }
    }

    public void showPermanentMessage(int textResId) {
        // The text is set and the request is recorded even while the banner is disabled, so
        // enabling it later shows the latest message.
        if ( permanentMessageEnabled ) {
            permanentMessageContainer.setVisibility(View.VISIBLE);
        }
        permanentMessageShowing = true;
        permanentMessage.setText(textResId);
    }

    public void hidePermanentMessage() {
        permanentMessageShowing = false;
        // Hides the banner whatever the enabled flag is.
        permanentMessageContainer.setVisibility(View.GONE);
    }

    public void setPermanentMessageEnabled(boolean enabled) {
        permanentMessageEnabled = enabled;
        // Enabling shows the banner only if a message is pending; disabling hides it but keeps
        // permanentMessageShowing so the message returns on re-enable.
        if (enabled && permanentMessageShowing) {
            permanentMessageContainer.setVisibility(View.VISIBLE);
        }
        if (!enabled) {
            permanentMessageContainer.setVisibility(View.GONE);
        }
    }

    public boolean isPermanentMessageEnabled() {
        return permanentMessageEnabled;
    }
}
