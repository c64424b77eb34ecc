/* A normal round: a number of moves to reach the level's target score. */
public class IntroDialog extends Dialog
{
	public IntroDialog(Object[] game)
	{
		super(game);
	}

	protected boolean over()
	{
		return moves >= Tuning.moves;
	}

	protected String status()
	{
		return Platform.formatText(Platform.getText(81),
			new String[]{"" + (Tuning.moves - moves), "" + Tuning.target(level)});
	}
}
