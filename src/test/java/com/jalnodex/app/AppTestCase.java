package com.jalnodex.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.jalnodex.app.activity.MainActivity;
import com.jalnodex.app.activity.WelcomeActivity;
import com.jalnodex.app.util.Constants;
import com.jalnodex.app.util.SessionManager;
import com.jalnodex.stubs.ApiServer;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as a device would start it, against the API stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected ApiServer api;

    @Before
    public void startHost() throws Exception {
        ReflectionHelpers.setStaticField(SessionManager.class, "sessionMgr", null);
        Constants.AuthToken = null;
        MainActivity.currentUser = null;
        Context app = app();
        // Robolectric creates no manifest provider by itself; a device creates them all at start.
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        }
        api = ApiServer.start(app.getString(R.string.APIUrl));
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * Runs the main looper until the condition holds, as the app's network answers arrive.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Stores a session for the user, as a sign-in before this run would have left it.
     */
    protected void storeSession(String email, String password) throws Exception {
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", email).addFormDataPart("password", password).build();
        Request request = new Request.Builder().url(app().getString(R.string.APIUrl) + "login/").post(form).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            SessionManager.getInstance(app()).setAuthToken(new JSONObject(response.body().string()).getString("token"));
        }
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the main screen the way the app does: WelcomeActivity checks the stored session.
     */
    protected MainActivity openMain(String email, String password) throws Exception {
        storeSession(email, password);
        return follow(Robolectric.setupActivity(WelcomeActivity.class), MainActivity.class);
    }

    /**
     * Taps a drawer item and lets its section come in.
     */
    public static void select(MainActivity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        waitFor(() -> true);
    }

    /**
     * Waits for the activity to start another one of the given class and creates that one.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> next) throws Exception {
        return start(from, next).get();
    }

    public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> next) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(next.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(next, started[0]).setup();
    }

    /**
     * Waits for the pager's page to fetch its PDF and show its pages.
     */
    public static void assertPages(AppCompatActivity screen, int page, int pages) throws Exception {
        ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(page);
        waitFor(() -> {
            Fragment f = screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page);
            return f != null && ((LinearLayout) f.getView().findViewById(R.id.pages)).getChildCount() == pages;
        });
    }

    /**
     * The texts that the screen shows, as a person sees them.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
