/*
 * Entry screen that finds a meeting room id, makes sure the needed runtime permissions are
 * granted, then opens a BackChannel for that room and reacts to its replies. The room id comes
 * from a Firebase dynamic link, or else from the path of the launching intent's data. With the
 * room and permissions in hand, a mode 0 reply caches the legal text and the signalling server,
 * and a mode 1 reply records the provider and shows the legal agreement dialog. Accepting the
 * agreement moves on to VideoActivity with the room, server and provider. Declining, denied
 * permissions, a missing room and the handled back channel errors move to ErrorStateActivity with
 * a "type" extra instead.
 */
package com.lorvifen.AnywhereCare.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.lorvifen.AnywhereCare.R;
import com.lorvifen.AnywhereCare.services.BackChannel;
import com.lorvifen.AnywhereCare.services.BackChannelDelegate;
import com.lorvifen.AnywhereCare.services.Common;
import com.lorvifen.AnywhereCare.services.LoginSetupResponse;

public class SplashScreenActivity extends AppCompatActivity implements BackChannelDelegate {

    /**
     * Values of LoginSetupResponse.mode compared in backChannelSuccess; only STARTUP and
     * INITIALIZE trigger any work there.
     */
    public static final int BACKCHANNEL_MODE_STARTUP = 0;
    public static final int BACKCHANNEL_MODE_INITIALIZE = 1;
    public static final int BACKCHANNEL_MODE_LEGAL = 2;
    public static final int BACKCHANNEL_MODE_RATING = 3;
    public static final int BACKCHANNEL_MODE_RECONNECT = 4;

    private static final String TAG = "SplashScreenActivity";

    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored.
     */
    private static final int CAMERA_MIC_PERMISSION_REQUEST_CODE = 1;

    /**
     * Created only in initiateBackChannel, so it stays null until permissions are granted and a
     * room id exists; the legal dialog buttons and the error callback use it.
     */
    private BackChannel _backChannel;

