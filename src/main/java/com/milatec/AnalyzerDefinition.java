package com.milatec;

/**
 * Immutable analyser configuration entity used by runtime components.
 *
 * @param name              analyser name
 * @param model             analyser model/middleware name
 * @param connectionType    connection type
 * @param connectionDetails connection details
 */
public record AnalyzerDefinition(String name, String model, AnalyzerConnectionType connectionType,
		String connectionDetails) {
	/**
	 * Human-readable representation for logs and diagnostics.
	 *
	 * @return concise analyser description string
	 */
	@Override
	public String toString() {
		// Null components print as "null". Example output: "A1 [M2] - SOCKET - details".
		return name + " [" + model + "] - " + connectionType + " - " + connectionDetails;
	}
}
