/*
 * Hosts the app as one activity: onCreate builds its service objects, links the ones that depend
 * on each other, and hands them to fragments through the Services getters until onDestroy nulls
 * them again. At launch, the stored session cookie and logged-in flag pick the startup or the main
 * screen. Later, LoginEvent and LogoutEvent from EventBus switch between those screens. Navigation
 * requests from deep links, the drawer and the service interfaces push or pop fragments on the
 * stack kept by FragmentStackActivity, and each push or pop logs the stack first. The activity
 * also shows error snackbars that skip repeats, loads the Facebook profile picture and sends the
 * volume keys to a cast device while a video is loaded.
 */
package com.lorbelix.lorbelix_android;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.android.material.snackbar.Snackbar;
import com.jakewharton.retrofit.Ok3Client;
import com.squareup.picasso.Picasso;
import com.lorbelix.lorbelix_android.dialogs.QuestionDialogFactory;
import com.lorbelix.lorbelix_android.errors.NetworkError;
import com.lorbelix.lorbelix_android.events.ConnectivityEvent;
import com.lorbelix.lorbelix_android.events.LoginEvent;
import com.lorbelix.lorbelix_android.events.LogoutEvent;
import com.lorbelix.lorbelix_android.events.NavigationDrawerItemClick;
import com.lorbelix.lorbelix_android.events.ShowMoreInstructorClassesEvent;
import com.lorbelix.lorbelix_android.fragments.BaseFragment;
import com.lorbelix.lorbelix_android.fragments.CollectionFragment;
import com.lorbelix.lorbelix_android.fragments.InstructorFragment;
import com.lorbelix.lorbelix_android.fragments.LessonDescriptionFragment;
import com.lorbelix.lorbelix_android.fragments.MainFragment;
import com.lorbelix.lorbelix_android.fragments.SearchMainPageFragment;
import com.lorbelix.lorbelix_android.fragments.StartupFragment;
import com.lorbelix.lorbelix_android.fragments.SubscriptionFragment;
import com.lorbelix.lorbelix_android.models.Lesson;
import com.lorbelix.lorbelix_android.models.LessonCollection;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.services.BackendService;
import com.lorbelix.lorbelix_android.services.CalendarService;
import com.lorbelix.lorbelix_android.services.CalendarServiceImpl;
import com.lorbelix.lorbelix_android.services.ChromeCastService;
import com.lorbelix.lorbelix_android.services.ChromeCastServiceImpl;
import com.lorbelix.lorbelix_android.services.ConnectivityService;
import com.lorbelix.lorbelix_android.services.ConnectivityServiceImpl;
import com.lorbelix.lorbelix_android.services.CustomTabsService;
import com.lorbelix.lorbelix_android.services.CustomTabsServiceImpl;
import com.lorbelix.lorbelix_android.services.ErrorService;
import com.lorbelix.lorbelix_android.services.ErrorServiceImpl;
import com.lorbelix.lorbelix_android.services.FacebookService;
import com.lorbelix.lorbelix_android.services.FilterService;
import com.lorbelix.lorbelix_android.services.FilterServiceImpl;
import com.lorbelix.lorbelix_android.services.FragmentService;
import com.lorbelix.lorbelix_android.services.HistoryService;
import com.lorbelix.lorbelix_android.services.HistoryServiceImpl;
import com.lorbelix.lorbelix_android.services.InstructorService;
import com.lorbelix.lorbelix_android.services.InstructorServiceImpl;
import com.lorbelix.lorbelix_android.services.LessonService;
import com.lorbelix.lorbelix_android.services.LessonServiceImpl;
import com.lorbelix.lorbelix_android.services.LoginService;
import com.lorbelix.lorbelix_android.services.LoginServiceImpl;
import com.lorbelix.lorbelix_android.services.MessageService;
import com.lorbelix.lorbelix_android.services.MixpanelService;
import com.lorbelix.lorbelix_android.services.MixpanelServiceImpl;
import com.lorbelix.lorbelix_android.services.NotificationService;
import com.lorbelix.lorbelix_android.services.NotificationServiceImpl;
import com.lorbelix.lorbelix_android.services.PermissionService;
import com.lorbelix.lorbelix_android.services.PermissionServiceImpl;
import com.lorbelix.lorbelix_android.services.PreferenceService;
import com.lorbelix.lorbelix_android.services.PreferenceServiceImpl;
import com.lorbelix.lorbelix_android.services.ProfileService;
import com.lorbelix.lorbelix_android.services.ProfileServiceImpl;
import com.lorbelix.lorbelix_android.services.RecommendationService;
import com.lorbelix.lorbelix_android.services.RecommendationServiceImpl;
import com.lorbelix.lorbelix_android.services.Services;
import com.lorbelix.lorbelix_android.services.SubscriptionServiceV2;
import com.lorbelix.lorbelix_android.services.SystemService;
import com.lorbelix.lorbelix_android.services.SystemServiceImpl;
import com.lorbelix.lorbelix_android.services.TrackingService;
import com.lorbelix.lorbelix_android.services.TrackingServiceImpl;
import com.lorbelix.lorbelix_android.utils.DeepLinkingHelper;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Implements the message and Facebook interfaces itself, so getMessageService and
 * getFacebookService return this. It is also the listener handed to
 * DeepLinkingHelper.checkDeepLinks.
 */
