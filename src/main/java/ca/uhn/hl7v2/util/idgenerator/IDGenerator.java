package ca.uhn.hl7v2.util.idgenerator;

import java.io.IOException;

/**
 * Generate IDs.
 *
 */
public interface IDGenerator {

    /**
     * Generate a new ID.
     *
     * @return the generated ID
     * @throws IOException if the ID cannot be generated
     */
    String getID() throws IOException;

    /**
     * Ordered generators produce evenly spaced values, and getIncrement is the gap between
     * consecutive getID results.
     */
    @SuppressWarnings("unused")
    interface Ordered extends IDGenerator {

        /**
         * Reset any internal state.
         */
        void reset();

        /**
         * Return the increment (delta) between sequential values returned by {@link
         * #getID}.
         *
         * @return the increment
         */
        long getIncrement();
    }


    @SuppressWarnings("deprecation")
    abstract class OrderedSupport implements Ordered {
        private final long increment;

        /**
         * Package-private, so only classes in this package can choose a step other than 1.
         */
        OrderedSupport(long increment) {
            this.increment = increment;
        }


        public OrderedSupport() {
            this(1);
        }


        /**
         * Does nothing by default. Subclasses that hold a counter override this.
         */
        public void reset() {
            // NOP
        }


        public long getIncrement() {
            return increment;
        }
    }
}
