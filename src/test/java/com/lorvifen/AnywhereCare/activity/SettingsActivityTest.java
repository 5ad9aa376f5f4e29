/*
 * Drives the settings screen under Robolectric. It checks the shown app version. It then types
 * each params value and checks two things: that the value is stored in the app's preferences, and
 * that Common.getEndpoint builds its endpoint pattern from the portal that value picks.
 */
package com.lorvifen.AnywhereCare.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lorvifen.AnywhereCare.Device;
import com.lorvifen.AnywhereCare.R;
import com.lorvifen.AnywhereCare.services.Common;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final Device device = new Device();

    @Test
    public void paramsAreSavedOnEachKeystrokeAndPickThePortal() throws Exception {
        SettingsActivity settings = device.start(new Intent(Device.app(), SettingsActivity.class));
        assertEquals("Version: 1.3.7", ((TextView) settings.findViewById(R.id.app_version)).getText().toString());
        EditText params = settings.findViewById(R.id.params);

        // Each row pairs a params value with the base URL it must select. devx shows that a value
        // merely beginning with dev falls to the production base, as do PROD and the empty string.
        String[][] portals = {{"dev", "https://dev.provider.example/"}, {"QA", "https://qatest.provider.example/"},
                {"qatest", "https://qatest.provider.example/"}, {"PROD", "https://www.portal.example/"},
                {"devx", "https://www.portal.example/"}, {"", "https://www.portal.example/"}};
        for (String[] portal : portals) {
            params.setText(portal[0]);
            // The preference is read straight after setText, so the text change itself must save
            // it, without leaving the screen.
            assertEquals(portal[0], Device.app().getSharedPreferences("preference_file", Context.MODE_PRIVATE)
                    .getString(SettingsActivity.PARAMS, null));
            assertEquals(portal[0], portal[1] + "webservices/%s.asmx?op=%s", Common.getEndpoint(settings));
        }
    }
}
