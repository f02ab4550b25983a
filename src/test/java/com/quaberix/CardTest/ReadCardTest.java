/*
 * Taps stub EMV cards on a running CardTestActivity and checks its card line, aux line and status
 * log. ShadowCardReader routes IsoDep traffic to the card that TapCard puts in the field. JUnit
 * builds a new instance for each test, so each test gets a fresh activity.
 */
package com.quaberix.CardTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.TagTechnology;

import com.quaberix.CardTest.stubs.EmvCard;
import com.quaberix.CardTest.stubs.ShadowCardReader;
import com.quaberix.CardTest.stubs.TapCard;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardReader.class)
public class ReadCardTest {

	private final ActivityController<CardTestActivity> controller = TapCard
			.start(true);

	private final CardTestActivity activity = controller.get();

	/**
	 * The status view is a log that grows, so only its ending is compared.
	 */
	private void assertViews(String card, String aux, String statusEnd) {
		assertEquals(card, activity.cardView.getText().toString());
		assertEquals(aux, activity.auxView.getText().toString());
		assertTrue(activity.statusView.getText().toString().endsWith(statusEnd));
	}

	@Test
	public void tapShowsMaskedNumberLabelExpiryAndHolder() throws Exception {
		TapCard.tap(controller, EmvCard.load("stubs/debit.card"),
				TagTechnology.ISO_DEP);

		assertViews("476**********010 VISA DEBIT", "EXP 12/28 TEST/CARDHOLDER",
				"App: AMEX failed.\n");
		String dump = activity.statusView.getText().toString();
		// The ID is the fixed tag ID TapCard gives every mock tag. Track 2 appears only masked,
		// and the full PAN is absent both as digits and as a hex dump.
		assertTrue(dump.startsWith("NEW TAG! ID=04 5A 21 7C"));
		assertTrue(dump.contains("[Track 2 Equivalent Data]\n** ** **"));
		assertFalse(dump.contains("4761739001010010"));
		assertFalse(dump.contains("47 61 73 90"));
	}

	@Test
	public void failuresShowWhatWentWrong() {
		/* An application with no records: no number */
		TapCard.tap(controller, EmvCard.parse(Arrays
				.asList("app A0000000031010 6F098407A0000000031010")),
				TagTechnology.ISO_DEP);
		assertViews("No credit card info", "-", "App: AMEX failed.\n");

		// With only NFC_A offered, no IsoDep exists, so the read stops before any APDU reaches a
		// card.
		TapCard.tap(controller, null, TagTechnology.NFC_A);
		assertViews("INCOMPLETE", ":-X", "Can't create tag comm");

		/* The card is gone before connecting */
		TapCard.tap(controller, null, TagTechnology.ISO_DEP);
		assertViews("INCOMPLETE", ":-X", "Can't connect tag comm:Tag was lost.");
	}
}
