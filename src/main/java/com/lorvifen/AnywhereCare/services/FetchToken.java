/*
 * Fetches a token over HTTPS on a background thread and hands it back on the main thread through a
 * TokenDelegate. doInBackground sends a GET to the single URL argument, reads the body and pulls
 * the "token" field out of the JSON reply into the token field, which onPostExecute then reports.
 * The data, token and tokenUrl fields carry state from the background step to onPostExecute. The
 * delegate must be set before execute so that it is present when the result arrives. An empty
 * token means failure: the delegate gets an error event bundle and then processFinish with the
 * empty string.
 */
package com.lorvifen.AnywhereCare.services;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class FetchToken extends AsyncTask<String, Void, Void> {
    /**
     * Accumulates the raw response body across readLine calls; it starts empty and is only ever
     * appended to, so one instance should run once.
     */
    String data = "";
    String token = "";
    String tokenUrl = "";
    public TokenDelegate delegate = null;

    @Override
    protected Void doInBackground(String... endPoint) {
        try {
            // Any argument count other than one skips the request entirely, which leaves token
            // empty so that onPostExecute reports a failure.
            if (endPoint.length == 1) {
                URL url = new URL(endPoint[0]);
                tokenUrl = endPoint[0];
                Log.d("Tag'M", tokenUrl);
                SSLContext sc = SSLContext.getInstance("TLS");
                // The socket factory is built from Common.TRUST_MANAGERS rather than the platform
                // default, so certificate checks follow whatever those managers do.
                sc.init(null, Common.TRUST_MANAGERS, null);

                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                httpsConn.setSSLSocketFactory(sc.getSocketFactory());
                httpsConn.setRequestMethod("GET");
                httpsConn.setConnectTimeout(10000);
                httpsConn.setReadTimeout(10000);
                int res = httpsConn.getResponseCode();
                InputStream inputStream;
                if (res == HttpsURLConnection.HTTP_OK) {
                    inputStream = httpsConn.getInputStream();
                    Log.d("Tag'M", inputStream.toString());
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while (line != null) {
                        line = bufferedReader.readLine();
                        data += line;
                    }
                    // Unparseable JSON or a missing "token" key throws a JSONException, which is
                    // caught below and leaves token empty.
                    JSONObject jsonData = new JSONObject(data);
                    token = jsonData.get("token").toString();
                    Log.d("Tag'MyToken", "token received");
                } else {
                    // A non-200 response is read from the error stream only for logging, and token
                    // stays empty.
                    inputStream = httpsConn.getErrorStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = "";
                    while (line != null) {
                        line = bufferedReader.readLine();
                        data += line;
                    }
                    Log.d("Tag'Muffin", data);
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, and doInBackground still returns normally, so
            // onPostExecute always runs and judges success by whether token was filled.
            Log.d("Tag'M", Log.getStackTraceString(e));
        } finally {
            Log.d("Tag'M", "Honestly wtf");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d("token", TextUtils.isEmpty(token) ? "no token" : "token received");

        // Without a delegate the result is dropped after logging.
        if (delegate != null) {
            if (TextUtils.isEmpty(token)) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "token_service_error");
                bundle.putString("error", "Unable to retrieve token from service");
                bundle.putString("token_url", tokenUrl);
                delegate.logFirebaseEvent(bundle);
            }

            // processFinish runs on both paths, after the error event on failure, so callers must
            // check for an empty token.
            delegate.processFinish(token);
        }
        super.onPostExecute(aVoid);
    }
}
