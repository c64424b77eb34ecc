/* The numbers of the game. */
public class Tuning
{
	public static int levelsPerStage = 5;

	/* Hints of the loading screen: text id, first level it is shown at. */
	public static int[] hints = {60, 0, 61, 0, 62, 2, 63, 5};

	/* Moves of a normal round, seconds of a timed round. */
	public static int moves = 20;
	public static int seconds = 90;

	public static int kinds(int level)
	{
		return Math.min(7, 5 + level / (2 * levelsPerStage));
	}

	/* The score a normal round must reach to complete its level. */
	public static int target(int level)
	{
		return 600 + 150 * level;
	}
}
