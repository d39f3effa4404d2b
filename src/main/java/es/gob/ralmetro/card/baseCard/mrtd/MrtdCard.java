package es.gob.ralmetro.card.baseCard.mrtd;

/** A card that is also a machine readable travel document (the DNIE). */
public interface MrtdCard {
}
