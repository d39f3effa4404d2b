package es.gob.torlelor.dniedroid.gui;

/** Notification handed to the cards by the caller for their signing operations. */
public interface SignatureNotification {
}
