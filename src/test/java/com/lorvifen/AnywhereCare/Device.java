package com.lorvifen.AnywhereCare;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorvifen.AnywhereCare.activity.MainActivity;
import com.lorvifen.AnywhereCare.activity.SplashScreenActivity;
import com.lorvifen.AnywhereCare.services.BackChannel;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Plays the device's part for the app under Robolectric, for the launcher and the tests: opens a
 * link in the launcher activity, answers permission prompts, starts each activity the app starts,
 * runs its background tasks, reports each page its WebViews load as finished, taps views and tells
 * what the screen shows. The portal replacement is started once per JVM. As a test rule, it
 * stops the app's back channels after each test.
 */
public class Device extends ExternalResource {

    /**
     * Activities are kept in the order they started. find and current search from the end, so the
     * newest one wins.
     */
    public final List<Activity> activities = new ArrayList<>();
    /** Intents the app started that no activity of its own answers, such as the store's. */
    public final List<Intent> elsewhere = new ArrayList<>();
    /**
     * This single answer is given to every permission prompt the device sees.
     */
    public boolean allow = true;
    public boolean verbose;

    /**
     * Each AsyncTask waits here until step runs it, so a test decides when background work
     * happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Identity, not equality, decides whether a request was answered. getLastRequestedPermission
     * keeps returning the same request object after it has been answered.
     */
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * This holds the last URL reported as finished for each WebView instance.
     */
    private final Map<WebView, String> finishedPages = new IdentityHashMap<>();
    private int scriptsShown;

    public Device() {
        try {
            PortalServer.start();
        } catch (Exception e) {
            throw new IllegalStateException("the portal replacement did not start", e);
        }
        // Values kept during an earlier test are cleared, so they cannot satisfy this test's
        // waits.
        PortalServer.kept.clear();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Normal permissions, which Android grants at install and never asks for.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH,
                Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity open(String link) {
        // With no link, the app opens as it would from the launcher. With a link, it opens as a
        // VIEW of that link.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return start(intent.setClass(app(), SplashScreenActivity.class));
    }

    public <T extends Activity> T start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start and resume, so it is in front when
            // this returns.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            activities.add(activity);
            if (verbose)
                System.out.println("started " + type.getSimpleName() + " " + intent.getExtras());
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the web visit for the room, as VideoActivity does, and works until it has sent the
     * page its connect command and the first telemetry answer's title; without a room, until it
     * is quiet.
     */
    public MainActivity visit(String room) {
        Intent intent = new Intent(app(), MainActivity.class);
        MainActivity visit = start(room == null ? intent : intent.setData(Uri.parse("https://video.portal.example/" + room)));
        if (room == null)
            while (step()) ;
        else
            until(() -> {
                List<String> scripts = scripts();
                return scripts.contains("connect('https://video.portal.example','" + room + "');")
                        && scripts.contains("setSubtitle('AnywhereCare Visit');");
            });
        return visit;
    }

    /** The newest activity of the type that the device started. */
    public <T extends Activity> T find(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (type.isInstance(activities.get(i)))
                return type.cast(activities.get(i));
        return null;
    }

    /** The newest activity that is not finishing, or null once the app has closed. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (!activities.get(i).isFinishing())
                return activities.get(i);
        return null;
    }

    /** The scripts MainActivity has sent its page, as it logs them. */
    public static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // This depends on MainActivity logging each script under its tag with exactly this prefix.
        // If that log text changes, every script assertion breaks.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity"))
            if (item.msg.startsWith("sending javascript: "))
                scripts.add(item.msg.substring("sending javascript: ".length()));
        return scripts;
    }

