/*
 * Serves a read-only Java KeyStore from a smart card. engineLoad picks an NFC or PC/SC reader,
 * selects a CAN through a CanConnection, chooses the card class from the requested or detected
 * keystore type, and fills the alias list. The other engine methods then answer from that card and
 * list. engineLoad must run first, because aliases and card start as null. Keys are DnieKeys
 * wrappers that pair the card's private key reference with the certificate's public key. Chains
 * hold the user certificate and, when one is found, the card certificate whose key verifies it.
 * For the AutoCard types, load also publishes the card in DnieProvider.dnieCard.
 */
package es.gob.ralmetro.jse.provider;

import connection.CanConnection;

import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.card.CryptoCardException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Logger;

import connection.CardReader;
import nfc.NfcCardReader;
import pcsc.PcscCardReader;
import apdu.ApduEncoder;
import keys.DnieKeys;
import tcfnmt.TcfnmtCard;
import tif.TifCard;
import dnie.AutoCard;
import card.DnieCard;
import card.PrivateKeyReference;

/** Maneja un <code>KeyStore</code> Java para el acceso al DNIe del
 * ciudadano espa&ntilde;ol. */
public class DnieKeyStoreSpi extends KeyStoreSpi {

    static {
        final ArrayList<String> postSignAtrsList = new ArrayList<>(3);
        postSignAtrsList.add("ADMIN_ImagenFacial");
        postSignAtrsList.add("ADMIN_ImagenFirma");
        postSignAtrsList.add("ADMIN_DatosFiliacion");

    }

    /**
     * Set only by engineLoad. For the AUTO, DNIE and PRES types this is the same list object as
     * DnieProvider.dnieAliases, not a copy, so changes made through either reference show in both.
     */
    private ArrayList<String> aliases = null;
    private DnieCard card = null;

