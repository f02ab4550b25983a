/*
 * Hosts the card-reading screen and the protocol helpers that ReadCardTask relies on. While the
 * activity is resumed, foreground dispatch routes NfcA tags to onNewIntent, which starts a
 * background ReadCardTask. That task stores the tag and its IsoDep connection in this activity's
 * fields and sends commands through transceiveSelect. It checks each reply with statusWord, then
 * passes it to parseTlv for field extraction and to appendSection for a readable dump labelled
 * from tagNames.
 */
package com.quaberix.CardTest;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CardTestActivity extends Activity {

	/**
	 * Shows the read log, or whether NFC is available; ReadCardTask writes its full message here.
	 */
	TextView statusView;

	/**
	 * Shows the masked PAN and application label, or the status text when no card data was found.
	 */
	TextView cardView;

	/**
	 * Shows the expiry and cardholder name, or a placeholder when no card was read.
	 */
	TextView auxView;

	private NfcAdapter nfcAdapter;

	// Tag related state
	Tag tag;
	/**
	 * Opened and closed by ReadCardTask for each tag; transceiveSelect and the record reads send
	 * through it, so it must be connected before any command.
	 */
	IsoDep isoDep;

	private PendingIntent pendingIntent;

	/**
	 * Limits foreground dispatch to tags exposing NfcA.
	 */
	private String[][] techLists = new String[][] { new String[] { NfcA.class.getName() } };

	private final boolean active = true;

	/**
	 * Raw map from tag number to display name; keys are boxed ints built the same way
	 * appendTlvDump assembles multi-byte tags, e.g. 0x5F20.
	 */
	Map tagNames = new HashMap();

	/**
	 * Return the status word from the R-APDU byte array. It assumes it
	 * is the last two bytes.
	 * 
	 * @return Status word or 0 if R-APDU too short.
	 */
	protected int statusWord(byte[] rapdu) {
		if (rapdu.length < 2) {
			return 0;
		}
		// The two bytes form a big-endian value; trailing bytes 0x90 0x00 give 0x9000, the success
		// word the callers test for.
		return ((0xFF & rapdu[rapdu.length - 2]) << 8)
				| ((0xFF & rapdu[rapdu.length - 1]) << 0);
	}

	/**
	 * Produce hexadecimal / ASCII dump in a standardised form
	 * 
	 * @param data
	 *            Byte array to display
	 * @param offset
	 *            Offset to first element
	 * @param length
	 *            Count of elements to display
	 * @param sensitive
	 *            Set if data is security sensitive. When set, does not show
	 *            data but shows '**' instead.
	 * @return Multi-line hex dump
	 */
	protected String dumpHex(byte[] data, int offset, int length,
			boolean sensitive) {
		StringBuilder s = new StringBuilder();
		StringBuilder ascii = new StringBuilder();
		for (int i = 0; i < length; i++) {
			int c = data[offset++] & 0xFF;
			// Every byte after the first is preceded by a separator: at each multiple of 8, the
			// finished row's ASCII column and a newline; otherwise a single space.
			if (i != 0) {
				if ((i % 8) == 0) {
					s.append(" " + ascii.toString() + "\n");
					ascii = new StringBuilder();
				} else {
					s.append(" ");
				}
			}
			if (sensitive) {
				ascii.append('*');
			} else {
				if (c >= 0x20 && c <= 0x7E) {
					ascii.append((char) c);
				} else {
					ascii.append('.');
				}
			}
			if (sensitive) {
				s.append("**");
			} else {
				s.append(Integer.toHexString(c >>> 4));
				s.append(Integer.toHexString(c & 0xF));
			}
		}
		/* Pad out to end of line */
		if (length > 0) {
			// Each missing byte in the last row takes three characters, two hex digits and a
			// space. With length 10 the last row holds 2 bytes, so 7 - (9 % 8) = 6 pads are added
			// and the ASCII column lines up with full rows.
			int pads = (7 - ((length - 1) % 8));
			while (pads-- > 0) {
				s.append("   ");
			}
			s.append(" " + ascii.toString() + "\n");
		}
		return s.toString();
	}

	/**
	 * Append a segment of the response to a string builder
	 * 
	 * @param head
	 *            Header identifying segment
	 * @param rapdu
	 *            The R-APDU containing the segment, together with status
	 *            word
	 * @param s
	 *            String builder to add segment to
	 */
	protected void appendTlvDump(String head, byte[] rapdu, StringBuilder s) {
		// The header is padded with dashes to a fixed width; a head of 32 or more characters gets
		// none.
		s.append("-- [" + head + " ]");
		for (int i = 0; i < 32 - head.length(); i++) {
			s.append('-');
		}
		s.append("\n");
		if (rapdu.length < 2) {
			s.append("R-APDU too short");
			s.append("\n");
		} else {
			int sw = statusWord(rapdu);
			s.append(String.format("Response Code: %X\n", sw));
			int idx = 0;
			int level = 0;
			// Stops before the last two bytes, which hold the status word rather than TLV data.
			while (idx < rapdu.length - 2) {

				int tag = 0xFF & rapdu[idx++];

				boolean constructed = false;
				// Bit 0x20 of the first tag byte marks a constructed element whose value is itself
				// a TLV list.
				if ((tag & 0x20) != 0) {
					constructed = true;
					level++;
				}
				// Low five bits all set means the tag continues: following bytes are appended
				// while their bit 0x80 is set, so 0x5F 0x20 becomes 0x5F20 and 0x9F 0x81 0x01
				// becomes 0x9F8101.
				if ((tag & 0x1F) == 0x1F) {
					while (idx < rapdu.length) {
						int ext = 0xFF & rapdu[idx++];
						tag = (tag << 8) | ext;
						if ((ext & 0x80) == 0) {
							break;
						}
					}
				}
				// A tag that ran to the end of the buffer has no length byte, so parsing stops.
				if (idx >= rapdu.length) {
					break;
				}
				int len = 0xFF & rapdu[idx++];
				// Long form: the low seven bits count the length bytes that follow, read
				// big-endian, so 0x81 0xC8 gives 200 and 0x82 0x01 0x00 gives 256.
				if ((len & 0x80) == 0x80) {
					int lenLen = len & 0x7F;
					if (lenLen > rapdu.length - idx) {
						break;
					}
					len = 0;
					for (int i = 0; i < lenLen; i++) {
						len = (len * 256) + (0xFF & rapdu[idx + i]);
					}
					idx += lenLen;
				} else {
					len = len & 0x7F;
				}
				// A length beyond the remaining bytes, or one made negative by int overflow from
				// many length bytes, ends the walk instead of reading past the buffer.
				if (len < 0 || len > rapdu.length - idx) {
					break;
				}

				Object tagNameObj = tagNames.get(tag);
				String tagName = null;
				if (tagNameObj == null) {
					tagName = "UNKNOWN";
				} else {
					tagName = (String) tagNameObj;
				}

				s.append(String.format("TAG: %X LEN:%d\n", tag, len));
				s.append(String.format("[%s]\n", tagName));

				/* Leak of sensitive data is discouraged */
				boolean sensitive = (tag == 0x5A || tag == 0x57);

				// A constructed element is neither dumped nor skipped: idx stays at the start of
				// its value, so the next iteration reads the nested elements, and the dump lists
				// them flat after their parent's header.
				if (!constructed)
					s.append(dumpHex(rapdu, idx, len, sensitive) + "\n");

				if (!constructed)
					idx += len;
			}
		}
	}

	/**
	 * Walks TLV data by the same rules as appendTlvDump but reports each element to the listener
	 * instead of printing it. Constructed elements are reported too, and their contents are then
	 * walked, so a listener sees both a template and its children. Replies shorter than two bytes
	 * produce no calls.
	 */
	protected void parseTlv(byte[] rapdu, TlvListener l) {
		if (rapdu.length < 2) {
		} else {
			int idx = 0;
			while (idx < rapdu.length - 2) {

				int tag = 0xFF & rapdu[idx++];

				boolean constructed = false;
				if ((tag & 0x20) != 0) {
					constructed = true;
				}
				if ((tag & 0x1F) == 0x1F) {
					while (idx < rapdu.length) {
						int ext = 0xFF & rapdu[idx++];
						tag = (tag << 8) | ext;
						if ((ext & 0x80) == 0) {
							break;
						}
					}
				}
				if (idx >= rapdu.length) {
					break;
				}
				int len = 0xFF & rapdu[idx++];
				if ((len & 0x80) == 0x80) {
					int lenLen = len & 0x7F;
					if (lenLen > rapdu.length - idx) {
						break;
					}
					len = 0;
					for (int i = 0; i < lenLen; i++) {
						len = (len * 256) + (0xFF & rapdu[idx + i]);
					}
					idx += lenLen;
				} else {
					len = len & 0x7F;
				}
				if (len < 0 || len > rapdu.length - idx) {
					break;
				}
				// The listener gets the whole reply plus an offset and length, so it must read
				// only data[offset] through data[offset + len - 1]; for a constructed tag that
				// range is the nested list.
				l.handleTag(tag, idx, len, rapdu);

				if (!constructed)
					idx += len;
			}
		}
	}

	/**
	 * All section dumps in ReadCardTask go through here to appendTlvDump.
	 */
	protected void appendSection(String head, byte[] rapdu, StringBuilder s) {
		appendTlvDump(head, rapdu, s);
	}

	/**
	 * Perform a SELECT command against the designated application
	 * 
	 * @param aid
	 *            Application Identifier (binary)
	 * @return byte array R-APDU response
	 */
	protected byte[] transceiveSelect(byte[] aid) throws IOException {
		// ISO 7816 SELECT by name: class 00, instruction A4, P1 04 selects by DF name, and P2 00
		// asks for the first or only occurrence.
		byte[] header = new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00 };
		byte[] c = new byte[header.length + aid.length + 2];
		for (int i = 0; i < header.length; i++) {
			c[i + 0] = header[i];
		}
		// After the header come Lc (the AID length), the AID, and Le 0 asking for the full reply;
		// a 7-byte AID gives 4 + 1 + 7 + 1 = 13 bytes.
		c[header.length + 0] = (byte) aid.length;
		for (int i = 0; i < aid.length; i++) {
			c[(header.length + 1) + i] = aid[i];
		}
		c[(header.length + 1) + aid.length] = (byte) 0;
		// Throws IOException if the tag is lost; isoDep must already be connected.
		return isoDep.transceive(c);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Entries cover one- and two-byte tags; any tag missing here is printed as UNKNOWN in the
		// dump.
		tagNames.put(0x42, "Issuer Identification Number (IIN)");
		tagNames.put(0x4f, "Application Dedicated File (ADF) Name");
		tagNames.put(0x50, "Application Label");
		tagNames.put(0x57, "Track 2 Equivalent Data");
		tagNames.put(0x5a, "Application Primary Account Number (PAN)");
		tagNames.put(0x5f20, "Cardholder Name");
		tagNames.put(0x5f24, "Application Expiration Date");
		tagNames.put(0x5f25, "Application Effective Date");
		tagNames.put(0x5f28, "Issuer Country Code");
		tagNames.put(0x5f2a, "Transaction Currency Code");
		tagNames.put(0x5f2d, "Language Preference");
		tagNames.put(0x5f30, "Service Code");
		tagNames.put(0x5f34,
				"Application Primary Account Number (PAN) Sequence Number");
		tagNames.put(0x5f36, "Transaction Currency Exponent");
		tagNames.put(0x5f50, "Issuer URL");
		tagNames.put(0x5f53, "International Bank Account Number (IBAN)");
		tagNames.put(0x5f54, "Bank Identifier Code (BIC)");
		tagNames.put(0x5f55, "Issuer Country Code (alpha2 format)");
		tagNames.put(0x5f56, "Issuer Country Code (alpha3 format)");
		tagNames.put(0x5f57, "Account Type");
		tagNames.put(0x61, "Application Template");
		tagNames.put(0x6f, "File Control Information (FCI) Template");
		tagNames.put(0x70, "READ RECORD Response Message Template");
		tagNames.put(0x71, "Issuer Script Template 1");
		tagNames.put(0x72, "Issuer Script Template 2");
		tagNames.put(0x73, "Directory Discretionary Template");
		tagNames.put(0x77, "Response Message Template Format 2");
		tagNames.put(0x80, "Response Message Template Format 1");
		tagNames.put(0x81, "Amount, Authorised (Binary)");
		tagNames.put(0x82, "Application Interchange Profile");
		tagNames.put(0x83, "Command Template");
		tagNames.put(0x84, "Dedicated File (DF) Name");
		tagNames.put(0x86, "Issuer Script Command");
		tagNames.put(0x87, "Application Priority Indicator");
		tagNames.put(0x88, "Short File Identifier (SFI)");
		tagNames.put(0x89, "Authorisation Code");
		tagNames.put(0x8a, "Authorisation Response Code");
		tagNames.put(0x8c, "Card Risk Management Data Object List 1 (CDOL1)");
		tagNames.put(0x8d, "Card Risk Management Data Object List 2 (CDOL2)");
		tagNames.put(0x8e, "Cardholder Verification Method (CVM) List");
		tagNames.put(0x8f, "Certification Authority Public Key Index");
		tagNames.put(0x90, "Issuer Public Key Certificate");
		tagNames.put(0x91, "Issuer Authentication Data");
		tagNames.put(0x92, "Issuer Public Key Remainder");
		tagNames.put(0x93, "Signed Static Application Data");
		tagNames.put(0x94, "Application File Locator (AFL)");
		tagNames.put(0x95, "Terminal Verification Results");
		tagNames.put(0x97, "Transaction Certificate Data Object List (TDOL)");
		tagNames.put(0x98, "Transaction Certificate (TC) Hash Value");
		tagNames.put(0x99, "Transaction Personal Identification Number (PIN) Data");
		tagNames.put(0x9a, "Transaction Date");
		tagNames.put(0x9b, "Transaction Status Information");
		tagNames.put(0x9c, "Transaction Type");
		tagNames.put(0x9d, "Directory Definition File (DDF) Name");
		tagNames.put(0x9f01, "Acquirer Identifier");
		tagNames.put(0x9f02, "Amount, Authorised (Numeric)");
		tagNames.put(0x9f03, "Amount, Other (Numeric)");
		tagNames.put(0x9f04, "Amount, Other (Binary)");
		tagNames.put(0x9f05, "Application Discretionary Data");
		tagNames.put(0x9f06, "Application Identifier (AID) - terminal");
		tagNames.put(0x9f07, "Application Usage Control");
		tagNames.put(0x9f08, "Application Version Number");
		tagNames.put(0x9f09, "Application Version Number");
		tagNames.put(0x9f0b, "Cardholder Name Extended");
		tagNames.put(0x9f0d, "Issuer Action Code - Default");
		tagNames.put(0x9f0e, "Issuer Action Code - Denial");
		tagNames.put(0x9f0f, "Issuer Action Code - Online");
		tagNames.put(0x9f10, "Issuer Application Data");
		tagNames.put(0x9f11, "Issuer Code Table Index");
		tagNames.put(0x9f12, "Application Preferred Name");
		tagNames.put(0x9f13,
				"Last Online Application Transaction Counter (ATC) Register");
		tagNames.put(0x9f14, "Lower Consecutive Offline Limit");
		tagNames.put(0x9f15, "Merchant Category Code");
		tagNames.put(0x9f16, "Merchant Identifier");
		tagNames.put(0x9f17, "Personal Identification Number (PIN) Try Counter");
		tagNames.put(0x9f18, "Issuer Script Identifier");
		tagNames.put(0x9f1a, "Terminal Country Code");
		tagNames.put(0x9f1b, "Terminal Floor Limit");
		tagNames.put(0x9f1c, "Terminal Identification");
		tagNames.put(0x9f1d, "Terminal Risk Management Data");
		tagNames.put(0x9f1e, "Interface Device (IFD) Serial Number");
		tagNames.put(0x9f1f, "Track 1 Discretionary Data");
		tagNames.put(0x9f20, "Track 2 Discretionary Data");
		tagNames.put(0x9f21, "Transaction Time");
		tagNames.put(0x9f22, "Certification Authority Public Key Index");
		tagNames.put(0x9f23, "Upper Consecutive Offline Limit");
		tagNames.put(0x9f26, "Application Cryptogram");
		tagNames.put(0x9f27, "Cryptogram Information Data");
		tagNames.put(0x9f2d, "ICC PIN Encipherment Public Key Certificate");
		tagNames.put(0x9f2e, "ICC PIN Encipherment Public Key Exponent");
		tagNames.put(0x9f2f, "ICC PIN Encipherment Public Key Remainder");
		tagNames.put(0x9f32, "Issuer Public Key Exponent");
		tagNames.put(0x9f33, "Terminal Capabilities");
		tagNames.put(0x9f34, "Cardholder Verification Method (CVM) Results");
		tagNames.put(0x9f35, "Terminal Type");
		tagNames.put(0x9f36, "Application Transaction Counter (ATC)");
		tagNames.put(0x9f37, "Unpredictable Number");
		tagNames.put(0x9f38, "Processing Options Data Object List (PDOL)");
		tagNames.put(0x9f39, "Point-of-Service (POS) Entry Mode");
		tagNames.put(0x9f3a, "Amount, Reference Currency");
		tagNames.put(0x9f3b, "Application Reference Currency");
		tagNames.put(0x9f3c, "Transaction Reference Currency Code");
		tagNames.put(0x9f3d, "Transaction Reference Currency Exponent");
		tagNames.put(0x9f40, "Additional Terminal Capabilities");
		tagNames.put(0x9f41, "Transaction Sequence Counter");
		tagNames.put(0x9f42, "Application Currency Code");
		tagNames.put(0x9f43, "Application Reference Currency Exponent");
		tagNames.put(0x9f44, "Application Currency Exponent");
		tagNames.put(0x9f45, "Data Authentication Code");
		tagNames.put(0x9f46, "ICC Public Key Certificate");
		tagNames.put(0x9f47, "ICC Public Key Exponent");
		tagNames.put(0x9f48, "ICC Public Key Remainder");
		tagNames.put(0x9f49,
				"Dynamic Data Authentication Data Object List (DDOL)");
		tagNames.put(0x9f4a, "Static Data Authentication Tag List");
		tagNames.put(0x9f4b, "Signed Dynamic Application Data");
		tagNames.put(0x9f4c, "ICC Dynamic Number");
		tagNames.put(0x9f4d, "Log Entry");
		tagNames.put(0x9f4e, "Merchant Name and Location");
		tagNames.put(0x9f4f, "Log Format");
		tagNames.put(0xa5, "File Control Information (FCI) Proprietary Template");
		tagNames.put(0xbf0c,
				"File Control Information (FCI) Issuer Discretionary Data");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		statusView = (TextView) findViewById(R.id.textView1);
		cardView = (TextView) findViewById(R.id.textViewCC);
		auxView = (TextView) findViewById(R.id.textViewAux);

		// On devices without NFC the adapter is null, pendingIntent then stays unset, and onResume
		// and onPause skip their dispatch calls.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			statusView.setText("NFC Not available");
		} else {
			// The PendingIntent reopens this activity with SINGLE_TOP, so a tag delivered while it
			// is on top arrives in onNewIntent rather than starting a new instance.
			pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
					getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			statusView.setText("Waiting for NFC...");
		}
	}

	/**
	 * Called by the OS when an NFC event occurs; reads the card in an
	 * AsyncTask
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Each delivered intent starts its own ReadCardTask, so card commands run off the UI
		// thread.
		super.onNewIntent(intent);

		new ReadCardTask(this).execute(intent);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch must be turned off before the activity pauses; the null check covers
		// devices without NFC.
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dispatch is re-enabled on each resume with no intent filters and the NfcA tech list, so
		// only NfcA tags are routed here.
		if (nfcAdapter != null) {
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, null,
					techLists);
		}
	}

}
