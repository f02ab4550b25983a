package com.quaberix.CardTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void withNfcWaitsForATagWhileResumed() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<CardTestActivity> controller = Robolectric
				.buildActivity(CardTestActivity.class).setup();
		CardTestActivity activity = controller.get();
		ShadowNfcAdapter adapter = shadowOf(NfcAdapter
				.getDefaultAdapter(activity));

		assertEquals("Waiting for NFC...", activity.statusView.getText()
				.toString());
		assertSame(activity, adapter.getEnabledActivity());

		controller.pause();
		assertSame(activity, adapter.getDisabledActivity());
	}

	@Test
	public void withoutNfcSaysSo() {
		CardTestActivity activity = Robolectric
				.buildActivity(CardTestActivity.class).setup().get();

		assertEquals("NFC Not available", activity.statusView.getText()
				.toString());
	}
}
