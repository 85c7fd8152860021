/*
 * Stand-in, not product code: a card of the stand-in chassis (see Chassis).
 */
package stub;

/**
 * A card in a slot of the stand-in chassis. The chassis itself answers the platform requests
 * (lock, unlock, reset, self test, serial) and hands every other request to the card.
 */
public interface Card {
    /**
     * Answers one request with the reply's values after the return code, in the order of the
     * response template; missing values are sent as null. A non-zero return code is thrown as a
     * Fault; a request the card does not know is a Fault with Chassis.NOT_SUPPORTED.
     */
    Object[] answer(int opcode, Object[] args) throws Fault;

    /**
     * Returns the card's settings to power-on.
     */
    void reset();

    /**
     * A non-zero return code.
     */
    class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        public Fault(final int code) {
            super(Integer.toString(code));
            this.code = code;
        }
    }
}
