/*
 * Drives ObtenerCertificadoPlugin through MainActivity's plugin manager under Robolectric. NFC
 * hardware comes from ShadowNfcAdapter, and the ISO-DEP tag is answered by SoftCard through
 * ShadowSoftIsoDep. Each test starts a fresh activity with a DNIe soft card inserted. For
 * obtener-certificado, call also dispatches a mock tag once reader mode is on. TokenServer, built
 * from SoftCard's root certificate, is the HTTPS endpoint the plugin posts to.
 */
package cordova.plugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.mitero.midgt.AppHost;
import com.mitero.midgt.AppHost.Results;

import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.TokenServer;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import softcard.ShadowSoftIsoDep;
import softcard.SoftCard;

/** ObtenerCertificadoPlugin reached through MainActivity's PluginManager. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSoftIsoDep.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ObtenerCertificadoPluginTest {

    /**
     * getStatus returns the status ordinal as an int, so the expected values are ordinals too.
     */
    private static final int OK = PluginResult.Status.OK.ordinal(), ERROR = PluginResult.Status.ERROR.ordinal();
    private CordovaPlugin plugin;
    private ShadowNfcAdapter nfc;

    @Before
    public void start() throws Exception {
        // Security providers are shared by the whole process, so this removes the one an earlier
        // test may have left.
        Security.removeProvider("DNIeJCAProvider");
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Marks NFC as present both on the shadow adapter and as a package manager feature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        plugin = AppHost.plugin(AppHost.start(), "ObtenerCertificadoPlugin");
        nfc = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        nfc.setEnabled(true);
        // Inserted after the activity starts; the card answers the tags dispatched later in call.
        SoftCard.insert(SoftCard.Type.DNIE);
    }

    private PluginResult call(String action, Object... args) throws Exception {
        Results results = new Results();
        // execute returns true only for an action the plugin knows.
        assertTrue(plugin.execute(action, new JSONArray(args), results));
        if (action.equals("obtener-certificado")) {
            // obtener-certificado answers later: reader mode must be on and no result sent before
            // the tag arrives.
            assertTrue(nfc.isInReaderMode());
            assertTrue(results.results.isEmpty());
            nfc.dispatchTagDiscovered(Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L));
        }
        // Every action ends in exactly one result.
        assertEquals(1, results.results.size());
        return results.results.get(0);
    }

    private String answers() throws Exception {
        // The expected values below show that obtener-nfc answers whether NFC hardware exists, and
        // obtener-estado-nfc whether NFC is on.
        PluginResult has = call("obtener-nfc"), on = call("obtener-estado-nfc");
        assertEquals(OK, has.getStatus());
        assertEquals(OK, on.getStatus());
        return has.getMessage() + " " + on.getMessage();
    }

    @Test
    public void answersWhetherNfcExistsAndIsOn() throws Exception {
        assertEquals("true true", answers());
        nfc.setEnabled(false);
        assertEquals("true false", answers());
        ShadowNfcAdapter.setNfcHardwareExists(false);
        // With no hardware, NFC is reported as off too.
        assertEquals("false false", answers());
        // An unknown action returns false and sends no result.
        assertFalse(plugin.execute("obtener-otra-cosa", new JSONArray(), new Results()));
    }

    @Test
    public void postsTheFormOverTlsWithTheCardsAuthenticationKey() throws Exception {
        try (TokenServer server = new TokenServer(SoftCard.getRootCertificate())) {
            // The arguments are the CAN "1234" and the server's URL.
            PluginResult r = call("obtener-certificado", "1234", server.url());
            assertEquals(r.getStrMessage(), OK, r.getStatus());
            JSONObject body = new JSONObject(r.getStrMessage());
            // The result is the server's JSON: sub is the subject of the card's AUTH certificate,
            // and password is today's date as yyyyMMdd.
            assertEquals(SoftCard.current().getCertificate(SoftCard.AUTH).getSubjectX500Principal().getName(), body.getString("sub"));
            assertEquals("password", body.getString("grant_type"));
            assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), body.getString("password"));
            // Reader mode is switched off once the exchange ends.
            assertFalse(nfc.isInReaderMode());
        }
    }

    @Test
    public void wrongCanOrRefusedAnswerEndInError() throws Exception {
        try (TokenServer server = new TokenServer(SoftCard.getRootCertificate())) {
            // A 401 makes the plugin report ERROR, but the message still carries the server's JSON
            // with sub.
            server.status = 401;
            PluginResult r = call("obtener-certificado", "1234", server.url());
            assertEquals(ERROR, r.getStatus());
            assertTrue(new JSONObject(r.getStrMessage()).has("sub"));
            // The CAN "4321" fails before any server exchange, and the result is an error with a
            // message.
            r = call("obtener-certificado", "4321", server.url());
            assertEquals(ERROR, r.getStatus());
            assertNotNull(r.getStrMessage());
            assertFalse(nfc.isInReaderMode());
        }
    }
}
