/*
 * Checks the activity's card-data rules one at a time: CardData fed single tags, parseTlv
 * reporting each tag to a TlvListener, DirectoryParser collecting applications, and dumpHex
 * formatting. A Robolectric-built activity is passed to the helpers that take it.
 */
package com.quaberix.CardTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static com.quaberix.CardTest.stubs.EmvCard.hex;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest {

	private final CardTestActivity activity = Robolectric
			.buildActivity(CardTestActivity.class).setup().get();

	@Test
	public void cardDataReadsTrack2OrPanWithExpiry() {
		CardData track2 = new CardData(activity);
		// Track 2 holds the PAN digits, then the separator D, then YYMM. So 2812 gives year 28 and
		// month 12, and the PAN keeps its first three and last three digits around ten stars.
		byte[] t2 = hex("4761739001010010D2812201000012345000000F");
		track2.handleTag(0x57, 0, t2.length, t2);
		assertEquals("476**********010", track2.pan);
		assertEquals(12, (int) track2.expiryMonth);
		assertEquals(28, (int) track2.expiryYear);

		CardData pan = new CardData(activity);
		// Tag 5A covers bytes 0-7 and 5F24 covers bytes 8-10, read as YYMMDD, so 250930 gives year
		// 25 and month 9.
		byte[] d = hex("5413330089020011" + "250930");
		pan.handleTag(0x5A, 0, 8, d);
		pan.handleTag(0x5F24, 8, 3, d);
		assertEquals("541**********011", pan.pan);
		assertEquals(9, (int) pan.expiryMonth);
		assertEquals(25, (int) pan.expiryYear);
	}

	@Test
	public void parseTlvReadsTwoByteTagsAndLongLengths() {
		final List<String> seen = new ArrayList<String>();
		// A length byte of 81 means one length byte follows, so 70 has 13 value bytes from offset
		// 3. Nested tags are reported too, offsets point at values, and the trailing 9000 gets no
		// callback.
		activity.parseTlv(hex("70810D9F12810548454C4C4F50024F4B9000"),
				new TlvListener() {
					public void handleTag(int tag, int offset, int len,
							byte[] data) {
						seen.add(String.format("%X@%d+%d", tag, offset, len));
					}
				});
		assertEquals("[70@3+13, 9F12@7+5, 50@14+2]", seen.toString());
	}

	@Test
	public void directoryParserPairsEachAidWithTheLabelAfterIt() {
		DirectoryParser parser = new DirectoryParser(activity);
		// Three 61 entries, but the last holds only a label, so only the two entries with a 4F AID
		// become candidates.
		activity.parseTlv(hex("7020" + "610B4F05A0000000015002414C"
				+ "610B4F05A00000000250024232" + "6104500243339000"), parser);
		assertEquals(2, parser.apps.size());
		AppCandidate first = parser.apps.get(0);
		AppCandidate second = parser.apps.get(1);
		assertEquals("AL", first.label);
		assertArrayEquals(hex("A000000001"), first.aid);
		assertEquals("B2", second.label);
		assertArrayEquals(hex("A000000002"), second.aid);
	}

	@Test
	public void dumpHexShowsAsciiOfEveryByte() {
		assertEquals("56 49 53 41 20 43 41 52 VISA CAR\n"
				+ "44                      D\n",
				activity.dumpHex("VISA CARD".getBytes(), 0, 9, false));
	}
}
