/*
 * Shows an editable parameters field and the app version name, and keeps the field's text in the
 * private "preference_file" shared preferences. The field is first filled from the value stored
 * under PARAMS. From then on, every edit is written back at once and followed by a call to
 * Common.setActiveEndpoint, so changes take effect without any save button.
 */
package com.lorvifen.AnywhereCare.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvifen.AnywhereCare.BuildConfig;
import com.lorvifen.AnywhereCare.R;
import com.lorvifen.AnywhereCare.services.Common;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final SharedPreferences sharedPref = getSharedPreferences("preference_file", Context.MODE_PRIVATE);
        // An empty string is the default, so on first launch the field starts blank rather than
        // holding null.
        String savedParams = sharedPref.getString(PARAMS, "");

        final EditText params = findViewById(R.id.params);
        // The stored text is set before the watcher is attached, so filling the field does not
        // trigger a write-back of the same value.
        params.setText(savedParams);
        // Puts the cursor after the last character so typing appends to the loaded text.
        params.setSelection(params.getText().length());

        params.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so any read of these preferences that follows already sees the new
                // text.
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(PARAMS, params.getText().toString());
                editor.apply();

                // Runs on every character change, always after the new value has been stored.
                Common.setActiveEndpoint(SettingsActivity.this);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        TextView appVersion = findViewById(R.id.app_version);
        appVersion.setText(String.format("Version: %s", BuildConfig.VERSION_NAME));
    }

    /**
     * Preference key under which the parameters text is stored.
     */
    public static final String PARAMS = "PARAMS";

}
