/*
 * Receives each TLV element's tag, value offset and length within data.
 */
package com.quaberix.CardTest;

public interface TlvListener {
	public void handleTag(int tag, int offset, int len, byte[] data);
}
