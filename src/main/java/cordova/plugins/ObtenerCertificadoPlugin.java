/*
 * This Cordova plugin answers three JavaScript actions: two report NFC availability or state, and
 * the third reads an identity card over NFC and uses it for a login request. The certificate
 * action stores the callback, CAN and URL in fields and turns on reader mode. Later
 * onTagDiscovered uses those fields to open the card keystore, build a client-authenticated TLS
 * client, post a password-grant form and send the response body back through the stored callback.
 * The plugin's steps share the adapter field, which each action re-fetches.
 */
package cordova.plugins;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.mitero.midgt.R;

import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.net.http.okhttp.OkHTTPClient;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactory;
import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.json.JSONArray;
import org.json.JSONException;

public class ObtenerCertificadoPlugin extends CordovaPlugin implements NfcAdapter.ReaderCallback {

    private NfcAdapter nfcAdapter;
    private CallbackContext callbackContext;

    private Tag tag;
    private String can;
    private String url;

    @Override
    public void onTagDiscovered(Tag tag) {
        this.tag = tag;
        recuperarInformacion();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Returning false for an unknown action tells Cordova that the action was not handled.
        switch (action) {
            case "obtener-certificado":
                obtenerCertificado(args, callbackContext);
                return true;
            case "obtener-nfc":
                obtenerNfc(callbackContext);
                return true;
            case "obtener-estado-nfc":
                obtenerEstadoNfc(callbackContext);
                return true;
            default:
                return false;
        }
    }

    private void obtenerNfc(CallbackContext callbackContext) {
        // iniciarAdaptadorNfc returns true even when the device has no adapter and
        // getDefaultAdapter yields null, so the null check decides the result.
        PluginResult pluginResult = iniciarAdaptadorNfc() ? new PluginResult(PluginResult.Status.OK, nfcAdapter != null) : new PluginResult(PluginResult.Status.OK, false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void obtenerEstadoNfc(CallbackContext callbackContext) {
        // The result is true only when an adapter exists and NFC is switched on. Failure to fetch
        // the adapter gives false, not an error.
        PluginResult pluginResult = iniciarAdaptadorNfc() ? new PluginResult(PluginResult.Status.OK, nfcAdapter != null && nfcAdapter.isEnabled()) : new PluginResult(PluginResult.Status.OK, false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void obtenerCertificado(JSONArray args, CallbackContext callbackContext) {
        try {
            // The callback is kept in a field because the result is sent later, from
            // recuperarInformacion, after a card is tapped.
            this.callbackContext = callbackContext;

            can = args.getString(0);
            url = args.getString(1);

            // Left-pads the CAN with zeros to at least six characters, e.g. "1234" becomes
            // "001234". Longer values are left as they are.
            while (can.length() < 6) {
                can = "0" + can;
            }

            // The return value is ignored. If the adapter is null, enableReaderMode throws, and
            // the catch reports the error to JavaScript.
            iniciarAdaptadorNfc();

            Bundle options = new Bundle();
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

            // Reads only NFC-B tags and skips the NDEF check, so the card is handed over raw. The
            // activity must be in the foreground.
            nfcAdapter.enableReaderMode(cordova.getActivity(), this, NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);

        } catch (Exception exception) {
            handleException(exception, callbackContext);
        }

    }

    private boolean iniciarAdaptadorNfc() {
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(cordova.getContext());
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private void recuperarInformacion() {
        try {

            PasswordUI.setPasswordDialog(null);
            PasswordUI.setAppContext(cordova.getActivity());

            DnieProvider provider = new DnieProvider();
            provider.setCipherState(false);
            // The provider is inserted at position 1 so that KeyStore.getInstance("DNIeKS") below
            // resolves through it.
            Security.insertProviderAt(provider, 1);

            KeyStore ks = KeyStore.getInstance("DNIeKS");
            // Loading opens the card over the discovered tag, with the padded CAN as the access
            // code.
            ks.load(DnieLoadParameter.getBuilder(new String[]{can}, tag).build());

            // Client authentication uses only the key alias "CertAutenticacion" and TLS 1.2. The
            // bundled trust store validates the server.
            SSLSocketFactory sslSocketFactory = DNIeSSLSocketFactory.getInstance(ks, ToolBox.getKeyStoreFromResource(R.raw.truststorenuevo, cordova.getContext()), KeyManagerPolicy.getBuilder().addAlias("CertAutenticacion").build(), "TLSv1.2", new BouncyCastleJsseProvider(), cordova.getActivity());

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Uses today's date in the device time zone, formatted as yyyyMMdd in Latin digits.
            String password = dateFormat.format(new Date());

            OkHTTPClient client = OkHTTPClient.getBuilder(sslSocketFactory).setTrustCertStore(ToolBox.getKeyStoreFromResource(R.raw.truststorenuevo, cordova.getContext())).build();

            // These are the form fields of an OAuth password-grant token request. The password is
            // the date string built above.
            Map<String, String> params = new HashMap<>();
            params.put("client_id", "YOUR_CLIENT_ID");
            params.put("grant_type", "password");
            params.put("username", "YOUR_USERNAME");
            params.put("password", password);
            params.put("scope", "openid");

            OkHTTPClient.RequestBuilder request = new OkHTTPClient.RequestBuilder(url);
            request.setMethod("POST");
            request.setParams(params);
            client.setRequest(request);

            // Lines are joined with no separators, so line breaks in the response body are lost.
            try (InputStreamReader isr = new InputStreamReader(client.getStreamResponse());
                 BufferedReader br = new BufferedReader(isr);) {

                String linea;
                StringBuilder result = new StringBuilder();
                while ((linea = br.readLine()) != null) {
                    result.append(linea);
                }

                // Reader mode is switched off and the provider removed only on this success path.
                // On failure, handleException switches reader mode off but leaves the provider
                // installed.
                nfcAdapter.disableReaderMode(cordova.getActivity());
                Security.removeProvider("DNIeJCAProvider");

                // HTTP 200 gives OK and any other code gives ERROR. Either way the body text is
                // passed to JavaScript.
                PluginResult pluginResult = new PluginResult(client.getResponse() == 200 ? PluginResult.Status.OK : PluginResult.Status.ERROR, result.toString());

                callbackContext.sendPluginResult(pluginResult);
            } catch (Exception exception) {
                handleException(exception, callbackContext);
            }

        } catch (Exception exception) {
            handleException(exception, callbackContext);
        }
    }

    /**
     * Prints the stack trace, switches reader mode off if NFC is still enabled, and sends ERROR
     * with the exception's localized message, which can be null.
     */
    private void handleException(Exception exception, CallbackContext callbackContext) {
        exception.printStackTrace();
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableReaderMode(cordova.getActivity());
        }
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, exception.getLocalizedMessage()));
    }
}
