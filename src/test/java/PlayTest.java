/*
 * Plays rounds through the phone and checks a round's board rules on Dialog directly. The play
 * helper goes from the main menu through the level map to a round and waits for its board. The
 * line helper scans an 8 by 8 board, stored row by row, for three equal kinds in a row or a
 * column. The remaining tests build boards by hand, so the outcome of each swap is known.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
	/* From the main menu through the level map to a round of level 1. */
	private static Dialog play(boolean timed) throws Exception
	{
		Phone.start(true);
		Phone.toMainMenu();
		Phone.choose(2);
		Phone.waitFor(29);
		if (timed)
		{
			// Up reaches the mode choice, right switches it to timed, and down returns to the
			// first level.
			Phone.keys(Phone.UP, Phone.RIGHT, Phone.DOWN);
		}
		Phone.keys(Phone.FIRE);
		Phone.waitFor(24);
		// The round is held third in screen slot 3; its board appears later, so it is polled.
		Dialog round = (Dialog) ((Object[]) Phone.screen()[3])[2];
		while (round.board == null)
		{
			Thread.sleep(20);
		}
		return round;
	}

	private static boolean line(byte[] b)
	{
		for (int i = 0; i < b.length; i++)
		{
			// i % 8 < 6 keeps three cells in one row and i < 48 keeps i + 16 on the board; for
			// example, i = 5 checks 5, 6, 7 across and 5, 13, 21 down.
			if (i % 8 < 6 && b[i] == b[i + 1] && b[i] == b[i + 2] || i < 48 && b[i] == b[i + 8] && b[i] == b[i + 16])
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void roundPlayedToItsEndScoresAndShowsAsBestScore() throws Exception
	{
		// One move ends the round after the swap below; the value is static, so finally restores
		// it.
		Tuning.moves = 1;
		try
		{
			Dialog round = play(false);
			assertTrue(round instanceof IntroDialog);
			/* Find a swap that makes a line, and make it with the keys. */
			for (int a = 0; a < 64; a++)
			{
				for (int d = 1; d <= 8; d += 7)
				{
					byte[] b = round.board.clone();
					// d is 1 for right and 8 for down; a swap leaving the row or the board is
					// skipped, as a = 7, d = 1 gives 7 + 1 > 7.
					if (a % 8 + d % 8 > 7 || a + d > 63)
					{
						continue;
					}
					byte t = b[a];
					b[a] = b[a + d];
					b[a + d] = t;
					if (line(b))
					{
						// The cursor moves from the top-left by column, then by row; fire picks
						// the cell and the direction key swaps it.
						for (int i = 0; i < a % 8; i++) Phone.keys(Phone.RIGHT);
						for (int i = 0; i < a / 8; i++) Phone.keys(Phone.DOWN);
						Phone.keys(Phone.FIRE, d == 1 ? Phone.RIGHT : Phone.DOWN);
						a = 64;
						break;
					}
				}
			}
			// Screen 25 ends the round; its score must match both the total of best scores and the
			// table's first int.
			Phone.waitFor(25);
			int score = round.getScore();
			assertTrue(score >= 30);
			assertEquals(score, ((Stats) Phone.screen()[11]).getTotalScore());
			assertEquals(score, new java.io.DataInputStream(new java.io.ByteArrayInputStream(
				Platform.loadRecord("hs"))).readInt());
			Phone.keys(Phone.SOFT_RIGHT);
			Phone.waitFor(29);
			Phone.keys(Phone.SOFT_RIGHT);
			Phone.waitFor(0);
			Phone.choose(6);
			Phone.waitFor(19);
			assertEquals("Your best score: " + score, Hud.layer.texts[0]);
		}
		finally
		{
			Tuning.moves = 20;
		}
	}

	@Test
	public void pauseAndResumeKeepTheBoard() throws Exception
	{
		Dialog round = play(true);
		// A timed round is a PauseDialog; the right soft key pauses to screen 2, and fire resumes
		// the same round with the same board.
		assertTrue(round instanceof PauseDialog);
		Phone.keys(Phone.SOFT_RIGHT);
		Phone.waitFor(2);
		byte[] board = round.board.clone();
		Phone.keys(Phone.FIRE);
		Phone.waitFor(24);
		assertSame(round, ((Object[]) Phone.screen()[3])[2]);
		assertArrayEquals(board, round.board);
		// Hiding the game must pause again.
		GameBase.instance.hideNotify();
		Phone.waitFor(2);
	}

	/* A board with no line: kind (column + 2 row) % 5. */
	private static Dialog round()
	{
		EffectKit.init();
		Dialog round = new IntroDialog(new Object[]{null, new int[8], null});
		round.board = new byte[64];
		for (int i = 0; i < 64; i++)
		{
			// Kinds rise by 1 along a row and by 2 down a column, mod 5, so no three in a line
			// match: 0, 1, 2 across and 0, 2, 4 down.
			round.board[i] = (byte) ((i % 8 + 2 * (i / 8)) % 5);
		}
		return round;
	}

	@Test
	public void swapThatMakesNoLineIsUndone()
	{
		Dialog round = round();
		byte[] board = round.board.clone();
		// Cells 0 and 1 swapped make no line, so the swap must fail, the board be restored and no
		// move counted.
		assertFalse(round.swap(0, 1));
		assertArrayEquals(board, round.board);
		assertEquals(0, round.moves);
	}

	@Test
	public void lineClearsWhatStandsAboveFallsAndACascadeScoresAgain()
	{
		Dialog round = round();
		byte[] b = round.board;
		// Kinds 5 and 6 occur nowhere else. The swap puts 5 at 56 under 40 and 48, a column worth
		// 30. The three cells above fall three rows, so 32's kind 6 lands at 56 and 24's at 48.
		// Then 56, 57 and 58 form a row of 6 that scores again after more time.
		b[40] = 5;
		b[48] = 5;
		b[57] = 5;
		b[56] = 6;
		b[58] = 6;
		b[32] = 6;
		byte above = b[24];
		assertTrue(round.swap(56, 57));
		round.update(250);
		assertEquals(30, round.getScore());
		assertEquals(6, b[56]);
		assertEquals(above, b[48]);
		round.update(300);
		assertTrue(round.getScore() >= 90);
	}

	@Test
	public void onlyARoundThatReachesItsTargetCompletesItsLevelAndProgressIsKept() throws Exception
	{
		Phone.start(true);
		Stats stats = new Stats();
		// One point under level 0's target of 600 completes nothing, and the target itself
		// completes it; a new Stats must read both back from the record.
		stats.finishGame(Tuning.target(0) - 1);
		assertEquals(0, stats.getCompletedLevels());
		stats.finishGame(Tuning.target(0));
		assertEquals(1, stats.getCompletedLevels());
		assertEquals(Tuning.target(0), new Stats().getTotalScore());
		assertEquals(1, new Stats().getCompletedLevels());
	}
}
