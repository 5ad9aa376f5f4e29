/*
 * Maps the response element of the LoginSetup reply onto public fields through Simple XML
 * annotations. The non-strict root and optional elements mean any subset of elements may be
 * present and unknown ones are ignored. Absent elements keep Java defaults: null for strings and 0
 * for ints. The rating_list element holds list_item entries, which are decoded into RatingListItem
 * pairs.
 */
package com.lorvifen.AnywhereCare.services;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name="response", strict = false)
@Namespace(reference = "http://www.lorvifen.webservices/")
public class LoginSetupResponse {
    @Element(required = false)
    public String room;
    @Element(required = false)
    public String telemed_signal_server;
    @Element(required = false)
    public int telemed_refresh_seconds;
    @Element(required = false)
    public String message;
    @Element(required = false)
    public String legal;
    @Element(required = false)
    public String legal_deny;
    @Element(required = false)
    public String connection;
    @Element(required = false)
    public int patient_id;
    @Element(required = false)
    public String call_with;
    @Element(required = false)
    public String database_title;
    @Element(required = false)
    public int passed;
    @Element(required = false)
    public String today;
    @Element(required = false)
    public String reconnect_ind;
    /**
     * Stays null when the reply has no rating_list element.
     */
    @ElementList(required = false)
    public List<RatingListItem> rating_list;

    /**
     * Not annotated, so deserialization leaves it at 0.
     */
    public int mode = 0;

    public LoginSetupResponse() {
    }

    @Override
    public String toString() {
        // The summary omits rating_list and mode.
        String returnString = "";

        returnString += "room: " + room + ", ";
        returnString += "server: " + telemed_signal_server + ", ";
        returnString += "seconds " + telemed_refresh_seconds + ", ";
        returnString += "message: " + message + ", ";
        returnString += "legal: " + legal + ", ";
        returnString += "legal_deny: " + legal_deny + ", ";
        returnString += "connection: " + connection + ", ";
        returnString += "patient_id: " + patient_id + ", ";
        returnString += "call_with: " + call_with + ", ";
        returnString += "database_title: " + database_title + ", ";
        returnString += "passed: " + passed + ", ";
        returnString += "today: " + today;

        return returnString;
    }

    /**
     * Unlike the parent, this root is strict and both elements are required, so a list item
     * missing encode or decode makes the whole read fail.
     */
    @Root(name="list_item")
    public static class RatingListItem {
        @Element
        public int encode;

        @Element
        public String decode;

        /**
         * Used when the serializer instantiates an item; the placeholders -1 and the empty string
         * are replaced by the parsed values.
         */
        public RatingListItem() {
            encode = -1;
            decode = "";
        }

        public RatingListItem(int encode, String decode) {
            this.encode = encode;
            this.decode = decode;
        }
    }
}
