/*
 * Hosts NFCCommReaderFragment in a FragmentActivity and feeds it a mock IsoDep tag answered by a
 * SoftCard DNIe. The test class is both the reader listener and the final task. doNotify records
 * every notification, getCanToStore and doFinalTask throw when listenerFails or finalTaskFails is
 * set, and finalTaskDone marks the end. read builds a fresh fragment from the CAN arguments,
 * dispatches the tag, drains the main looper and returns what was heard. Tests therefore assert on
 * the sequence of notifications or on its last entry.
 */
package es.gob.torlelor.dniedroid.nfc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;
import es.dniedroidfnmt.R;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment.NFCCommReaderFragmentListener;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import softcard.ShadowSoftIsoDep;
import softcard.SoftCard;

/** The fragment, hosted by a FragmentActivity, reads the stand-in card's tag. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSoftIsoDep.class)
public class NFCCommReaderFragmentTest implements NFCCommReaderFragmentListener, NFCCommReaderFragment.FinalTaskListener {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * It keeps growing across reads within one test, so tests that read several times look only at
     * the last entry.
     */
    private final List<String> heard = new ArrayList<>();
    private NFCCommReaderFragment fragment;
    private RuntimeException listenerFails;
    private RuntimeException finalTaskFails;

    @Override
    public void doNotify(NFC_callback_notify notify, String msg) {
        // A notification without a message is recorded by its name alone; otherwise it is recorded
        // as the name, a space and the message.
        heard.add(msg == null ? notify.name() : notify + " " + msg);
    }

    @Override
    public CANSpecDO getCanToStore(KeyStore keyStore, String can, MrtdCard mrtdCard, String keyStoreType) {
        if (listenerFails != null) {
            throw listenerFails;
        }
        // The returned CANSpecDO is what gets stored; its two other values show up in the
        // preferences as ["nuevo","nif"].
        return new CANSpecDO(can, "nuevo", "nif");
    }

    @Override
    public void doFinalTask() {
        if (finalTaskFails != null) {
            throw finalTaskFails;
        }
    }

    @Override
    public void finalTaskDone() {
        heard.add("finalTaskDone");
    }

    @Before
    public void nfcOn() {
        // The hardware flag, the package feature and the enabled adapter are all set, so the
        // fragment sees NFC as present and on.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // AsyncTask work runs at once on the calling thread, so the card read completes inside
        // read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SoftCard.insert(SoftCard.Type.DNIE);
    }

    private List<String> read(Bundle args, boolean finalTask) {
        fragment = new NFCCommReaderFragment();
        fragment.setArguments(args);
        fragment.setReaderListener(this);
        // Without a final task the read ends with NFC_TASK_FINISHED instead of the FINAL_TASK
        // notifications.
        fragment.setFinalTask(finalTask ? this : null);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, bringing it to the host's resumed state
        // before the tag is dispatched.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "nfc").commitNow();
        shadowOf(NfcAdapter.getDefaultAdapter(app)).dispatchTagDiscovered(
                Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0L));
        // Runs the work still pending on the main thread, including the notifications posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    private static Bundle cans(String... cans) {
        Bundle args = new Bundle();
        // A single CAN is passed as a string and several as a string array, both under the same
        // key.
        if (cans.length == 1) {
            args.putString(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, cans[0]);
        } else {
            args.putStringArray(NFCCommReaderFragment.CAN_ARGUMENT_KEY_STRING, cans);
        }
        return args;
    }

    private static String last(List<String> heard) {
        return heard.get(heard.size() - 1);
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void readsTheCardStoresItsCanAndRunsTheFinalTask() throws Exception {
        // An older entry for the same CAN; after the read the preferences must hold the listener's
        // values instead.
        new CANSpecDOStore(app).save(new CANSpecDO(SoftCard.CAN, "viejo", "x"));
        // The wrong CAN is tried first, then the right one, and the NFC steps complete before the
        // final task's steps.
        assertEquals(List.of("NFC_TASK_INIT", "NFC_TASK_UPDATE " + text(R.string.lib_nfc_device_access), "NFC_TASK_DONE",
                "FINAL_TASK_INIT", "FINAL_TASK_DONE", "finalTaskDone"), read(cans("999999", SoftCard.CAN), true));
        List<String> aliases = Collections.list(fragment.getKeyStore().aliases());
        Collections.sort(aliases);
        assertEquals(List.of(SoftCard.AUTH, SoftCard.SIGN), aliases);
        assertEquals("[\"nuevo\",\"nif\"]", app.getSharedPreferences("CANSpecDOStore", 0).getString(SoftCard.CAN, null));
    }

    @Test
    public void withoutFinalTaskItFinishesAndFailuresAreReported() {
        assertEquals("NFC_TASK_FINISHED", last(read(cans(SoftCard.CAN), false)));
        // A single wrong CAN ends with the PACE error text.
        assertEquals("ERROR " + text(R.string.lib_nfc_device_error_pace), last(read(cans("999999"), false)));
        SoftCard.current().block();
        assertEquals("ERROR " + NFCCommReaderFragment.ERROR_PIN_LOCKED, last(read(cans(SoftCard.CAN), false)));
        // When the card leaves mid-read, the message is the generic device error, a line separator
        // and then the specific text.
        SoftCard.insert(SoftCard.Type.DNIE).removeFromFieldAfter(3);
        String deviceError = "ERROR " + text(R.string.lib_nfc_device_error) + System.lineSeparator();
        assertEquals(deviceError + text(R.string.lib_nfc_device_error_lost), last(read(cans(SoftCard.CAN), false)));
        SoftCard.insert(SoftCard.Type.DNIE);
        // A CancelledOperationException thrown from getCanToStore is reported with the canceled
        // text.
        listenerFails = new CancelledOperationException("cancelado");
        assertEquals(deviceError + text(R.string.lib_nfc_device_error_canceled), last(read(cans(SoftCard.CAN), false)));
        listenerFails = null;
        finalTaskFails = new IllegalStateException("tarea fallida");
        // A failing final task reports its exception's message. A NullPointerException without a
        // message is reported by its class name instead.
        assertEquals("ERROR tarea fallida", last(read(cans(SoftCard.CAN), true)));
        finalTaskFails = new NullPointerException();
        assertEquals("ERROR java.lang.NullPointerException", last(read(cans(SoftCard.CAN), true)));
    }

    @Test
    public void resumingWithNfcOffAsksToEnableIt() {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        // With NFC disabled and no arguments, the first notification asks for NFC to be enabled.
        assertEquals("ENABLE_NFC_READER", read(null, false).get(0));
    }
}
