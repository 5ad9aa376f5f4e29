package com.lorvifen.AnywhereCare.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorvifen.AnywhereCare.R;
import com.lorvifen.AnywhereCare.services.FetchToken;
import com.lorvifen.AnywhereCare.services.TokenDelegate;

/**
 * Started once the legal agreement is accepted, with the room, the signal server ("client") and
 * the provider. Fetches an access token for the room from the signal server, then starts the
 * visit in MainActivity, or shows the access token error screen.
 */
public class VideoActivity extends AppCompatActivity implements TokenDelegate {

    private static final String TAG = "VideoActivity";

    private String roomId;
    private String _telemedServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Intent launchIntent = getIntent();
        roomId = launchIntent.getStringExtra("room");
        _telemedServer = launchIntent.getStringExtra("client");

        FetchToken fetchToken = new FetchToken();
        fetchToken.delegate = this;
        // The room is percent-encoded so that it stays a single query value even if it holds '&',
        // '#' or spaces. For example, room "a b" gives "<server>/token?room=a%20b".
        fetchToken.execute(String.format("%s/token?room=%s", _telemedServer, Uri.encode(roomId)));
    }

    @Override
    public void processFinish(String token) {
        // A null token and an empty token both go to the error screen.
        if (TextUtils.isEmpty(token)) {
            Intent intent = new Intent(this, ErrorStateActivity.class);
            intent.putExtra("type", "accessToken");
            startActivity(intent);
        } else {
            // MainActivity reads the room from its intent's data path.
            Log.i(TAG, "Starting the visit for room " + roomId);
            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity reads the room from this path, so the room is encoded here as well. A
            // '/' in a room would otherwise add a path segment.
            intent.setData(Uri.parse(String.format("%s/%s", _telemedServer, Uri.encode(roomId))));
            startActivity(intent);
        }
        // The activity finishes on both branches, so Back never returns to this splash layout.
        finish();
    }

    @Override
    public void logFirebaseEvent(Bundle bundle) {
        // The event name is the bundle's "item_id" entry, and the whole bundle is sent as its
        // parameters.
        FirebaseAnalytics.getInstance(this).logEvent(bundle.getString("item_id"), bundle);
    }
}
