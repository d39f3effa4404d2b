/*
 * Holds a CAN with its holder's name and NIF; its package-private fields are read by
 * CANSpecDOStore.
 */
package de.tsenger.androsmex.data;

/**
 * A stored CAN with the holder's name and NIF.
 */
public class CANSpecDO {

    final String can;
    final String name;
    final String nif;

    public CANSpecDO(final String can, final String name, final String nif) {
        this.can = can;
        this.name = name;
        this.nif = nif;
    }
}
