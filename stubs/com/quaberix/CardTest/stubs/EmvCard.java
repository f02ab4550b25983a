/*
 * Stand-in for a contactless payment card. It loads a card file and answers
 * each APDU as a card would: SELECT by name and READ RECORD of the selected
 * application. Card file: a line each, hex without spaces; blank lines and
 * lines starting with # are skipped.
 *   app <AID or DF name> <FCI>             an application; the record lines after it are its own
 *   record <SFI> <record number> <data>    one record
 */
package com.quaberix.CardTest.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmvCard {

	private static final byte[] OK = { (byte) 0x90, 0x00 };

	private static final byte[] FILE_NOT_FOUND = { 0x6A, (byte) 0x82 };

	private static final byte[] RECORD_NOT_FOUND = { 0x6A, (byte) 0x83 };

	private static final byte[] INS_NOT_SUPPORTED = { 0x6D, 0x00 };

	private static class Application {
		byte[] name;
		byte[] fci;
		/* (SFI << 8 | record number) to record */
		Map<Integer, byte[]> records = new HashMap<Integer, byte[]>();
	}

	private final List<Application> applications = new ArrayList<Application>();

	private Application selected;

	public static EmvCard load(String path) throws IOException {
		return parse(Files.readAllLines(Paths.get(path)));
	}

	public static EmvCard parse(List<String> lines) {
		EmvCard card = new EmvCard();
		for (String line : lines) {
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#")) {
				continue;
			}
			if (f[0].equals("app") && f.length == 3) {
				Application app = new Application();
				app.name = hex(f[1]);
				app.fci = hex(f[2]);
				card.applications.add(app);
			} else if (f[0].equals("record") && f.length == 4
					&& !card.applications.isEmpty()) {
				card.applications.get(card.applications.size() - 1).records.put(
						Integer.parseInt(f[1], 16) << 8 | Integer.parseInt(f[2], 16),
						hex(f[3]));
			} else {
				throw new IllegalArgumentException("Bad card line: " + line);
			}
		}
		return card;
	}

	public byte[] transceive(byte[] apdu) {
		if (apdu.length >= 5 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4
				&& apdu[2] == 0x04 && apdu[3] == 0x00
				&& apdu.length >= 5 + (apdu[4] & 0xFF)) {
			byte[] name = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
			for (Application app : applications) {
				if (Arrays.equals(app.name, name)) {
					selected = app;
					return answer(app.fci);
				}
			}
			return FILE_NOT_FOUND;
		}
		if (apdu.length >= 4 && apdu[0] == 0x00 && apdu[1] == (byte) 0xB2
				&& (apdu[3] & 0x07) == 0x04) {
			byte[] record = selected == null ? null : selected.records
					.get((apdu[3] & 0xFF) >> 3 << 8 | (apdu[2] & 0xFF));
			return record == null ? RECORD_NOT_FOUND : answer(record);
		}
		// Every other command, GET PROCESSING OPTIONS included, gets 6D00 here, unlike an EMV
		// card, which answers it.
		return INS_NOT_SUPPORTED;
	}

	private static byte[] answer(byte[] data) {
		byte[] r = Arrays.copyOf(data, data.length + 2);
		r[data.length] = OK[0];
		r[data.length + 1] = OK[1];
		return r;
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
