/*
 * Keeps NFC reader mode on while the fragment is resumed, and for each discovered tag loads a
 * KeyStore of type DNIeKS from the card in a background NfcReadTask, using the CAN values from the
 * fragment arguments. Progress reaches an NFCCommReaderFragmentListener through doNotify:
 * NFC_TASK_INIT, NFC_TASK_UPDATE and NFC_TASK_DONE come first. Then comes ERROR, or
 * NFC_TASK_FINISHED, or a FinalTaskRunner pass that sends FINAL_TASK_INIT and then FINAL_TASK_DONE
 * or ERROR. The tasks share state through fragment fields such as keyStore, taskSucceeded, the
 * listeners and the CAN store. onCreate must run before a tag arrives, since it sets up the
 * adapter, arguments, CAN store and the static logger the final task uses.
 */
package es.gob.torlelor.dniedroid.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import logging.Logger2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

/**
 * Implements NfcAdapter.ReaderCallback so that Android hands each discovered tag to
 * onTagDiscovered while reader mode, enabled in onResume, is active.
 */
@Deprecated
public class NFCCommReaderFragment extends Fragment implements NfcAdapter.ReaderCallback {

        /**
         * Runs one card session per tag. onPreExecute resets the success flag on the UI thread,
         * doInBackground talks to the card, and onPostExecute turns the outcome into listener
         * notifications.
         */
        private static final class NfcReadTask extends AsyncTask<Void, Void, Void> {

            private final NFCCommReaderFragment fragment;
            private final Logger2 logger;

            private final Tag tag;

            /**
             * Set true in onPreExecute and cleared in the finally block of doInBackground, so
             * onPostExecute sees the value left by that block.
             */
            private boolean closeReader;

            /**
             * Text sent with ERROR; stays null when the load succeeds.
             */
            private String errorMessage;

            NfcReadTask(final Tag tag, final NFCCommReaderFragment fragment) {
                this.fragment = fragment;
                this.logger = new Logger2("TaskDNIe");
                this.tag = tag;
            }

