/*
 * Returns the argument minus one, and throws NullPointerException for zero.
 */
package card.command;

public final class Arithmetic {
    public static int decrement(int integer) {
        if (integer == 0) {
            throw new NullPointerException();
        }
        return integer - 1;
    }
}