public class MainActivity extends FragmentStackActivity implements Services, MessageService, FacebookService, DeepLinkingHelper.DeepLinkListener {

    /**
     * Time window in milliseconds during which showErrorMessage ignores a repeat of the same text;
     * it does not set how long the snackbar stays up.
     */
    private static final int ERROR_MESSAGE_DURATION = 3000;
    public static final String TAG = "MainActivity";

    private SystemService systemService;
    private ConnectivityServiceImpl connectivityService;
    private PreferenceService preferenceService;
    private BackendService backendService;
    private LoginService loginService;
    private ProfileServiceImpl profileService;
    private ErrorService errorService;
    private NotificationServiceImpl notificationService;
    private PermissionServiceImpl permissionService;
    private CalendarServiceImpl calendarService;
    private RecommendationService recommendationService;
    private LessonServiceImpl lessonService;
    private MixpanelServiceImpl mixpanelService;
    private InstructorService instructorService;
    private TrackingService trackingService;
    private SubscriptionServiceV2 subscriptionService;
    private FilterServiceImpl filterService;
    private HistoryService historyService;
    private ChromeCastService chromeCastService;
    private CustomTabsService customTabsService;

    /**
     * Created in onCreate; onActivityResult forwards every result to it, and
     * getFacebookCallbackManager hands it out.
     */
    private CallbackManager facebookCallbackManager;
    /**
     * Last snackbar shown by showErrorMessage, kept for isErrorMessageShown and
     * dismissErrorMessage; null until the first error.
     */
    private Snackbar snackbar;
    /**
     * Set together with showingErrorMessage whenever a snackbar is shown, so that an identical
     * message can be skipped within ERROR_MESSAGE_DURATION.
     */
    private long errorShownTimestamp;
    private String showingErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so views created during restore use it.
        setTheme(R.style.AppTheme);
        // Registered before any screen is pushed, so the onEvent handlers below are live from the
        // first fragment on; onDestroy unregisters.
        EventBus.getDefault().register(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        facebookCallbackManager = CallbackManager.Factory.create();

        // The services are built before super.onCreate because fragments restored inside
        // super.onCreate may reach them through the getters. Construction order follows the
        // constructor arguments: lessonService takes calendarService, so calendarService receives
        // lessonService afterwards through a setter.
        if (backendService == null) {
            systemService = new SystemServiceImpl(this);
            connectivityService = new ConnectivityServiceImpl(this, systemService);
            preferenceService = new PreferenceServiceImpl(this);
            backendService = createBackendService(systemService, preferenceService);
            loginService = new LoginServiceImpl(backendService);
            profileService = new ProfileServiceImpl(this, backendService);
            errorService = new ErrorServiceImpl(systemService, this, loginService);
            notificationService = new NotificationServiceImpl(this, preferenceService, backendService);
            permissionService = new PermissionServiceImpl(this);
            calendarService = new CalendarServiceImpl(this, preferenceService, errorService, this, permissionService);
            recommendationService = new RecommendationServiceImpl(this, backendService, preferenceService);
            lessonService = new LessonServiceImpl(this, backendService, preferenceService, notificationService,
                    calendarService, recommendationService);
            mixpanelService = new MixpanelServiceImpl(this, backendService);
            instructorService = new InstructorServiceImpl(this, backendService);
            trackingService = new TrackingServiceImpl(mixpanelService, recommendationService);
            subscriptionService = new SubscriptionServiceV2(this, profileService, systemService, backendService, trackingService);
            filterService = new FilterServiceImpl();
            historyService = new HistoryServiceImpl(this, backendService);
            chromeCastService = new ChromeCastServiceImpl(this, lessonService);
            customTabsService = new CustomTabsServiceImpl(this);

            // Wire services that depend on each other
            calendarService.setLessonService(lessonService);
            // subscriptionService is built with profileService, so the link back to profileService
            // is set only once both exist.
            profileService.setSubscriptionService(subscriptionService);
        }

        super.onCreate(savedInstanceState);

        // systemService is only usable from here on, because getSystemService returns the field
        // filled above.
        getSystemService().log("%s: onCreate", getClass().getSimpleName());

        // The lesson, connectivity and filter services receive the saved state; filterService
        // writes its part in onSaveInstanceState.
        lessonService.onCreate(savedInstanceState);
        connectivityService.onCreate(savedInstanceState);
        filterService.onCreate(savedInstanceState);
        mixpanelService.onCreate();
        // While this activity is in front, hardware volume keys adjust the media stream unless
        // dispatchKeyEvent sends them to the cast device.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        systemService.allowLandscape(false);

        // set default locale from the app's resources
        Locale.setDefault(new Locale(getString(R.string.locale)));

        // An empty stack means a fresh start, so the first screen is chosen from the stored login
        // state; a restored stack already holds its screens and only needs the login work rerun
        // when logged in.
        // Both a session cookie and the logged-in flag are required; either one alone sends the
        // user to the startup screen.
        boolean loggedIn = getPreferenceService().getSessionCookie() != null && getPreferenceService().isUserLoggedIn();
        if (getFragmentStackSize() == 0) {
            if (loggedIn) {
                // Runs the profile fetch and file cleanup before the main screen is pushed.
                onLoggedIn();
                pushFragment(MainFragment.class);
            } else {
                pushFragment(StartupFragment.class);
            }
        } else if (loggedIn) {
            onLoggedIn();
        }

        // The launch intent goes to the calendar service here; onNewIntent does the same for
        // intents that arrive later.
        calendarService.onIntent(getIntent());

        //check if deep link
        if ((getPreferenceService().getSessionCookie() != null && getPreferenceService().isUserLoggedIn())
                && Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getDataString() != null) {
            // A page link changes the page of the main screen pushed above, so that push is done first.
            getSupportFragmentManager().executePendingTransactions();
            // Only a logged-in user with an ACTION_VIEW intent that carries data gets deep-link
            // handling, and this activity receives the resulting callbacks.
            DeepLinkingHelper.checkDeepLinks(getApplicationContext(), this, getIntent().getDataString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getSystemService().log("%s: onActivityResult: requestCode: %d resultCode: %d",
                getClass().getSimpleName(), requestCode, resultCode);
        // The Facebook SDK delivers login results only if the activity forwards them to its
        // callback manager.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The connectivity and Mixpanel services are resumed after super.onResume; they have no
        // matching onPause call here.
        connectivityService.onResume();
        mixpanelService.onResume();
        getSystemService().log("%s: onResume", getClass().getSimpleName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        getSystemService().log("%s: onNewIntent", getClass().getSimpleName());

        calendarService.onIntent(intent);

        // Both values are read from the new intent because getIntent still returns the old one
        // until setIntent below.
        String action = intent.getAction();
        String data = intent.getDataString();

        //check if deep link
        if ((getPreferenceService().getSessionCookie() != null && getPreferenceService().isUserLoggedIn())
                && Intent.ACTION_VIEW.equals(action) && data != null) {
            // Unlike onCreate, no pending transactions are executed first, because the screens are
            // already in place for a running activity.
            DeepLinkingHelper.checkDeepLinks(getApplicationContext(), this, data);
        }

        // After this, getIntent returns the newest intent instead of the one that first created
        // the activity.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getSystemService().log("%s: onSaveInstanceState", getClass().getSimpleName());
        // The filter state is written before super saves the rest; filterService.onCreate reads it
        // back from the same bundle.
        filterService.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on so the permission service can complete the request it
        // started.
        permissionService.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSystemService().log("%s: onPause", getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // Logging comes first because closeServices below nulls systemService, after which
        // getSystemService returns null.
        getSystemService().log("%s: onDestroy", getClass().getSimpleName());

        // Unregistering first stops new events from reaching handlers that would use services
        // about to be nulled.
        EventBus.getDefault().unregister(this);
        connectivityService.onDestroy();
        lessonService.onDestroy();
        mixpanelService.onDestroy();
        customTabsService.unbindCustomTabsService();

        // Unbind services from the activity
        recommendationService.unbind();
        // Each of these services is unbound from the activity before the references are dropped.
        historyService.unbind();
        profileService.unbind();
        instructorService.unbind();

        // Teardown must finish before this call, since every service getter returns null
        // afterwards.
        closeServices();

        super.onDestroy();
    }

    /**
     * Drops every service reference; a later onCreate on a new instance builds a fresh set because
     * backendService is null again.
     */
    private void closeServices() {
        systemService = null;
        connectivityService = null;
        preferenceService = null;
        backendService = null;
        loginService = null;
        profileService = null;
        errorService = null;
        notificationService = null;
        permissionService = null;
        calendarService = null;
        recommendationService = null;
        lessonService = null;
        mixpanelService = null;
        instructorService = null;
        trackingService = null;
        subscriptionService = null;
        filterService = null;
        historyService = null;
        chromeCastService = null;
        customTabsService = null;
    }

    // While a cast video is loaded, the hardware volume keys control the cast device volume
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both ACTION_DOWN and ACTION_UP of a volume key are consumed, but only ACTION_DOWN
        // changes the cast volume. One press is one step, and the phone's own volume is left
        // alone.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (chromeCastService.isVideoLoaded()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    if (action == KeyEvent.ACTION_DOWN) {
                        chromeCastService.volumeUp();
                    }
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    if (action == KeyEvent.ACTION_DOWN) {
                        chromeCastService.volumeDown();
                    }
                    return true;
                default:
                    // Any other key still reaches the normal dispatch while casting.
                    return super.dispatchKeyEvent(event);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Runs after a fresh start with stored login and after every LoginEvent. The file cleanup
     * starts at once without waiting for the profile request.
     */
    private void onLoggedIn() {
        getProfileService().getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(Profile profile) {
                // Mixpanel is configured even when the profile is null; only the preference copy
                // needs a real profile.
                mixpanelService.configure(profile);
                if (profile != null) {
                    setRecommendationSettings(profile);
                }
                return null;
            }
        });
        getLessonService().garbageCollectDownloadedFiles();
    }

    /**
     * Copies goals and experience from the server profile into preferences, but only where the
     * local list is still empty, so locally chosen values win.
     */
    private void setRecommendationSettings(Profile profile) {
        // The profile list must be non-empty and not a single empty string. For example, [""] is
        // skipped and ["a"] is copied. An empty list short-circuits at size() != 1 before get(0),
        // so it cannot throw.
        if (getPreferenceService().getUserGoals().size() == 0 &&
                (profile.getGoalList().size() != 1 || !profile.getGoalList().get(0).isEmpty()) &&
                !profile.getGoalList().isEmpty()) {
            getPreferenceService().setUserGoals(profile.getGoalList());
        }
        if (getPreferenceService().getUserExperience().size() == 0 &&
                (profile.getExperienceList().size() != 1 || !profile.getExperienceList().get(0).isEmpty()) &&
                !profile.getExperienceList().isEmpty()) {
            // legacy value "new" is mapped to the first onboarding experience value
            if (profile.getExperienceList().get(0).equals("new")) {
                // Replaces index 0 of the list returned by getExperienceList before that list is
                // stored.
                profile.getExperienceList().set(0, getResources().getStringArray(R.array.onboarding_experience_values)[0]);
            }
            getPreferenceService().setUserExperience(profile.getExperienceList());
        }
    }

    /**
     * Builds the REST client with full request logging (cookie values hidden), a User-Agent
     * header, the session cookie when present, and Gson conversion.
     */
    private BackendService createBackendService(final SystemService systemService, final PreferenceService preferenceService) {
        // Read once when the client is built, so the header value is fixed for the life of this
        // service.
        final String userAgent = systemService.getUserAgent();

        // The returned BackendService is built once per activity instance, and loginService,
        // profileService and the other data services all receive this one instance.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new RestAdapter.Log() {
                    @Override
                    public void log(String message) {
                        // '%' would be read as a format specifier by the logger
                        if (message != null) {
                            // For example a logged URL containing "100%" is written as "100&". The
                            // session cookie headers are logged without their value.
                            systemService.log(message.replaceFirst("(?i)^((Set-)?Cookie:).*", "$1 <hidden>").replace('%', '&'));
                        }
                    }
                })
                .setClient(new Ok3Client(new OkHttpClient()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // The interceptor runs per request, so the Cookie header follows the
                        // current preference. After logout clears the cookie, requests go out
                        // without it; after login they carry the new one.
                        request.addHeader("User-Agent", userAgent);
                        if (preferenceService.getSessionCookie() != null) {
                            request.addHeader("Cookie", preferenceService.getSessionCookie());
                        }
                    }
                })
                .setConverter(new GsonConverter(Utils.getGson()))
                .setEndpoint(new Endpoint() {
                    // The base URL comes from the preference service on each call instead of being
                    // fixed at build time, so a changed backend URL preference is picked up.
                    @Override public String getUrl() {
                        return preferenceService.getBackendUrl();
                    }

                    @Override public String getName() {
                        return preferenceService.getBackendUrl();
                    }
                })
                .build();

        // Retrofit generates the implementation of the BackendService interface from its
        // annotations.
        return restAdapter.create(BackendService.class);
    }

    /**
     * Ignores the event when the startup screen is already on top, so repeated logout events do
     * nothing.
     */
    public void onEvent(LogoutEvent event) {
        if (!isTopFragment(StartupFragment.class)) {
            // The cookie is cleared first, so requests sent during the rest of the teardown
            // already go without it.
            getPreferenceService().setSessionCookie(null);
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back stack
            // entry, leaving nothing to return to.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getPreferenceService().clearPreferencesAfterLogout();
            getPreferenceService().setUserLoggedIn(false);
            // Dropping the cached profile makes the next login fetch the new user's profile.
            profileService.clearCache();

            pushFragment(StartupFragment.class);
            // Executes the push now, so the startup screen is in place when this handler returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Marks the user logged in, refreshes cached data and makes sure the main screen is in the
     * stack.
     */
    public void onEvent(LoginEvent event) {
        getPreferenceService().setUserLoggedIn(true);
        // A cookie already stored is kept; the event's cookie is saved only when none is present.
        if (getPreferenceService().getSessionCookie() == null) {
            getPreferenceService().setSessionCookie(event.getCookie());
        }
        // The three caches are cleared before onLoggedIn, so the profile it requests comes fresh
        // from the backend for this session.
        getLessonService().clearCache();
        getRecommendationService().clearCache();
        getProfileService().clearCache();
        onLoggedIn();

        // If MainFragment is already stacked, no navigation happens. Otherwise a stacked startup
        // screen is popped once and MainFragment is pushed.
        if (!isFragmentInStack(MainFragment.class)) {
            if (isFragmentInStack(StartupFragment.class)) {
                popFragment();
            }
            pushFragment(MainFragment.class);
        }
    }

    /**
     * Going offline shows a permanent "no internet" message, and coming back online hides it.
     */
    public void onEvent(ConnectivityEvent event) {
        if (event.isOnline()) {
            getMessageService().hidePermanentMessage();
        } else {
            getMessageService().showPermanentMessage(R.string.no_internet);
        }
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }

    @Override
    public Promise getProfileImage(ImageView imageView) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The placeholder is set at once, so a view reused for another user never shows the
        // previous picture while loading.
        imageView.setImageResource(R.drawable.profile_image_placeholder);
        if (accessToken != null && accessToken.getUserId() != null) {
            // The Graph picture URL is built from the Facebook user id. Without a current token or
            // user id, only the placeholder is shown.
            String url = String.format("https://graph.facebook.com/%s/picture?type=large", accessToken.getUserId());
            Picasso.get().load(url)
                    .placeholder(R.drawable.profile_image_placeholder)
                    .into(imageView);
        }
        // Resolves at once with null and does not wait for Picasso to finish loading.
        return Promise.resolve(null);
    }

    /**
     * Shows the error message for the given string resource in a snackbar.
     *
     * @param error string resource id of the message
     */
    @Override
    public void showErrorMessage(int error) {
        showErrorMessage(getString(error));
    }

    @Override
    public void showErrorMessage(String error) {
        // The same text within ERROR_MESSAGE_DURATION is skipped. For example, shown at 10000 ms,
        // a repeat at 12500 is dropped and one at 13000 shows, since 3000 is not below 3000. A
        // different text always shows at once.
        if (error.equals(showingErrorMessage) && System.currentTimeMillis() - errorShownTimestamp < ERROR_MESSAGE_DURATION) {
            return;
        }

        snackbar = snackbar(error)
                .setText(error)
                .setActionTextColor(Color.WHITE);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.alert_red));
        snackbar.show();

        // Saved only when a snackbar was actually shown, so skipped repeats do not extend the
        // window.
        showingErrorMessage = error;
        errorShownTimestamp = System.currentTimeMillis();
    }

    @Override
    public boolean isErrorMessageShown() {
        // False before the first error, because the snackbar field starts out null.
        return snackbar != null && snackbar.isShown();
    }

    @Override
    public void dismissErrorMessage() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    @Override
    public void showLockedByMembershipMessage(int title, int message) {
        // Asks whether to upgrade. After a yes, the profile is fetched, and the pricing screen
        // opens only if that profile exists and canBuy is true.
        QuestionDialogFactory.show(this, title, message, R.string.free_membership_dialog_positive_title)
                .then(new Promise.Callback<Boolean>() {
                    @Override
                    public Object run(Boolean yes) throws Throwable {
                        // A "no" answer returns null, so the next step sees a null profile and
                        // pushes nothing.
                        if (yes) {
                            return profileService.getProfile();
                        }
                        return null;
                    }
                }).then(new Promise.Callback<Profile>() {
                    @Override
                    public Object run(Profile value) throws Throwable {
                        if (value != null && value.canBuy()) {
                            pushFragment(SubscriptionFragment.class);
                        }
                        return null;
                    }
                }).error(errorService.defaultErrorHandler());
    }

    @Override
    public <T extends BaseFragment> T pushFragment(Class<T> fragmentClass) {
        getSystemService().log("%s: pushFragment: %s, stack before: %s",
                getClass().getSimpleName(),
                fragmentClass.getSimpleName(),
                fragmentStackString());
        // The stack is logged before the change because this override calls the inherited push
        // only afterwards.
        return super.pushFragment(fragmentClass);
    }

    @Override
    public void popFragment() {
        getSystemService().log("%s: popFragment, stack before: %s",
                getClass().getSimpleName(),
                fragmentStackString());
        super.popFragment();
    }

    /**
     * Joins the simple class names of the FragmentManager's fragments with ", ", writing "NULL"
     * for null entries. For example, [MainFragment, null] gives "MainFragment, NULL", and an empty
     * list gives "empty".
     */
    private String fragmentStackString() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        int fragmentCount = fragments.size();
        getSystemService().log("fragmentStackString Got %d  fragments ", fragmentCount);
        String stackString = "";
        for (int i = 0; i < fragmentCount; i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                String fragmentName = fragment.getClass().getSimpleName();
                getSystemService().log("fragment %d name %s", i, fragmentName);
                stackString += fragmentName;
            } else {
                getSystemService().log("fragment %d is NULL", i);
                stackString += "NULL";
            }

            // No separator after the last entry.
            if (i != fragmentCount - 1) {
                stackString = stackString + ", ";
            }
        }

        return "".equals(stackString) ? "empty" : stackString;
    }

    @Override
    public void changeMainPage(MainFragment.Page page) {
        // Changes the page only when MainFragment is the top fragment; otherwise the request is
        // dropped. The top fragment is cast to MainFragment only after that check.
        if (isFragmentInStack(MainFragment.class) && isTopFragment(MainFragment.class)) {
            MainFragment fragment = (MainFragment) getTopFragment();
            fragment.setCurrentPage(page);
            fragment.changePage(page);
        }
    }

    @Override
    public void openLessonPage(long lessonId) {
        // When offline, the generic network error is shown and no request is made.
        if (getConnectivityService().isOnline()) {
            getLessonService().getLesson(lessonId)
                    .then(new Promise.Callback<Lesson>() {
                        @Override
                        public Object run(Lesson lesson) throws Throwable {
                            getFragmentService().pushFragment(LessonDescriptionFragment.class).setLesson(lesson);
                            return null;
                        }
                    })
                    .error(new Promise.Callback<NetworkError>() {
                        @Override
                        public Object run(NetworkError value) {
                            getErrorService().defaultErrorHandler(value);
                            // The error goes to the default handler and is then thrown again from
                            // the callback.
                            throw value;
                        }
                    });
        } else {
            getMessageService().showErrorMessage(R.string.network_error_generic);
        }
    }

    @Override
    public void openInstructorPage(long id) {
        if (getConnectivityService().isOnline()) {
            // Pushes the instructor screen right away with only the id.
            getFragmentService().pushFragment(InstructorFragment.class).setInstructorId(id);
        } else {
            getMessageService().showErrorMessage(R.string.network_error_generic);
        }
    }

    @Override
    public void openCollectionPage(final long id) {
        // Loads all collections and pushes the first one whose id matches. If none matches, or the
        // list is null or empty, nothing opens. There is no connectivity check here.
        getLessonService().getCollections().then(new Promise.Callback<List<LessonCollection>>() {
            @Override
            public Object run(List<LessonCollection> collections) throws Throwable {
                if (collections != null && !collections.isEmpty()) {
                    for (LessonCollection collection : collections) {
                        if (collection.getId() == id) {
                            getFragmentService().pushFragment(CollectionFragment.class).setCollection(collection);
                            break;
                        }
                    }
                }
                return null;
            }
        }).error(getErrorService().defaultErrorHandler());
    }

    /**
     * Returns to the main page and opens the navigation page of the clicked drawer item.
     *
     * @param itemClicked
     */
    public void changeNavigationPage(NavigationDrawerItemClick itemClicked) {
        popFragmentsUntilMain();
        openNavigationPage(itemClicked.getMenuItemId(), "", itemClicked);

    }

    /**
     * Pops until one fragment is left. The size is read once, so a stack of 4 gets 3 pops, and a
     * stack of 0 or 1 gets none.
     */
    private void popFragmentsUntilMain() {
        int stackSize = getFragmentStackSize();
        for (int i = 1; i < stackSize; i++) {
            getFragmentService().popFragment();
        }
    }

    /**
     * Returns to the main page and opens the search page for the instructor's name.
     */
    public void changePageToSearch(ShowMoreInstructorClassesEvent instructorClicked) {
        popFragmentsUntilMain();
        openNavigationPage(R.id.nav_search, instructorClicked.getInstructorName(), instructorClicked);
    }

    /**
     * Finds MainFragment by the tag "MainFragment"; if no fragment has that tag, nothing happens.
     */
    private void openNavigationPage(int pageValue, String query, Object event) {
        MainFragment mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("MainFragment");
        if (mainFragment != null) {
            // Once the fragment is attached, the original event is posted on EventBus. Before
            // that, the page id and query wait in a bundle the fragment holds. Drawer clicks pass
            // an empty query.
            if (mainFragment.getActivity() != null) {
                // if fragment is ready to take event, post event
                EventBus.getDefault().post(event);
            } else {
                // hand the page over to the fragment for when it is ready
                Bundle pageBundle = new Bundle();
                pageBundle.putInt(MainFragment.BUNDLE_KEY_PAGE_ID, pageValue);
                pageBundle.putString(SearchMainPageFragment.BUNDLE_KEY_SEARCH_STRING, query);
                mainFragment.setPageBundle(pageBundle);
            }
        }
    }

    @Override
    public void openPricingPage() {
        // Opens the pricing screen directly, without the profile check done in
        // showLockedByMembershipMessage.
        getFragmentService().pushFragment(SubscriptionFragment.class);
    }

    /**
     * Each of these getters returns the field set in onCreate. All of them return null after
     * onDestroy has called closeServices.
     */
    @Override
    public LoginService getLoginService() {
        return loginService;
    }

    @Override
    public LessonService getLessonService() {
        return lessonService;
    }

    @Override
    public ProfileService getProfileService() {
        return profileService;
    }

    @Override
    public ErrorService getErrorService() {
        return errorService;
    }

    @Override
    public PreferenceService getPreferenceService() {
        return preferenceService;
    }

    @Override
    public TrackingService getTrackingService() {
        return trackingService;
    }

    @Override
    public MixpanelService getMixpanelService() {
        return mixpanelService;
    }

    @Override
    public SystemService getSystemService() {
        return systemService;
    }

    @Override
    public SubscriptionServiceV2 getSubscriptionService() {
        return subscriptionService;
    }

    @Override
    public FilterService getFilterService() {
        return filterService;
    }

    @Override
    public NotificationService getNotificationService() {
        return notificationService;
    }

    @Override
    public CalendarService getCalendarService() {
        return calendarService;
    }

    @Override
    public PermissionService getPermissionService() {
        return permissionService;
    }

    @Override
    public ConnectivityService getConnectivityService() {
        return connectivityService;
    }

    @Override
    public HistoryService getHistoryService() {
        return historyService;
    }

    @Override
    public ChromeCastService getChromeCastService() {
        return chromeCastService;
    }

    @Override
    public RecommendationService getRecommendationService() {
        return recommendationService;
    }

    @Override
    public InstructorService getInstructorService() {
        return instructorService;
    }

    @Override
    public CustomTabsService getCustomTabsService() {
        return customTabsService;
    }

    @Override
    public FacebookService getFacebookService() {
        return this;
    }

    @Override
    public FragmentService getFragmentService() {
        // The activity itself serves as the fragment service, so these pushes and pops go through
        // the logging overrides above.
        return this;
    }

    @Override
    public MessageService getMessageService() {
        return this;
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
