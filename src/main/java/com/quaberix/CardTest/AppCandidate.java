/*
 * Holds one card application's identifier bytes and display label, as a selection candidate.
 */
package com.quaberix.CardTest;

class AppCandidate {

	public AppCandidate(CardTestActivity activity, String label, byte[] aid) {
		super();
		this.activity = activity;
		this.aid = aid;
		this.label = label;
	}

	final CardTestActivity activity;

	public byte[] aid;

	public String label;
}
