/* A timed round: as many points as the time allows. */
public class PauseDialog extends Dialog
{
	public PauseDialog(Object[] game)
	{
		super(game);
	}

	protected boolean over()
	{
		return time >= Tuning.seconds * 1000;
	}

	protected String status()
	{
		return Platform.formatText(Platform.getText(82),
			new String[]{"" + Math.max(0, Tuning.seconds - time / 1000)});
	}
}
