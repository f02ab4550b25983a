/*
 * Collects card details from the TLV elements passed to handleTag: the label and holder name as
 * ISO-8859-1 text, the PAN as a masked hex string, and the expiry month and year as two-digit
 * integers. A later matching element overwrites an earlier one.
 */
package com.quaberix.CardTest;

import java.io.UnsupportedEncodingException;

class CardData implements TlvListener {

	/**
	 * Keeps the first three and last three characters and replaces the rest with stars, so a
	 * 16-digit PAN gives 3 digits, 10 stars and 3 digits. Strings of 6 or fewer characters pass
	 * through unmasked.
	 */
	public String maskPan(String pan) {
		if (pan.length() > 6) {
			int panLen = pan.length();
			StringBuilder mpan = new StringBuilder();
			mpan.append(pan.substring(0, 3));
			for (int i = 0; i < panLen - 6; i++) {
				mpan.append('*');
			}
			mpan.append(pan.substring(panLen - 3, panLen));
			return mpan.toString();

		} else {
			return pan;
		}

	}

	CardData(CardTestActivity a) {
		super();

		this.activity = a;

		pan = "";
		expiryMonth = 0;
		expiryYear = 0;
		holderName = "";
		label = "";
	}

	public String pan;

	public Integer expiryMonth;

	public Integer expiryYear;

	public String holderName;

	public String label;

	final CardTestActivity activity;

	protected String readAscii(byte[] data, int offset, int len) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			b[i] = data[offset + i];
		}
		String ascii = "";
		try {
			ascii = new String(b, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
		}
		return ascii;
	}
	
	@Override
	public void handleTag(int tag, int offset, int len, byte[] data) {
		if (tag == 0x50) {
			label = readAscii(data, offset, len);
		} else if (tag == 0x5F20) {
			holderName = readAscii(data, offset, len);
		} else if (tag == 0x5A) {
			pan = readHex(data, offset, len);
			pan = this.maskPan(pan);
		} else if (tag == 0x5F24) {
			String str = readHex(data, offset, len);
			// The first two digits become the year and the next two the month; the last two are
			// unused.
			if (str.length() == 6) {
				expiryYear = new Integer(str.substring(0, 2));
				expiryMonth = new Integer(str.substring(2, 4));
			}
		} else if (tag == 0x57) {
			String str = readHex(data, offset, len);
			// The hex digit 'd' separates the PAN from the rest; the two digits after it are the
			// year and the next two the month, so "...d2512" gives year 25, month 12.
			int dpos = str.indexOf("d");

			if (dpos != -1) {
				pan = str.substring(0, dpos);

			} else {
				pan = str.substring(0, 19);
			}
			pan = maskPan(pan);
			expiryMonth = new Integer(str.substring(dpos + 3, dpos + 3 + 2));
			dpos++;
			expiryYear = new Integer(str.substring(dpos, dpos + 2));
		}
	}

	protected String readHex(byte[] data, int offset, int len) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < len; i++) {
			int c = data[i + offset] & 0xFF;
			s.append(Integer.toHexString(c >>> 4));
			s.append(Integer.toHexString(c & 0xF));
		}
		return s.toString();
	}
}