    /**
     * Stays null when neither the dynamic link nor the intent data gives a room; null later routes
     * to finishing or the "connection" error.
     */
    private String roomId;              // Meeting ID
    private String _providerName;
    private String _legalMessage;
    private String _legalDeny;
    private String _telemedServer;
    /**
     * Keeps the legal dialog to a single showing, even if several mode 1 replies arrive.
     */
    private Boolean _hasShown = false;
    /**
     * Set on the update error path so that a later mode 1 reply does not show the legal dialog.
     */
    private Boolean _errored = false;
    private int _refreshSeconds;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        Common.setActiveEndpoint(this);
        // The lookup is asynchronous, and both the success and the failure listener continue into
        // completeSplashScreenInitialization, so start-up goes on whether or not a dynamic link
        // exists. Passing the activity ties the listeners to its lifecycle.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, (pendingDynamicLinkData) -> {
                    Log.d(TAG, "onCreate: Firebase dynamic link: " + pendingDynamicLinkData);
                    // The link data is null when the intent carries no dynamic link; roomId then
                    // stays null and the intent data fallback is tried.
                    if (pendingDynamicLinkData != null) {
                        Uri deepLink = pendingDynamicLinkData.getLink();
                        Log.d(TAG, "onCreate: Firebase deep link: " + deepLink + "");
                        if (deepLink != null) {
                            // The "g" query parameter takes priority over the link path.
                            roomId = deepLink.getQueryParameter("g");
                            // If roomId is not found, fall back to the path of the deep link. Web path https://meet/xyz will store xyz in deep link's path.
                            if (roomId == null && !TextUtils.isEmpty(deepLink.getPath())) {
                                roomId = deepLink.getPath().substring(1);
                            }
                            Log.i(TAG, String.format("RoomID from Firebase %s [%s]", deepLink.toString(),roomId));
                        }
                    }
                    completeSplashScreenInitialization();
                })
                .addOnFailureListener(this, e -> {
                    Log.w(TAG, "Firebase dynamic link retrieval failed", e);
                    completeSplashScreenInitialization();
                });
    }

    private void completeSplashScreenInitialization() {
        // The intent data is consulted only when Firebase yielded no room.
        if (roomId == null) {
            Log.i(TAG, "Falling back to getIntent.getData for URL");

            Uri data = getIntent().getData();
            if (data != null && !TextUtils.isEmpty(data.getPath())) {
                // For example, data with path "/abc" gives roomId "abc"; substring(1) drops the
                // leading slash.
                roomId = data.getPath().substring(1);
                Log.i(TAG, String.format("RoomID from getIntent %s [%s]",data.toString(),roomId));
            }
        }
        Log.i(TAG, "RoomID: " + roomId);

        // When this screen sits on top of an existing task and has no room, it just closes and the
        // screen below shows again. As task root without a room it goes on, and
        // initiateBackChannel then shows the "connection" error.
        if (!isTaskRoot() && roomId == null ){
            finish();
        }
        else if (!checkPermissionForCameraAndMicrophone()) {
            requestPermissionForCameraAndMicrophone();
        }
        else {
            initiateBackChannel();
        }
    }

    /**
     * Returns true only when all seven checks are granted. BLUETOOTH_CONNECT exists only from API
     * 31 (S), so on older versions it is counted as granted.
     */
    private boolean checkPermissionForCameraAndMicrophone() {

        int resultCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int resultBluetooth = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
        int resultBluetoothConnect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) : PackageManager.PERMISSION_GRANTED;
        int resultPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int resultFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int resultCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

        return resultCamera == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED &&
                resultPhoneState == PackageManager.PERMISSION_GRANTED &&
                resultFineLocation == PackageManager.PERMISSION_GRANTED &&
                resultCoarseLocation == PackageManager.PERMISSION_GRANTED &&
                resultBluetooth == PackageManager.PERMISSION_GRANTED &&
                resultBluetoothConnect == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the same set that checkPermissionForCameraAndMicrophone tests, adding
     * BLUETOOTH_CONNECT only on API 31 and up; the answer arrives in onRequestPermissionsResult.
     */
    private void requestPermissionForCameraAndMicrophone() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    CAMERA_MIC_PERMISSION_REQUEST_CODE);
        }
        else{
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    CAMERA_MIC_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            boolean cameraAndMicPermissionGranted = true;

            // The flag ends true only if every returned result is granted; a single denial turns
            // it false.
            for (int grantResult : grantResults) {
                cameraAndMicPermissionGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }

            if (cameraAndMicPermissionGranted) {
                initiateBackChannel();
            } else {
                // Any denied permission ends the splash with the "permissions" error screen.
                Intent intent = new Intent(this, ErrorStateActivity.class);
                intent.putExtra("type", "permissions");
                startActivity(intent);
                finish();
            }
        }
    }

    private void initiateBackChannel() {
        if (roomId == null) {
            Intent intent = new Intent(this, ErrorStateActivity.class);
            intent.putExtra("type", "connection");
            startActivity(intent);
            finish();
        } else {
            // This activity serves as both context and delegate, so replies come back through
            // backChannelSuccess and backChannelError.
            _backChannel = new BackChannel(this, roomId, this);
            _backChannel.start();
        }
    }

    /**
     * Builds the main agreement dialog with agree and disagree buttons and a terms link; it is
     * shown once from the first mode 1 reply.
     */
    private void showLegalAgreement() {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        View legalView = getLayoutInflater().inflate(R.layout.dialog_legal_agreement, null);

        final Button legalBtn = legalView.findViewById(R.id.agree_legal_button);
        final Button noLegalBtn = legalView.findViewById(R.id.disagree_legal_button);
        final TextView termsLink = legalView.findViewById(R.id.tos_link);

        alertBuilder.setView(legalView);
        final AlertDialog dialog = alertBuilder.create();


        // Opens a second dialog on top with the legal text cached from the mode 0 reply; its close
        // icon dismisses only that dialog.
        termsLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SplashScreenActivity.this);
                View legalMessageView = getLayoutInflater().inflate(R.layout.dialog_legal_message, null);

                final ImageView closeTerms = legalMessageView.findViewById(R.id.close_legal_message);
                final TextView legalText = legalMessageView.findViewById(R.id.legal_message);

                alertBuilder.setView(legalMessageView);
                final AlertDialog termsDialog = alertBuilder.create();

                legalText.setText(_legalMessage);

                closeTerms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        termsDialog.dismiss();
                    }
                });

                termsDialog.show();

            }
        });


        // Reports acceptance and stops the channel before handing the room, signalling server and
        // provider name to VideoActivity and closing the splash.
        legalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _backChannel.legalAgreementAccepted(true);
                _backChannel.stop();
                dialog.dismiss();

                Intent intent = new Intent(SplashScreenActivity.this, VideoActivity.class);
                intent.setFlags(intent.getFlags());
                intent.putExtra("room", roomId);
                intent.putExtra("client", _telemedServer);
                intent.putExtra("provider", _providerName);
                startActivity(intent);
                finish();
            }
        });


        // Disagreeing first asks for confirmation; cancelling closes only the confirmation, so the
        // agreement dialog stays open for another choice.
        noLegalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(SplashScreenActivity.this);
                View legalDenyView = getLayoutInflater().inflate(R.layout.dialog_legal_confirm, null);
                final Button legalDenyBtn = legalDenyView.findViewById(R.id.decline_legal_confirm);
                final Button cancelLegalDeny = legalDenyView.findViewById(R.id.cancel_legal_confirm);

                confirmBuilder.setView(legalDenyView);
                final AlertDialog dialogConfirm = confirmBuilder.create();

                legalDenyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A confirmed decline reports false, stops the channel and closes both
                        // dialogs before showing the "declined" error screen with the room details
                        // and legal text.
                        _backChannel.legalAgreementAccepted(false);
                        _backChannel.stop();
                        dialog.dismiss();
                        dialogConfirm.dismiss();


                        Intent intent = new Intent(SplashScreenActivity.this, ErrorStateActivity.class);
                        intent.setFlags(intent.getFlags());
                        intent.putExtra("type", "declined");
                        intent.putExtra("client", _telemedServer);
                        intent.putExtra("room", roomId);
                        intent.putExtra("provider", _providerName);
                        intent.putExtra("message", _legalMessage);
                        startActivity(intent);
                        finish();


                    }
                });

                cancelLegalDeny.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogConfirm.dismiss();
                    }
                });

                dialogConfirm.show();

            }
        });

        // A dialog cannot be shown for an activity that is finishing, so in that case only an
        // error is logged.
        if (!isFinishing())
            dialog.show();
        else
            Log.e(TAG, "Unable to show legal agreement as SplashScreenActivity is finishing");


    }

    @Override
    public void backChannelError(LoginSetupResponse response) {
        // Only two error cases are handled: this exact message gives the "invalid" screen, and
        // mode 5 with passed 0 gives the "update" screen. Any other error leaves the splash as it
        // is.
        if ("Room is not valid".equals(response.message)) {
            _backChannel.stop();
            Intent intent = new Intent(this, ErrorStateActivity.class);
            intent.putExtra("type", "invalid");
            startActivity(intent);
            finish();
        } else if (response.mode == 5 && response.passed == 0) {
            _backChannel.stop();
            // Blocks the legal dialog if a mode 1 reply still arrives after this error.
            _errored = true;
            Intent intent = new Intent(this, ErrorStateActivity.class);
            intent.setFlags(intent.getFlags());
            intent.putExtra("type", "update");
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void backChannelSuccess(LoginSetupResponse response) {
        Log.d("Tag'M!", response.toString());
        Log.d("Tag'M!", String.valueOf(response.mode));


        // The startup reply triggers the app version test and caches the legal text, refresh
        // seconds, decline text and signalling server used later by the dialogs and intents.
        if (response.mode == BACKCHANNEL_MODE_STARTUP) { // 0
            _backChannel.testAppVersion();
            _legalMessage = response.legal;
            _refreshSeconds = response.telemed_refresh_seconds;
            _legalDeny = response.legal_deny;
            _telemedServer = response.telemed_signal_server;
        } else if (response.mode == BACKCHANNEL_MODE_INITIALIZE) { // 1
            // The provider name is stored before the dialog is shown, so the accept and decline
            // handlers can pass it on.
            _providerName = response.call_with;

            if (!_hasShown && !_errored) {
                showLegalAgreement();
                _hasShown = true;
            }
        } else if (response.mode == BACKCHANNEL_MODE_LEGAL) { // 2
        } else if (response.mode == BACKCHANNEL_MODE_RATING) { // 3
        } else if (response.mode == BACKCHANNEL_MODE_RECONNECT) { // 4
        }
    }

    /**
     * Reconnect requests cause no action on this screen.
     */
    @Override
    public void backChannelShouldReconnect(boolean shouldReconnect) {
    }

    @Override
    public void displayLegalAgreement() {
        Log.d("Tag'M!", "WHAT ARE THOSSSSSSSSSSSSSSSE");
    }

}
