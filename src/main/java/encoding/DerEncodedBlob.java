package encoding;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * Wraps a payload as the type byte 0x01 followed by the payload, held in a
 * DEROctetString that is implicitly tagged with T=07h.
 */
public final class DerEncodedBlob {

    private byte[] taggedBytes = null, payload = null;
    private DLTaggedObject taggedObject = null;

    public DerEncodedBlob() {}

    /**
     * Constructor charged of building up the instance
     * 
     * @param bytes - blob to be prepended with T=01h and having its enclosing
     *        DER object---Binary content to be included in this DER object
     * 
     */
    public DerEncodedBlob(final byte[] bytes) {
	super();
	// Copied so later changes to the caller's array don't alter the payload; a null array throws
	// NullPointerException.
	this.payload = bytes.clone();
	// Implicit tagging (false below) replaces the OCTET STRING tag with context tag 7.
	this.taggedBytes = prependTag(bytes);
	// T=07h, L=Variable, V= DEROctetString whose content is 01h followed by
	// <payload>
	this.taggedObject = new DLTaggedObject(false, 7, new DEROctetString(taggedBytes));
    }

    /**
     * Example: {AA, BB} becomes {01, AA, BB}.
     */
    private static byte[] prependTag(final byte[] bytes) {
	final byte[] newArray = new byte[bytes.length + 1];
	System.arraycopy(bytes, 0, newArray, 1, bytes.length);
	// ...already filled in with 0
	newArray[0] = 0x01;
	return newArray;
    }

    /**
     * Retrieves a DER (byte array) representation of this object
     * 
     * @return byte array with a DER binary representation of this object
     * @throws DerException
     * 
     */
    public final byte[] encode() throws DerException {
	byte[] result;
	try {
	    result = this.taggedObject.getEncoded();
	} catch (IOException e) {
	    throw new DerException(e);
	}
	return result;
    }

    /**
     * Fills up this object's fields with the content in bytes
     * 
     * @param bytes - DER encoding whose DEROctetString starts with the type
     *        byte, which is left out of the payload
     * @throws DerException
     */
    public final void parse(final byte[] bytes) throws DerException {
	final ASN1InputStream auxInpStream = new ASN1InputStream(bytes);
	try {
	    // Input must be a tagged object holding an octet string, or the casts throw
	    // ClassCastException; tag number and first byte are not checked.
	    this.taggedObject = (DLTaggedObject)auxInpStream.readObject();
	    auxInpStream.close();
	} catch (IOException e) {
	    throw new DerException(e);
	}
	this.taggedBytes = ((DEROctetString)this.taggedObject.getObject()).getOctets();
	// An empty octet string gives length -1 and throws NegativeArraySizeException.
	this.payload = new byte[this.taggedBytes.length - 1];
	System.arraycopy(this.taggedBytes, 1, this.payload, 0, this.payload.length);
    }

    /**
     * Gets the payload of this object
     * 
     * @return the octet string content without its leading type byte
     * 
     */
    public final byte[] getPayload() {
	// Returns the internal array; null before parse when built with the no-argument constructor.
	return payload;
    }

}
