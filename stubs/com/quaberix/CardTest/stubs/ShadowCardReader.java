/*
 * Stand-in for the phone's NFC reader: a Robolectric shadow of IsoDep whose
 * connect and transceive go to the card now in the field, and throw
 * TagLostException when there is none.
 */
package com.quaberix.CardTest.stubs;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowCardReader extends ShadowIsoDep {

	/** The card in the reader's field, or null when there is none */
	public static EmvCard inField;

	@Override
	@Implementation
	protected void connect() throws IOException {
		card();
		super.connect();
	}

	@Override
	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		// Unlike IsoDep, this works without connect() first.
		return card().transceive(data);
	}

	private static EmvCard card() throws TagLostException {
		if (inField == null) {
			throw new TagLostException("Tag was lost.");
		}
		return inField;
	}
}
