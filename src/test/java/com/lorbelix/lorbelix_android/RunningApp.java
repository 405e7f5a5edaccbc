package com.lorbelix.lorbelix_android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsService;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.utils.BaseWrapperAdapter;
import com.lorbelix.lorbelix_android.adapters.LessonAdapter;
import com.lorbelix.lorbelix_android.fragments.InitialFragment;
import com.lorbelix.lorbelix_android.fragments.LoginFragment;
import com.lorbelix.lorbelix_android.fragments.MainFragment;
import com.lorbelix.lorbelix_android.fragments.MainPageFragment;
import com.lorbelix.lorbelix_android.fragments.NewAccountFragment;
import com.lorbelix.lorbelix_android.fragments.OnboardingStarterFragment;
import com.lorbelix.lorbelix_android.models.OnboardingSingleton;
import com.lorbelix.lorbelix_android.services.CacheServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Base of the tests that run the whole app: the backend stand-in on the port of
 * production_server_url, MainActivity started as the launcher starts it, and helpers that act as
 * a user on its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected static final String EMAIL = "demo@lorbelix.test";
    protected static final String PASSWORD = "demo1234";

    protected BackendServer backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        // The app keeps these for the life of its process, and each test is a new process.
        clearStatic(CacheServiceImpl.class, "instance");
        clearStatic(OnboardingSingleton.class, "instance");
        clearStatic(androidx.mediarouter.media.MediaRouter.class, "sGlobal");
        // 8080 must match the port of production_server_url.
        backend = BackendServer.start(8080);
        // The system creates the manifest's content providers as the process starts; Robolectric
        // only registers them.
        for (ProviderInfo provider : RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        // No browser here offers custom tabs.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
    }

    @After
    public void stopApp() {
        stopActivity();
        backend.stop();
    }

    protected MainActivity start() throws Exception {
        // The intent the launcher sends when the app's icon is tapped.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity start(Intent intent) throws Exception {
        // Any intent, links included, is aimed at MainActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work the start posted before returning.
        idle();
        return activity;
    }

    /** Ends the activity as the system would, leaving what it stored. */
    protected void stopActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Set to null, so a second call, such as stopApp after a test stopped the activity,
            // does nothing.
            controller = null;
        }
    }

    /** Starts the app and logs in with the seeded account through the login screen. */
    protected MainActivity startLoggedIn() throws Exception {
        start();
        logIn(EMAIL, PASSWORD);
        awaitResumed(MainFragment.class);
        // The main screen opens its first page a moment later; a page asked for before that
        // would be replaced by it.
        awaitResumed(MainPageFragment.class);
        return activity;
    }

    /** Waits for the landing screen and the anonymous session that its sample request stores. */
    protected void awaitLandingScreen() throws Exception {
        awaitResumed(InitialFragment.class);
        // A person acts long after the sample's answer; a login or sign-up sent before it would
        // lose to that session.
        await(() -> activity.getPreferenceService().getSessionCookie() != null);
    }

    /** From the landing screen, opens the sign-up form through the onboarding starter. */
    protected void openNewAccount() throws Exception {
        awaitLandingScreen();
        click(R.id.initial_sign_up_button);
        awaitResumed(OnboardingStarterFragment.class);
        click(R.id.onboarding_starter_sign_up);
        awaitResumed(NewAccountFragment.class);
    }

    /** From the landing screen, opens the login screen and sends these values with its login button. */
    protected void logIn(String email, String password) throws Exception {
        awaitLandingScreen();
        click(R.id.initial_login_button);
        awaitResumed(LoginFragment.class);
        type(R.id.login_email, email);
        type(R.id.login_password, password);
        click(R.id.login_button);
    }

    /** Runs the main looper until the condition holds; the backend answers on other threads. */
    protected void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 s, measured with nanoTime, so wall-clock changes do not shift it.
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.call() && System.nanoTime() < deadline) {
            // Advances the looper's clock by 10 ms so posted delays run, then sleeps so backend
            // threads can answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A last check, so a condition met right at the deadline still passes.
        assertTrue("timed out", condition.call());
    }

    /** Waits until a fragment of that class is resumed. */
    protected void awaitResumed(Class<? extends Fragment> cls) throws Exception {
        await(() -> fragment(cls) != null && fragment(cls).isResumed());
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first fragment of that class, at any depth of the activity's fragments. */
    protected <T extends Fragment> T fragment(Class<T> cls) {
        // Depth first, in the managers' order; the first match wins, even inside MainFragment's
        // pages.
        return find(activity.getSupportFragmentManager().getFragments(), cls);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> cls) {
        for (Fragment fragment : fragments) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
            // A fragment that is not added has no usable child manager, so its children are
            // skipped.
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager().getFragments(), cls) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        View view = view(id);
        // Fails, naming the id, if the view is missing or has no click listener.
        assertTrue("no view " + activity.getResources().getResourceEntryName(id), view != null && view.performClick());
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Taps the clickable view that shows the text, in the activity or in a shown dialog. */
    protected void clickText(String text) {
        View root = activity.getWindow().getDecorView();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The dialog is searched first, because it lies over the activity.
        boolean clicked = (dialog != null && dialog.isShowing() && clickText(dialog.getWindow().getDecorView(), text))
                || clickText(root, text);
        assertTrue("nothing shows " + text, clicked);
        idle();
    }

    private static boolean clickText(View view, String text) {
        // contentEquals compares the whole text, not a part of it.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // A label inside a row is often not clickable itself, so the nearest clickable
            // ancestor is tapped. If there is none, the topmost view is tried and reports false.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Saves what the screen shows as target/screens/name.png (with native graphics). */
    protected File picture(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The root must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory, and the folder is made on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // The receiver is null because the field is static.
        field.set(null, null);
    }

    /** The text of the snackbar message the app shows, or null. */
    protected String message() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when there is no snackbar text view or it is hidden.
        return text != null && text.isShown() ? text.getText().toString() : null;
    }

    /** Whether the app has sent the request, e.g. "POST /api/login", as its REST log shows. */
    protected boolean sent(String request) {
        // "POST /api/login" becomes "---> HTTP POST \w+://[^/]+/api/login(\?.*)?". The path is not
        // escaped, so a '.' in it matches any character.
        String line = "---> HTTP " + request.replace(" ", " \\w+://[^/]+") + "(\\?.*)?";
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            // matches needs the whole line, so a longer path does not count.
            if (item.msg != null && item.msg.matches(line)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the main screen's drawer with the toolbar's button, if it is closed, and taps the page's item. */
    protected void openPage(String title) throws Exception {
        final DrawerLayout drawer = view(R.id.main_drawer);
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            Toolbar toolbar = view(R.id.main_toolbar);
            // Every ImageButton in the toolbar is clicked; the drawer's toggle is taken to be one
            // of them.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                }
            }
            await(() -> drawer.isDrawerOpen(GravityCompat.START));
        }
        // The drawer lists its items in a scrolling list, and lays out only those in sight.
        RecyclerView items = (RecyclerView) ((ViewGroup) view(R.id.nav_view)).getChildAt(0);
        // Scroll to the top first, so the search starts at the first item.
        items.scrollBy(0, -100000);
        boolean clicked = false;
        // Up to five tries, scrolling half a list height between them; the assignment keeps
        // whether the last try clicked.
        for (int i = 0; i < 5 && !(clicked = clickText(items, title)); i++) {
            items.scrollBy(0, items.getHeight() / 2);
        }
        assertTrue("no drawer item " + title, clicked);
        idle();
    }

    /** Drags a list's row most of the way to the left and lets go, as a finger would. */
    protected void swipe(View row) {
        View list = (View) row.getParent();
        // The row's middle, in the list's coordinates.
        float y = row.getY() + row.getHeight() / 2f;
        // Starts at 90% of the width and moves left 8% per step, 16 ms apart. For a width of 1000:
        // down at 900, moves to 820 … 100, up at 100 after 176 ms.
        float x = row.getWidth() * 0.9f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 16, MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 176, MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
        idle();
    }

    /** Drags down over a pull-to-refresh layout and lets go. */
    protected void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        float x = layout.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        // Starts 10 px from the top and moves down a tenth of the height every 20 ms; it lets go a
        // full height lower at 220 ms.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * layout.getHeight() / 10f, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, 10 + layout.getHeight(), 0));
        // The layout reports the refresh when its spinner has moved into place. That view
        // animation runs only as a screen draws frames, which none does here: it is ended as the
        // screen would end it.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The spinner is matched by simple name, and is ended only while it has an animation
            // running.
            if (child.getClass().getSimpleName().equals("CircleImageView") && child.getAnimation() != null) {
                // getMethod finds public methods only, so this relies on the spinner's
                // onAnimationEnd being public.
                Method end = child.getClass().getMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        }
        idle();
    }

    /** The names of the lessons a lesson list shows, in order, without its separators. */
    protected static List<String> lessonNames(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Some lists wrap their LessonAdapter and some do not; both are handled.
        LessonAdapter lessons = (LessonAdapter) (adapter instanceof BaseWrapperAdapter ? ((BaseWrapperAdapter<?>) adapter).getWrappedAdapter() : adapter);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lessons.getItemCount(); i++) {
            if (!lessons.getItem(i).isSeparator()) {
                names.add(lessons.getItem(i).getItem().getName());
            }
        }
        return names;
    }

    /** The texts of the views with that id under the view (as laid out), in order. */
    protected static List<String> texts(View view, int id) {
        List<String> texts = new ArrayList<>();
        // The view itself comes first, then its children depth first; hidden views count too.
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
        }
        return texts;
    }

    /** Whether a shown view, in the activity or in a shown dialog, shows the text. */
    protected boolean shows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text))
                || shows(activity.getWindow().getDecorView(), text);
    }

    /** Whether the view or a view in it shows the text. */
    protected static boolean shows(View view, String text) {
        // isShown also checks the parents, so nothing under a hidden parent matches.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The Wi-Fi connects or drops, as the system announces it to the apps. */
    protected void online(boolean connected) {
        // Wi-Fi is marked available both ways; only its state changes.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // When offline there is no active network, as the system reports it.
        shadowOf(manager).setActiveNetworkInfo(connected ? wifi : null);
        // Only the broadcast tells the app's receivers; setting the state alone notifies no one.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        // Runs the receivers before returning.
        idle();
    }
}
