/*
 * Drives MainActivity's web visit under Robolectric against the portal replacement and checks what
 * shows from outside: the scripts sent to its page, labels, icons and dialogs, how its WebView
 * clients answer certificate errors, permission requests and asset requests, and the terms answer
 * kept on the portal. The Device rule starts each visit, answers prompts, finishes page loads and
 * runs posted work. Scripts are read back from the activity's log, so their order is the order
 * they were sent.
 */
package com.lorvifen.AnywhereCare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorvifen.AnywhereCare.Device;
import com.lorvifen.AnywhereCare.R;
import com.lorvifen.AnywhereCare.ui.LegalAgreementDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Device device = new Device();

    private static WebView page(MainActivity visit) {
        return visit.findViewById(R.id.main_webview);
    }

    /**
     * The last script is whatever the latest tap or callback sent; this throws if none has been
     * sent.
     */
    private static String lastScript() {
        List<String> scripts = Device.scripts();
        return scripts.get(scripts.size() - 1);
    }

    @Test
    public void initializeMakesTheProviderTheTitle() {
        device.visit("abc123");

        // The provider title can arrive after visit returns, so the test waits for it, then checks
        // that the subtitle came right after it.
        device.until(() -> Device.scripts().contains("setTitle('Dr. Avery Lee');"));
        List<String> scripts = Device.scripts();
        assertEquals("setSubtitle('AnywhereCare Visit');", scripts.get(scripts.indexOf("setTitle('Dr. Avery Lee');") + 1));
    }

    @Test
    public void withoutARoomTheNoLinkDialogOffersSettingsAndClosing() throws Exception {
        // Without a room, visit runs until quiet, by which time the no-link dialog is up.
        MainActivity visit = device.visit(null);

        device.tap("settings_btn");
        assertTrue(device.current() instanceof SettingsActivity);
        // Clicked on the visit's own view because SettingsActivity is now in front, and
        // device.view searches only the current activity and the dialog.
        visit.findViewById(R.id.close_app_txt).performClick();
        assertTrue(visit.isFinishing());
    }

    @Test
    public void linkWithAnEmptyPathShowsTheNoLinkDialog() {
        // An empty path carries no room, so this ends at the same no-link dialog as a missing
        // link.
        device.start(new android.content.Intent(Device.app(), MainActivity.class).setData(Uri.parse("https://video.portal.example")));

        device.until(() -> device.view("settings_btn") != null);
    }

    @Test
    public void refusedStartupShowsTheInvalidLinkDialog() throws Exception {
        MainActivity visit = device.start(new android.content.Intent(Device.app(), MainActivity.class)
                .setData(Uri.parse("https://video.portal.example/nosuchroom")));

        // The close control exists only once the invalid link dialog has been shown for this room.
        device.until(() -> visit.findViewById(R.id.close_app_txt) != null);
        device.tap("close_app_txt");
        assertTrue(visit.isFinishing());
    }

    @Test
    public void muteAndUnmuteChangeTheLabelAndIcon() throws Exception {
        MainActivity visit = device.visit("abc123");
        View microphone = visit.findViewById(R.id.btn_audio);
        TextView label = visit.findViewById(R.id.txt_audio);

        device.tap("btn_audio");
        assertEquals("muteMicrophone();", lastScript());
        assertEquals("Muted", label.getText().toString());
        // The background's source resource id tells which icon is set.
        assertEquals(R.drawable.btn_mic_mute, shadowOf(microphone.getBackground()).getCreatedFromResId());
        device.tap("btn_audio");
        assertEquals("enableMicrophone();", lastScript());
        assertEquals("Mute", label.getText().toString());
        assertEquals(R.drawable.btn_mic_on, shadowOf(microphone.getBackground()).getCreatedFromResId());
    }

    @Test
    public void endCallAsksFirstThenHangsUpAndAsksForARating() throws Exception {
        device.visit("abc123");

        device.tap("btn_phone");
        device.tap("Cancel");
        // Cancel must send nothing and show no rating; only End sends hangup and brings up the
        // rating.
        assertFalse(Device.scripts().contains("hangup();"));
        assertNull(device.view("view_rating"));
        device.tap("btn_phone");
        device.tap("End");
        assertTrue(Device.scripts().contains("hangup();"));
        assertNotNull(device.view("view_rating"));
    }

    @Test
    public void cameraSwitchShowsOnlyWithTheExperimentalUi() throws Exception {
        MainActivity visit = device.visit("abc123");
        assertNull(device.view("btn_video"));

        // The camera switch is expected only in a visit started after the preference is set; a new
        // room makes visit wait for that visit's own connect script, not the first one's.
        PreferenceManager.getDefaultSharedPreferences(visit).edit().putBoolean("prefExperimentalUI", true).commit();
        device.visit("rejoin42");
        device.tap("btn_video");
        assertEquals("useBackCamera();", lastScript());
        device.tap("btn_video");
        assertEquals("useFrontCamera();", lastScript());
    }

    @Test
    public void pageCallbacksShowTheCallerAToastAndOnEndingReconnectOrTheRating() throws Exception {
        MainActivity visit = device.visit("rejoin42");
        device.tap("Android.callStarted");
        assertEquals("showCallerVideo();", lastScript());
        assertEquals(Color.WHITE, ((TextView) visit.findViewById(R.id.txt_phone)).getCurrentTextColor());

        // showToast takes an argument, so it is invoked by reflection here; device.tap only calls
        // bridge methods without arguments.
        Object bridge = shadowOf(page(visit)).getJavascriptInterface("Android");
        Method showToast = bridge.getClass().getMethod("showToast", String.class);
        showToast.setAccessible(true);
        showToast.invoke(bridge, "Provider joined");
        assertEquals("Provider joined", ShadowToast.getTextOfLatestToast());

        // For rejoin42 the ended call brings reconnect, while for abc123 it brings the rating
        // view, so the room decides which ending follows.
        device.tap("Android.callEnded");
        device.until(() -> "reconnect();".equals(lastScript()));
        device.visit("abc123");
        device.tap("Android.callEnded");
        device.until(() -> device.view("view_rating") != null);
    }

    @Test
    public void eachInvalidCertificateAsksToContinue() throws Exception {
        WebView page = page(device.visit("abc123"));
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Each error gets its own handler, so the test can tell which were cancelled and which
        // proceeded.
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://video.portal.example/");
        SslErrorHandler[] handlers = new SslErrorHandler[3];
        for (int i = 0; i < 3; i++)
            handlers[i] = Shadow.newInstanceOf(SslErrorHandler.class);

        client.onReceivedSslError(page, handlers[0], error);
        device.tap("Cancel");
        client.onReceivedSslError(page, handlers[1], error);
        device.tap("Continue");
        // Even after one Continue, the next error is not let through but raises the dialog again.
        client.onReceivedSslError(page, handlers[2], new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://other.example/"));

        assertTrue(shadowOf(handlers[0]).wasCancelCalled());
        assertFalse(shadowOf(handlers[0]).wasProceedCalled());
        assertTrue(shadowOf(handlers[1]).wasProceedCalled());
        assertFalse(shadowOf(handlers[2]).wasProceedCalled());
        assertNotNull(device.view("Continue"));
    }

    /**
     * A PermissionRequest for a fixed origin that asks for the camera and records whether the
     * chrome client granted (true), denied (false) or did neither (null).
     */
    private static class Request extends PermissionRequest {
        private final Uri origin;
        private Boolean granted;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = true;
        }

        @Override
        public void deny() {
            granted = false;
        }
    }

    @Test
    public void pagePermissionRequestsAreGrantedOnlyToTheSignalServer() {
        WebView page = page(device.visit("abc123"));
        // Only the signal server's https origin on the default port is granted; scheme and host
        // case and an explicit :443 don't matter, while http, another port or a parent domain is
        // denied.
        String[][] origins = {{"https://video.portal.example", "true"}, {"HTTPS://Video.Portal.example:443", "true"},
                {"http://video.portal.example", "false"}, {"https://video.portal.example:8443", "false"},
                {"https://portal.example", "false"}};
        for (String[] origin : origins) {
            Request request = new Request(origin[0]);
            shadowOf(page).getWebChromeClient().onPermissionRequest(request);
            assertEquals(origin[0], Boolean.valueOf(origin[1]), request.granted);
        }
    }

    /**
     * Every method of the proxy returns the parsed URL, so the request serves only where the
     * client asks it for its URL.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void mainJsIsServedFromTheAppsAssets() throws Exception {
        MainActivity visit = device.visit("abc123");
        WebViewClient client = shadowOf(page(visit)).getWebViewClient();

        // Only main.js under anywherecare_android is answered, byte for byte from
        // assets/js/main.js; any other URL gets null, which lets the WebView load it itself.
        WebResourceResponse script = client.shouldInterceptRequest(page(visit), request("https://video.portal.example/anywherecare_android/main.js"));
        assertEquals(new String(visit.getAssets().open("js/main.js").readAllBytes(), StandardCharsets.UTF_8),
                new String(script.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertNull(client.shouldInterceptRequest(page(visit), request("https://video.portal.example/anywherecare_android/main.html")));
        assertNull(client.shouldInterceptRequest(page(visit), request("https://video.portal.example")));
    }

    @Test
    public void termsInTheVisitAcceptSendsYesDeclineSendsNoAndShowsTheDenyText() throws Exception {
        MainActivity visit = device.visit("abc123");
        visit.displayLegalAgreement();
        device.step();
        // The terms fragment shows on the next step, with the text that the portal replacement
        // serves.
        assertTrue(shadowOf((WebView) device.view("web_legal")).getLastLoadData().data.contains(PortalServer.data.getProperty("legal")));
        device.tap("Accept");
        // Accept keeps Y as the room's legal_ind on the portal and closes the terms; the wait
        // covers the round trip.
        device.until(() -> "Y".equals(PortalServer.kept("abc123", "legal_ind")));
        assertNull(device.view("web_legal"));

        visit.displayLegalAgreement();
        device.step();
        device.tap("Decline");
        device.until(() -> "N".equals(PortalServer.kept("abc123", "legal_ind")));
        // Decline keeps N and replaces the terms with the deny text, whose Close App ends the
        // visit.
        assertTrue(shadowOf((WebView) device.view("web_legal")).getLastLoadData().data.contains(PortalServer.data.getProperty("legal_deny")));
        device.tap("Close App");
        assertTrue(visit.isFinishing());
    }

    @Test
    public void recreatedTermsKeepTheirText() {
        MainActivity visit = device.visit("abc123");
        visit.displayLegalAgreement();
        device.step();
        FragmentManager fragments = visit.getFragmentManager();
        Fragment shown = fragments.findFragmentById(android.R.id.content);
        // Rebuilds the fragment from its saved state, and commitNow swaps it in at once, so the
        // check sees the rebuilt fragment's text.
        Fragment recreated = new LegalAgreementDialogFragment();
        recreated.setInitialSavedState(fragments.saveFragmentInstanceState(shown));
        fragments.beginTransaction().remove(shown).add(android.R.id.content, recreated).commitNow();

        assertTrue(shadowOf((WebView) device.view("web_legal")).getLastLoadData().data.contains(PortalServer.data.getProperty("legal")));
    }

    @Test
    public void noInternetDialogRetryOnlyLogsAndCancelCloses() throws Exception {
        MainActivity visit = device.visit("abc123");
        visit.showNoInternetDialog();
        device.step();

        // Retry must leave the visit running and the dialog showing; only Cancel finishes the
        // activity.
        device.tap("Retry");
        assertFalse(visit.isFinishing());
        assertNotNull(device.view("retry_txt"));
        device.tap("Cancel");
        assertTrue(visit.isFinishing());
    }
}
