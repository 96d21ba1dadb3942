package com.zalvitro.androidreader;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import air.com.yudu.ReaderAIR2966641.R;

import com.zalvitro.androidreader.downloads.AccessManager;
import com.zalvitro.androidreader.helpers.FeatureFlags;
import com.zalvitro.androidreader.helpers.LocalizedStrings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Starts the app as a phone does and plays its pages: commands in, JS calls out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {

    /** Keeps every script that a web view ran, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per web view, kept across page loads; only tests clear it.
         */
        final List<String> scripts = new ArrayList<>();
        @RealObject WebView real;

        /** Takes the size and place that the parent gives, as a device's web view does. */
        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Measures to the size the spec gives (0 when unspecified), so web views get real
            // sizes in layout.
            reflector(PlainView.class, real).setMeasuredDimension(View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec));
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // The @Direct call runs View's own setFrame, not the shadow's, so the view takes the
            // position layout gives it.
            return reflector(PlainView.class, real).setFrame(left, top, right, bottom);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps the shadow's own record of the last script.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Reflector view of View, used to reach its protected methods.
     */
    @ForType(View.class)
    interface PlainView {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);

        void setMeasuredDimension(int width, int height);
    }

    protected ActivityController<BaseActivity> controller;
    protected BaseActivity activity;

    /** Each test is a new process, on a phone whose storage is mounted: the static state of the last one goes. */
    @Before
    public void newProcess() throws Exception {
        // Storage reads as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static state outlives a test in the same JVM. Flags, strings and AccessManager's storage
        // and accesses are reset here. The field names must match AccessManager's own, or
        // NoSuchFieldException is thrown.
        FeatureFlags.load(new JSONObject());
        LocalizedStrings.load(new JSONObject());
        set(AccessManager.INSTANCE, "storage", Reader.getContentCache());
        set(AccessManager.INSTANCE, "accesses", new HashMap<>());
    }

    static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared by the runtime class itself, not inherited
        // ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    protected BaseActivity start() {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(BaseActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs what is posted to the UI thread, and draws the screen until its animations end. */
    protected void idle() {
        // 40 frames of 25 ms each, so one idle() advances the UI clock by 1 s.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (activity != null) {
                // Drawing moves animations on; the 1x1 bitmap is only a target for the draw.
                activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
        }
    }

    /** Idles the UI thread until the condition holds, for work on other threads; fails after 20s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 20 s limit is wall time; each poll also idles the UI clock by 1 s.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            idle();
        }
    }

    /** URL-encodes an argument of a command. */
    protected static String enc(String value) {
        // Uri.encode also escapes ':', which separates command arguments. For example, "p:w d"
        // becomes "p%3Aw%20d".
        return Uri.encode(value);
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected WebView sideView() {
        return (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.base_drawer).getView();
    }

    protected WebView mainView() {
        return (WebView) fragment("mainFragment").getView();
    }

    /** The side page navigates to url; returns whether the client took it. */
    protected boolean side(String url) {
        return send(sideView(), url);
    }

    protected boolean main(String url) {
        return send(mainView(), url);
    }

    protected boolean send(WebView view, String url) {
        // Calls the view's client directly, as a page navigation would, then idles so posted work
        // runs.
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        idle();
        return handled;
    }

    protected static List<String> scripts(WebView view) {
        return ((RecordingWebView) Shadow.extract(view)).scripts;
    }

    protected static String lastScript(WebView view) {
        List<String> scripts = scripts(view);
        // Returns null when the view has run no script.
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }
}
