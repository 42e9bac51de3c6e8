package ca.uhn.hl7v2.util.idgenerator;

/**
 * Generates IDs using nanoTime.
 */
public class NanoTimeGenerator implements IDGenerator {

	/**
	 * returns a unique id based on the {@link System#nanoTime()} function
	 */
	public synchronized String getID() {
		try {
			// The 1 ms pause inside this synchronized method keeps consecutive calls from
			// returning the same nanoTime value.
			Thread.sleep(1);
		} catch (InterruptedException e) {
			// nothing
		}
		return Long.toString(System.nanoTime());
	}

}
