package es.gob.ralmetro.card;

import java.io.Serializable;

/** Secuencia de bytes con una m&aacute;scara. */
public final class MaskedBytes implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] value;

    private final byte[] mask;

	/** Construye una secuencia de <i>bytes</i> con una m&aacute;scara.
	 * @param val Secuencia de octetos.
	 * @param valMask M&aacute;scara para los octetos. Si en una posici&oacute;n
	 *                contiene un <code>0xFF</code>, se tendr&aacute; en cuenta el valor
	 *                del octeto en la misma posici&oacute;n en la secuencia de octetos;
	 *                si se contiene un <code>0x00</code>, no se tendr&aacute; en cuenta. */
    public MaskedBytes(final byte[] val, final byte[] valMask) {
        // Both arrays are copied, so later changes to the caller's arrays have no effect here. A
        // null argument throws NullPointerException. The lengths of value and mask are not checked
        // against each other.
        this.value = new byte[val.length];
        System.arraycopy(val, 0, this.value, 0, val.length); // Copia defensiva
        this.mask = new byte[valMask.length];
        System.arraycopy(valMask, 0, this.mask, 0, valMask.length); // Copia defensiva
    }

    @Override
    public final boolean equals(final Object obj) {

    	if (!(obj instanceof MaskedBytes)) {
    		return false;
    	}

    	// Se hace una copia defensiva de los datos del otro MaskedBytes
    	final MaskedBytes ot = (MaskedBytes) obj;
		final byte[] otherValue = ot.value;
    	final byte[] otherBytes = new byte[otherValue.length];
        System.arraycopy(otherValue, 0, otherBytes, 0, otherValue.length);

        // Objects with values of different lengths are never equal, whatever the masks hold.
        if (otherBytes.length != this.value.length) {
        	return false;
        }

        // Se comprueba el valor de cada byte aplicandole previamente la
        // mascara.
        for (int i = 0; i < this.value.length; i++) {
            // Only this object's mask is applied, to both values. The other object's mask is not
            // used.
            if ((this.value[i] & this.mask[i]) != (otherBytes[i] & this.mask[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final int hashCode() {
    	// This folds the bytes with a multiplier of 31, as Arrays.hashCode does. For example, {1,
    	// 2} gives (31*1+1)*31+2 = 994. The value is hashed with the mask applied, as equals
    	// compares it, so masked-out bytes (and any past the mask's end) don't count; the mask is
    	// hashed too.
    	int valueHashCode = 0;
	    if (this.value != null) {
	    	valueHashCode = 1;
	    	for (int i = 0; i < this.value.length; i++) {
	    		valueHashCode = 31 * valueHashCode + (byte) (this.value[i] & (i < this.mask.length ? this.mask[i] : 0));
	    	}
	    }
    	int maskHashCode = 0;
	    if (this.mask != null) {
	    	maskHashCode = 1;
	    	for (final byte b : this.mask) {
	    		maskHashCode = 31 * maskHashCode	+ b;
	    	}
	    }
    	return valueHashCode + maskHashCode;
    }
}
