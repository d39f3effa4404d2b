/*
 * Stand-in for the NFC link to the card under Robolectric: an IsoDep shadow whose tag is the
 * SoftCard in the field (an NFC-B card: higher layer response, no historical bytes). Register it
 * with @Config(shadows = ShadowSoftIsoDep.class).
 */
package softcard;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowSoftIsoDep extends ShadowIsoDep {

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        SoftCard card = SoftCard.current();
        try {
            if (card == null) {
                throw new IOException();
            }
            return card.transmit(data);
        } catch (IOException e) {
            // Every IOException becomes TagLostException here; Android's IsoDep.transceive may
            // also throw a plain IOException for other I/O failures.
            throw new TagLostException("Tag was lost.");
        }
    }

    @Implementation
    protected byte[] getHistoricalBytes() {
        return null;
    }

    @Implementation
    protected byte[] getHiLayerResponse() {
        return SoftCard.current() == null ? null : SoftCard.current().getHistoricalBytes();
    }
}
