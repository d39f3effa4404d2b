/*
 * Checks ClaveAuthentication.doClave against a local ClaveGateway. doClave starts from a start
 * page, finds the named form, submits it and follows the chain of forms the gateway returns. It
 * ends with a ClaveBean holding the last response code and body. Every chain is walked with the
 * default client, passed as null, and with OkHTTPClient. The gateway echoes the fields it received
 * and the Referer. Its fail, samlStep and relative settings decide which step fails, where a
 * SAMLResponse appears and whether form actions are relative.
 */
package es.gob.torlelor.dniedroid.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import es.gob.torlelor.dniedroid.net.http.HTTPBase;
import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication.ClaveBean;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;

import net.ClaveGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** doClave walks the Cl@ve stand-in's form chains with HTTPClient (null) and with OkHTTPClient. */
@RunWith(RobolectricTestRunner.class)
public class ClaveAuthenticationTest {

    private final ClaveGateway gateway;

    public ClaveAuthenticationTest() throws Exception {
        gateway = new ClaveGateway();
    }

    @After
    public void close() {
        gateway.close();
    }

    /**
     * true starts the proxy chain, which has the idpRedirect form, and false starts the strict
     * chain.
     */
    private ClaveBean walk(boolean proxy, String form, HTTPBase client) throws Exception {
        return new ClaveAuthentication.Builder(gateway.startPage(proxy), "name", form, RuntimeEnvironment.getApplication())
            .setHttpClient(client).build().doClave();
    }

    private HTTPBase[] clients() throws Exception {
        // null leaves ClaveAuthentication to use its own default client.
        return new HTTPBase[] {null, OkHTTPClient.getBuilder(null).build()};
    }

    @Test
    public void walksBothChainsWithBothClients() throws Exception {
        for (HTTPBase client : clients()) {
            ClaveBean bean = walk(true, "claveForm", client);
            assertEquals(200, bean.getResponseCode());
            // The idpRedirect form's empty fields go as AFIRMA; this chain keeps the default Referer.
            assertEquals("signed in {SAMLRequest=req, idp=, r1=, r2=, sp=AFIRMA} referer https://pasarela.clave.gob.es/",
                bean.getStringResponse().trim());
            String body = walk(false, "claveForm", client).getStringResponse();
            // In the strict chain a SAMLResponse field appears, and the Referer is the gateway's
            // own address.
            assertTrue(body, body.startsWith("signed in {SAMLRequest=req, SAMLResponse="));
            assertTrue(body, body.endsWith(", afirma=, auth=, nat=} referer http://127.0.0.1/"));
        }
        // A SAMLResponse form ends the strict chain at once, through redirectTo.
        gateway.samlStep = "nat";
        String body = walk(false, "claveForm", null).getStringResponse();
        assertTrue(body, body.startsWith("signed in {SAMLRequest=req, SAMLResponse=") && !body.contains("nat="));
    }

    @Test
    public void aStepAnsweredWithAnotherCodeEndsTheChain() throws Exception {
        // Each chain stops at the first step answered with a non-200 code. The bean keeps that
        // code and the failure body, which lists only the fields posted to that step.
        gateway.fail("idp", 503);
        gateway.fail("auth", 404);
        for (HTTPBase client : clients()) {
            ClaveBean bean = walk(true, "claveForm", client);
            assertEquals(503, bean.getResponseCode());
            assertEquals("failed at idp {SAMLRequest=req, sp=AFIRMA}", bean.getStringResponse());
            bean = walk(false, "claveForm", client);
            assertEquals(404, bean.getResponseCode());
            assertEquals("failed at auth {SAMLRequest=req, nat=}", bean.getStringResponse());
        }
    }

    @Test
    public void relativeActionsGoToTheGatewayOfThisRun() throws Exception {
        // An earlier gateway is run and closed first. The relative actions of the later run must
        // resolve against that run's own start page.
        try (ClaveGateway earlier = new ClaveGateway()) {
            new ClaveAuthentication.Builder(earlier.startPage(true), "name", "claveForm", RuntimeEnvironment.getApplication()).build().doClave();
        }
        String start = gateway.startPage(true);
        gateway.relative = true;
        ClaveBean bean = new ClaveAuthentication.Builder(start, "name", "claveForm", RuntimeEnvironment.getApplication()).build().doClave();
        assertEquals("signed in {SAMLRequest=req, idp=, r1=, r2=, sp=AFIRMA} referer https://pasarela.clave.gob.es/",
            bean.getStringResponse().trim());
    }

    @Test
    public void aMissingFormIsAKnownSearchException() throws Exception {
        // r1 is answered with a 200 that the proxy chain cannot continue from, and otherForm is
        // missing from the pages. Each run must throw an exception whose message starts with
        // KNOWN_SEARCH_EXCEPTION.
        gateway.fail("r1", 200);
        for (String[] run : new String[][] {{"proxy", "claveForm"}, {"strict", "otherForm"}, {"proxy", "otherForm"}}) {
            try {
                walk(run[0].equals("proxy"), run[1], null);
                // fail throws an AssertionError, which is an Error and not an Exception, so the
                // catch below does not swallow it when walk returns normally.
                fail(run[0]);
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(ClaveAuthentication.KNOWN_SEARCH_EXCEPTION));
            }
        }
    }
}
