/*
 * Stand-in for the phone and the start: sets the phone's NFC hardware up
 * (none with -Dnfc=off), starts CardTestActivity, then taps each card file of
 * -Dcard (comma-separated) on it, printing the activity's three views.
 *   mvn -q test -Dtest=TapCard -Dcard=stubs/debit.card
 */
package com.quaberix.CardTest.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.quaberix.CardTest.CardTestActivity;
import com.quaberix.CardTest.R;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardReader.class)
public class TapCard {

	private static final byte[] TAG_ID = { 0x04, 0x5A, 0x21, 0x7C };

	/** Starts CardTestActivity on a phone with NFC hardware, or with none */
	public static ActivityController<CardTestActivity> start(boolean nfc) {
		if (nfc) {
			ShadowNfcAdapter.setNfcHardwareExists(true);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.setSystemFeature(PackageManager.FEATURE_NFC, true);
		}
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		return Robolectric.buildActivity(CardTestActivity.class).setup();
	}

	/**
	 * Puts card (null: none) in the field and, while the activity's
	 * foreground dispatch is on, hands it a tag with the technologies techs
	 * (TagTechnology.ISO_DEP, ...); returns when the read has finished.
	 */
	public static void tap(ActivityController<CardTestActivity> controller,
			EmvCard card, int... techs) {
		ShadowCardReader.inField = card;
		CardTestActivity activity = controller.get();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null || shadowOf(adapter).getEnabledActivity() != activity
				|| shadowOf(adapter).getDisabledActivity() == activity) {
			return;
		}
		Tag tag = Tag.createMockTag(TAG_ID, techs, new Bundle[techs.length], 0);
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, tag));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(CardTestActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void print(CardTestActivity activity) {
		System.out.println("[card] " + text(activity, R.id.textViewCC));
		System.out.println("[aux] " + text(activity, R.id.textViewAux));
		System.out.println("[status] " + text(activity, R.id.textView1));
	}

	@Test
	public void main() throws IOException {
		ActivityController<CardTestActivity> controller = start(!"off"
				.equals(System.getProperty("nfc")));
		print(controller.get());
		for (String file : System.getProperty("card", "").split(",")) {
			if (!file.isEmpty()) {
				System.out.println("== tap " + file);
				tap(controller, EmvCard.load(file), TagTechnology.ISO_DEP);
				print(controller.get());
			}
		}
		controller.pause();
	}
}
