package com.lorvifen.AnywhereCare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app under Robolectric as a device would, with the portal replacement.
 * mvn test -Dtest=Launcher -Dlink=https://meet.example/abc123 [-Ddeny=true] [-Dtaps=id,text,...]
 * opens the link, answers the permission prompt (allow, or deny), taps the views named in order
 * (id names or visible texts, dialogs first; Android.callStarted or Android.callEnded calls the
 * visit page's bridge), prints each screen it reaches and saves the last one as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Device device = new Device();
        device.verbose = true;
        // Only the value "true" for the deny property denies. An unset or any other value allows.
        device.allow = !Boolean.getBoolean("deny");
        // Without a link property this is null, and the app opens as it would from the launcher.
        device.open(System.getProperty("link"));
        device.settle();
        System.out.println("screen: " + device.screen());
        // An empty taps property splits into one empty name, which is skipped.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().isEmpty())
                continue;
            System.out.println("tap: " + tap.trim());
            device.tap(tap.trim());
            device.settle();
            System.out.println("screen: " + device.screen());
        }
        // Nothing is saved once the app has closed, because there is no screen to draw.
        if (device.current() != null) {
            // The screen.png property must be set. A null path makes the File constructor throw.
            File png = new File(System.getProperty("screen.png"));
            device.save(png);
            System.out.println("saved the last screen as " + png);
        }
        // Here the device is not a test rule, so its back channels are stopped by hand.
        device.after();
    }
}
