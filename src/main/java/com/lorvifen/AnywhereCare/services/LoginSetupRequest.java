/*
 * Builds the inner XML request body for the LoginSetup operation of the security service and turns
 * the reply back into a LoginSetupResponse. The mode chosen at construction selects which fragment
 * getRequestString formats, and the meaning of args depends on that mode. WebService uses the
 * operation and service names for its endpoint and envelope. It then passes the raw reply to
 * deserializeResponse, which cuts out the response element before handing it to the Simple XML
 * serializer.
 */
package com.lorvifen.AnywhereCare.services;

import org.simpleframework.xml.Serializer;

public class LoginSetupRequest implements WebServiceRequest<LoginSetupResponse> {
    private static final String TAG = "LoginSetupRequest";
    /**
     * Fixed for the life of the request and compared against the BackChannel mode constants in
     * getRequestString.
     */
    private int _mode;

    public LoginSetupRequest(int mode) {
        _mode = mode;
    }

    @Override
    public String getRequestString(String... args) {
        String requestString = null;
        // The args needed per mode: startup and initialize take room and client XML, legal and
        // rating take three values, and reconnect takes the room; passing too few throws
        // ArrayIndexOutOfBoundsException.
        switch (_mode) {
            case BackChannel.BACKCHANNEL_MODE_STARTUP:
                // The room is escaped, while args[1] is inserted unescaped, so it is embedded as
                // markup inside client_xml rather than as text.
                requestString = String.format("<system>startup</system><room>%s</room><client_xml>%s</client_xml>", escapeXml(args[0]), args[1]);
                break;
            case BackChannel.BACKCHANNEL_MODE_INITIALIZE:
                requestString = String.format("<system>initialize</system><room>%s</room><client_xml>%s</client_xml>", escapeXml(args[0]), args[1]);
                break;
            case BackChannel.BACKCHANNEL_MODE_LEGAL:
                requestString = String.format("<system>legal</system><room>%s</room><legal_ind>%s</legal_ind><legal>%s</legal>", escapeXml(args[0]), escapeXml(args[1]), escapeXml(args[2]));
                break;
            case BackChannel.BACKCHANNEL_MODE_RATING:
                requestString = String.format("<system>rating</system><room>%s</room><stars>%s</stars><review_comment>%s</review_comment>", escapeXml(args[0]), escapeXml(args[1]), escapeXml(args[2]));
                break;
            case BackChannel.BACKCHANNEL_MODE_RECONNECT:
                requestString = String.format("<system>reconnect</system><room>%s</room>", escapeXml(args[0]));
                break;
            // Mode 5 reads no arguments; the platform and version are fixed in the string.
            case 5:
                requestString = String.format("<system>appversion</system><platform>Android</platform><version>%s</version>", "1.3.7");
                break;
            default:
                // An unknown mode yields an empty body, so the envelope carries only the security
                // part.
                requestString = "";
                break;
        }

        return requestString;
    }

    @Override
    public LoginSetupResponse deserializeResponse(Serializer serializer, String response) throws Exception {
        // When no response element is found, null is handed to serializer.read; any exception
        // propagates, and WebService logs it and returns null.
        return serializer.read(LoginSetupResponse.class, extractResponse(response));
    }

    @Override
    public String getOperation() {
        return "LoginSetup";
    }

    @Override
    public String getServiceName() {
        return "iSalusSecurityService";
    }

    /**
     * Replaces the five XML special characters with entities, so Tom & "Jo" becomes Tom &amp;
     * &quot;Jo&quot;; null passes through, and String.format then prints it as the text null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Cuts the response element out of the surrounding service reply; null if it is not present.
     */
    private String extractResponse(String response) {
        // find <response> tag, remove stuff before it
        int startLocation = response.indexOf("<response");

        // find </response> tag, remove stuff after it
        int endStringLength = "</response>".length();
        int endLocation = response.indexOf("</response>");

        // Example: for "<soap><response>x</response></soap>" the start is 6 and the end is 17, so
        // substring(6, 28) returns "<response>x</response>".
        if (startLocation >= 0 && endLocation >= 0) {
            return response.substring(startLocation, endLocation + endStringLength);
        }
        else {
            return null;
        }
    }
}
