/*
 * Pairs a card with the number the card gives one of its keys; DnieCard.sign sends that number in
 * MSE:SET before signing. Both fields are fixed once built.
 */
package card;

import es.gob.ralmetro.card.CryptoCard;

/** Reference to a private key held on a card. */
public final class PrivateKeyReference {

    private final CryptoCard card;
    private final int keyReference;

    public PrivateKeyReference(final CryptoCard card, final int keyReference) {
        this.card = card;
        this.keyReference = keyReference;
    }

    public CryptoCard getCard() {
        return this.card;
    }

    public int getKeyReference() {
        return this.keyReference;
    }
}
