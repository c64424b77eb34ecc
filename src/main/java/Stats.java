import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* The level map, and the player's progress kept in the record "progress": the levels completed,
 the best score of each level's normal and timed round, play time and timed time. */
public class Stats
{
	private int completed, playTime, timedTime, level;
	private int[] best;
	private Layer layer;

	public Stats()
	{
		clear();
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("progress")));
			completed = in.readInt();
			playTime = in.readInt();
			timedTime = in.readInt();
			for (int i = 0; i < best.length; i++)
			{
				best[i] = in.readInt();
			}
		}
		catch (Exception e) {}
	}

	private static int levels()
	{
		return 6 * Tuning.levelsPerStage;
	}

	public int getCompletedLevels()
	{
		return completed;
	}

	/* The chosen level, +1000 for a timed round. */
	public int getLevel()
	{
		return level;
	}

	/* The chosen level's place in its stage. */
	public int getSubLevel()
	{
		return level % 1000 % Tuning.levelsPerStage;
	}

	public int getTotalScore()
	{
		int total = 0;
		for (int i = 0; i < best.length; i++)
		{
			total += best[i];
		}
		return total;
	}

	/* Keep the best score of the round's level; a normal round that reaches its target completes it. */
	public void finishGame(int score)
	{
		int l = level % 1000;
		int slot = level >= 1000 ? levels() + l : l;
		best[slot] = Math.max(best[slot], score);
		if (level < 1000 && score >= Tuning.target(l))
		{
			completed = Math.min(levels(), Math.max(completed, l + 1));
		}
		save();
	}

	public int getPlayTime()
	{
		return playTime;
	}

	public void setPlayTime(int time)
	{
		playTime = time;
	}

	public int getTimedTime()
	{
		return timedTime;
	}

	public void setTimedTime(int time)
	{
		timedTime = time;
	}

	/* The map is built again in the language now in use. */
	public void reloadTexts()
	{
		layer = null;
	}

	public void clear()
	{
		completed = 0;
		playTime = 0;
		timedTime = 0;
		best = new int[2 * levels()];
	}

	public void save()
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			out.writeInt(completed);
			out.writeInt(playTime);
			out.writeInt(timedTime);
			for (int i = 0; i < best.length; i++)
			{
				out.writeInt(best[i]);
			}
			Platform.writeRecord("progress", baos.toByteArray());
		}
		catch (Exception e) {}
	}

	/* Step 0 builds the map: a mode choice, then each unlocked level with its best scores;
	 step 1 selects the level played last. */
	public void prepare(int step)
	{
		if (step == 0)
		{
			int unlocked = Math.min(levels(), completed + 1);
			int mode = layer == null ? 0 : layer.gaugeValues[0];
			layer = new Layer();
			layer.setup(0, unlocked + 1, 0);
			layer.setTitle(Platform.getText(70), (Image) null, 1);
			layer.addChoice(0, Platform.getText(71), (Image[]) null,
				new String[]{Platform.getText(72), Platform.getText(73)}, (Image[]) null, 14);
			layer.gaugeValues[0] = mode;
			for (int i = 0; i < unlocked; i++)
			{
				layer.addItem(i + 1, 0, Platform.formatText(Platform.getText(74),
					new String[]{"" + (i + 1), "" + best[i], "" + best[levels() + i]}), (Image[]) null, 13);
			}
			layer.softKeys[0] = 0;
			layer.softKeys[1] = 5;
		}
		else
		{
			layer.fit(Platform.getWidth(), Platform.getHeight(), false);
			layer.select(level % 1000 + 1);
			layer.activate();
		}
	}

	public void paint(Graphics g)
	{
		layer.paint(g);
	}

	public void handleKey(int keycode, int type)
	{
		layer.handleKey(keycode, type);
	}

	/* The command to run: 13 play the selected level, -3 back, -1 none. */
	public int update(int dt)
	{
		int[] action = layer.update(dt);
		if (action == null)
		{
			return -1;
		}
		if (action[0] == 0 && Platform.getAction(action[1]) == 2)
		{
			return -3;
		}
		if (layer.selected == 0 || action[0] == 1 && action[1] != 13)
		{
			return -1;
		}
		level = layer.selected - 1 + 1000 * layer.gaugeValues[0];
		return 13;
	}
}
