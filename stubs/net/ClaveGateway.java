package net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Cl@ve gateway (pasarela.clave.gob.es), the sign-in service ClaveAuthentication walks; it is not
 * rebuilt: a plain HTTP server on 127.0.0.1 (port 0) serves the form pages of both chains, with absolute URLs to
 * itself. Each page carries forward the fields posted to it plus an empty field named after its step; the SAMLResponse
 * page adds SAMLResponse (Base64 of the fields) and the redirectTo element; the last page is built from the fields.
 */
public final class ClaveGateway implements Closeable {

    /** Step, the attribute and value of the form its page holds, the step that form posts to. */
    private static final String[][] STEPS = {
        {"sp", "name", "idpRedirect", "idp"}, {"idp", "name", "redirectForm", "r1"},
        {"r1", "name", "redirectForm", "r2"}, {"r2", "name", "redirectForm", "end"},
        {"nat", "name", "nationalRedirect", "auth"}, {"auth", "id", "AuthenticateCitizen", "afirma"},
        {"afirma", "id", "prepareResponseAfirma", "saml"}};

    /** The step that answers the SAMLResponse page (set it earlier for a citizen already signed in). */
    public volatile String samlStep = "saml";
    /** From now on the forms' actions name their step alone, relative to this gateway. */
    public volatile boolean relative;
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ClaveGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String step) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + step;
    }

    /** The first page (form name=claveForm); the tolerant chain's names the Proxy2 service in a comment. */
    public String startPage(boolean proxy) {
        return (proxy ? "<!-- https://pasarela.clave.gob.es/Proxy2/ServiceProvider -->" : "")
            + form("name=\"claveForm\"", proxy ? "sp" : "nat", new TreeMap<>(Map.of("SAMLRequest", "req")));
    }

    /** From now on the step answers this code with a page without form. */
    public void fail(String step, int code) {
        failures.put(step, code);
    }

    private String form(String attr, String next, Map<String, String> fields) {
        StringBuilder page = new StringBuilder("<html><body><form ").append(attr).append(" method=\"post\" action=\"")
            .append(next.isEmpty() || relative ? next : url(next)).append("\">");
        fields.forEach((k, v) -> page.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(v).append("\">"));
        return page.append("</form>").toString();
    }

    private void handle(HttpExchange ex) throws IOException {
        String step = ex.getRequestURI().getPath().substring(1);
        Map<String, String> fields = fields(ex);
        Integer code = failures.get(step);
        String page = "no step " + step;
        if (code != null) {
            page = "failed at " + step + " " + fields;
        } else if (step.equals("end")) {
            page = "signed in " + fields + " referer " + ex.getRequestHeaders().getFirst("Referer");
        } else if (step.equals(samlStep)) {
            // In this stub SAMLResponse is only Base64 of the field map's text, such as
            // {SAMLRequest=req, idp=}. Under the SAML HTTP-POST binding it is Base64 of a signed
            // SAML Response XML document.
            fields.put("SAMLResponse", Base64.getEncoder().encodeToString(fields.toString().getBytes(StandardCharsets.UTF_8)));
            page = form("name=\"redirectForm\"", "", fields) + "<input id=\"redirectTo\" value=\"" + url("end") + "\">";
        } else {
            for (String[] row : STEPS) {
                if (row[0].equals(step)) {
                    fields.put(step, "");
                    page = form(row[1] + "=\"" + row[2] + "\"", row[3], fields);
                }
            }
        }
        send(ex, code != null ? code : page.startsWith("no step") ? 404 : 200, page, "text/html; charset=utf-8");
    }

    /** The form fields posted in the request body, sorted by name. */
    static Map<String, String> fields(HttpExchange ex) throws IOException {
        Map<String, String> fields = new TreeMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
