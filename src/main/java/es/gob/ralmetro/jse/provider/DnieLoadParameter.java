/*
 * Carries the inputs of DnieKeyStoreSpi.engineLoad: one or more CANs, an optional NFC tag, a
 * keystore type and an optional signature notification. It also receives that method's outputs
 * (selected CAN, connection, MRTD card), which the getters expose once the keystore is loaded.
 * Instances are made only through Builder.
 */
package es.gob.ralmetro.jse.provider;

import connection.CanConnection;

import android.nfc.Tag;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;

import java.security.KeyStore;

public final class DnieLoadParameter implements KeyStore.LoadStoreParameter {

    protected String[] cans;
    protected Tag tag;
    protected String selectedCan = null;
    protected MrtdCard mrtdCard = null;
    protected CanConnection connection = null;

    //Tipo de keystore por defecto.
    protected String keyStoreType = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(0);

    protected SignatureNotification signatureNotification = null;

    private DnieLoadParameter(String[] cans, Tag tag) {
        // A null or empty array is rejected. The single-CAN builder wraps even a null CAN into a
        // one-element array, which passes this check.
        if (cans == null || cans.length == 0) {
            throw new IllegalArgumentException("no CAN has been provided!"); //$NON-NLS-1$
        }
        this.cans = cans;
        this.tag = tag;
    }

    public static Builder getBuilder(String can, Tag tag) {
        return getBuilder(new String[]{can}, tag);
    }

    public ApduConnection getConnection(){
        return this.connection;
    }

    public String getKeyStoreType() {
        return this.keyStoreType;
    }

    public MrtdCard getMrtdCardInfo() {
        return this.mrtdCard;
    }

    public String getSelectedCan() {
        return this.selectedCan;
    }

    public static Builder getBuilder(String[] cans, Tag tag) {
        return new Builder(cans, tag);
    }

    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        // Returns null; no PIN is passed in here.
        return null;
    }

    public static final class Builder {

        private final DnieLoadParameter parameter;

        private Builder(String[] cans, Tag tag) {
            this.parameter = new DnieLoadParameter(cans, tag);
        }

        /**
         * Returns the same instance on every call, so setters used after build still change the
         * parameter already handed out.
         */
        public DnieLoadParameter build() {
            return this.parameter;
        }

        public Builder setKeyStoreType(String keyStoreType) {
            // contains is case-sensitive, so the type must match the list's spelling exactly,
            // although engineLoad later compares ignoring case.
            if (!DnieProvider.KEYSTORE_TYPE_AVAILABLE.contains(keyStoreType)) {
                throw new IllegalArgumentException("invalid Keystore type!"); //$NON-NLS-1$
            }
            this.parameter.keyStoreType = keyStoreType;
            return this;
        }

        public Builder setSignatureNotification(final SignatureNotification signatureNotification){
            this.parameter.signatureNotification = signatureNotification;
            return this;
        }
    }

}
