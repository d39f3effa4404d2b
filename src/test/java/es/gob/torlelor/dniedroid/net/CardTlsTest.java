/*
 * Runs a TLS round trip with client authentication. SoftCard's DNIe is loaded over PC/SC into
 * DNIeKS. A DNIeSSLSocketFactory is built from it, with a KeyManagerPolicy naming one alias and BC
 * JSSE for TLSv1.2, and an OkHTTPClient then posts a form to a TokenServer given SoftCard's root.
 * The server's answer carries the authentication certificate's subject and the posted scope. Two
 * failures follow: an alias no card entry matches, and a trust store holding only the root.
 */
package es.gob.torlelor.dniedroid.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mitero.midgt.R;

import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactory;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.util.Map;

import net.TokenServer;

import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import softcard.SoftCard;
import softcard.SoftPcsc;

/** TLS: OkHTTPClient on DNIeSSLSocketFactory signs the handshake with the card's CertAutenticacion key.
 * Conscrypt off: with it BC JSSE pairs a Conscrypt X25519 public key with SunEC's key agreement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CardTlsTest {

    /**
     * The trust store goes both to the socket factory and to the client builder. Handshake and
     * policy failures propagate out of getStringResponse.
     */
    private static String post(KeyStore card, KeyStore trust, String alias, TokenServer server) throws Exception {
        OkHTTPClient client = OkHTTPClient.getBuilder(DNIeSSLSocketFactory.getInstance(card, trust,
            KeyManagerPolicy.getBuilder().addAlias(alias).build(), "TLSv1.2", new BouncyCastleJsseProvider(), null))
            .setTrustCertStore(trust).build();
        client.setRequest(new OkHTTPClient.RequestBuilder(server.url()).setParams(Map.of("scope", "openid")));
        return client.getStringResponse();
    }

    @Test
    public void authenticatesWithTheCardKey() throws Exception {
        SoftPcsc.install();
        SoftCard.insert(SoftCard.Type.DNIE);
        // Inserted so that DNIeKS can be resolved, and removed in finally so that later tests do
        // not inherit it.
        Security.insertProviderAt(new DnieProvider(), 1);
        try (TokenServer server = new TokenServer(SoftCard.getRootCertificate())) {
            KeyStore card = KeyStore.getInstance("DNIeKS");
            card.load(DnieLoadParameter.getBuilder(new String[] {SoftCard.CAN}, null).build());
            KeyStore trust = ToolBox.getKeyStoreFromResource(R.raw.truststorenuevo, RuntimeEnvironment.getApplication());
            assertEquals("{\"sub\":\"CN=CIUDADANO SOFTCARD (AUTENTICACION)\",\"scope\":\"openid\"}",
                post(card, trust, SoftCard.AUTH, server));
            // No entry fits the policy; a server whose issuer the trust store lacks.
            assertThrows(KeyStoreException.class, () -> post(card, trust, "CertCifrado", server));
            KeyStore other = KeyStore.getInstance("PKCS12");
            other.load(null, null);
            other.setCertificateEntry("root", SoftCard.getRootCertificate());
            // The client rejects the server's chain, so the IOException message must name the
            // certificate_unknown alert.
            String alert = assertThrows(IOException.class, () -> post(card, other, SoftCard.AUTH, server)).getMessage();
            assertTrue(alert, alert.contains("certificate_unknown"));
        } finally {
            Security.removeProvider("DNIeJCAProvider");
        }
    }
}
