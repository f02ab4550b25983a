/*
 * Carries one card read's outcome from the background task to the display.
 */
package com.quaberix.CardTest;

class ReadResult {

	final CardTestActivity activity;

	ReadResult(CardTestActivity activity) {
		super();

		this.activity = activity;
	}

	public boolean success;

	public CardData card;

	public String status;

	public String message;

}
