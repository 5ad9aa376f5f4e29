/*
 * Runs BackChannel against the portal test server. The test itself is the BackChannelDelegate, so
 * each callback is recorded in a list that tests wait on. A channel is started per room, and its
 * answers arrive tagged by mode: startup, initialize, legal or rating. Location updates begin at
 * start and end at stop. Every started channel is kept so tearDown can stop it.
 */
package com.lorvifen.AnywhereCare.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lorvifen.AnywhereCare.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class BackChannelTest implements BackChannelDelegate {

    /**
     * Successful answers in arrival order; reply and count search them by mode.
     */
    private final List<LoginSetupResponse> replies = new ArrayList<>();
    private final List<LoginSetupResponse> errors = new ArrayList<>();
    private final List<Boolean> reconnects = new ArrayList<>();
    /**
     * Every channel made by start, so tearDown can stop each one even when a test fails.
     */
    private final List<BackChannel> channels = new ArrayList<>();
    @Rule
    public final Device device = new Device();

    @Before
    public void setUp() {
        // Granted up front so the client XML reports microphone, location and camera as enabled.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        for (BackChannel channel : channels)
            channel.stop();
    }

    private BackChannel start(String room) {
        BackChannel channel = new BackChannel(Device.app(), room, this);
        channels.add(channel);
        channel.start();
        return channel;
    }

    /**
     * Waits until an answer of the given mode has arrived, then returns the first one of that
     * mode.
     */
    private LoginSetupResponse reply(int mode) {
        device.until(() -> replies.stream().anyMatch(reply -> reply.mode == mode));
        return replies.stream().filter(reply -> reply.mode == mode).findFirst().get();
    }

    /**
     * Left empty: these tests accept the terms by calling legalAgreementAccepted directly.
     */
    @Override
    public void displayLegalAgreement() {
    }

    @Override
    public void backChannelSuccess(LoginSetupResponse response) {
        replies.add(response);
    }

    @Override
    public void backChannelError(LoginSetupResponse response) {
        errors.add(response);
    }

    @Override
    public void backChannelShouldReconnect(boolean should) {
        reconnects.add(should);
    }

    @Test
    public void startupAgainstThePortalGivesTheSignalServerAndTheTerms() {
        start("abc123");

        LoginSetupResponse startup = reply(BackChannel.BACKCHANNEL_MODE_STARTUP);
        assertEquals("abc123", startup.room);
        assertEquals("https://video.portal.example", startup.telemed_signal_server);
        assertEquals(15, startup.telemed_refresh_seconds);
        assertEquals(PortalServer.data.getProperty("legal"), startup.legal);
        assertEquals(PortalServer.data.getProperty("legal_deny"), startup.legal_deny);
    }

    @Test
    public void unknownRoomIsAnErrorWithThePortalsMessage() {
        start("nosuchroom");

        device.until(() -> !errors.isEmpty());
        assertEquals("Room is not valid", errors.get(0).message);
        assertEquals(BackChannel.BACKCHANNEL_MODE_STARTUP, errors.get(0).mode);
    }

    private long count(int mode) {
        return replies.stream().filter(reply -> reply.mode == mode).count();
    }

    @Test
    public void telemetryFollowsStartupWithTheClientXml() {
        // A German default locale would write 45,500000 with a comma. The checked fields require a
        // dot, so the numbers must be formatted independently of the locale.
        Locale.setDefault(Locale.GERMANY);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-122.25);
        fix.setAccuracy(3);
        // Only the GPS provider gets a fix (45.5, -122.25, accuracy 3), which the XML must carry
        // with six decimals.
        shadowOf((LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        start("abc123");

        // The initialize answer gives the provider's name; the telemetry itself is read back from
        // what the portal kept.
        assertEquals("Dr. Avery Lee", reply(BackChannel.BACKCHANNEL_MODE_INITIALIZE).call_with);
        String xml = PortalServer.kept("abc123", "client_xml");
        for (String field : new String[]{"<app_version>1.3.7</app_version>", "<latitude>45.500000</latitude>",
                "<longitude>-122.250000</longitude>", "<lat_lng_accuracy>3.000000</lat_lng_accuracy>",
                "<microphoneEnabled>1</microphoneEnabled><locationEnabled>1</locationEnabled><cameraEnabled>1</cameraEnabled>",
                "<platform_version>Android/15</platform_version>", "<device_id>Unable to read device ID.</device_id>",
                "<network_type>WiFi</network_type>", "<cell_phone_number>Unable to read phone number.</cell_phone_number>",
                "<cell_signal_strength>-1.000</cell_signal_strength>", "<audio_muted>false</audio_muted>"})
            assertTrue(field + " in " + xml, xml.contains(field));
        // Local time must carry a four-digit numeric zone offset after the seconds.
        assertTrue(xml, xml.matches(".*<device_local_time>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}</device_local_time>.*"));
    }

    @Test
    public void termsAnswerKeepsTheirAccentsAndTelemetryRunsOnce() {
        String legal = PortalServer.data.getProperty("legal");
        // Accented text checks that non-ASCII characters survive the round trip through the
        // request and the portal.
        PortalServer.data.setProperty("legal", "Conditions générales");
        try {
            BackChannel channel = start("abc123");
            reply(BackChannel.BACKCHANNEL_MODE_STARTUP);
            channel.legalAgreementAccepted(true);
            reply(BackChannel.BACKCHANNEL_MODE_LEGAL);
            // Lets pending work run so that a second initialize, if one were started, would be
            // counted.
            device.settle();
        } finally {
            PortalServer.data.setProperty("legal", legal);
        }
        assertEquals("Conditions générales", PortalServer.kept("abc123", "legal"));
        // Accepting the terms must not run telemetry again: exactly one initialize answer.
        assertEquals(1, count(BackChannel.BACKCHANNEL_MODE_INITIALIZE));
    }

    @Test
    public void stopEndsLocationUpdatesAndALaterStartupAnswerStartsNoTelemetry() {
        LocationManager locations = (LocationManager) Device.app().getSystemService(Context.LOCATION_SERVICE);
        BackChannel channel = start("abc123");
        // Location updates are requested as soon as the channel starts.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        channel.stop();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        // The startup answer still arrives after stop, yet must start no telemetry.
        reply(BackChannel.BACKCHANNEL_MODE_STARTUP);
        device.settle();
        assertEquals(0, count(BackChannel.BACKCHANNEL_MODE_INITIALIZE));
    }

    @Test
    public void refreshOfZeroStillSendsTelemetry() {
        // A refresh interval of 0 must not stop the first telemetry send; 15, the value the
        // startup test expects, is put back afterwards.
        PortalServer.data.setProperty("telemed_refresh_seconds", "0");
        try {
            start("abc123");
            reply(BackChannel.BACKCHANNEL_MODE_INITIALIZE);
        } finally {
            PortalServer.data.setProperty("telemed_refresh_seconds", "15");
        }
    }

    @Test
    public void reconnectFollowsTheRoomsAnswerAndIsRefusedOnError() {
        for (String room : new String[]{"rejoin42", "abc123", "nosuchroom"}) {
            start(room).checkForReconnect();
            // Waiting for each answer before starting the next room keeps reconnects in the same
            // order as the rooms.
            device.until(() -> reconnects.size() == channels.size());
        }
        // rejoin42 allows a reconnect, abc123 does not, and the unknown room's error refuses it.
        assertEquals(List.of(true, false, false), reconnects);
    }

    @Test
    public void ratingOfZeroSendsNothing() {
        BackChannel channel = start("abc123");
        reply(BackChannel.BACKCHANNEL_MODE_STARTUP);

        // A rating of 0 must send nothing; the null comment on the next rating goes out as an
        // empty review_comment.
        channel.submitRating(0, "zero");
        channel.submitRating(4, null);
        device.until(() -> "4".equals(PortalServer.kept("abc123", "stars")));
        assertEquals("", PortalServer.kept("abc123", "review_comment"));
        // Exactly one rating answer proves the zero rating was dropped rather than sent.
        assertEquals(1, count(BackChannel.BACKCHANNEL_MODE_RATING));
    }
}
