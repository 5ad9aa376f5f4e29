/*
 * Tests the call-ended dialog over a running visit to room abc123. A star button plus Submit sends
 * a rating; three stars first asks for a reason, and zero sends nothing. The thank-you screen's
 * Close App ends the app.
 */
package com.lorvifen.AnywhereCare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.widget.ImageView;

import com.lorvifen.AnywhereCare.Device;
import com.lorvifen.AnywhereCare.R;
import com.lorvifen.AnywhereCare.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CallEndedDialogFragmentTest {

    @Rule
    public final Device device = new Device();
    private MainActivity visit;

    @Before
    public void setUp() {
        visit = device.visit("abc123");
        visit.showCallEndedDialog();
        // Advances once so the dialog is shown before each test taps it.
        device.step();
    }

    private void rate(String button) throws Exception {
        device.tap(button);
        device.tap("Submit");
    }

    @Test
    public void ratingOfThreeAsksWhyAndSendsTheReasonsCodeThenThankYouClosesTheApp() throws Exception {
        // Three stars opens a reason list; the tapped reason's code goes out as review_comment,
        // here 3.
        rate("btn_rating_3");
        device.tap("Video Issues");

        device.until(() -> "3".equals(PortalServer.kept("abc123", "stars")));
        assertEquals("3", PortalServer.kept("abc123", "review_comment"));
        device.tap("Close App");
        assertTrue(visit.isFinishing());
        // Close App must both finish the activity and kill the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void ratingOfFourIsSentWithoutAskingWhy() throws Exception {
        rate("btn_rating_4");

        // No reason dialog may appear for four stars.
        assertNull(device.dialog());
        device.until(() -> "4".equals(PortalServer.kept("abc123", "stars")));
        assertEquals("", PortalServer.kept("abc123", "review_comment"));
        assertNotNull(device.view("close_app_txt"));
    }

    @Test
    public void ratingOfZeroSendsNothing() throws Exception {
        rate("btn_rating_0");

        assertNotNull(device.view("close_app_txt"));
        // Settling first lets any late send finish, so the null proves nothing was sent.
        device.settle();
        assertNull(PortalServer.kept("abc123", "stars"));
    }

    @Test
    public void ratingViewKeepsItsRatingWithinZeroToFive() {
        RatingView rating = (RatingView) device.view("view_rating");
        ImageView image = rating.findViewById(R.id.img_rating);

        // Out-of-range values are clamped: 7 is stored and drawn as 5, and -1 as 0.
        rating.setRating(7);
        assertEquals(5, rating.getRating());
        assertEquals(R.drawable.img_rating_5, shadowOf(image.getDrawable()).getCreatedFromResId());
        rating.setRating(-1);
        assertEquals(0, rating.getRating());
        assertEquals(R.drawable.img_rating_0, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