    /** One round of the device's work; true when anything happened. */
    public boolean step() {
        // Busy is read before idling, because idling empties the queue.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled again after the background tasks, so results they post back
        // arrive in the same round.
        busy |= background.runAll() > 0;
        shadowOf(Looper.getMainLooper()).idle();
        for (Activity activity : new ArrayList<>(activities)) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // add returns false for a request that was already answered, so each prompt is
            // answered exactly once.
            if (request != null && answered.add(request)) {
                answer(activity, request);
                busy = true;
            }
        }
        Intent intent;
        // This drains every intent started since the last round.
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            busy = true;
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                continue; // the system's permission prompt, which answer() plays
            } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName())) {
                start(intent);
            } else {
                elsewhere.add(intent);
                if (verbose)
                    System.out.println("handed elsewhere: " + intent);
            }
        }
        if (verbose) {
            List<String> scripts = scripts();
            // Only scripts logged since the previous round are printed.
            for (String script : scripts.subList(scriptsShown, scripts.size()))
                System.out.println("page: " + script);
            scriptsShown = scripts.size();
        }
        // Only the front activity's WebViews are reported, because WebViews of activities behind
        // it load nothing visible.
        Activity current = current();
        if (current != null)
            for (WebView webView : views(current.getWindow().getDecorView(), WebView.class)) {
                ShadowWebView shadow = shadowOf(webView);
                WebViewClient client = shadow.getWebViewClient();
                String url = shadow.getLastLoadedUrl();
                // put returns the URL reported before. onPageFinished therefore fires once per new
                // URL per WebView, and loading the same URL again does not fire it a second time.
                if (client != null && url != null && !url.equals(finishedPages.put(webView, url))) {
                    client.onPageFinished(webView, url);
                    busy = true;
                }
            }
        return busy;
    }

    private void answer(Activity activity, ShadowActivity.PermissionsRequest request) {
        if (verbose)
            System.out.println((allow ? "allowing " : "denying ") + Arrays.toString(request.requestedPermissions));
        // The permissions are granted in the app first, so permission checks made inside the
        // result callback agree with it.
        if (allow)
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Works until the condition holds; fails after 20 s. */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting; screen: " + screen());
            // The 50 ms sleep happens only after an idle round, so a busy run is not slowed down.
            if (!step())
                pause();
        }
    }

    /** Works until nothing has happened for 1.5 s, or 20 s have passed. */
    public void settle() {
        long end = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        // Each busy round restarts the 1.5 s quiet window. Unlike until, reaching 20 s just
        // returns without failing.
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < end) {
            if (step())
                quietSince = System.currentTimeMillis();
            else
                pause();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the back channels the activities hold, so their telemetry ends with the test. */
    @Override
    public void after() {
        // Only fields declared by the activity's own class and typed exactly BackChannel are
        // found. Fields in superclasses or of subclass types are missed.
        for (Activity activity : activities)
            for (Field field : activity.getClass().getDeclaredFields())
                if (field.getType() == BackChannel.class) {
                    field.setAccessible(true);
                    try {
                        BackChannel channel = (BackChannel) field.get(activity);
                        if (channel != null)
                            channel.stop();
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
    }

    /** The showing dialog that opened last, or null. */
    public Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing())
                return dialogs.get(i);
        return null;
    }

    /**
     * Taps the view with that id name or visible text, in the dialog first; "Android.method"
     * calls the visit page's bridge instead, as the page's script would.
     */
    public void tap(String name) throws Exception {
        if (name.startsWith("Android.")) {
            // The bridge is looked up on the first shown WebView of the front activity under the
            // name "Android". Only methods with no parameters can be called this way.
            WebView webView = views(current().getWindow().getDecorView(), WebView.class).get(0);
            Object bridge = shadowOf(webView).getJavascriptInterface("Android");
            Method method = bridge.getClass().getMethod(name.substring("Android.".length()));
            // This allows the call even when the bridge's class is not public.
            method.setAccessible(true);
            method.invoke(bridge);
        } else {
            View view = view(name);
            if (view == null)
                throw new AssertionError("nothing to tap named " + name + "; screen: " + screen());
            // A list row gets performItemClick so the list's item click listener fires. A plain
            // click on the row view would not trigger it.
            if (view.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else {
                view.performClick();
            }
        }
        // One round runs the work the tap posted.
        step();
    }

    public View view(String name) {
        Dialog dialog = dialog();
        // The dialog is searched first, then the front activity, so a dialog button wins over a
        // same-named view behind it.
        View view = dialog == null ? null : view(dialog.getWindow().getDecorView(), name);
        return view != null ? view : view(current().getWindow().getDecorView(), name);
    }

    private static View view(View root, String name) {
        for (View view : views(root, View.class))
            if (name.equals(idName(view)) || (view instanceof TextView && name.contentEquals(((TextView) view).getText())))
                return view;
        return null;
    }

    private static String idName(View view) {
        try {
            // Generated ids have no resource entry, and the lookup throws for them, so they give
            // null.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The shown views of the type under root, root first. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A hidden or gone view hides its whole subtree, children included.
        if (root.getVisibility() != View.VISIBLE)
            return found;
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** The activity in front, its shown texts and page, and any dialog's texts. */
    public String screen() {
        Activity activity = current();
        if (activity == null)
            return "(the app has closed)";
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName() + ":");
        describe(activity.getWindow().getDecorView(), text);
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("\n  dialog:");
            describe(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void describe(View root, StringBuilder text) {
        for (View view : views(root, View.class)) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
                text.append(" [").append(((TextView) view).getText()).append("]");
            if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null)
                text.append(" <page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(">");
        }
    }

    /** Draws the activity in front, and the dialog over it, into a PNG file. */
    public void save(File file) throws Exception {
        View root = current().getWindow().getDecorView();
        // createBitmap rejects a zero size, which an unlaid-out view has, so each side is at least
        // 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // This centres the dialog over the activity. For example, a 1080×1920 screen with a
            // 900×600 dialog translates by (90, 660).
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
