/*
 * Collects device and session state and reports it for one room to a web service as XML fragments,
 * through LoginSetupWebServiceTask requests that run off the main thread. The constructor sets up
 * location updates, if location permission is held, and a signal-strength listener. start() then
 * either delivers a locally built startup response or sends a STARTUP request. Each reply comes
 * back through this class's own BackChannelDelegate methods, which store it, pass it to the outer
 * delegate and, after a STARTUP success, begin periodic INITIALIZE reports on a Timer. Callbacks
 * write _location and _cellSignalStrength, and getClientXml reads them on the timer thread; stop()
 * ends updates, the listener and the timer.
 */
package com.lorvifen.AnywhereCare.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.lorvifen.AnywhereCare.app.AnywhereCareApp;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BackChannel implements BackChannelDelegate {

    private final static String TAG = "BackChannel";

    /**
     * Request modes. Each is passed to LoginSetupRequest and stamped onto the reply as
     * result.mode. backChannelSuccess stores STARTUP replies in _startupResponse and replies of
     * every other mode in _initializeResponse.
     */
    public final static int BACKCHANNEL_MODE_STARTUP = 0;
    public final static int BACKCHANNEL_MODE_INITIALIZE = 1;
    public final static int BACKCHANNEL_MODE_LEGAL = 2;
    public final static int BACKCHANNEL_MODE_RATING = 3;
    public final static int BACKCHANNEL_MODE_RECONNECT = 4;
    public final static int BACKCHANNEL_APP_VERSION = 5;

    /**
     * Non-null only between a non-test start() and stop(). It serves as the guard in start(),
     * startSendingTelemetryData and stop().
     */
    private Timer _timer;

    private String _appVersion;
    private String _deviceModel;
    private String _platformVersion;
    private String _deviceId;
    /**
     * Set through setAudioMuted and reported as is in the audio_muted element.
     */
    private boolean _audioMuted = false;
    private String _cellCarrierName;
    private String _phoneNumber;
    private TelephonyManager _tm;
    private LocationManager _lm;
    private String _roomId;
    /**
     * Holds the last STARTUP reply, or the locally built one in test mode. Its legal text and
     * telemed_refresh_seconds drive legalAgreementAccepted and the report period.
     */
    private LoginSetupResponse _startupResponse;
    /**
     * Holds the latest reply of any mode other than STARTUP, including legal, rating, reconnect
     * and app-version replies.
     */
    private LoginSetupResponse _initializeResponse;
    private BackChannelDelegate _delegate;
    /**
     * Set once the periodic schedule exists, so a startup success followed by a legal acceptance
     * schedules only once. stop() clears it.
     */
    private boolean _started = false;
    /**
     * -1 until the listener first fires, and whenever the signal is unknown; otherwise 0.0 to 1.0
     * in steps of 0.1.
     */
    private double _cellSignalStrength = -1;

    private PhoneStateListener _phoneStateListener;
    private Context _context;

    /**
     * Null until start() runs; every request task is built with it.
     */
    private String _endpointFormat;

    private boolean _testWebRtc;

    /**
     * The location client is always created. The request and callback exist only if both location
     * permissions were granted at construction; otherwise locationCallback stays null and
     * start/stop skip location work.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;

    public LoginSetupResponse getStartupResponse() {
        return _startupResponse;
    }

    public LoginSetupResponse getInitializeResponse() {
        return _initializeResponse;
    }

    public BackChannel(Context context, String roomId, BackChannelDelegate delegate) {
        _context = context;
        _delegate = delegate;
        _roomId = roomId;
        _tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(_context);
        Log.d("woah!", "It hurts!!!");
        // Permissions are checked only here, so granting them later has no effect on this
        // instance.
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Log.d("woah!", "We have permission.");
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for high-accuracy fixes about every 5 s and accepts them as often as every 1 s.
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(1000);

            locationCallback = new LocationCallback() {

                public void onLocationAvailability(LocationAvailability locationAvailability) {
                    Log.d("woah!", "kufc");
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    Log.d("woah!", "I'm in there!!");
                    if (locationResult == null) {
                        return;
                    }
                    // Each location in the batch overwrites _location, so only the last one is
                    // kept.
                    for (Location location : locationResult.getLocations()) {
                        Log.d("woah!", "I'm getting something!!");
                        _location = location;
                    }
                }
            };

            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

            // The last known location fills _location right away, so an early report can carry a
            // position before any update arrives; a null location is ignored.
            mFusedLocationClient.getLastLocation().
                    addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            Log.d("woah!", "It completeeeeed!!!! AAAAAAA");
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            Log.d("woah!", "We got a success.");
                            if (location != null) {
                                Log.d("woah!", "We even got a location.");
                                _location = location;
                            }
                        }
                    })

                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("woah!", e.toString());
                        }
                    });
        }

        // Only takes effect once start() registers it on the non-test path.
        _phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength  signalStrength) {
                int strength = signalStrength.getGsmSignalStrength();
                // The GSM value 99 means unknown. Otherwise the value is clamped to 0..10 and
                // divided by 10: raw 7 gives 0.7, and raw 20 is clamped to 10, giving 1.0, so
                // every value of 10 or more reports full strength.
                if (strength == 99) {
                    _cellSignalStrength = -1.0;
                } else {
                    int min = Math.min(Math.max(strength, 0), 10);
                    _cellSignalStrength = min/10F;
                }
            }
        };
    }

    /**
     * The lint suppression covers the hardware identifiers read by getDeviceId and getPhoneNumber.
     */
    @SuppressLint("HardwareIds")
    public void start() {
        // A running timer means start() already ran. Test mode never creates a timer, so each
        // repeated start() there delivers the built response again.
        if (_timer != null)
            return;

        // stop() ends the location updates, so a later start asks for them again.
        if (locationCallback != null)
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);

        // Read fresh on each start, so an endpoint chosen through Common.setActiveEndpoint applies
        // from the next start.
        _endpointFormat = Common.getEndpoint(_context);

        // check if we have an endpoint or not
        _testWebRtc = !_endpointFormat.startsWith("http");

        // In test mode the endpoint string is taken as a host name. A startup response is built
        // and delivered to the delegate at once, with no request, timer or signal listener, so
        // telemetry never begins.
        if (_testWebRtc)
        {
            _startupResponse = new LoginSetupResponse();
            _startupResponse.telemed_signal_server = "https://" + _endpointFormat;
            _startupResponse.call_with = "DEVTEST User";
            _startupResponse.room = _roomId;
            if (_delegate != null)
                _delegate.backChannelSuccess(_startupResponse);
        }
        else
        {
            // The timer must exist before the STARTUP reply arrives, since backChannelSuccess then
            // calls startSendingTelemetryData, which returns early without it.
            _timer = new Timer();

            // Identity values are captured once per start and reused in every later report.
            _appVersion = AnywhereCareApp.getAppVersion(_context);
            _deviceModel = getDeviceModel();
            _platformVersion = getPlatformVersion();
            _deviceId = getDeviceId();
            _cellCarrierName = getCellCarrierName();
            _phoneNumber = getPhoneNumber();

            Log.d("test", "IN there");
            // Registration makes _cellSignalStrength follow the radio; stop() unregisters it.
            _tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            LoginSetupWebServiceTask task = new LoginSetupWebServiceTask(_endpointFormat, BACKCHANNEL_MODE_STARTUP, this);
            Log.i(TAG, "Executing web service with roomId: " + _roomId);
            task.execute(_roomId, getClientXml());
        }
    }

    /**
     * "&" is replaced first, so the entities added by later replacements are not escaped twice:
     * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private String escapeHtml(String html) {
        String replaced = html.replace("&", "&amp;");
        replaced = replaced.replace("\"", "&quot;");
        replaced = replaced.replace("'", "&#39;");
        replaced = replaced.replace(">", "&gt;");
        replaced = replaced.replace("<", "&lt;");
        return replaced;
    }

    /**
     * Sends only the room id. A success reaches the outer delegate as
     * backChannelShouldReconnect(reconnect_ind equals "Y"), and an error reaches it as
     * backChannelShouldReconnect(false).
     */
    public void checkForReconnect() {
        Log.d(TAG, "checkForReconnect()");
        LoginSetupWebServiceTask task = new LoginSetupWebServiceTask(_endpointFormat, BACKCHANNEL_MODE_RECONNECT, this);
        task.execute(_roomId);
    }

    public void legalAgreementAccepted(boolean accepted) {
        // Telemetry starts, unless it already runs, whether or not a legal text exists and whether
        // or not it was accepted.
        // _startupResponse must already be set.
        if (_startupResponse.legal != null)
        {
            LoginSetupWebServiceTask task = new LoginSetupWebServiceTask(_endpointFormat, BACKCHANNEL_MODE_LEGAL, this);
            // Sends Y or N together with the escaped agreement text.
            task.execute(_roomId, (accepted ? "Y" : "N"), escapeHtml(_startupResponse.legal));
        }

        startSendingTelemetryData();
    }

    public void submitRating(int rating, String comment) {
        // A rating of 0 sends nothing.
        if (rating == 0)
            return;

        LoginSetupWebServiceTask task = new LoginSetupWebServiceTask(_endpointFormat, BACKCHANNEL_MODE_RATING, this);
        // Locale.UK keeps the digits ASCII; a null comment is sent as an empty string.
        task.execute(_roomId, String.format(Locale.UK, "%d", rating), (comment == null ? "" : comment));
    }

    public void testAppVersion() {
        // Sends no parameters; the reply is stored in _initializeResponse, like every non-startup
        // mode.
        LoginSetupWebServiceTask task = new LoginSetupWebServiceTask(_endpointFormat, BACKCHANNEL_APP_VERSION, this);
        task.execute();
    }

    private void startSendingTelemetryData() {
        // There is no timer in test endpoint mode or after stop(), and one schedule per start
        // already reports every period.
        if (_timer == null || _started)
            return;
        _started = true;

        // A refresh value of 0 means 15 s. For 30, the task runs at once (delay 0) and then at a
        // fixed rate of every 30000 ms.
        long refresh_seconds = (_startupResponse.telemed_refresh_seconds == 0 ? 15 : _startupResponse.telemed_refresh_seconds);
        _timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                LoginSetupWebServiceTask task = new LoginSetupWebServiceTask(_endpointFormat, BACKCHANNEL_MODE_INITIALIZE, BackChannel.this);
                // getClientXml is built twice per tick, once for the log and once for the request.
                // Each build samples CPU with a 360 ms sleep, so a tick holds the timer thread for
                // at least about 720 ms.
                Log.d("test", getClientXml());
                task.execute(_roomId, getClientXml());
            }
        }, 0, refresh_seconds * 1000);
    }

    /// BackChannelDelegate Overrides
    @Override
    public void displayLegalAgreement() {
    }

    @Override
    public void backChannelShouldReconnect(boolean should) {
        // Passes the reconnect decision straight through to the outer delegate.
        Log.d(TAG, String.format("backChannelShouldReconnect(%s)", (should ? "true" : "false")));
        if (_delegate != null)
            _delegate.backChannelShouldReconnect(should);
    }

    @Override
    public void backChannelError(LoginSetupResponse response) {
        Log.d("test", "ERROR MODE: " + response.mode);
        Log.d("test", response.toString());
        // A failed reconnect check becomes a no-reconnect decision; other errors are forwarded
        // unchanged.
        if (response.mode == BACKCHANNEL_MODE_RECONNECT)
            _delegate.backChannelShouldReconnect(false);
        else {
            if (_delegate != null)
                _delegate.backChannelError(response);
        }
    }

    @Override
    public void backChannelSuccess(LoginSetupResponse response) {
        Log.d("test", "SCARED: " + response.mode);
        // The reply is stored before the delegate sees it, so getStartupResponse and
        // getInitializeResponse already return it inside the delegate callback.
        if (response.mode == BACKCHANNEL_MODE_STARTUP)
            _startupResponse = response;
        else
            _initializeResponse = response;

        if (response.mode == BACKCHANNEL_MODE_RECONNECT)
            _delegate.backChannelShouldReconnect(response.reconnect_ind.equals("Y"));
        else {
            if (_delegate != null)
                _delegate.backChannelSuccess(response);
        }

        // Telemetry is scheduled only after the outer delegate has handled the startup reply.
        if (response.mode == BACKCHANNEL_MODE_STARTUP)
            startSendingTelemetryData();
    }

    public void stop() {
        // Location updates are removed even in test mode, where no timer exists.
        if (locationCallback != null)
            mFusedLocationClient.removeLocationUpdates(locationCallback);

        // Nothing was started, or the test endpoint path was used, so there is no phone-state
        // listener or timer to release.
        if (_timer == null)
            return;

        // Clearing _timer and _started lets a later start() run the full sequence again.
        _tm.listen(_phoneStateListener, PhoneStateListener.LISTEN_NONE);
        _timer.cancel();
        _timer = null;
        _started = false;
    }

    /// BackChannel Implementation.

    private String getPermissionXml() {
        // Each flag is 1 when the permission is granted and 0 otherwise; location counts only when
        // both coarse and fine are granted.
        StringBuilder sb = new StringBuilder();
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            sb.append("<microphoneEnabled>0</microphoneEnabled>");
        } else {
            sb.append("<microphoneEnabled>1</microphoneEnabled>");
        }

        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            sb.append("<locationEnabled>1</locationEnabled>");
        } else {
            sb.append("<locationEnabled>0</locationEnabled>");
        }

        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            sb.append("<cameraEnabled>0</cameraEnabled>");
        } else {
            sb.append("<cameraEnabled>1</cameraEnabled>");
        }

        return sb.toString();
    }

    /**
     * Written by the location callbacks and read by report building; while it is null, the three
     * location elements are left out.
     */
    private Location _location;
    /**
     * Builds a run of sibling elements with no root, in a fixed order. Only the network type and
     * carrier name pass through htmlEncode; the other strings go in as they are.
     */
    private String getClientXml() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("<app_version>%s</app_version>", _appVersion));
        sb.append(String.format("<device_local_time>%s</device_local_time>", getLocalTime()));

        if (_location != null) {
            // Numbers are formatted with Locale.UK, so the decimal separator is always a point.
            sb.append(String.format(Locale.UK, "<latitude>%8.6f</latitude>", _location.getLatitude()));
            sb.append(String.format(Locale.UK, "<longitude>%8.6f</longitude>", _location.getLongitude()));
            sb.append(String.format(Locale.UK, "<lat_lng_accuracy>%8.6f</lat_lng_accuracy>", _location.getAccuracy()));
        }
        sb.append(getPermissionXml());
        sb.append(String.format("<device_model>%s</device_model>", _deviceModel));
        sb.append(String.format("<platform_version>%s</platform_version>", _platformVersion));
        sb.append(String.format("<device_id>%s</device_id>", _deviceId));
        sb.append(String.format(Locale.UK, "<cpu_usage>%.1f</cpu_usage>", getCpuUsage()));
        sb.append(String.format(Locale.UK, "<battery_level>%1.3f</battery_level>", getBatteryLevel()));
        sb.append(String.format("<battery_charging>%s</battery_charging>", (isBatteryCharging() ? "true" : "false")));
        sb.append(String.format("<network_type>%s</network_type>", TextUtils.htmlEncode(getNetworkType())));
        // This element is always sent empty.
        sb.append(String.format("<network_strength></network_strength>"));
        sb.append(String.format("<cell_carrier_name>%s</cell_carrier_name>", TextUtils.htmlEncode(_cellCarrierName)));
        sb.append(String.format("<cell_phone_number>%s</cell_phone_number>", _phoneNumber));
        sb.append(String.format(Locale.UK, "<cell_signal_strength>%1.3f</cell_signal_strength>", _cellSignalStrength));
        // The boolean is formatted as true or false.
        sb.append(String.format("<audio_muted>%s</audio_muted>", isAudioMuted()));
        sb.append(String.format(Locale.UK, "<audio_volume>%8.6f</audio_volume>", getAudioVolume()));
        return sb.toString();
    }

    /**
     * Uppercases the first letter at the start and after each whitespace run, and keeps every
     * other character. The flag stays set until a letter appears, so "abc phone" gives "Abc Phone"
     * and "1ab" gives "1Ab". Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    private String getLocalTime() {
        // The Z pattern adds a numeric offset such as +0100 after the seconds.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(new Date());
    }
    private String getDeviceModel() {
        String manufacturer = capitalize(Build.MANUFACTURER);
        String model = capitalize(Build.MODEL);
        // A model that already begins with the manufacturer is not prefixed again. With
        // manufacturer "abc", the model "abc phone" gives "Abc Phone" and "x2" gives "Abc X2".
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    private String getPlatformVersion() {
        return String.format("Android/%s", Build.VERSION.RELEASE);
    }

    private String getDeviceId() {
        try {
            // Needs READ_PHONE_STATE and an API level below Q; otherwise, or on any throwable, a
            // fixed message is sent in place of an id.
            if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // The "" + prefix turns a null into the text "null", which is hashed like any
                // other string, so the same three inputs always give the same UUID.
                String imei = "" + _tm.getDeviceId();
                String serial = "" + _tm.getSimSerialNumber();
                String androidId = "" + Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);

                // The high bits come from the ANDROID_ID hash. The low bits combine the IMEI hash
                // shifted left by 32 with the SIM serial hash, masked to its own 32 bits.
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long) imei.hashCode() << 32) | (serial.hashCode() & 0xffffffffL));
                return deviceUuid.toString();
            }

            return "Unable to read device ID.";
        } catch (Throwable ex) {
            Log.e(TAG, "getDeviceId: error", ex);
            return "Unable to read device ID.";
        }
    }

    private double getCpuUsage()
    {
        try {
            RandomAccessFile file = new RandomAccessFile("/proc/stat", "r");
            // The first line of /proc/stat is the aggregate "cpu" line, and its double space gives
            // an empty token at index 1. Index 2 to 8 are then user, nice, system, idle, iowait,
            // irq and softirq; idle stays apart and the other six count as busy.
            String[] toks = file.readLine().split(" ");

            long idle1 = Long.parseLong(toks[5]);
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            try {
                Thread.sleep(360);
            } catch (Exception e) {}

            file.seek(0);
            String load = file.readLine();
            file.close();

            toks = load.split(" ");

            long idle2 = Long.parseLong(toks[5]);
            long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // The result is busy delta over total delta, a fraction rather than a percent. A busy
            // delta of 30 with an idle delta of 70 gives 0.3; a total delta of 0 makes the float
            // division NaN.
            return (float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));

        } catch (IOException e) {
            Log.d("BackChannel", "Unable to get CPU usage statistic", e);
        }

        // Reached when /proc/stat cannot be read.
        return 0;
    }

    private double getBatteryLevel()
    {
        try {
            // With a null receiver, registerReceiver only returns the last sticky battery
            // broadcast and registers nothing.
            Intent batteryIntent = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if(level == -1 || scale == -1) {
                return -1.0;
            }

            // Level 45 of scale 100 gives 0.45, formatted as 0.450. A missing extra or any
            // exception gives -1.0.
            return ((float)level) / scale;
        } catch (Exception e) {
            return -1.0;
        }
    }

    private String getCellCarrierName() {
        TelephonyManager telephonyManager = ((TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager.getNetworkOperatorName();
    }

    private String getNetworkType() {

        int networkType = _tm.getNetworkType();
        switch (networkType) {
            // An unknown type is labelled WiFi. Codes not listed, such as newer radio types, come
            // out as Unknown(n) with the raw code.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:         return "WiFi";
            case TelephonyManager.NETWORK_TYPE_1xRTT:           return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:            return "CDMA";      // Either IS95A or IS95B
            case TelephonyManager.NETWORK_TYPE_EDGE:            return "EDGE";
            case TelephonyManager.NETWORK_TYPE_EVDO_0:          return "EVDO rev. 0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A:          return "EVDO rev. A";
            case TelephonyManager.NETWORK_TYPE_GPRS:            return "GPRS";
            case TelephonyManager.NETWORK_TYPE_HSDPA:           return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSPA:            return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA:           return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_UMTS:            return "UMTS";
            case TelephonyManager.NETWORK_TYPE_EHRPD:           return "eHRPD";
            case TelephonyManager.NETWORK_TYPE_EVDO_B:          return "EVDO rev. B";
            case TelephonyManager.NETWORK_TYPE_HSPAP:           return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_IDEN:            return "iDen";
            case TelephonyManager.NETWORK_TYPE_LTE:             return "LTE";
            default:
                return String.format("Unknown(%d)", networkType);
        }
    }

    private boolean isBatteryCharging()
    {
        boolean charging = false;
        try {
            Intent batteryIntent = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            if(status == -1) {
                return false;
            }

            // A full battery also counts as charging; a missing status or an exception gives
            // false.
            charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                       status == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception e) {
        }

        return charging;
    }

    private String getPhoneNumber() {
        // Needs both READ_SMS and READ_PHONE_STATE. A null number is sent as an empty string;
        // otherwise a fixed message takes the number's place.
        if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String p = _tm.getLine1Number();
                return (p == null ? "" : p);
        }

        return "Unable to read phone number.";
    }

    private boolean isAudioMuted() {
        return _audioMuted;
    }

    /**
     * Takes effect in the next report built.
     */
    public void setAudioMuted(boolean muted) {
        _audioMuted = muted;
    }
    private double getAudioVolume() {
        AudioManager audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
        // The music stream level as a fraction of its maximum, so 7 of 15 gives 0.466667 in the
        // XML.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (double)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * Runs one request of a given mode. The execute arguments go to the web service on a
     * background thread, and the reply is handled in onPostExecute on the main thread.
     */
    private class LoginSetupWebServiceTask extends BaseWebServiceTask<LoginSetupResponse> {

        /**
         * Every construction in this class passes the BackChannel itself, so replies go through
         * its own handlers before the outer delegate.
         */
        private BackChannelDelegate _delegate;
        private int _mode;

        public LoginSetupWebServiceTask(String endpoint, int mode, BackChannelDelegate delegate) {
            super(endpoint, new LoginSetupRequest(mode));
            _mode = mode;
            _delegate = delegate;
        }

        @Override
        protected void onPostExecute(LoginSetupResponse result) {
            Log.d(TAG, "onPostExecute()");

            // A null result gets no callback at all, so a caller waiting on a reconnect answer
            // hears nothing.
            if (result == null)
                return;

            // Routing in backChannelSuccess and backChannelError depends on this mode stamp.
            result.mode = _mode;

            Log.i(TAG, "onPostExecute: " + result.toString());

            if (_delegate != null) {
                // passed equal to 0 counts as failure; any other value counts as success.
                if (result.passed == 0)
                    _delegate.backChannelError(result);
                else
                    _delegate.backChannelSuccess(result);
            }
        }
    }
}