            @Override
            protected final Void doInBackground(final Void... none) {
                try {
                    // Notificamos
                    if (this.fragment.readerListener != null) {
                        // This runs on the worker thread, so a listener that touches views on
                        // NFC_TASK_UPDATE must move to the UI thread itself.
                        this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_UPDATE, this.fragment.getString(R.string.lib_nfc_device_access));
                    }

                    // Passing the provider instance makes the lookup use that provider directly,
                    // independent of the registration order set in the static block.
                    this.fragment.keyStore = KeyStore.getInstance("DNIeKS", NFCCommReaderFragment.dnieProvider);
                    // The builder gets every CAN candidate plus the tag. The key store type is set
                    // only when onCreate accepted one, leaving the builder's default otherwise.
                    final DnieLoadParameter.Builder dnieLoadParameterBuilder = DnieLoadParameter.getBuilder(this.fragment.canArray, this.tag)
                            .setSignatureNotification(this.fragment.signatureNotification);
                    if (this.fragment.keyStoreType != null) {
                        dnieLoadParameterBuilder.setKeyStoreType(this.fragment.keyStoreType);
                    }
                    final DnieLoadParameter dnieLoadParameter  = dnieLoadParameterBuilder.build();
                    // The card exchange happens here; its failures surface as the exceptions
                    // mapped in the catch blocks below.
                    this.fragment.keyStore.load(dnieLoadParameter);

                    if (this.fragment.readerListener != null) {
                        // Reads back the CAN the load parameter reports as selected, which may be
                        // one of several candidates in canArray.
                        final String can = dnieLoadParameter.getSelectedCan();
                        final CANSpecDO canSpecDO = this.fragment.readerListener.getCanToStore(this.fragment.keyStore,
                                can,
                                dnieLoadParameter.getMrtdCardInfo(),
                                dnieLoadParameter.getKeyStoreType());
                        // A null answer from the listener means nothing is saved. Otherwise the
                        // store first deletes by a CANSpecDO carrying only the selected CAN, then
                        // saves the listener's record.
                        if (canSpecDO != null) {
                            this.fragment.canStore.delete(new CANSpecDO(can, "", ""));
                            this.fragment.canStore.save(canSpecDO);
                        }
                    }

                    // Reached only if loading and the optional store update threw nothing;
                    // onPostExecute branches on this flag.
                    this.fragment.taskSucceeded = true;

                } catch (final AuthenticationModeLockedException e) {
                    // Logs the localized text but reports the ERROR_PIN_LOCKED key itself, so
                    // listeners can compare the message against the constant.
                    this.logger.error("--> " + this.fragment.getString(R.string.lib_dni_password_error_pin_locked));
                    this.errorMessage = NFCCommReaderFragment.ERROR_PIN_LOCKED;
                } catch (final InvalidCanException e) {
                    // A rejected CAN is reported with the PACE error text and is not logged.
                    this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error_pace);
                } catch (final IOCardException e) {
                    this.logger.error("--> " + e.getMessage());
                    // Reported as the generic error text and the lost-card text, separated by a
                    // line break.
                    this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error) + System.lineSeparator() + this.fragment.getString(R.string.lib_nfc_device_error_lost);
                } catch (final Exception e) {
                    this.logger.error("--> " + e.getMessage());
                    // Other failures start from the generic error text. Card errors append their
                    // own message and a cancelled prompt appends the cancel text. Any other
                    // exception whose message contains "lost" replaces the whole text with the
                    // lost-card message.
                    this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error);
                    if (e instanceof CryptoCardException) {
                        this.errorMessage += System.lineSeparator() + e.getMessage();
                    } else if (e instanceof CancelledOperationException) {
                        this.errorMessage += System.lineSeparator() + this.fragment.getString(R.string.lib_nfc_device_error_canceled);
                    } else if (e.getMessage() != null && e.getMessage().contains("lost")) {
                        this.errorMessage = this.fragment.getString(R.string.lib_nfc_device_error_lost);
                    }
                } finally {
                    // Runs on every exit path, including after a caught exception.
                    this.closeReader = false;
                }
                return null;
            }

            @Override
            protected final void onPostExecute(final Void result) {

                // Notificamos
                if (this.fragment.readerListener != null) {
                    // Sent whatever the outcome, before the error or success notification.
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_DONE, null);
                }

                // This branch sends READER_CLOSE and re-enables reader mode through
                // enableReaderMode; a failure there is passed on as ERROR.
                if (this.closeReader) {
                    if (this.fragment.readerListener != null) {
                        this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.READER_CLOSE, null);
                    }

                    try {
                        enableReaderMode(this.fragment);
                        this.fragment.readerModeEnabled = true;
                    } catch (final Exception e) {
                        this.logger.error("--> " + e.getMessage());
                        if (this.fragment.readerListener != null) {
                            this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
                        }
                    }
                } else {
                    // A failed load reports errorMessage. On success the flow ends with
                    // NFC_TASK_FINISHED, unless a final task is registered; then FinalTaskRunner
                    // runs it and sends its own notifications.
                    if (!this.fragment.taskSucceeded) {
                        if (this.fragment.readerListener != null) {
                            this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, this.errorMessage);
                        }
                    } else {
                        if (this.fragment.finalTaskListener == null) {
                            // Notificamos
                            if (this.fragment.readerListener != null) {
                                this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_FINISHED, null);
                            }
                        } else {
                            final FinalTaskRunner finalTask = new FinalTaskRunner(this.fragment);
                            finalTask.execute();
                        }

                    }
                }

            }

            @Override
            protected final void onPreExecute() {
                this.closeReader = true;
                // Reset here so a result left by an earlier tag cannot mark this session as
                // successful.
                this.fragment.taskSucceeded = false;
                // Notificamos
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_INIT, null);
                }
            }
        }

        /**
         * Interfaz para la notificación de la comunicación con el controlador NFC del dispositivo.
         */
        public interface NFCCommReaderFragmentListener {
            /**
             * {@code NFC_callback_notify.ENABLE_NFC_READER}. Indica al listener que el lector de NFC no está habilitado en el dispositivo y se solicita la activación del mismo.<br>
             * {@code NFC_callback_notify.READER_CLOSE}. Indica al listener que se ha cerrado el lector de NFC.<br>
             * {@code NFC_callback_notify.ERROR} Indica al listener que ha ocurrido un error.<br>
             */
            enum NFC_callback_notify {
                /**
                 * Sent by onResume when the adapter exists but NFC is switched off.
                 */
                ENABLE_NFC_READER,
                /**
                 * Sent from NfcReadTask.onPostExecute before reader mode is enabled again.
                 */
                READER_CLOSE,
                /**
                 * Carries a localized error text, the ERROR_PIN_LOCKED key or an exception
                 * message.
                 */
                ERROR,
                /**
                 * Sent from NfcReadTask.onPreExecute on the UI thread.
                 */
                NFC_TASK_INIT,
                /**
                 * Sent from the worker thread, with the device-access text as message.
                 */
                NFC_TASK_UPDATE,
                /**
                 * Sent after each NfcReadTask, whether or not it succeeded.
                 */
                NFC_TASK_DONE,
                /**
                 * Sent when the load succeeded and no FinalTaskListener is set.
                 */
                NFC_TASK_FINISHED,

                /**
                 * Sent before the registered final task starts.
                 */
                FINAL_TASK_INIT,
                /**
                 * Sent after the final task returned without exception, just before finalTaskDone.
                 */
                FINAL_TASK_DONE
            }

            /**
             * msg is null for every status except ERROR and NFC_TASK_UPDATE in this file.
             */
            void doNotify(NFC_callback_notify notify, String msg);

            /**
             * Called on the worker thread after a successful load with the loaded store, selected
             * CAN, card data and key store type in use. Returning null skips saving, and a
             * KeyStoreException ends in the generic error branch.
             */
            CANSpecDO getCanToStore(KeyStore keyStore, String can, MrtdCard mrtdCard, String keyStoreType) throws KeyStoreException;
        }
        /**
         * Runs the registered FinalTaskListener off the UI thread and then reports on the UI
         * thread. It is started only from NfcReadTask.onPostExecute, after a successful load and
         * with a non-null finalTaskListener.
         */
        private static final class FinalTaskRunner extends AsyncTask<Void, Void, Void> {

            private final NFCCommReaderFragment fragment;

            private FinalTaskRunner(final NFCCommReaderFragment fragment) {
                this.fragment = fragment;
            }

            /**
             * Null means doFinalTask returned normally. On failure it holds the exception's
             * message, or its toString when the message is null.
             */
            private String errorMessage = null;

            @Override
            protected final Void doInBackground(final Void... none) {
                try {

                    this.fragment.finalTaskListener.doFinalTask();

                } catch (final Exception e) {
                    // Uses the static logger, which exists only once onCreate has run.
                    LOG.error(e.getMessage());
                    // An exception without a message is reported by its class name.
                    this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                return null;
            }

            @Override
            protected final void onPostExecute(final Void result) {
                if (this.errorMessage != null) {
                    if (this.fragment.readerListener != null) {
                        this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, this.errorMessage);
                    }
                } else {
                    // Notificamos
                    if (this.fragment.readerListener != null) {
                        this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_DONE, null);
                    }
                    // Runs on the UI thread, and only when doFinalTask threw nothing.
                    this.fragment.finalTaskListener.finalTaskDone();
                }
            }

            @Override
            protected final void onPreExecute() {
                // Notificamos
                if (this.fragment.readerListener != null) {
                    this.fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_INIT, null);
                }
            }

        }
        /**
         * doFinalTask runs on a background thread after the card was read; finalTaskDone follows
         * on the UI thread if it succeeded.
         */
        public interface FinalTaskListener {
            void doFinalTask();
            void finalTaskDone();
        }

        /**
         * Shared by all instances and replaced on each onCreate.
         */
        private static Logger2 LOG;

        private static final DnieProvider dnieProvider = new DnieProvider();

        static {
            // Registers the provider at the top preference position when the class is first
            // initialised, so lookups by name try it before any other provider.
            Security.insertProviderAt(NFCCommReaderFragment.dnieProvider, 1);
        }

        /**
         * Sent as the ERROR message, instead of localized text, when the card reports its
         * authentication mode locked.
         */
        public static final String ERROR_PIN_LOCKED = "DNI_PASSWORD_ERROR_PIN_LOCKED";
        /**
         * Argument key whose value may be a single CAN String or a String array of candidates.
         */
        public static final String CAN_ARGUMENT_KEY_STRING = "CAN";
        /**
         * Argument key for the key store type; values not in DnieProvider.KEYSTORE_TYPE_AVAILABLE
         * are dropped.
         */
        public static final String KEYSTORETYPE_ARGUMENT_KEY_STRING = "KSTYPE";

        private NfcAdapter nfcAdapter = null;

        public NFCCommReaderFragment.FinalTaskListener finalTaskListener = null;

        /**
         * Replaced by each NfcReadTask before loading, so after a failed load it may hold a store
         * that was never loaded.
         */
        private KeyStore keyStore = null;
        private CANSpecDOStore canStore;

        /**
         * Outcome of the latest NfcReadTask, read in its onPostExecute.
         */
        private boolean taskSucceeded = false;
        /**
         * Stops onResume from enabling reader mode again once this is true.
         */
        private boolean readerModeEnabled = false;
        private String[] canArray = null;
        private String keyStoreType = null;

        /**
         * May be set through setActivity before onCreate; otherwise onCreate takes the host
         * activity.
         */
        protected Activity activity = null;
        protected NFCCommReaderFragment.NFCCommReaderFragmentListener readerListener = null;
        /**
         * Handed unchanged to DnieLoadParameter for every tag.
         */
        protected SignatureNotification signatureNotification = null;

        public NFCCommReaderFragment() {
            // Implementación vacia
        }

        /**
         * Método de acceso a la implementación del proveedor de seguridad.
         *
         * @return Almacén de claves.
         */
        public KeyStore getKeyStore() {
            return this.keyStore;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            LOG = new Logger2("NFCCommReaderFragment");

            if (this.activity == null) {
                this.activity = getActivity();
            }

            // An explicitly set listener wins, then a host activity that implements the interface.
            // Without either, every notification is skipped.
            if (this.readerListener == null) {
                if (this.activity instanceof NFCCommReaderFragmentListener) {
                    this.readerListener = (NFCCommReaderFragmentListener) this.activity;
                } else {
                    LOG.e("CALLBACK IS LOST! 'setReaderListener()' is not used and parent activity does not implement 'NFCCommReaderFragmentListener' interface.");
                }
            }
            PasswordUI.setAppContext(activity);
            // Iniciamos el NFCAdapter
            this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.activity);


            /*======================================
             * Obtenemos los datos del Intent *****/
            final Bundle args;
            // Without arguments, canArray and keyStoreType stay null.
            if ((args = getArguments()) != null) {
                // Obtención del CAN
                if (args.get(CAN_ARGUMENT_KEY_STRING) != null) {
                    final Object oCan = args.get(CAN_ARGUMENT_KEY_STRING);
                    // A CAN value of any other type leaves canArray null, which is only logged.
                    if (oCan instanceof String) {
                        this.canArray = new String[]{(String) oCan};
                    } else if (oCan instanceof String[]) {
                        this.canArray = (String[]) oCan;
                    }
                }
                if (this.canArray == null) {
                    LOG.e("--> CAN is null!");
                }
                // Obtención del tipo de KeyStore

                if (args.get(KEYSTORETYPE_ARGUMENT_KEY_STRING) != null) {
                    this.keyStoreType = (String) args.get(KEYSTORETYPE_ARGUMENT_KEY_STRING);
                    // An unknown type is discarded, so the builder keeps its default instead of
                    // receiving an unsupported name.
                    if (!DnieProvider.KEYSTORE_TYPE_AVAILABLE.contains(this.keyStoreType)) {
                        this.keyStoreType = null;
                    }
                }
            }
            this.canStore = new CANSpecDOStore(this.activity);
        }


        @Override
        public void onDetach() {
            super.onDetach();
            // Desactivamos el reader siempre que la actividad no esté destruida
            if (!this.activity.isDestroyed()) {
                // Reader mode is turned off only while the activity is still alive and NFC is on.
                if (this.nfcAdapter.isEnabled()) {
                    LOG.d("NFC reader disabled.");
                    this.nfcAdapter.disableReaderMode(this.activity);
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Fails outright on a device without an NFC adapter.
            if (this.nfcAdapter == null) {
                throw new RuntimeException("NFC is not available!.");
            }

            try {

                if (!this.readerModeEnabled) {

                    // Uses a 1000 ms presence-check delay, four times the 250 ms that
                    // enableReaderMode uses.
                    final Bundle options = new Bundle();
                    // Espera un segundo antes de un nuevo reconocimiento de tarjeta.
                    options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

                    // Iniciamos modo lector
                    this.nfcAdapter.enableReaderMode(this.activity, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, options);

                    this.readerModeEnabled = true;
                }
            } catch (final Exception e) {
                // An exception while enabling reader mode is reported as ERROR and leaves
                // readerModeEnabled false, so the next onResume tries again.
                if (this.readerListener != null) {
                    this.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
                }
            }

            // Checked even after reader mode was enabled, so the listener can ask the user to
            // switch NFC on.
            if (!this.nfcAdapter.isEnabled()) {
                if (this.readerListener != null) {
                    this.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ENABLE_NFC_READER, null);
                }
            }
        }

        @Override
        public void onTagDiscovered(final Tag tag) {
            // Each discovered tag starts a fresh NfcReadTask bound to this fragment.
            new NfcReadTask(tag, this).execute();
        }

        /**
         * Enables reader mode for NFC-A and NFC-B without the NDEF check and with a 250 ms
         * presence-check delay; NfcReadTask uses it to reopen the reader.
         */
        static void enableReaderMode(final NFCCommReaderFragment fragment) {
            final Bundle options = new Bundle();
            options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);

            fragment.nfcAdapter.enableReaderMode(
                    fragment.activity,
                    fragment,
                    NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    options
            );
        }

        public void setActivity(final Activity activity) {
            this.activity = activity;
        }

        /**
         * Must be set before a tag is read for FinalTaskRunner to run after a successful load.
         */
        public void setFinalTask(final NFCCommReaderFragment.FinalTaskListener finalTask) {
            this.finalTaskListener = finalTask;
        }

        /**
         * Setting this before onCreate makes it take precedence over the host activity as
         * listener.
         */
        public void setReaderListener(final NFCCommReaderFragment.NFCCommReaderFragmentListener readerListener) {
            this.readerListener = readerListener;
        }

        public void setSignatureNotification(final SignatureNotification signatureNotification) {
            this.signatureNotification = signatureNotification;
        }

}
