package card.command;

public final class Arithmetic {
    /**
     * Decrements by one, e.g. 5 gives 4. Zero throws instead of returning -1.
     */
    public static int decrement(int integer) {
        if (integer == 0) {
            // throw null raises a NullPointerException.
            throw null;
        }
        return integer - 1;
    }
}
