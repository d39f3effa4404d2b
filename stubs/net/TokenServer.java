package net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the token server ObtenerCertificadoPlugin posts to: an HTTPS server (JDK HttpsServer) on 127.0.0.1,
 * port 0. Its certificate (CN=localhost, SAN DNS:localhost, IP:127.0.0.1) is issued by the CA that
 * res/raw/truststorenuevo holds; key and chain are in stubs/net/tokenserver.p12 (password changeit). It needs a client
 * certificate that chains to one of the given roots (the stand-in card's) and answers a JSON object computed from the
 * request: "sub", the client certificate's subject, then the posted form fields by name; with the code in status.
 */
public final class TokenServer implements Closeable {

    private static final char[] PASSWORD = "changeit".toCharArray();

    /** The code every answer carries. */
    public volatile int status = 200;
    private final HttpsServer server;

    public TokenServer(X509Certificate... clientRoots) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/net/tokenserver.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        KeyStore roots = KeyStore.getInstance("PKCS12");
        roots.load(null, null);
        for (X509Certificate root : clientRoots) {
            roots.setCertificateEntry(root.getSubjectX500Principal().getName(), root);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(roots);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    private void handle(HttpExchange ex) throws IOException {
        StringBuilder json = new StringBuilder("{").append(quote("sub")).append(':')
            .append(quote(((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName()));
        for (Map.Entry<String, String> field : ClaveGateway.fields(ex).entrySet()) {
            json.append(',').append(quote(field.getKey())).append(':').append(quote(field.getValue()));
        }
        ClaveGateway.send(ex, status, json.append('}').toString(), "application/json");
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
