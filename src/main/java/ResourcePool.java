import javax.microedition.lcdui.Image;

/* What each group's screens draw, kept while the group is on screen:
 pool 0 splashes, 1 menus, 2 the game, 3 the level map. */
public class ResourcePool
{
	public static Image background;
	private static int stage;

	public static int count(int group)
	{
		return group == 0 ? 0 : 1;
	}

	/* The backgrounds of the menus, the level map and each stage of the game. */
	public static void load(int group, int index, int param)
	{
		background = Platform.getImage(group == 2 ? 65560 + stage : 65536 + group);
		if (group == 2)
		{
			LevelLoader.queue(param);
		}
	}

	public static void release(int group)
	{
		background = null;
	}

	public static void setLevel(int level, int sub)
	{
		stage = Math.min(5, level / Tuning.levelsPerStage);
	}
}
