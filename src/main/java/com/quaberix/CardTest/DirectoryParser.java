/*
 * Turns directory records into application candidates. Each 0x4F element stores an AID, and the
 * next 0x50 label pairs with it into an AppCandidate added to apps, then clears it. A label with
 * no pending AID is ignored, and a second 0x4F before a label replaces the first.
 */
package com.quaberix.CardTest;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

class DirectoryParser implements TlvListener {

	final CardTestActivity activity;

	DirectoryParser(CardTestActivity a) {
		this.activity = a;

		apps = new LinkedList<AppCandidate>();
	}

	public byte[] pendingAid;

	public List<AppCandidate> apps;

	@Override
	public void handleTag(int tag, int offset, int len, byte[] data) {
		if (tag == 0x4f) {
			pendingAid = new byte[len];
			for (int i = 0; i < pendingAid.length; i++) {
				pendingAid[i] = data[offset + i];
			}
		} else if (tag == 0x50 && pendingAid != null) {
			byte[] name = new byte[len];
			for (int i = 0; i < name.length; i++) {
				name[i] = data[offset + i];
			}
			String app = null;
			try {
				app = new String(name, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
			}
			if (app != null) {
				apps.add(new AppCandidate(activity, app, pendingAid));
			}
			pendingAid = null;
		}
	}
}
