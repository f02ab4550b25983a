/*
 * Reads one contactless payment card on a worker thread and shows the outcome. readCard connects
 * through IsoDep and reads a payment directory, when the card answers, to find application
 * identifiers. It then selects each candidate in turn, reads its records into a CardData, and
 * keeps the cards that yielded a PAN. The reply log goes into a ReadResult, which onPostExecute
 * hands to showResult on the UI thread; showResult also dismisses the progress dialog opened in
 * onPreExecute.
 */
package com.quaberix.CardTest;

import android.app.ProgressDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

class ReadCardTask extends AsyncTask<Intent, Void, ReadResult> {

	final CardTestActivity activity;

	ReadCardTask(CardTestActivity a) {
		this.activity = a;
	}

	ProgressDialog progressDialog;

	protected ReadResult readCard(Intent... params) {
		Intent intent = params[0];

		// Starts as a failure; success is set only after every command finished without an
		// IOException.
		ReadResult res = new ReadResult(activity);

		res.success = false;
		res.status = "INCOMPLETE";
		res.message = "INCOMPLETE";

		// The tag and its connection are stored on the activity because transceiveSelect sends
		// through activity.isoDep.
		activity.tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		StringBuilder s = new StringBuilder();

		s.append("NEW TAG! ");
		byte[] id = activity.tag.getId();
		s.append("ID=");
		s.append(HexUtil.toHex(id));
		s.append("\n");

		// IsoDep.get returns null for tags without ISO 14443-4 support, which ends the read with
		// only the log message.
		activity.isoDep = IsoDep.get(activity.tag);

		if (activity.isoDep == null) {
			res.message = s.append("Can't create tag comm").toString();
		} else {

			try {
				activity.isoDep.connect();
			} catch (IOException e) {
				String msg = (e.getMessage() != null) ? e.getMessage() : "-";
				res.message = s.append("Can't connect tag comm:" + msg)
						.toString();
				// A connect failure returns at once, leaving status INCOMPLETE and success false.
				return res;
			}

			try {

				/* Candidate application list */
				LinkedList<AppCandidate> candApps = new LinkedList<AppCandidate>();

				/*
				 * Hard-coded candidate applications; any found in the
				 * directory are tried before these.
				 */

				/*
				 * Query visa
				 */
				byte[] visa_aid = new byte[] { (byte) 0xA0, (byte) 0x00,
						(byte) 0x00, (byte) 0x00, (byte) 0x03,
						(byte) 0x10, (byte) 0x10 };

				/*
				 * Query MasterCard
				 */
				byte[] mastercard_aid = new byte[] { (byte) 0xA0,
						(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x04,
						(byte) 0x10, (byte) 0x10 };

				/*
				 * Query American Express
				 */
				byte[] amex_aid = new byte[] { (byte) 0xA0, (byte) 0x00,
						(byte) 0x00, (byte) 0x00, (byte) 0x25,
						(byte) 0x01 };

				candApps.add(new AppCandidate(activity, "VISA", visa_aid));
				candApps.add(new AppCandidate(activity, "MASTERCARD",
						mastercard_aid));
				candApps.add(new AppCandidate(activity, "AMEX", amex_aid));

				byte[] generic = new byte[] { (byte) 0x31, (byte) 0x50,
						(byte) 0x41, (byte) 0x59, (byte) 0x2e, (byte) 0x53,
						(byte) 0x59, (byte) 0x53, (byte) 0x2e, (byte) 0x44,
						(byte) 0x44, (byte) 0x46, (byte) 0x30, (byte) 0x31 };

				// The directory name is selected first; a 9000 reply means the card lists its
				// applications in records.
				byte[] buf = activity.transceiveSelect(generic);

				if (activity.statusWord(buf) == 0x9000) {

					/* Generic query worked - search for directory entries */

					s.append("Generic query worked.\n");

					activity.appendSection("GENERIC QUERY RESULTS", buf, s);

					// READ RECORD: class 00, instruction B2, P1 the record number, P2 the SFI
					// shifted left three with bit 0x04, and Le 0.
					byte[] r = new byte[] { 0, (byte) 0xb2, 1, (byte) 0x0c, 0 };

					int sfi = 1;
					int count = 0;

					// SFI 1 gives P2 (1 << 3) | 4 = 0x0C.
					r[3] = (byte) ((sfi << 3) | 0x04);
					// P1 takes record numbers 0 through 5; replies other than 9000 are skipped.
					while (count <= 5) {
						r[2] = (byte) ((0xFF & count++));
						buf = activity.isoDep.transceive(r);
						if (activity.statusWord(buf) == 0x9000) {
							activity.appendSection(
									String.format("sfi %d blk %d", sfi, count
											- 1), buf, s);
							DirectoryParser dparser = new DirectoryParser(
									activity);
							activity.parseTlv(buf, dparser);
							Iterator<AppCandidate> i = dparser.apps.iterator();
							while (i.hasNext()) {
								// addFirst puts directory applications ahead of the hard-coded
								// ones, in reverse of the order found.
								candApps.addFirst(i.next());
							}
						}
					}
				} else {
					s.append("Generic query failed - will try hard-coded queries\n");
				}

				/*
				 * Credit card data candidates
				 */
				LinkedList<CardData> cards = new LinkedList<CardData>();

				Iterator<AppCandidate> candIter = candApps.iterator();

				while (candIter.hasNext()) {
					AppCandidate acand = candIter.next();
					// Selecting an application makes the following record reads apply to it.
					byte[] out = activity.transceiveSelect(acand.aid);

					if (activity.statusWord(out) == 0x9000) {

						/*
						 * Append the status and full dump associated with the
						 * directory probe / application select output
						 */

						String str = String.format("APP NAME %s", acand.label);
						activity.appendSection(str, out, s);

						CardData cardDetail = new CardData(activity);
						cardDetail.label = acand.label;

						/* Walk all possible records using SFI for the dir */
						/* Attempt to do this for SFI = 0..3 */
						byte[] r = new byte[] { 0, (byte) 0xb2, 1,
								(byte) 0x0c, 0 };

						int count = 0;
						int sfi = 0;

						/* P2: SFI in the upper bits, 4 = P1 is a record number */
						while (sfi <= 3) {
							r[3] = (byte) ((sfi << 3) | 0x04);
							count = 0;
							while (count <= 5) {
								r[2] = (byte) (count);
								byte[] buf2 = activity.isoDep
										.transceive(r);
								if (activity.statusWord(buf2) == 0x9000) {
									activity.appendSection(String.format(
											"sfi %d blk %d", sfi, count),
											buf2, s);
									activity.parseTlv(buf2, cardDetail);
								}
								count++;
							}

							sfi++;
						}

						// Only candidates whose records gave a PAN, from tag 0x5A or 0x57, are
						// kept; the first one kept is shown.
						if (cardDetail.pan.length() > 0) {
							cards.add(cardDetail);
						}

					} else {
						s.append("App: " + acand.label + " failed.\n");
					}
				}

				if (cards.isEmpty()) {
					res.status = "No credit card info";
				} else {
					res.card = cards.getFirst();
				}

				activity.isoDep.close();
				res.success = true;

			} catch (IOException e) {
				s.append("Error during comms: "
						+ ((e.getMessage() != null) ? e.getMessage() : "-"));

				res.status = "COMMS ERROR";
				try {
					activity.isoDep.close();
				} catch (IOException e2) {
				}
			}
			// The log is returned on both the success and error paths.
			res.message = s.toString();
		}
		return res;
	}

	protected void showResult(ReadResult ret) {

		// Runs on the UI thread after doInBackground; the dialog exists because onPreExecute
		// always runs first.
		progressDialog.dismiss();

		if (ret.success) {
			if (ret.card != null) {
				activity.cardView.setText(String.format("%s %s", ret.card.pan,
						ret.card.label));

				// Expiry shows as MM/YY; a card whose records had no date shows 00/00.
				activity.auxView.setText(String.format("EXP %02d/%02d %s",
						ret.card.expiryMonth, ret.card.expiryYear,
						ret.card.holderName));

			} else {
				activity.cardView.setText(ret.status);
				activity.auxView.setText("-");
			}
		} else {
			activity.cardView.setText(ret.status);
			activity.auxView.setText(":-X");
		}

		activity.statusView.setText(ret.message);
	}

	@Override
	protected ReadResult doInBackground(Intent... params) {

		// Runs on the worker thread, so readCard must not touch views.
		return readCard(params);
	}

	@Override
	protected void onPostExecute(ReadResult result) {
		showResult(result);
	}

	@Override
	protected void onPreExecute() {
		String[] messages = new String[] { "Reticulating splines...",
				"Measuring flux...", "Synergising metrics...",
				"Checking bayesian matrices...", "Meshing magnetic fields...",
				"Thinking out of the box...", "Hold still..." };

		// Math.random() is below 1, so the index stays within 0 to 6.
		progressDialog = ProgressDialog.show(activity,
				"NFC Read in progress",
				messages[(int) (Math.random() * messages.length)]);
	}

}
