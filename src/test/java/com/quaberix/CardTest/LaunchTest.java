/*
 * Checks how CardTestActivity starts with and without NFC hardware. With NFC, the status waits for
 * a tag and foreground dispatch follows resume and pause. Without it, the status says NFC is
 * unavailable.
 */
package com.quaberix.CardTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;

import com.quaberix.CardTest.stubs.TapCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void withNfcWaitsForATagWhileResumed() {
		ActivityController<CardTestActivity> controller = TapCard.start(true);
		CardTestActivity activity = controller.get();
		ShadowNfcAdapter adapter = shadowOf(NfcAdapter
				.getDefaultAdapter(activity));

		assertEquals("Waiting for NFC...", activity.statusView.getText()
				.toString());
		assertSame(activity, adapter.getEnabledActivity());

		// After the pause, the shadow adapter must record this activity as disabled, which shows
		// dispatch was switched off.
		controller.pause();
		assertSame(activity, adapter.getDisabledActivity());
	}

	@Test
	public void withoutNfcSaysSo() {
		CardTestActivity activity = TapCard.start(false).get();

		assertEquals("NFC Not available", activity.statusView.getText()
				.toString());
	}
}