	/**
	 * Replaced in engineLoad by the detected or requested type; the alias switch at the end of
	 * engineLoad keys on the exact spelling stored here.
	 */
	private String keyStoreType = "UNKNOWN";

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(this.aliases);
    }

    @Override
    public boolean engineContainsAlias(final String alias) {
        return this.aliases.contains(alias);
    }

    @Override
    public void engineDeleteEntry(final String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineEntryInstanceOf(final String alias, final Class<? extends KeyStore.Entry> entryClass) {
        if (!engineContainsAlias(alias)) {
            return false;
        }
        // Every known alias counts as a private key entry only; the class test is exact equality,
        // so any other entry class, a subclass included, gives false.
        return entryClass.equals(KeyStore.PrivateKeyEntry.class);

    }

    @Override
    public Certificate engineGetCertificate(final String alias) {
        if (!engineContainsAlias(alias)) {
            return null;
        }
        try {
            // Card errors become an unchecked ProviderException that keeps only the message, not
            // the cause.
            return this.card.getCertificate(alias);
        } catch (final CryptoCardException e) {
            throw new ProviderException(e.getMessage());
        }
    }

    @Override
    public String engineGetCertificateAlias(final Certificate cert) {
        if (!(cert instanceof X509Certificate)) {
            return null;
        }
        // Matching uses only the serial number, not the issuer. The first alias whose certificate
        // has an equal serial wins, and each step reads that certificate from the card again.
        final BigInteger serial = ((X509Certificate) cert).getSerialNumber();
		for (final String aliasName : this.aliases) {
            if(((X509Certificate)engineGetCertificate(aliasName)).getSerialNumber().compareTo(serial) == 0 ){
                return aliasName;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("null")
    public Certificate[] engineGetCertificateChain(final String alias) {
        if (!engineContainsAlias(alias)) {
            return null;
        }

        X509Certificate caCert = null;
        final X509Certificate subCert = (X509Certificate) engineGetCertificate(alias);

        try {
            // Candidates for the issuer are all certificates the card reports, in card order; the
            // user certificate is tried against each one's public key.
            final X509Certificate[] intermediateCerts = this.card.getCertificates();
            if (intermediateCerts != null && intermediateCerts.length >= 1) {
                for (final X509Certificate intermediateCert : intermediateCerts) {
                    /*
                     * Se recorren hasta encontrar el certificado cuya clave publica
                     * verifica la firma del certificado que tenemos como parametro.
                     */
                    try {
                        // verify throws SignatureException or InvalidKeyException when the key
                        // does not match, and the inner catch skips that certificate. Any other
                        // exception, such as one from the card read or an unsupported algorithm,
                        // reaches the outer catch, which logs and ends the search.
                        subCert.verify(intermediateCert.getPublicKey());
                        caCert = intermediateCert;
                        // Si no ha lanzado excepcion en la recuperacion de la clave publica o en la verificacion
                        // significa en principio que es el certificado que buscamos y nos salimos del bucle.
                        break;
                    }
                    catch (final SignatureException | InvalidKeyException e) {
                        // Entre los certificados leidos en la tarjeta puede haber algunos que no
                        // correspondan a la cadena del certificado del usuario. En este caso se descarta.
                    }
                }
            }
        } catch (final Exception e) {
            Logger.getLogger("es.gob.ralmetro").warning("No se ha podido cargar el certificado de la CA intermedia"); //$NON-NLS-1$
        }

        // The chain has one element [user] or two [user, issuer]; nothing above the first issuer
        // found is added.
        return caCert == null ? new X509Certificate[] { subCert } :
            new X509Certificate[] { subCert, caCert };
    }

    @Override
    public Date engineGetCreationDate(final String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public KeyStore.Entry engineGetEntry(final String alias, final KeyStore.ProtectionParameter protParam) {
        if (protParam != null) {
            Logger.getLogger("es.gob.ralmetro").warning(
                    "Se ha proporcionado un ProtectionParameter, pero se ignorara ya que el PIN se gestiona internamente"); //$NON-NLS-1$
        }
        if (!engineContainsAlias(alias)) {
            return null;
        }
        // The password and protParam are not passed on. The key and the chain are fetched
        // separately, so the card is read for each.
        final PrivateKey key = (PrivateKey) engineGetKey(alias, null);
        return new KeyStore.PrivateKeyEntry(key, engineGetCertificateChain(alias));

    }

    @Override
    public Key engineGetKey(final String alias, final char[] password) {
        if (password != null) {
            Logger.getLogger("es.gob.ralmetro").warning(
                    "Se ha proporcionado un password, pero se ignorara ya que el PIN se gestiona internamente"); //$NON-NLS-1$
        }
        if (!engineContainsAlias(alias)) {
            return null;
        }
        try {
            final PrivateKeyReference ref = this.card.getPrivateKey(alias);
            // A null reference from the card gives a null key. Otherwise the reference is paired
            // with the public key of this alias's certificate.
            return (ref == null) ? null : DnieKeys.getInstance(ref, engineGetCertificate(alias).getPublicKey());
        } catch (final CryptoCardException e) {
            throw new ProviderException(e.getMessage());
        }

    }

    @Override
    public boolean engineIsCertificateEntry(final String alias) {
        // Same test as engineIsKeyEntry, so every alias is reported as both a certificate entry
        // and a key entry.
        return this.aliases.contains(alias);
    }

    @Override
    public boolean engineIsKeyEntry(final String alias) {
        return this.aliases.contains(alias);
    }

    @Override
    public void engineLoad(final InputStream stream, final char[] pwd) {
        // Loading from a stream is refused; only the LoadStoreParameter form below can open the
        // card.
        throw new UnsupportedOperationException("Call Keystore.load(LoadStoreParameter param)!"); //$NON-NLS-1$

    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException {
    	// A null parameter also fails this test and gets the same IllegalArgumentException.
    	if (!(param instanceof DnieLoadParameter)) {
    			throw new IllegalArgumentException("LoadStoreParameter must be provided with DNIe CAN " + //$NON-NLS-1$
    				"and an instance of es.gob.ralmetro.jse.provider.DNIeLoadParameter!"); //$NON-NLS-1$
    	}

    	final DnieLoadParameter dnieParam = (DnieLoadParameter) param;

        final CardReader cardReader;
        // With an NFC tag the card is reached over NFC; with no tag a PC/SC reader is used.
        if (dnieParam.tag != null) {
            cardReader = new NfcCardReader(dnieParam.tag);
        } else {
            cardReader = new PcscCardReader();
        }
        // Instancio el controlador para la conexion y seleccion del CAN
        final CanConnection cc = new CanConnection(cardReader, dnieParam.cans);
        // Obtengo el CAN correcto
        dnieParam.selectedCan = cc.selectCan();
        dnieParam.connection = cc;

        //Asignamos la tarjeta segun el tipo de keystore solicitado.
        if (dnieParam.keyStoreType.equalsIgnoreCase(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(0))) {
            //Se detecta el tipo de tarjeta a partir de la conexion
            this.keyStoreType = DnieCard.detectType(cc);
            // AUTO, DNIE and PRES all get an AutoCard, which is also stored as
            // DnieProvider.dnieCard and as the parameter's MRTD card. TCFNMT and TIF cards are
            // stored only in this keystore. A detected value matching no case leaves card and
            // aliases as they were.
            switch (this.keyStoreType) {
                case "AUTO":
                    final AutoCard autoCard = new AutoCard(cc, new ApduEncoder(), dnieParam.signatureNotification);
                    this.card = autoCard;
                    DnieProvider.dnieCard = autoCard;
                    dnieParam.mrtdCard = autoCard;
                    break;
                case "DNIE":
                case "PRES":
                    final AutoCard autoCardPrese = new AutoCard(cc, new ApduEncoder(), dnieParam.signatureNotification);
                    this.card = autoCardPrese;
                    DnieProvider.dnieCard = autoCardPrese;
                    //Ademas, actualizo el mrtdCard de los parametros
                    dnieParam.mrtdCard = autoCardPrese;
                    break;
                case "TCFNMT":
                    this.card = new TcfnmtCard(cc, new ApduEncoder(), dnieParam.signatureNotification);
                    break;
                case "TIF":
                    this.card = new TifCard(cc, new ApduEncoder(), dnieParam.signatureNotification);
                    break;
            }
            // Se actualiza el tipo en los parametros con el tipo detectado.
            dnieParam.keyStoreType = this.keyStoreType;

        } else if (dnieParam.keyStoreType.equalsIgnoreCase(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(1))) {
            // The stored type is the list's own spelling, not the caller's, because the match
            // above ignores case; the later switch needs the exact spelling.
            this.keyStoreType = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(1);
			final AutoCard autoCardBis = new AutoCard(cc, new ApduEncoder(), dnieParam.signatureNotification);
			this.card = autoCardBis;
			DnieProvider.dnieCard = autoCardBis;
            dnieParam.mrtdCard = autoCardBis;
		} else if (dnieParam.keyStoreType.equalsIgnoreCase(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(2))){
        	this.keyStoreType = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(2);
			this.card = new TcfnmtCard(cc, new ApduEncoder(), dnieParam.signatureNotification);
		} else if (dnieParam.keyStoreType.equalsIgnoreCase(DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(3))){
            this.keyStoreType = DnieProvider.KEYSTORE_TYPE_AVAILABLE.get(3);
            this.card = new TifCard(cc, new ApduEncoder(), dnieParam.signatureNotification);
        }

        // Where the aliases come from depends on the final type. For TCFNMT and TIF they are read
        // from the card. For the AutoCard types (DNIE, AUTO, PRES) the list object held in
        // DnieProvider.dnieAliases is used as is, so it is shared.
        switch (this.keyStoreType) {
            // TCFNMT and TIF build a new list from the card's own alias array; a card error here
            // becomes a ProviderException and leaves aliases empty.
            case "TCFNMT":
            case "TIF":
                //Si esta en TCFNMT, o TIF generamos la ArrayList de los alias a partir de la tarjeta
                this.aliases = new ArrayList<>();
                try {
                    Collections.addAll(this.aliases, this.card.getAliases());
                } catch (CryptoCardException e) {
                    throw new ProviderException(e.getMessage());
                }
                break;
            case "AUTO":
            case "PRES":
            case "DNIE":
                // The AutoCard types take the shared provider list.
                this.aliases = DnieProvider.dnieAliases;
                break;

        }


    }

    @Override
    public void engineSetCertificateEntry(final String alias, final Certificate cert) {
        throw new UnsupportedOperationException();

    }

    @Override
    public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) throws KeyStoreException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(final String alias, final Key key, final char[] pwd, final Certificate[] chain)
            throws KeyStoreException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int engineSize() {
        return this.aliases.size();
    }

    @Override
    public void engineStore(final OutputStream stream, final char[] pwd) {
        throw new UnsupportedOperationException();
    }

    /** Devuelve la conexion de la KeyStore.
	 * @return Conexion de la <code>KeyStore</code>. */
	public ApduConnection getConnection () {
		// The connection belongs to the card object, so this needs a successful engineLoad first.
		return this.card.getConnection();
	}
}
