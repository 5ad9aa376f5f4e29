/*
 * Exercises the splash screen's launch path with Robolectric and the portal test server. Opening
 * an invitation link requests permissions, reads the room from the link and asks the portal about
 * the room and the app version. It then shows the terms dialog and either starts the video visit
 * or routes to an error screen. Each failure is told apart by the type extra of the
 * ErrorStateActivity intent, which errorScreen waits for. Tests that change PortalServer.data
 * restore it in finally, because later tests read the same data.
 */
package com.lorvifen.AnywhereCare.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lorvifen.AnywhereCare.Device;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Rule
    public final Device device = new Device();

    /**
     * Waits until an ErrorStateActivity exists and returns the intent it was started with, whose
     * type extra names the screen shown.
     */
    private Intent errorScreen() {
        device.until(() -> device.find(ErrorStateActivity.class) != null);
        return device.find(ErrorStateActivity.class).getIntent();
    }

    /** Works until VideoActivity starts, and checks it was given the abc123 invite. */
    static void assertVisitStarted(Device device) {
        device.until(() -> device.find(VideoActivity.class) != null);
        Intent visit = device.find(VideoActivity.class).getIntent();
        assertEquals("abc123", visit.getStringExtra("room"));
        assertEquals("https://video.portal.example", visit.getStringExtra("client"));
        assertEquals("Dr. Avery Lee", visit.getStringExtra("provider"));
    }

    @Test
    public void invitationLinkAsksForThePermissions() {
        Activity splash = device.open("https://meet.example/abc123");

        // assertArrayEquals is order-sensitive, so the activity must request all seven permissions
        // in one call and in this order.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void dynamicLinkGivesTheRoomFromItsGParameterElseItsPath() {
        // The inner link is URL-encoded as a dynamic link carries it; here the room must come from
        // the g query parameter, rejoin42, not from the path x.
        device.open("https://anywherecare.page.link/?link=" + Uri.encode("https://meet.example/x?g=rejoin42"));
        // Success is judged by the portal having recorded a startup request for that room.
        device.until(() -> "startup".equals(PortalServer.kept("rejoin42", "system")));

        device.open("https://anywherecare.page.link/?link=" + Uri.encode("https://meet.example/abc123"));
        device.until(() -> "startup".equals(PortalServer.kept("abc123", "system")));
    }

    @Test
    public void launchWithoutARoomShowsTheConnectionScreen() {
        // A launch with no link has no room, so the connection screen is expected rather than the
        // invalid one.
        device.open(null);

        assertEquals("connection", errorScreen().getStringExtra("type"));
    }

    @Test
    public void linkWithAnEmptyPathShowsTheConnectionScreen() {
        device.open("https://anywherecare.page.link?link=" + Uri.encode("https://meet.example"));

        assertEquals("connection", errorScreen().getStringExtra("type"));
    }

    @Test
    public void deniedPermissionsShowThePermissionsScreenWhoseButtonRelaunches() throws Exception {
        // Turns off permission grants on the Device rule, so the request comes back denied.
        device.allow = false;
        device.open("https://meet.example/abc123");
        assertEquals("permissions", errorScreen().getStringExtra("type"));

        device.tap("Relaunch App");
        // Relaunching must bring SplashScreenActivity back to the front.
        device.until(() -> device.current() instanceof SplashScreenActivity);
    }

    @Test
    public void unknownRoomShowsTheInvalidScreen() {
        device.open("https://meet.example/nosuchroom");

        assertEquals("invalid", errorScreen().getStringExtra("type"));
    }

    @Test
    public void refusedVersionShowsTheUpdateScreenWhoseBadgeOpensTheStore() throws Exception {
        // 1.4 is above the app's 1.3.7, so the portal refuses the version; finally puts back 1.3.0
        // even when the assertion fails.
        PortalServer.data.setProperty("lowest_version", "1.4");
        try {
            device.open("https://meet.example/abc123");
            assertEquals("update", errorScreen().getStringExtra("type"));
        } finally {
            PortalServer.data.setProperty("lowest_version", "1.3.0");
        }

        device.tap("play_store_badge");
        // device.elsewhere holds intents sent outside the app; the first must be the store page
        // for the app's package.
        assertEquals(Uri.parse("market://details?id=com.lorvifen.AnywhereCare"), device.elsewhere.get(0).getData());
    }

    @Test
    public void termsShowTheLegalTextAndAgreeStartsTheVisit() throws Exception {
        device.open("https://meet.example/abc123");
        device.until(() -> device.dialog() != null);

        // The terms link shows the portal's legal text. Closing it, then Disagree and Cancel, must
        // return to the terms dialog, so Agree can still be tapped.
        device.tap("tos_link");
        assertEquals(PortalServer.data.getProperty("legal"), ((TextView) device.view("legal_message")).getText().toString());
        device.tap("close_legal_message");
        device.tap("Disagree");
        device.tap("Cancel");
        device.tap("Agree");

        assertVisitStarted(device);
        // Agreeing must reach the portal as legal_ind Y for the room.
        assertEquals("Y", PortalServer.kept("abc123", "legal_ind"));
    }

    @Test
    public void decliningTheTermsShowsTheDeclinedScreen() throws Exception {
        device.open("https://meet.example/abc123");
        device.until(() -> device.dialog() != null);

        device.tap("Disagree");
        device.tap("Decline");

        Intent declined = errorScreen();
        assertEquals("declined", declined.getStringExtra("type"));
        assertEquals("abc123", declined.getStringExtra("room"));
        assertEquals("Dr. Avery Lee", declined.getStringExtra("provider"));
        assertNotNull(declined.getStringExtra("message"));
        // This is waited on rather than read at once, since the N answer may reach the portal
        // after the declined screen is up.
        device.until(() -> "N".equals(PortalServer.kept("abc123", "legal_ind")));
    }
}
