package com.milatec;

/**
 * Supported analyser connection modes.
 *
 */
public enum AnalyzerConnectionType {
	/**
	 * The connection mode chooses between a network socket link and a serial-port link.
	 */
	SOCKET,
	SERIAL
}
