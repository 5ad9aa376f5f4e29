/*
 * Sends one SOAP request over HTTP and returns the deserialized result, with the request-specific
 * parts supplied by a WebServiceRequest. getResult builds the URL from the endpoint format and the
 * request's service and operation names. It puts a security part built from Common.Key in front of
 * the request body, wraps both in the envelope, POSTs it and reads the reply as UTF-8. Only an
 * HTTP 200 reply with a non-empty body reaches deserializeResponse; every other outcome returns
 * null. Each call opens and disconnects its own blocking connection, so it must run off the main
 * thread.
 */
package com.lorvifen.AnywhereCare.services;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class WebService<E> {

    private static final String TAG = "WebService";
    private String endpointFormat;
    /**
     * The three placeholders take the operation name, the request content and the operation name
     * again for the closing tag; the content lands inside xml_request/request.
     */
    public static final String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><%s xmlns=\"http://www.lorvifen.webservices/\"><xml_request><request>%s</request></xml_request></%s></soap:Body></soap:Envelope>";

    private final WebServiceRequest<E> webServiceRequest;
    private final Serializer serializer = new Persister();

    public WebService(String endpointFormat, WebServiceRequest<E> webServiceRequest) {
        this.webServiceRequest = webServiceRequest;
        this.endpointFormat = endpointFormat;
    }

    public E getResult(String[] args) {

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        String response = null;

        try {
            URL url = new URL(Common.formatEndpoint(endpointFormat, webServiceRequest.getServiceName(),
                    webServiceRequest.getOperation()));

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(35000);
            urlConnection.setConnectTimeout(50000);

            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);

            urlConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

            // Common.Key fills both placeholders of the security part, which precedes the
            // mode-specific body.
            String requestString = String.format(Common.SECURITY_MESSAGE_PART, Common.Key, Common.Key);
            requestString = requestString + webServiceRequest.getRequestString(args);

            String requestEnvelope = String.format(envelope, webServiceRequest.getOperation(),
                    requestString, webServiceRequest.getOperation());
            Log.d(TAG, String.format("request: %s", webServiceRequest.getOperation()));

            // Content-Length comes from the UTF-8 byte count, not the character count; "é", for
            // example, is one char but two bytes.
            byte[] body = requestEnvelope.getBytes(StandardCharsets.UTF_8);
            urlConnection.setRequestProperty("Content-Length", Integer.toString(body.length));
            urlConnection.setRequestProperty("SoapAction", String.format(
                    "http://www.lorvifen.webservices/%s", webServiceRequest.getOperation()));

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(body);

            wr.flush();
            wr.close();

            int responseCode = urlConnection.getResponseCode();

            Log.d(TAG, String.format("response code: %d", responseCode));

            // Other status codes leave response null without reading the error stream, so they
            // fall through to return null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                response = convertStreamToString(inputStream);
                Log.d(TAG, String.format("response: %s", response));
            }

            if (response != null && !response.isEmpty()) {
                try {
                    // A deserialization failure is logged and turned into a null return rather
                    // than thrown.
                    return webServiceRequest.deserializeResponse(serializer, response);
                } catch (Exception e) {
                    Log.e(TAG, "Error deserializing service response", e);
                }
            }
            return null;
        } catch (IllegalArgumentException e) {
            // Malformed format strings raise IllegalArgumentException subclasses, while
            // MalformedURLException is an IOException; other runtime exceptions are not caught and
            // propagate.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit path, and each resource is null-checked because the failure may
            // come before it was opened.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads 1024-char chunks until read returns -1; bytesRead counts chars, not bytes.
     */
    private String convertStreamToString(InputStream is) {
        char buf[] = new char[1024];
        StringBuilder stringBuilder = new StringBuilder();

        try {
            Reader reader = new InputStreamReader(is, "UTF-8");

            int bytesRead;

            while (true) {
                bytesRead = reader.read(buf, 0, buf.length);
                if (bytesRead < 0) {
                    break;
                }
                stringBuilder.append(buf, 0, bytesRead);
            }
        }
        catch (Exception e) {
            // read errors leave whatever was read so far
        }
        return stringBuilder.toString();
    }
}
