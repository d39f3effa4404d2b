/*
 * Compares the two HTTPBase clients against ClaveGateway. One is the java HTTPClient, built from a
 * URL and parameters; the other is OkHTTPClient, set up through a RequestBuilder. The first test
 * posts the same fields and Referer with both and checks the body, code, last code and
 * Content-Type for a 200 and a 500 answer. The second hooks a handler onto the "HTTPClient" logger
 * and toggles the static HTTPBase.ShowConnectionTrace. It expects one request line and one
 * response line per exchange, and only while the flag is on.
 */
package es.gob.torlelor.dniedroid.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.http.java.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.ClaveGateway;

import org.junit.Test;

/**
 * Both clients post form fields and headers and read code, headers and body, error answers too,
 * and trace the exchange when asked.
 */
public class HttpClientsTest {

    @Test
    public void bothClientsSendFieldsAndHeadersAndReadTheAnswer() throws Exception {
        try (ClaveGateway gateway = new ClaveGateway()) {
            // The key has a space, and the value has & and = and a non-ASCII letter. The echo must
            // show them intact, so both clients have to encode the form body correctly.
            Map<String, String> params = Map.of("a b", "c&d=é");
            Map<String, String> headers = Map.of("Referer", "http://here/");
            // Before any request has been made, getLastResponse has nothing to report and throws
            // IOException.
            assertThrows(IOException.class, () -> new HTTPClient(gateway.url("end"), params).getLastResponse());
            for (int code : new int[] {200, 500}) {
                // The 200 pass runs first; then "end" is set to fail with 500, and both clients
                // must return the error body instead of throwing.
                if (code != 200) {
                    gateway.fail("end", code);
                }
                HTTPClient java = new HTTPClient(gateway.url("end"), params);
                java.setRequestProperties(headers);
                OkHTTPClient ok = OkHTTPClient.getBuilder(null).build();
                ok.setRequest(new OkHTTPClient.RequestBuilder(gateway.url("end")).setParams(params).setRequestProperties(headers));
                for (HTTPBase client : new HTTPBase[] {java, ok}) {
                    assertEquals((code == 200 ? "signed in {a b=c&d=é} referer http://here/" : "failed at end {a b=c&d=é}"),
                        client.getStringResponse());
                    // After the body has been read, getResponse and getLastResponse report the
                    // same code.
                    assertEquals(code, client.getResponse());
                    assertEquals(code, client.getLastResponse());
                    // The header name is matched ignoring case, so either client's spelling of it
                    // passes. The value is a list, hence the brackets.
                    assertEquals("[text/html; charset=utf-8]", client.getResponseHeaders().entrySet().stream()
                        .filter(e -> "content-type".equalsIgnoreCase(e.getKey())).findFirst().get().getValue().toString());
                }
            }
        }
    }

    @Test
    public void bothClientsTraceTheExchangeOnlyWhenAsked() throws Exception {
        List<String> trace = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                trace.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger log = Logger.getLogger("HTTPClient");
        // ALL lets records of any level reach the handler.
        log.setLevel(Level.ALL);
        log.addHandler(handler);
        try (ClaveGateway gateway = new ClaveGateway()) {
            gateway.fail("end", 404);
            for (boolean on : new boolean[] {true, false}) {
                // The flag is static and shared by both clients, so it is reset in finally to keep
                // other tests from tracing.
                HTTPBase.ShowConnectionTrace = on;
                trace.clear();
                HTTPClient java = new HTTPClient(gateway.url("end"), Map.of("a", "b"));
                java.setRequestProperties(Map.of("Referer", "http://here/"));
                java.getResponse();
                OkHTTPClient ok = OkHTTPClient.getBuilder(null).build();
                ok.setRequest(new OkHTTPClient.RequestBuilder(gateway.url("end")).setParams(Map.of("a", "b"))
                    .setRequestProperties(Map.of("Referer", "http://here/")));
                ok.getResponse();
                String request = "Request: POST " + gateway.url("end") + " params {a=b} headers {Referer=http://here/}";
                String response = "Response: 404 NOT_FOUND failed at end {a=b}";
                // The java client's two lines come first, then the OkHTTP client's two identical
                // lines; with the flag off, nothing is logged.
                assertEquals(on ? List.of(request, response, request, response) : List.of(), trace);
            }
        } finally {
            HTTPBase.ShowConnectionTrace = false;
            log.removeHandler(handler);
        }
    }
}
