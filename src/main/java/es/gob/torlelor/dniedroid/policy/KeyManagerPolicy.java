package es.gob.torlelor.dniedroid.policy;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Clase gestora de la politica del KeyManager.
 * <p>Permite ajustar a un tipo de certificado los certificados que son eleccionables.</p>
 * <p>Un certificado es eleccionable si cumple con las politicas que se le aplican.</p>
 * <p>Una política se implementa añadiendo las opciones que seleccionan certificados a través de métodos que ofrece el
 * Builder de la politica.</p>
 *
 */
public class KeyManagerPolicy {

    /**
     * An empty list means no filter on key usage. Entries come only from the Builder, and
     * duplicates do no harm because they are only checked with contains.
     */
    private final ArrayList<KeyUsage> keyUsages = new ArrayList<>();
    private final ArrayList<String> extendedKeyUsages = new ArrayList<>();
    private final ArrayList<String> aliases = new ArrayList<>();

    /**
     * Validacion de getExtendedKeyUsage.
     * <p>Se comprueba si alguno de los OID de Extended Key Usage del certificado
     * se encuentra entre los admitidos por la politica.</p>
     *
     * @param xCert Certificado del que obtenemos las caracteristicas ExtendedKeyUsage
     *
     * @return Boolean indicando que se cumple o no la condicion impuesta por la politica.
     */
    private boolean validateExtendedKeyUsage(X509Certificate xCert) {
        try {
            // Si no hay ningun filtro para este apartado, significa que todos los usos son validos
            if (this.extendedKeyUsages.isEmpty()) {
                return true;
            }
            // This local list hides the field of the same name. getExtendedKeyUsage gives null
            // when the certificate has no Extended Key Usage extension, so such a certificate
            // fails whenever a filter is set.
            final List<String> extendedKeyUsages = xCert.getExtendedKeyUsage();
            if (extendedKeyUsages == null) {
                return false;
            }
            for (String oid : extendedKeyUsages) {
                if (this.extendedKeyUsages.contains(oid)) {
                    return true;
                }
            }
        }
        catch (CertificateParsingException ignored) {
            // Si no se pueden leer los usos extendidos, el certificado no se descarta por este filtro
            return true;
        }
        // Reached only when a filter is set and none of the certificate's OIDs is in it.
        return false;
    }

    public static Builder getBuilder() {
        return new KeyManagerPolicy.Builder();
    }

    /**
     * Valida un certificado para su usabilidad.
     * @param xCert Certificado que se va a validar
     * @param alias Alias del certificado (Parametro usado para filtros)
     * @return Booleano que indicara si el certificado cumple todas las politicas introducidas del builder.
     */
    public boolean doFilter(X509Certificate xCert, String alias) {
        // Key usages are combined with OR: one certificate bit found in the policy list is enough.
        // An empty policy list accepts every certificate.
        boolean valid = this.keyUsages.isEmpty();
        if (!this.keyUsages.isEmpty()) {
            // Without a Key Usage extension, an all-false array of 9 entries is used, so the
            // certificate fails when a key usage filter is set. Indexes 0 to 8 follow the X.509
            // KeyUsage bit order, which is also the declaration order of the KeyUsage enum.
            final boolean[] usages = xCert.getKeyUsage() != null ? xCert.getKeyUsage() : new boolean[9];
            List<KeyUsage> keyUsages = new ArrayList<>();
            if (usages[0]) keyUsages.add(KeyUsage.digitalSignature);
            if (usages[1]) keyUsages.add(KeyUsage.nonRepudiation);
            if (usages[2]) keyUsages.add(KeyUsage.keyEncipherment);
            if (usages[3]) keyUsages.add(KeyUsage.dataEncipherment);
            if (usages[4]) keyUsages.add(KeyUsage.keyAgreement);
            if (usages[5]) keyUsages.add(KeyUsage.keyCertSign);
            if (usages[6]) keyUsages.add(KeyUsage.cRLSign);
            if (usages[7]) keyUsages.add(KeyUsage.encipherOnly);
            if (usages[8]) keyUsages.add(KeyUsage.decipherOnly);
            valid = false;
            if (!keyUsages.isEmpty()) {
                for (KeyUsage usage : keyUsages) {
                    if (this.keyUsages.contains(usage)) {
                        valid = true;
                        break;
                    }
                }
            }
        }
        // The three criteria are combined with AND, checked in order: key usage, extended key
        // usage, alias. The first one that fails returns false.
        if (!valid) return false;

        valid = this.validateExtendedKeyUsage(xCert);
        if (!valid) return false;

        // An empty alias list accepts any alias, null included.
        if (!this.aliases.isEmpty()) {
            valid = this.aliases.contains(alias);
        }

        return valid;
    }

    /**
     * <p>Clase Builder de KeyManagerPolicy.</p>
     * <p>Contiene todos los metodos para generar la politica que se vaya a implementar en la instancia del keyManager.</p>
     */
    public static final class Builder {
        private final KeyManagerPolicy policy;

        private Builder() {
            this.policy = new KeyManagerPolicy();
        }

        /**
         * The Builder changes the policy instance directly, and build returns that same instance.
         * Calls made after build still change the built policy.
         */
        public Builder addKeyUsage(KeyUsage keyUsage) {
            this.policy.keyUsages.add(keyUsage);
            return this;
        }

        /**
         * Each constant is stored as the dotted OID string from BouncyCastle's KeyPurposeId, the
         * same form that getExtendedKeyUsage returns.
         */
        public Builder addExtendedKeyUsage(ExtendedKeyUsage extendedKeyUsage) {
            switch (extendedKeyUsage) {
                case clientAuth:
                    this.policy.extendedKeyUsages.add(KeyPurposeId.id_kp_clientAuth.getId());
                    break;
                case emailProtection:
                    this.policy.extendedKeyUsages.add(KeyPurposeId.id_kp_emailProtection.getId());
                    break;
                case smartcardlogon:
                    this.policy.extendedKeyUsages.add(KeyPurposeId.id_kp_smartcardlogon.getId());
                    break;
                default:
                    break;
            }
            return this;
        }

        public Builder addAlias(String alias) {
            this.policy.aliases.add(alias);
            return this;
        }

        public KeyManagerPolicy build() {
            return this.policy;
        }
    }

    public enum KeyUsage {
        digitalSignature, nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement, keyCertSign, cRLSign, encipherOnly, decipherOnly
    }

    public enum ExtendedKeyUsage {
        clientAuth, emailProtection, smartcardlogon
    }

    private KeyManagerPolicy() {

    }

    /**
     * With every list empty, doFilter accepts any certificate and alias.
     */
    public void reset() {
        this.keyUsages.clear();
        this.extendedKeyUsages.clear();
        this.aliases.clear();
    }
}
