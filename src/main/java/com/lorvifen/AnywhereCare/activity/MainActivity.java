/*
 * Hosts a video visit inside a WebView and connects it to a back-channel service. After the
 * permission check, init takes the room id from the launching URI and starts a BackChannel. The
 * channel's startup success supplies the signal server URL, which builds and loads the web page.
 * Once the page has finished loading and the URL is known, the page's connect function is called.
 * Native buttons and back-channel callbacks drive the page by posting JavaScript through
 * sendCommandToWebView, and the page calls back through the "Android" interface. Dialogs that end
 * the session set _shouldExitOnFocusChange, which makes pause, back press, focus loss and finish
 * close the app.
 */
package com.lorvifen.AnywhereCare.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvifen.AnywhereCare.R;
import com.lorvifen.AnywhereCare.app.AnywhereCareApp;
import com.lorvifen.AnywhereCare.misc.Utility;
import com.lorvifen.AnywhereCare.services.BackChannel;
import com.lorvifen.AnywhereCare.services.BackChannelDelegate;
import com.lorvifen.AnywhereCare.services.Common;
import com.lorvifen.AnywhereCare.services.LoginSetupResponse;
import com.lorvifen.AnywhereCare.ui.CallEndedDialogFragment;
import com.lorvifen.AnywhereCare.ui.InvalidLinkDialogFragment;
import com.lorvifen.AnywhereCare.ui.LegalAgreementDialogFragment;
import com.lorvifen.AnywhereCare.ui.LegalDenyDialogFragment;
import com.lorvifen.AnywhereCare.ui.NoInternetDialogFragment;
import com.lorvifen.AnywhereCare.ui.NoLinkDialogFragment;
import com.lorvifen.AnywhereCare.ui.ThankYouDialogFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity implements BackChannelDelegate
{
	private final static String TAG = MainActivity.class.getSimpleName();

	/**
	 * Stays null until initWebView runs after the back channel's startup success, so onStop checks
	 * it before use.
	 */
	private WebView 	_webView;
	private TextView 	_videoTxt, _phoneTxt, _audioTxt;
	private Button   	_videoBtn, _phoneBtn, _audioBtn;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread. JavaScript evaluation and
	 * the JavaScript callbacks that touch views or the back channel are moved here.
	 */
	private Handler		_mainHandler;

	private boolean	 	_certificateAccepted = false;
	private boolean	 	_audioVideoPermissionGranted = false;
	/**
	 * Read by the mute toggle and by both control-styling methods to choose the on or muted
	 * microphone drawable.
	 */
	private boolean	 	_audioMuted = false;
	/**
	 * Starts false, so the first press of the camera button switches to the back camera.
	 */
	private boolean 	_usingBackCamera = false;

	/**
	 * One of the two conditions for connecting. It is reset to false on each init and set to true
	 * in onPageFinished only when a room id exists.
	 */
	private boolean	 	_webPageLoaded;

	/**
	 * Base URL from the startup response. It forms the page URL and the connect argument, and it
	 * is the only origin that is granted media permissions.
	 */
	private String _signalServerUrl;
	/**
	 * The launching URI's path without its leading slash. It is overwritten only when the new URI
	 * has a non-empty path, so an earlier value survives an intent without one.
	 */
	private String _roomId;
	private String _legalAgreement;
	private String _legalDeny;

	private BackChannel _backChannel;

	/**
	 * Set by the dialogs that end a session. Once true, pausing, pressing back or losing focus
	 * finishes the activity, and finish then exits the app.
	 */
	private boolean _shouldExitOnFocusChange;

	private List<PermissionRequest> _pendingPermissionRequests = new ArrayList<PermissionRequest> ();

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.activity_main);
		// Created before the permission check because, when every permission is already held, init
		// runs from inside checkPermissions during onCreate.
		_mainHandler = new Handler (getMainLooper ());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Android 12+ also needs BLUETOOTH_CONNECT
			checkPermissions (new String [] {Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.MODIFY_AUDIO_SETTINGS,
					Manifest.permission.BLUETOOTH,
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.BLUETOOTH_CONNECT});
		} else {
			// The same list without BLUETOOTH_CONNECT, for releases before Android 12.
			checkPermissions (new String [] {Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.MODIFY_AUDIO_SETTINGS,
					Manifest.permission.BLUETOOTH,
					Manifest.permission.RECORD_AUDIO});
		}
	}

	/**
	 * Runs once permissions are resolved and again for each new intent. A URI whose path is
	 * "/abc123" yields room id "abc123" and starts a BackChannel that reports back through the
	 * delegate methods.
	 */
	private void init (Intent intent)
	{
		updateVersion ();

		_audioVideoPermissionGranted = Common.getPrefAVPermitted (this);
		_webPageLoaded = false;

		Uri data = intent.getData ();

		// The emptiness check keeps substring(1) from running on a missing path. A path of "/"
		// still yields an empty, non-null room id.
		if (data != null && !TextUtils.isEmpty (data.getPath ())) {
			_roomId = data.getPath ().substring (1);
			Log.i (TAG, String.format ("%s [%s]", data.toString (), _roomId));
		}
		
		// With no room id, no back channel starts, so the web view is never built and only the
		// no-link dialog shows.
		if (_roomId == null) {
			showNoLinkDialog ();
		} else {
			_backChannel = new BackChannel (this, _roomId, this);
			_backChannel.start ();
		}
	}

	/**
	 * Stores the app version string under "prefVersion" using the synchronous commit. Any failure
	 * is swallowed so startup continues.
	 */
	private void updateVersion ()
	{
		try {
			PackageInfo pInfo = getPackageManager ().getPackageInfo (getPackageName (), 0);
			String versionName = pInfo.versionName;

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences (this);
			SharedPreferences.Editor editor = sharedPref.edit ();
			editor.putString ("prefVersion", AnywhereCareApp.getAppVersion (this));
			editor.commit ();
		} catch (Exception e) {
		}
	}

	/**
	 * Must run after _signalServerUrl is set, because the page URL is built from it. A server base
	 * S loads S/anywherecare_android/main.html.
	 */
	private void initWebView ()
	{
		_webView = findViewById (R.id.main_webview);
		setUpWebViewDefaults ();
		String url = String.format ("%s/anywherecare_android/main.html", _signalServerUrl);
		_webView.loadUrl (url);
		Log.d (TAG, "loading base web page at url: " + url);

		_videoTxt = findViewById (R.id.txt_video);
		_videoBtn = findViewById (R.id.btn_video);
		_videoBtn.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				// Sends the command for the opposite camera, then flips the flag so the next press
				// switches back.
				if (_usingBackCamera) {
					sendCommandToWebView ("useFrontCamera();");
				} else {
					sendCommandToWebView ("useBackCamera();");
				}
				_usingBackCamera = !_usingBackCamera;
			}
		});

		_phoneTxt = findViewById (R.id.txt_phone);
		_phoneBtn = findViewById (R.id.btn_phone);
		_phoneBtn.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder (MainActivity.this);
				builder.setTitle ("End Call?");
				builder.setMessage ("Are you sure you would like to end the call?");
				builder.setCancelable (true);

				// Ending sends hangup to the page and shows the call-ended dialog, which sets the
				// exit flag.
				builder.setPositiveButton ("End", new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int id) {
						sendCommandToWebView ("hangup();");
						dialog.cancel ();
						showCallEndedDialog ();
					}
				});

				builder.setNegativeButton ("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int id) {
						dialog.cancel ();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});

		_audioTxt = findViewById (R.id.txt_audio);
		_audioBtn = findViewById (R.id.btn_audio);
		_audioBtn.setOnClickListener (new View.OnClickListener ()
		{
			@Override
			public void onClick (View view)
			{
				// The label and drawable change at once, without waiting for the page to act on
				// the command.
				if (_audioMuted) {
					enableMicrophone ();
					_audioTxt.setText ("Mute");
					_audioBtn.setBackgroundResource (R.drawable.btn_mic_on);
				} else {
					muteMicrophone ();
					_audioTxt.setText ("Muted");
					_audioBtn.setBackgroundResource (R.drawable.btn_mic_mute);
				}
				_audioMuted = !_audioMuted;
			}
		});
		
		// The camera-switch control is hidden unless the experimental UI preference is on.
		if (!Common.getPrefExperimentalUI (this)) {
			_videoBtn.setVisibility (View.GONE);
			_videoTxt.setVisibility (View.GONE);
		}
	}

	/**
	 * Collects only the permissions not yet held. If none are missing, init runs synchronously.
	 * Otherwise the request goes out with code 0, and onRequestPermissionsResult continues from
	 * there.
	 */
	private void checkPermissions (String[] permissions){
		Log.d (TAG, "checkPermissions()");

		ArrayList<String> permissionsNeeded = new ArrayList<String> ();
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions [i];
			if (ContextCompat.checkSelfPermission(MainActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
				permissionsNeeded.add (permission);
			}
		}

		if (permissionsNeeded.size () == 0) {
			permissionsGranted ();
		} else {
			Log.d (TAG, "about to request permissions");
			String [] permissionsNeededArray = new String [permissionsNeeded.size ()];
			// toArray fills the presized array and returns it.
			permissionsNeededArray = permissionsNeeded.toArray (permissionsNeededArray);
			for (int i = 0; i < permissionsNeededArray.length; i++) {
				Log.d (TAG, "permission: " + permissionsNeededArray [i]);
			}
			ActivityCompat.requestPermissions(MainActivity.this, permissionsNeededArray, 0);
		}
	}

	/**
	 * Called from both onPageFinished and backChannelSuccess, so whichever of the two events comes
	 * second triggers connect. Both arguments are escaped before being placed in quotes.
	 */
	private void connectToSignalServerIfReady ()
	{
		if ((_webPageLoaded) && (_signalServerUrl != null)) {
			Log.d (TAG, String.format ("using signal server: %s", _signalServerUrl));
			sendCommandToWebView (String.format
					("connect('%s','%s');", escapeJs (_signalServerUrl), escapeJs (_roomId)));
		}
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs (String value)
	{
		// A null passes through, and String.format then writes the text null between the quotes.
		if (value == null)
			return null;
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again. For example, it's becomes it\'s.
		return value.replace ("\\", "\\\\").replace ("'", "\\'")
				.replace ("\n", "\\n").replace ("\r", "\\r");
	}

	@Override
	protected void onPause ()
	{
		super.onPause();
		
		AnywhereCareApp.appPaused ();

		if (shouldExitOnFocusChange ()) {
			finish ();
		}
	}

	@Override
	protected void onResume ()
	{
		super.onResume();
		
		AnywhereCareApp.appResumed ();
	}

	/**
	 * Back does nothing unless the exit flag is set, because super is never called.
	 */
	@Override
	public void onBackPressed ()
	{
		if (shouldExitOnFocusChange ()) {
			finish ();
		}
	}

	@Override
	public void finish ()
	{
		// super.finish runs first. If the exit flag is set, the whole app is then torn down,
		// including when finish is reached from onPause or onBackPressed.
		super.finish();
		
		if (shouldExitOnFocusChange ()) {
			AnywhereCareApp.exitApp ();
		}
	}

	private void permissionsGranted ()
	{
		Log.d (TAG, "permissionsGranted()");
		init (getIntent ());
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 0: {
				// The outcome is read from the first entry only. An empty result, as from an
				// interrupted request, counts as denial and shows the no-link dialog.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					permissionsGranted ();
				} else {
					showNoLinkDialog ();
				}
				return;
			}
		}
	}

	@Override
	public AssetManager getAssets ()
	{
		// loadFromAssets reads the bundled script through this manager.
		return getResources ().getAssets ();
	}

	public boolean shouldExitOnFocusChange ()
	{
		return _shouldExitOnFocusChange;
	}

	public void setShouldExitOnFocusChange (boolean exit)
	{
		_shouldExitOnFocusChange = exit;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged (hasFocus);
		
		// On losing focus, waits 100 ms on the UI thread before reading the app-wide focus state.
		// The activity finishes only if the exit flag is set and the app is not focused.
		if (!hasFocus) {
			try {
				Thread.sleep (100);
			} catch (Exception e) {
			}

			if (_shouldExitOnFocusChange && !AnywhereCareApp.isAppFocused ()) {
				finish ();
			}
		}
	}

	/**
	 * Needs _backChannel, so it only works after init found a room id.
	 */
	public void legalAgreementAccepted (boolean accept)
	{
		_backChannel.legalAgreementAccepted (accept);
	}

	public void submitRating (int rating, String review)
	{
		_backChannel.submitRating (rating, review);
	}
	
	@Override
	public void displayLegalAgreement ()
	{
		showLegalAgreementDialog ();
	}

	/**
	 * Re-runs init, which resets the page-loaded flag and starts a new BackChannel for the new
	 * intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		init (intent);
	}

	private void onPageLoaded ()
	{
		setTitle ("AnywhereCare");
		setSubtitle ("Waiting for the provider.");
	}

	@Override
	public void onStop ()
	{
		super.onStop();
		
		if (_webView == null)
			return;

		// Stops the page's local media stream, if it has one, when the activity is no longer
		// visible.
		_webView.evaluateJavascript ("if(window.localStream){window.localStream.stop();}", null);
	}

	/**
	 * Posting lets any thread call this, and the commands run in the order they were posted.
	 * _webView must be set by the time each command runs.
	 */
	private void sendCommandToWebView (final String command)
	{
		_mainHandler.post (new Runnable()
		{
			@Override
			public void run ()
			{
				Log.d (TAG, String.format ("sending javascript: %s", command));
				_webView.evaluateJavascript (command, null);
			}
		});
	}

	private void enableMicrophone ()
	{
		sendCommandToWebView ("enableMicrophone();");
	}

	private void muteMicrophone ()
	{
		sendCommandToWebView ("muteMicrophone();");
	}

	private void setTitle (String title)
	{
		sendCommandToWebView (String.format ("setTitle('%s');", escapeJs (title)));
	}

	private void setSubtitle (String subtitle)
	{
		sendCommandToWebView (String.format ("setSubtitle('%s');", escapeJs (subtitle)));
	}

	/**
	 * Deletes the app cache folder and the WebView cache and history, and turns off caching, so
	 * every load fetches the page anew.
	 */
	private void setUpWebViewDefaults ()
	{
		Log.d (TAG, "setUpWebViewDefaults");

		clearCacheFolder (getCacheDir ());
		_webView.clearCache (true);
		_webView.clearHistory ();

		WebSettings settings = _webView.getSettings ();
		settings.setJavaScriptEnabled (true);
		settings.setMediaPlaybackRequiresUserGesture (false);
		settings.setMixedContentMode (WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		settings.setCacheMode (WebSettings.LOAD_NO_CACHE);
		settings.setDomStorageEnabled (false);
		settings.setUseWideViewPort (false);
		settings.setLoadWithOverviewMode (false);
		settings.setBuiltInZoomControls (false);
		settings.setSupportZoom (false);
		settings.setDisplayZoomControls (false);

		WebView.setWebContentsDebuggingEnabled (true);
		// Returning true for move events consumes them, so the page cannot be scrolled by dragging
		// while taps still pass through.
		_webView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});

		_webView.setWebViewClient (new WebViewClient ()
		{
			@Override
			@TargetApi(Build.VERSION_CODES.N)
			public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
			{
				Log.d (TAG, "webview should load url: " + request.getUrl ().toString ());
				return false;
			}
			
			@Override
			public void onReceivedSslError (WebView view, final SslErrorHandler handler, SslError error)
			{
				if (_certificateAccepted) {
					handler.proceed ();
				} else {
					Log.d (TAG, "Invalid SSL Certificate: " + error.toString ());
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage("The security certificate is invalid.\n\nWould you like to proceed?");

					builder.setPositiveButton("Continue", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.proceed();
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handler.cancel();
						}
					});
					final AlertDialog dialog = builder.create();
					dialog.show();
				}
			}

			// The title is always set. The waiting state, the loaded flag and the connect attempt
			// happen only when a room id exists.
			@Override
			public void onPageFinished (WebView view, String url)
			{
				Log.d (TAG, String.format ("onPageFinished(%s)", url));
				
				onPageLoaded ();
				
				if (_roomId != null) {
					showWebWaiting ();
					_webPageLoaded = true;
					connectToSignalServerIfReady ();
				}
			}

			// Returns null when the asset cannot be opened, and a null response makes the WebView
			// fetch the request normally.
			private WebResourceResponse loadFromAssets (WebResourceRequest request, String filename, String mimeType, String encoding)
			{
				WebResourceResponse response = null;
				AssetManager assets = getAssets ();
				try {
					Log.d (TAG, "Loading from assets: " + filename);
					InputStream in = assets.open (filename);
					response = new WebResourceResponse (mimeType, encoding, in);
				} catch (IOException e) {
					Log.e(TAG, "Error loading "+ filename + " from assets: " + e.getMessage(), e);
				}
				return response;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request)
			{
				if ("main.js".equals (request.getUrl ().getLastPathSegment ()))
					return loadFromAssets (request, "js/main.js", "text/javascript", "UTF-8");

				return super.shouldInterceptRequest (view, request);
			}
		});

		CookieManager.getInstance ().setAcceptThirdPartyCookies (_webView, true);
		_webView.setWebChromeClient (new WebChromeClient ()
		{
			@Override
			@TargetApi (Build.VERSION_CODES.KITKAT)
			public void onPermissionRequest (PermissionRequest request)
			{
				Log.d (TAG, String.format ("onPermissionRequest [%s]",
						Arrays.toString (request.getResources ())));
				if (isSignalServerOrigin (request.getOrigin ())) {
					request.grant (request.getResources ());
				} else {
					Log.d (TAG, "denying permission request from origin: " + request.getOrigin ());
					request.deny ();
				}
			}
		});

		// Exposes WebAppCallback's annotated methods to page script under the name Android.
		_webView.addJavascriptInterface (new WebAppCallback (this), "Android");
	}

	/**
	 * Compares scheme, host and effective port. An https origin with no port therefore matches a
	 * server URL with the same host and an explicit port 443.
	 */
	private boolean isSignalServerOrigin (Uri origin)
	{
		if (origin == null || _signalServerUrl == null)
			return false;
		Uri server = Uri.parse (_signalServerUrl);
		return origin.getScheme () != null && origin.getScheme ().equalsIgnoreCase (server.getScheme ())
				&& origin.getHost () != null && origin.getHost ().equalsIgnoreCase (server.getHost ())
				&& effectivePort (origin) == effectivePort (server);
	}

	/**
	 * Falls back to the scheme's default port. Other schemes without a port give -1, so two such
	 * URIs compare equal.
	 */
	private static int effectivePort (Uri uri)
	{
		int port = uri.getPort ();
		if (port != -1)
			return port;
		if ("https".equalsIgnoreCase (uri.getScheme ()))
			return 443;
		if ("http".equalsIgnoreCase (uri.getScheme ()))
			return 80;
		return -1;
	}

	/**
	 * Depth-first: a directory's contents are removed before the directory itself is deleted,
	 * because File.delete fails on a directory that is not empty. A null listing raises an
	 * exception that is caught and logged.
	 */
	private void clearCacheFolder (final File dir)
	{
		try {
			for (File child : dir.listFiles ()) {
				if (child.isDirectory ()) {
					clearCacheFolder (child);
				}
				child.delete ();
			}
		} catch (Exception e) {
			Log.e (TAG, String.format ("Failed to clean the cache, error %s", e.getMessage ()));
		}
	}

	/**
	 * Its methods are invoked by page script on a WebView background thread. callStarted and
	 * callEnded post their work to _mainHandler.
	 */
	private class WebAppCallback 
	{
		private Context _context;

		public WebAppCallback (Context context)
		{
			_context = context;
		}

		@JavascriptInterface
		public void version (int version)
		{
			Log.d ("EasyRtc", String.format ("Javascript file version: %d", version));
		}

		@JavascriptInterface
		public void log (String message)
		{
			Log.d ("EasyRtc", message);
		}

		@JavascriptInterface
		public void showToast (String toast)
		{
			Log.d (TAG, String.format ("recd from javascript: showToast(%s)", toast));
			Toast.makeText (_context, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void callStarted ()
		{
			_mainHandler.post (new Runnable()
			{
				@Override
				public void run ()
				{
					Log.d (TAG, String.format ("recd from javascript: callStarted()"));
					showWebCallerVideo ();
				}
			});
		}

		/**
		 * Asks the back channel whether to reconnect. The answer arrives through
		 * backChannelShouldReconnect.
		 */
		@JavascriptInterface
		public void callEnded ()
		{
			_mainHandler.post (new Runnable()
			{
				@Override
				public void run ()
				{
					Log.d (TAG, String.format ("recd from javascript: callEnded()"));
					_backChannel.checkForReconnect ();
				}
			});
		}
	}

	/**
	 * Dims the controls while the provider is awaited, using the waiting variant of the current
	 * microphone state.
	 */
	private void showWebWaiting ()
	{
		sendCommandToWebView ("showWaiting();");
		_videoTxt.setTextColor (Color.DKGRAY);
		_phoneTxt.setTextColor (Color.DKGRAY);
		_audioTxt.setTextColor (Color.DKGRAY);
		_videoBtn.setBackgroundResource (R.drawable.btn_video_wait);
		_audioBtn.setBackgroundResource (_audioMuted ? R.drawable.btn_mic_mute_wait : R.drawable.btn_mic_on_wait);
	}

	/**
	 * Restores full styling once the call starts, keeping the microphone drawable in step with the
	 * mute state.
	 */
	private void showWebCallerVideo ()
	{
		sendCommandToWebView ("showCallerVideo();");
		_videoTxt.setTextColor (Color.WHITE);
		_phoneTxt.setTextColor (Color.WHITE);
		_audioTxt.setTextColor (Color.WHITE);
		_videoBtn.setBackgroundResource (R.drawable.btn_video);
		_audioBtn.setBackgroundResource (_audioMuted ? R.drawable.btn_mic_mute : R.drawable.btn_mic_on);
	}

	/**
	 * Joins the lines without separators, so lines "a" and "b" give "ab". It returns an empty
	 * string if the URL is malformed or reading fails.
	 */
	private String readHtml (String url)
	{
		String s = "";
		BufferedReader in = null;
		try {
			URL htmlUrl = new URL (url);
			in = new BufferedReader (new InputStreamReader (htmlUrl.openStream ()));
			String line;
			while ((line = in.readLine ()) != null)
				s += line;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (in != null) {
					in.close ();
				}
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}
		return s;
	}

	/**
	 * Only errors in startup mode act: they stop the channel and show the invalid-link dialog.
	 * Errors in other modes are ignored.
	 */
	@Override
	public void backChannelError (final LoginSetupResponse response)
	{
		if (response.mode == BackChannel.BACKCHANNEL_MODE_STARTUP) {
			_backChannel.stop ();
			showInvalidLinkDialog ();
		}
	}

	@Override
	public void backChannelShouldReconnect (boolean reconnect)
	{
		Log.d (TAG, String.format ("backChannelShouldReconnect(%s)", reconnect ? "true" : "false"));
		// True re-runs the page's reconnect. False ends the session with the call-ended dialog.
		if (reconnect) {
			sendCommandToWebView ("reconnect();");
		} else {
			showCallEndedDialog ();
		}
	}

	@Override
	public void backChannelSuccess (final LoginSetupResponse response)
	{
		switch (response.mode) {
			// Stores the server and legal texts, then builds the web view. connect runs here only
			// if the page has already loaded; otherwise onPageFinished triggers it.
			case BackChannel.BACKCHANNEL_MODE_STARTUP: {
				_signalServerUrl = response.telemed_signal_server;
				_legalAgreement = response.legal;
				_legalDeny = response.legal_deny;

				initWebView ();
				connectToSignalServerIfReady ();
				break;
			}

			case BackChannel.BACKCHANNEL_MODE_INITIALIZE: {
				// Once the call is set up, the page title shows the response's call_with value.
				setTitle (response.call_with);
				setSubtitle ("AnywhereCare Visit");
				break;
			}
		}
	}

	/**
	 * Sets the exit flag so leaving the app closes it. Like the other dialogs, it is added
	 * non-cancelable over the content view and pushed onto the back stack.
	 */
	public void showNoLinkDialog ()
	{
		setShouldExitOnFocusChange (true);

		FragmentManager fragmentManager = getFragmentManager ();
		DialogFragment dialogFragment = new NoLinkDialogFragment ();
		dialogFragment.setCancelable (false);
		FragmentTransaction ft = fragmentManager.beginTransaction ();
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add (android.R.id.content, dialogFragment).addToBackStack (null).commit ();
	}

	public void showInvalidLinkDialog ()
	{
		setShouldExitOnFocusChange (true);

		FragmentManager fragmentManager = getFragmentManager ();
		DialogFragment dialogFragment = new InvalidLinkDialogFragment ();
		dialogFragment.setCancelable (false);
		FragmentTransaction ft = fragmentManager.beginTransaction ();
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add (android.R.id.content, dialogFragment).addToBackStack (null).commit ();
	}

	/**
	 * Unlike the dialogs that end a session, this one leaves the exit flag unchanged.
	 */
	public void showNoInternetDialog ()
	{
		FragmentManager fragmentManager = getFragmentManager ();
		DialogFragment dialogFragment = new NoInternetDialogFragment ();
		dialogFragment.setCancelable (false);
		FragmentTransaction ft = fragmentManager.beginTransaction ();
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add (android.R.id.content, dialogFragment).addToBackStack (null).commit ();
	}

	public void showThankYouDialog ()
	{
		setShouldExitOnFocusChange (true);

		FragmentManager fragmentManager = getFragmentManager ();
		DialogFragment dialogFragment = new ThankYouDialogFragment ();
		dialogFragment.setCancelable (false);
		FragmentTransaction ft = fragmentManager.beginTransaction ();
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add (android.R.id.content, dialogFragment).addToBackStack (null).commit ();
	}

	/**
	 * Fills the ${BODY} placeholder of the bundled template with the legal text, which exists only
	 * after startup succeeds.
	 */
	public void showLegalAgreementDialog ()
	{
		FragmentManager fm = getFragmentManager ();
		LegalAgreementDialogFragment dialogFragment = new LegalAgreementDialogFragment ();

		String html = Utility.loadAssetTextAsString (this, "legal_template.html");
		dialogFragment.setLegalAgreement (html.replace ("${BODY}", _legalAgreement));
		dialogFragment.setCancelable (false);
		FragmentTransaction ft = fm.beginTransaction ();
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add (android.R.id.content, dialogFragment).addToBackStack (null).commit ();
	}

	/**
	 * Uses the same template, filled with the denial text from the startup response.
	 */
	public void showLegalDenyDialog ()
	{
		FragmentManager fm = getFragmentManager ();
		LegalDenyDialogFragment dialogFragment = new LegalDenyDialogFragment ();

		String html = Utility.loadAssetTextAsString (this, "legal_template.html");
		dialogFragment.setLegalDeny (html.replace ("${BODY}", _legalDeny));
		dialogFragment.setCancelable (false);
		FragmentTransaction ft = fm.beginTransaction ();
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add (android.R.id.content, dialogFragment).addToBackStack (null).commit ();
	}

	public void showCallEndedDialog ()
	{
		setShouldExitOnFocusChange (true);

		FragmentManager fragmentManager = getFragmentManager ();
		DialogFragment dialogFragment = new CallEndedDialogFragment ();
		dialogFragment.setCancelable (false);
		FragmentTransaction ft = fragmentManager.beginTransaction ();
		ft.setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.add (android.R.id.content, dialogFragment).addToBackStack (null).commit ();
	}
}
