/*
 * Drives the main menu with the phone's keys: the back key, the volume gauge and sound switch, the
 * high-score table and its clearing, a key sequence gated by a jad attribute, and exit. Each test
 * first starts the game with fresh records, so nothing carries over between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MenuTest
{
	@Test
	public void backReturnsToTheItemLeft() throws Exception
	{
		Phone.start(true);
		Phone.toMainMenu();
		Phone.choose(4);
		Phone.waitFor(4);
		// Item 4 leads to screen 4; the right soft key must return to screen 0 with item 4 still
		// selected.
		Phone.keys(Phone.SOFT_RIGHT);
		Phone.waitFor(0);
		assertEquals(4, Phone.layer().selected);
	}

	@Test
	public void volumeGaugeAndSoundOnOff() throws Exception
	{
		Phone.start(true);
		Phone.toMainMenu();
		Phone.choose(4);
		Phone.waitFor(4);
		// Left on the gauge must lower the volume to 2; after item 4 of screen 10 it reads 0,
		// after item 0 it reads 3.
		Phone.keys(Phone.LEFT);
		assertEquals(2, Platform.getVolume());
		Phone.choose(4);
		Phone.waitFor(10);
		Phone.choose(4);
		Phone.waitFor(4);
		assertEquals(0, Platform.getVolume());
		Phone.choose(4);
		Phone.waitFor(10);
		Phone.choose(0);
		Phone.waitFor(4);
		assertEquals(3, Platform.getVolume());
	}

	@Test
	public void highScoresShowAndClearAfterAsking() throws Exception
	{
		Phone.start(true);
		// A table record whose first int is 900 is planted, then the game restarts with records
		// kept so it reads the table at start.
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		new DataOutputStream(table).writeInt(900);
		table.write(new byte[16]);
		Platform.writeRecord("hs", table.toByteArray());
		Phone.start(false);
		Phone.toMainMenu();
		Stats stats = (Stats) Phone.screen()[11];
		// Completing level 0 leaves progress for the clearing below to remove.
		stats.finishGame(Tuning.target(0));
		Phone.choose(3);
		Phone.waitFor(5);
		Phone.choose(0);
		Phone.waitFor(18);
		assertTrue(scores().startsWith("1. 900 \\n2. 0"));
		Phone.keys(Phone.SOFT_RIGHT);
		Phone.waitFor(5);
		Phone.choose(1);
		Phone.waitFor(6);
		Phone.choose(0);
		Phone.waitFor(5);
		// Both the live Stats and one read again from the record must show the clearing.
		assertEquals(0, stats.getCompletedLevels());
		assertEquals(0, new Stats().getCompletedLevels());
		Phone.choose(0);
		Phone.waitFor(18);
		assertTrue(scores().startsWith("1. 0 "));
	}

	private static String scores() throws Exception
	{
		// The table text is the first text of the layer held third in screen slot 13.
		return ((Layer) ((Object[]) Phone.screen()[13])[2]).texts[0];
	}

	@Test
	public void unlockSequenceOnlyWithItsFeature() throws Exception
	{
		Phone.start(true);
		Phone.toMainMenu();
		// Without the attribute the five keys must leave the full flag off.
		Phone.keys(55, 57, 51, 51, 56);
		assertFalse(DCSweet.full);
		try
		{
			// With the attribute written to the jad and a restart, the same keys set the flag and
			// fill screen slot 7, which empties again within about two seconds.
			Phone.attributes = "Feature-16: on\n";
			Phone.start(false);
			Phone.toMainMenu();
			Phone.keys(55, 57, 51, 51, 56);
			assertTrue(DCSweet.full);
			assertNotNull(Phone.screen()[7]);
			Thread.sleep(2300);
			assertNull(Phone.screen()[7]);
		}
		finally
		{
			// Both values are static, so they are reset for the tests that follow.
			Phone.attributes = "";
			DCSweet.full = false;
		}
	}

	@Test
	public void exitEndsTheGame() throws Exception
	{
		Phone.start(true);
		Phone.toMainMenu();
		// Item 9 leads to screen 1, where item 0 must set the exit request.
		Phone.choose(9);
		Phone.waitFor(1);
		Phone.choose(0);
		assertTrue(GameBase.instance.exitRequested);
	}
}
