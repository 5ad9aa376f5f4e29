/*
 * Checks LoginSetupRequest without Android: the request body each numeric mode writes, and how the
 * SOAP reply is read into a LoginSetupResponse.
 */
package com.lorvifen.AnywhereCare.services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

public class LoginSetupRequestTest {

    @Test
    public void eachModeWritesItsSystemAndEscapesItsValues() {
        // Mode 0 writes system startup. Room text is XML-escaped (a<b&c becomes a&lt;b&amp;c),
        // while client_xml is inserted as markup unchanged.
        assertEquals("<system>startup</system><room>a&lt;b&amp;c</room><client_xml><x>1</x></client_xml>",
                new LoginSetupRequest(0).getRequestString("a<b&c", "<x>1</x>"));
        assertEquals("<system>initialize</system><room>r</room><client_xml><x>1</x></client_xml>",
                new LoginSetupRequest(1).getRequestString("r", "<x>1</x>"));
        // Mode 2 escapes quotes and apostrophes too: it's "ok" becomes it&apos;s &quot;ok&quot;.
        assertEquals("<system>legal</system><room>r</room><legal_ind>Y</legal_ind><legal>it&apos;s &quot;ok&quot;</legal>",
                new LoginSetupRequest(2).getRequestString("r", "Y", "it's \"ok\""));
        assertEquals("<system>rating</system><room>r</room><stars>2</stars><review_comment>&gt; 1</review_comment>",
                new LoginSetupRequest(3).getRequestString("r", "2", "> 1"));
        // Mode 4 takes only the room; mode 5 takes no argument and writes the platform and the app
        // version.
        assertEquals("<system>reconnect</system><room>r</room>", new LoginSetupRequest(4).getRequestString("r"));
        assertEquals("<system>appversion</system><platform>Android</platform><version>1.3.7</version>",
                new LoginSetupRequest(5).getRequestString());
        // A mode outside 0 to 5 writes an empty string.
        assertEquals("", new LoginSetupRequest(6).getRequestString("r"));
    }

    @Test
    public void replyIsReadFromItsResponseElement() throws Exception {
        String reply = "<?xml version=\"1.0\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<LoginSetupResponse xmlns=\"http://www.lorvifen.webservices/\"><LoginSetupResult>"
                + "<response xmlns=\"http://www.lorvifen.webservices/\"><passed>1</passed><room>abc123</room>"
                + "<telemed_refresh_seconds>20</telemed_refresh_seconds><reconnect_ind>Y</reconnect_ind>"
                + "<rating_list><list_item><encode>1</encode><decode>Audio Issues</decode></list_item></rating_list>"
                + "<unknown>ignored</unknown></response></LoginSetupResult></LoginSetupResponse></soap:Body></soap:Envelope>";

        // Only the response element inside the SOAP envelope is mapped, and rating_list items
        // become objects with a decode field. The unknown element is ignored rather than failing
        // the read.
        LoginSetupResponse response = new LoginSetupRequest(0).deserializeResponse(new Persister(), reply);
        assertEquals(1, response.passed);
        assertEquals("abc123", response.room);
        assertEquals(20, response.telemed_refresh_seconds);
        assertEquals("Y", response.reconnect_ind);
        assertEquals("Audio Issues", response.rating_list.get(0).decode);
    }

    @Test(expected = Exception.class)
    public void replyWithoutAResponseElementIsRefused() throws Exception {
        // A body with no response element must throw.
        new LoginSetupRequest(0).deserializeResponse(new Persister(), "<soap:Envelope><soap:Body/></soap:Envelope>");
    }
}
