package com.quaberix.CardTest;

public class HexUtil {

	/**
	 * Utility : Converts a byte array to a readable string
	 * 
	 * @param bytes
	 *            A byte array
	 * @return A String
	 */
	protected static String toHex(byte[] bytes) {
		return toHexSeparated(bytes, " ");
	}

	/**
	 * Uppercase two-digit hex per byte, each followed by the separator, so the output ends with
	 * it. For example, {0x0A, 0xFF} with " " gives "0A FF ".
	 */
	protected static String toHexSeparated(byte[] bytes, String seperator) {
		StringBuilder sb = new StringBuilder();
		for (Byte b : bytes) {
			sb.append(String.format("%02X" + seperator, b));
		}
		return sb.toString();
	}

}
