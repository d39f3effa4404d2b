package es.gob.ralmetro.apdu.connection;

/** Connection with a card over which APDUs are exchanged. */
public interface ApduConnection {
}
