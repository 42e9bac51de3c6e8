package ca.uhn.hl7v2.util.idgenerator;

import java.util.UUID;

/**
 * Generates and returns a UUID for the ID to be generated
 */
public class UUIDGenerator implements IDGenerator {

	/**
	 * Generate and return a UUID.
	 * 
	 * @return A formatted String with a UUID as ID
	 */
	public String getID() {
		// A random UUID; its string form is 36 characters including hyphens.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

}
