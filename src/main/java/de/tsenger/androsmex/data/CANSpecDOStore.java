/*
 * Stores each CAN as a key in a private preferences file named CANSpecDOStore, with a JSON array
 * of name and NIF as its value.
 */
package de.tsenger.androsmex.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * Keeps the CANs in the application's preferences, one entry per CAN: [name, nif].
 */
public class CANSpecDOStore {

    private final SharedPreferences preferences;

    public CANSpecDOStore(final Context context) {
        this.preferences = context.getSharedPreferences("CANSpecDOStore", Context.MODE_PRIVATE);
    }

    public void save(final CANSpecDO canSpecDO) {
        // The CAN is the key, so saving the same CAN again overwrites its entry; apply writes in
        // the background.
        this.preferences.edit().putString(canSpecDO.can, new JSONArray().put(canSpecDO.name).put(canSpecDO.nif).toString()).apply();
    }

    public void delete(final CANSpecDO canSpecDO) {
        // Only the CAN is used, so the name and NIF given here play no part.
        this.preferences.edit().remove(canSpecDO.can).apply();
    }
}
