/*
 * Tests the error screen under Robolectric for each error type: its title, its message and its
 * controls. It also checks that the declined screen's terms dialog can be closed or disagreed to
 * without leaving, that agreeing starts the visit, and that a double tap on the icon opens
 * settings.
 */
package com.lorvifen.AnywhereCare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorvifen.AnywhereCare.Device;
import com.lorvifen.AnywhereCare.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorStateActivityTest {

    @Rule
    public final Device device = new Device();

    /**
     * Passes the room, signal server, provider and terms text along with the type, since the
     * declined path shows that text and needs the rest to start the visit.
     */
    private ErrorStateActivity show(String type) {
        Intent intent = new Intent(Device.app(), ErrorStateActivity.class).putExtra("type", type);
        return device.start(intent.putExtra("room", "abc123").putExtra("client", "https://video.portal.example")
                .putExtra("provider", "Dr. Avery Lee").putExtra("message", "The terms."));
    }

    private static boolean shown(ErrorStateActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void eachTypeShowsItsTextsAndOnlyItsControls() {
        // Each row holds the type, the expected title and only the start of the first message.
        String[][] texts = {{"connection", "Unable to Connect", "Your telehealth visit can only"},
                {"accessToken", "Unable to Connect", "An access token was not returned"},
                {"ended", "Visit Has Ended", "Additional instructions"}, {"nointernet", "No Internet Connection", "Your telehealth"},
                {"declined", "Unable to Start Session", "In order to start"}, {"permissions", "Permissions Denied", "To use the"},
                {"invalid", "Invite No Longer Valid", "The link that"}, {"update", "Update Required", "This version of AnywhereCare"},
                {"other", "Something Went Wrong", "Your telehealth visit could not be started."}};
        for (String[] text : texts) {
            ErrorStateActivity screen = show(text[0]);
            assertEquals(text[1], ((TextView) screen.findViewById(R.id.errorTitle)).getText().toString());
            assertTrue(text[0], ((TextView) screen.findViewById(R.id.errorMessage1)).getText().toString().startsWith(text[2]));
            // Only declined and permissions show the action button, and only update shows the
            // store badge; the type is the message, so a failure names its case.
            assertEquals(text[0], text[0].matches("declined|permissions"), shown(screen, R.id.errorButton));
            assertEquals(text[0], text[0].equals("update"), shown(screen, R.id.play_store_badge));
        }
    }

    @Test
    public void declinedScreenOpensTheTermsAgainAndAgreeStartsTheVisit() throws Exception {
        // The first pass reads the terms, closes them and disagrees, which must leave this screen
        // in front with no dialog; the second pass agrees.
        ErrorStateActivity screen = show("declined");

        device.tap("Terms of Service");
        device.tap("tos_link");
        assertEquals("The terms.", ((TextView) device.view("legal_message")).getText().toString());
        device.tap("close_legal_message");
        device.tap("Disagree");
        assertNull(device.dialog());
        assertEquals(screen, device.current());

        device.tap("Terms of Service");
        device.tap("Agree");
        SplashScreenActivityTest.assertVisitStarted(device);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void doubleTapOnTheIconOpensSettings() {
        View icon = show("connection").findViewById(R.id.errorImage);
        long time = SystemClock.uptimeMillis();
        // Down, up, down, up at one point, 100 ms apart, which makes two taps in quick succession.
        for (int i = 0; i < 4; i++)
            icon.dispatchTouchEvent(MotionEvent.obtain(time, time + 100 * i,
                    i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
        // Settings appears only once the device's step starts the intent the screen sent.
        device.step();

        assertTrue(device.current() instanceof SettingsActivity);
    }
}
