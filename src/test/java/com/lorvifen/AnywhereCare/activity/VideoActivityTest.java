/*
 * Starts VideoActivity with the room, client and provider extras an invitation carries and checks
 * both outcomes. A room with a token hands off to MainActivity's web page, which is told to
 * connect. notoken7 instead leads to the access-token error screen and an analytics log line.
 */
package com.lorvifen.AnywhereCare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lorvifen.AnywhereCare.Device;
import com.lorvifen.AnywhereCare.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Rule
    public final Device device = new Device();

    private VideoActivity start(String room) {
        return device.start(new Intent(Device.app(), VideoActivity.class).putExtra("room", room)
                .putExtra("client", "https://video.portal.example").putExtra("provider", "Dr. Avery Lee"));
    }

    @Test
    public void tokenStartsTheVisitWhichConnectsOnceItsPageHasLoaded() {
        VideoActivity video = start("abc123");

        // Waits for the connect call that is run against the loaded page, with the client URL and
        // room as its arguments.
        device.until(() -> Device.scripts().contains("connect('https://video.portal.example','abc123');"));
        WebView page = device.find(MainActivity.class).findViewById(R.id.main_webview);
        assertEquals("https://video.portal.example/anywherecare_android/main.html", shadowOf(page).getLastLoadedUrl());
        List<String> scripts = Device.scripts();
        // showWaiting must be the script run just before connect; indexOf finds the first connect
        // call.
        assertEquals("showWaiting();", scripts.get(scripts.indexOf("connect('https://video.portal.example','abc123');") - 1));
        // VideoActivity only relays to MainActivity, so it must be finishing once the visit is
        // under way.
        assertTrue(video.isFinishing());
    }

    @Test
    public void noTokenShowsTheAccessTokenScreenAndLogsTheEvent() {
        VideoActivity video = start("notoken7");

        device.until(() -> device.find(ErrorStateActivity.class) != null);
        assertEquals("accessToken", device.find(ErrorStateActivity.class).getIntent().getStringExtra("type"));
        // The first FirebaseAnalytics log line must record the token service error.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("token_service_error"));
        assertTrue(video.isFinishing());
    }
}
