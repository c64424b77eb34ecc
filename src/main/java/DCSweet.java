/*
 * Runs a game shell that loads its assets over several frames and then drives packed menu screens,
 * a game dialog, stats, high scores and an info stage from one shared state array. update first
 * runs six initialization steps, one per frame, and then does one of three things each frame:
 * counts down a fade, switches to a pending id while loading that id's resources in time slices,
 * or polls input and the active layer for the next command. runCommand only records the target id,
 * the history stack and side effects; the switch itself happens in update. paint and handleKey
 * branch on the current id, and loading, initialization and fades take precedence over screen
 * drawing and key handling. Settings, high scores and language are kept in records and reapplied
 * through reset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCSweet extends GameBase
{
	/**
	 * gameState is built during initialization and becomes pendingState when it ends; update
	 * copies pendingState into activeState at the start of a frame, and paint and handleKey read
	 * only activeState. Slots: [0] flags, [1] command-to-target table, [2] record offsets per id,
	 * [3] current normal row, [4] current pair row, [5] history stack, [6] layer ids to build, [7]
	 * raw menu bytes, [8] group per id, [9] saved selection per layer, [10] int variables, [11]
	 * current layer, [12] soft-key links, [13] normal rows, [14] pair rows, [15] layers, [16]
	 * screen array.
	 */
	private Object[] gameState, activeState, pendingState;
	/**
	 * started is true only while the initialization steps run; paint then draws the startup bar
	 * and key and command events are ignored.
	 */
	private boolean loaded, started;
	private int stepCount, stepIndex;
	/**
	 * Progress of the first load after initialization, shown as the second half of the startup
	 * bar; once loading ends it becomes -1 and stays there, so later loads use drawLoading
	 * instead.
	 */
	private int progress;
	/**
	 * Set by loadImages and cleared by reset, so a language change reloads the language-dependent
	 * graphics.
	 */
	private boolean imagesLoaded;
	/**
	 * Ten-slot font descriptors filled by Layer.createFont; they are assigned in step 1 and handed
	 * to initState in step 3.
	 */
	private Object[] fontSmall, fontMed, fontLarge;

	/* Keys that must be pressed to unlock full: 7, 9, 3, 3, 8. */
	private static int[] keyCodes = {55, 57, 51, 51, 56};

	/* If true then full version. */
	public static boolean full = false;
	public static String menuLabel;

	/**
	 * Created empty in initState.
	 */
	public static Vector messages;

	/**
	 * Screen size recorded each time a new game dialog is created in prepareScreen.
	 */
	public static int lastHeight, lastWidth;
	/**
	 * fontSet is the large font and is used by drawLoading to draw the wrapped loading text.
	 */
	public static Object[] fontSet, uiSet;

	/**
	 * Clock values for updateGame: lastTick only advances when a game step actually runs, so short
	 * frames add up.
	 */
	private static long now, lastTick;
	/**
	 * One row per game mode from getMenuItems; column 0 is the mode title shown on the score
	 * table.
	 */
	private static String[][] modeNames;
	/**
	 * highScores[mode][row][field] has six rows: five are shown and saved, and the sixth is room
	 * for the entry pushed out when a new score is inserted.
	 */
	private static int[][][] highScores;
	/**
	 * scoreInfo: [0] mode count, [1] fields per entry, [2] table being shown, [3] which score
	 * layer is active (0 mode list, 1 table, -7 leave), [4] rank of the last inserted score or -1.
	 */
	private static int[] scoreInfo;
	/**
	 * True while a switch is loading resources in slices; handleKey then ignores keys and paint
	 * draws the loading screen.
	 */
	private static boolean loading;
	/**
	 * Start of the first load into group 2, used to keep that loading screen up for at least 3000
	 * ms; any load into another group sets it back to 0.
	 */
	private static long timerStart;
	/**
	 * fadeColor and fadeAlpha are set by paint just before drawFade, which draws them once and
	 * then sets the alpha to zero.
	 */
	public static int fadeColor = 0;
	public static int fadeAlpha = 0;
	/**
	 * One 32x32 ARGB tile (1024 ints), refilled with the fade colour and drawn repeatedly to cover
	 * the screen.
	 */
	private static int[] fadeBuffer;

	/**
	 * Each call runs one initialization step, one fade tick, one loading slice or switch, or one
	 * idle input pass; dt is the frame time in milliseconds.
	 */
	public final void update(int dt)
	{
		if (!loaded)
		{
			/* This initialization logic is spread across different frames
			 in order to display a progress bar. */
			if (!started)
			{
				// The first call only sets up the six steps and returns, so paint can show an
				// empty bar before any work is done.
				stepCount = 6;
				stepIndex = 0;
				started = true;
				return;
			}
			else if (stepIndex < stepCount)
			{
				// One step per frame, then stepIndex advances; paint shows 50 * stepIndex /
				// stepCount percent, so the bar shows 25% once three steps are done.
				switch (stepIndex)
				{
				case 0: /* Init static tables. */
					LevelLoader.init();
					EffectKit.init();
					break;

				case 1: /* Init font sets. */
					try
					{
						Font sm = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
						Font med = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
						Font lg = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

						Image i1 = Platform.getImage(65544);
						Image i2 = Platform.getImage(65542);
						Image i3 = Platform.getImage(65540);

						Object[] fontSmall = new Object[10];
						Layer.createFont(fontSmall, i1,
							Platform.getCharMap(65545), sm, 0xCFB448, -1);
						// The locals shadow the fields, so they must be copied back here; step 3
						// passes the fields to initState.
						this.fontSmall = fontSmall;

						Object[] fontMed = new Object[10];
						Layer.createFont(fontMed, i2,
							Platform.getCharMap(65543), med, 0xFFFFFF, 0);
						this.fontMed = fontMed;

						Object[] fontLarge = new Object[10];
						Layer.createFont(fontLarge, i3,
							Platform.getCharMap(65541), lg, 0xFFFF00, 0);
						this.fontLarge = fontLarge;

						/* Set global font set. */
						Layer.defaultFont = fontLarge;
						Layer.titleFont = fontSmall;
						Layer.itemFont = fontLarge;
					}
					catch (IOException ioe)
					{}
					break;

				case 2: /* Load frame sets and measure them. */
				{
					// Each id list becomes a set of short frame data wrapped by a LevelLoader.
					short[][] frames = LevelLoader.loadFrames(new int[]
							{589925, 589929, 589927}, false);
					short[][] framesAlt = LevelLoader.loadFrames(new int[]
							{589930, 589934, 589932}, false);

					LevelLoader frameSet = new LevelLoader(frames, true);
					LevelLoader frameSetAlt = new LevelLoader(framesAlt, true);

					Layer.frameSet = frameSet;
					Layer.frameSetAlt = frameSetAlt;

					Layer.frameHeight = 0;
					// The shared frame height is the largest bounds[3] over all frames, each read
					// after select, plus 2; three frames with bounds[3] of 10, 14 and 12 give 16.
					for (int i = 0; i < frameSet.frames.length; i++)
					{
						frameSet.select(i, -1, true);
						Layer.frameHeight =
							Math.max(Layer.frameHeight, frameSet.bounds[3] + 2);
					}

					Layer.frameHeightAlt = 0;
					for (int i = 0; i < frameSetAlt.frames.length; i++)
					{
						frameSetAlt.select(i, -1, true);
						Layer.frameHeightAlt =
							Math.max(Layer.frameHeightAlt, frameSetAlt.bounds[3] + 2);
					}

					short[][] arrowFrames = LevelLoader.loadFrames(new int[]
						{589935, 589937}, false);
					short[][] arrowFramesAlt = LevelLoader.loadFrames(new int[]
						{589939, 589941}, false);

					LevelLoader arrowSet = new LevelLoader(arrowFrames, true);
					LevelLoader arrowSetAlt = new LevelLoader(arrowFramesAlt, true);

					// Arrow widths take the largest bounds[2] plus 2 in the same way, one width
					// for each arrow set.
					Layer.arrowWidth = 0;
					Layer.arrowWidthAlt = 0;
					for (int i = 0; i < arrowSet.frames.length; i++)
					{
						arrowSet.select(i, -1, true);
						Layer.arrowWidth =
							Math.max(Layer.arrowWidth, arrowSet.bounds[2] + 2);
					}

					for (int i = 0; i < arrowSetAlt.frames.length; i++)
					{
						arrowSetAlt.select(i, -1, true);
						Layer.arrowWidthAlt =
							Math.max(Layer.arrowWidthAlt, arrowSetAlt.bounds[2] + 2);
					}

					Layer.arrowSet = arrowSet;
					Layer.arrowSetAlt = arrowSetAlt;
				}
				break;

				case 3: /* Load menu, save data and initialize main state. */
				{
					// state holds the menu machine, screen holds per-screen data; both have 17
					// slots and are indexed only by number.
					Object[] state = new Object[17];
					Object[] screen = new Object[17];
					initState(screen, this, fontLarge, fontSmall, fontMed);

					// vars[0] (current id) and vars[1] (pending id) start at -1, vars[12] = -1
					// means no fade-out is running, and vars[13] = 0 means no fade-in.
					state[0] = new boolean[4];
					state[10] = new int[14];
					((int[]) state[10])[0] = -1;
					((int[]) state[10])[1] = -1;
					((int[]) state[10])[12] = -1;
					((int[]) state[10])[13] = 0;
					((boolean[]) state[0])[3] = false;
					state[16] = screen;

					/* Read main menu data. */
					byte[] md = Platform.readResource(65554);
					// Menu data layout: byte 0 is the number of commands, byte 1 is skipped, then
					// one big-endian short per command (its target id), then one skipped byte, the
					// layer, normal-row and pair-row counts, one group byte per id, one record
					// offset short per id, and finally the first id to show.
					state[7] = md;

					// With md[0] = 3 the command table is read from bytes 2 to 7 and offset ends
					// at 8.
					int count = md[0] & 0xff;
					int offset = 2;
					state[1] = new short[count];
					for (int i = 0; i < count; i++)
					{
						((short[]) state[1])[i]
							= (short) ((md[offset++] & 0xff) << 8 | md[offset++] & 0xff);
					}

					offset++;
					// Ids are numbered in three ranges: layers from 0, normal rows from vars[3],
					// pair rows from vars[5]; with 30 layers, 5 normal rows and 6 pairs, ids 30 to
					// 34 are normal rows and 35 to 40 are pairs.
					int layerCount = md[offset++] & 0xff;
					((int[]) state[10])[2] = layerCount;
					((int[]) state[10])[3] = ((int[]) state[10])[2];
					int listCount = md[offset++] & 0xff;
					((int[]) state[10])[4] = listCount;
					((int[]) state[10])[5] = ((int[]) state[10])[3] + ((int[]) state[10])[4];
					int pairCount = md[offset++] & 0xff;

					int total = ((int[]) state[10])[2] + ((int[]) state[10])[4] + pairCount;

					// Group byte per id; ids sharing a group share loaded resources, and -1 means
					// the id has no group.
					state[8] = new byte[total];
					for (int i = 0; i < total; i++)
						((byte[]) state[8])[i] = md[offset++];

					// Offset in md of each id's record, used by buildLayer, readNormalRow and
					// readPairRow.
					state[2] = new short[total];
					for (int i = 0; i < total; i++)
					{
						((short[]) state[2])[i]
							= (short) ((md[offset++] & 0xff) << 8 | md[offset++] & 0xff);
					}

					/* First command to run. */
					((int[]) state[10])[1] = md[offset] & 0xff;

					state[15] = new Layer[((int[]) state[10])[2]];
					state[12] = new short[((int[]) state[10])[2]][];
					state[13] = new short[((int[]) state[10])[4]][];
					state[14] = new short[pairCount][];
					state[9] = new byte[((int[]) state[10])[2]];

					// Row records are parsed eagerly here, while layers are built only when their
					// id is loaded during a switch.
					int id = ((int[]) state[10])[2];
					for (int i = 0; i < ((int[]) state[10])[4]; i++)
					{
						readNormalRow(state, id);
						id++;
					}

					for (int i = 0; i < pairCount; i++)
					{
						readPairRow(state, id);
						id++;
					}

					// History stack of ids that were left going forward, one slot per id; vars[6]
					// is its depth.
					state[5] = new short[((int[]) state[10])[2] + pairCount + ((int[]) state[10])[4]];
					((int[]) state[10])[6] = 0;
					((boolean[]) state[0])[1] = false;

					fadeBuffer = new int[1024];
					gameState = state;
				}
				break;

				case 4: /* Load images. */
					loadImages();
					break;

				case 5: /* Generate initial levels. */
					// pendingCount is read again on each pass while processNext runs.
					for (int i = 0; i < LevelLoader.pendingCount(); i++)
						LevelLoader.processNext();
					break;

				default:
					break;
				}

				/* Proceed to next frame. */
				stepIndex++;
				return;
			}

			// After the last step, started is cleared so paint stops drawing the startup bar, and
			// the new state is handed over to be picked up next frame.
			loaded = true;
			started = false;
			pendingState = gameState;

			// Restarts the base clock and lastTick after the long initialization frames.
			resetTimer();
			return;
		}

		// The state swap happens only here, at the start of an update.
		if (pendingState != activeState)
		{
			activeState = pendingState;
		}

		if (activeState != null)
		{
			Object[] state = activeState;
			int[] vars = (int[]) state[10];
			boolean[] flags = (boolean[]) state[0];

			// A running fade-out blocks everything else; 250 ms at dt 40 ends on the seventh
			// frame, and vars[12] then stays 0 instead of -1, which lets the pending switch go
			// ahead on the next frame.
			if (vars[12] > 0)
			{
				/* Fading out. */
				vars[12] -= dt;
				vars[12] = Math.max(vars[12], 0);
			}
			else if (vars[13] > 0)
			{
				/* Fading in. */
				vars[13] -= dt;
				vars[13] = Math.max(vars[13], 0);
			}
			else if (vars[1] != -1)
			{
				// For the listed current ids the first attempt sets a 250 ms fade-out instead of
				// switching; the switch runs once that countdown reaches 0, or at once when a load
				// is already under way.
				int cmd = vars[0];
				if (vars[12] != -1 || loading
					|| (cmd != 29 && cmd != 30 && cmd != 24 && cmd != 40
						&& cmd != 39 && cmd != 38 && cmd != 17))
				{
					// The loop ends by breaking out either to let a frame pass during loading or
					// once no pending id remains; a conditional id sets a new pending id, so
					// conditional chains resolve within one frame.
					while (true)
					{
						if (vars[1] == -1)
						{
							resetTimer();
							break;
						}

						byte[] groups = (byte[]) state[8];
						Object[] screen = (Object[]) state[16];

						if (!loading)
						{
							// Groups of the previous and the next id decide what resources are
							// released and what must be loaded.
							byte oldGroup = vars[0] != -1 ? groups[vars[0]] : -1;
							byte newGroup = groups[vars[1]];

							/* Release what the previous command used. */
							if (vars[0] != -1)
							{
								if (oldGroup != -1)
								{
									// Resources are kept when the group stays the same or the pair
									// (0, then 1) applies; otherwise the group's pool is released
									// and every built layer of that group is disposed, scanning
									// ids from last to first.
									if (oldGroup != newGroup && !isPair(oldGroup, newGroup))
									{
										releaseGroup(screen, oldGroup);
										int i = groups.length;
										while (--i >= 0)
										{
											if (groups[i] == oldGroup && isLayerItem(state, i))
											{
												releaseLayer(state, i);
											}
										}
									}
								}
								else if (isLayerItem(state, vars[0]))
								{
									releaseLayer(state, vars[0]);
								}
								// The current layer and rows are cleared here and set again for
								// the new id after loading.
								state[11] = null;
								state[3] = null;
								state[4] = null;
								Platform.freeMemory();
							}

							/* Count the loading steps of the next command. */
							vars[9] = 0;
							Layer[] layers = (Layer[]) state[15];
							// Entering a new group lists every unbuilt layer in it; going from
							// group 1 back to group 0 skips reloading group 0, whose resources
							// were kept when it was left for group 1.
							if (newGroup != -1 && newGroup != oldGroup)
							{
								if (!isPair(newGroup, oldGroup))
								{
									vars[9] = groupSize(screen, newGroup);
								}
								int count = 0;
								for (int i = 0; i < groups.length; i++)
								{
									if (groups[i] == newGroup && isLayerItem(state, i) && layers[i] == null)
									{
										count++;
									}
								}
								state[6] = new short[count];
								count = 0;
								for (int i = 0; i < groups.length; i++)
								{
									if (groups[i] == newGroup && isLayerItem(state, i) && layers[i] == null)
									{
										((short[]) state[6])[count++] = (short) i;
									}
								}
							}
							else
							{
								int next = vars[1];
								if (isLayerItem(state, next) && layers[next] == null)
								{
									state[6] = new short[]{(short) next};
								}
								else
								{
									state[6] = new short[0];
								}
							}

							// Extra steps are the number of prepareScreen calls for the target,
							// which receive step numbers 0 to extra - 1; target 29 gets two.
							int extra;
							switch (vars[1])
							{
							case 18:
							case 19:
							case 20:
							case 21:
							case 23:
							case 24:
							case 25:
								extra = 1;
								break;
							case 29:
								extra = 2;
								break;
							default:
								extra = 0;
								break;
							}
							vars[10] = extra;
							vars[7] = vars[9] + vars[10] + ((short[]) state[6]).length;
							vars[11] = 0;

							// With work to do, music is stopped and slicing begins on the next
							// frame; with none, the switch below runs right away in this pass.
							if (vars[7] > 0)
							{
								resetMusic(screen, true);
								vars[8] = 0;
								loading = true;
								if (groups[vars[1]] == 2)
								{
									if (timerStart == 0L)
									{
										timerStart = System.currentTimeMillis();
									}
								}
								else
								{
									timerStart = 0L;
								}
								// flags[2] marks the second loading phase, in which pending levels
								// are generated; it starts off.
								flags[2] = false;
								Platform.freeMemory();
								break;
							}
						}
						else
						{
							// For group 2 the loading screen stays until 3000 ms after timerStart
							// even when the steps are done; for other groups timerStart is 0, so
							// only the step count matters.
							if (vars[8] < vars[7]
								|| System.currentTimeMillis() - timerStart < 3000L)
							{
								/* Time slicing. */
								long start = System.currentTimeMillis();
								if (vars[8] < vars[7])
								{
									int elapsed;
									do
									{
										if (flags[2])
										{
											LevelLoader.processNext();
										}
										else if (vars[8] < vars[9])
										{
											loadGroupItem(screen, groups[vars[1]], vars[8]);
										}
										else if (vars[8] < vars[10] + vars[9])
										{
											prepareScreen(screen, vars[1], vars[8] - vars[9]);
										}
										else
										{
											buildLayer(state,
												((short[]) state[6])[vars[8] - vars[9] - vars[10]]);
										}
										vars[8]++;
										elapsed = (int) (System.currentTimeMillis() - start);
									} while (vars[8] < vars[7] && elapsed < 50);
								}
								break;
							}

							// After the regular steps, any levels still pending in LevelLoader
							// become a second pass with its own count, so the percentage starts
							// again from 0.
							if (!flags[2])
							{
								vars[7] = LevelLoader.pendingCount();
								if (vars[7] > 0)
								{
									vars[8] = 0;
									flags[2] = true;
									break;
								}
							}

							// resetMusic with false leaves the music as it is; the music of the
							// new id is chosen after the switch.
							resetMusic(screen, false);
							loading = false;
							resetTimer();
						}

						/* Switch to the next command. */
						int prev = vars[0];
						vars[0] = vars[1];
						vars[1] = -1;

						/* Trim the history back to this command if it was visited before. */
						int depth = vars[6];
						while (--depth >= 0)
						{
							if (((short[]) state[5])[depth] == vars[0])
							{
								vars[6] = depth;
								break;
							}
						}

						int current = vars[0];
						if (current == 29 || current == 30 || current == 24 || current == 40
							|| current == 39 || current == 38)
						{
							// These ids get a 250 ms fade-in once the switch is done.
							flags[3] = true;
						}

						if (Layer.cursor != null)
						{
							Layer.cursor.reset();
						}

						// Layer ids select item 0 when reached going forward (flags[0]) and
						// otherwise get back their saved selection; applyLayer phase 2 loads the
						// volume into gauges before activation.
						if (current < vars[2])
						{
							state[11] = ((Layer[]) state[15])[current];
							if (flags[0])
							{
								((Layer) state[11]).select(0);
							}
							else
							{
								((Layer) state[11]).select(((byte[]) state[9])[vars[0]] & 0xff);
							}
							applyLayer(screen, current, (Layer) state[11], 2);
							((Layer) state[11]).activate();
							applyLayer(screen, current, (Layer) state[11], 3);
							// flags[1] tells runCommand whether the current id is pushed onto the
							// history stack when it is left going forward.
							flags[1] = isKeptInHistory(current);
						}
						else if (current < vars[2] + vars[4])
						{
							// Normal rows are read again if their slot is empty; runCommand -2
							// runs the first entry of this row.
							if (((short[][]) state[13])[current - vars[3]] == null)
							{
								readNormalRow(state, current);
							}
							state[3] = ((short[][]) state[13])[current - vars[3]];
							flags[1] = isKeptInHistory(current);
						}
						else
						{
							if (((short[][]) state[14])[current - vars[5]] == null)
							{
								readPairRow(state, current);
							}
							state[4] = ((short[][]) state[14])[current - vars[5]];
							// Pair rows never enter the history, so going back skips conditional
							// ids.
							flags[1] = false;
						}

						Layer layer = (Layer) state[11];
						switch (current)
						{
						case 0:
							if (prev != 4 && prev != 20)
								break;
							// Settings are saved when the first menu is reached from id 4 or 20.
							saveSettings(screen);
							break;
						case 17:
							((int[]) screen[5])[0] = 5000;
							break;
						default:
							break;
						}

						boolean[] screenFlags = (boolean[]) screen[0];
						// screenFlags[1] is set by pollInput after a link was opened, so the music
						// is left unchanged for one switch.
						if (screenFlags[1])
						{
							screenFlags[1] = false;
						}
						else
						{
							/* Pick the music of the new screen. */
							int music = -1;
							switch (current)
							{
							case 0:
							case 1:
							case 2:
							case 3:
							case 5:
							case 13:
							case 14:
							case 17:
							case 18:
								music = 65546;
								break;

							case 24:
								if (((Object[]) screen[3])[2] instanceof IntroDialog)
								{
									music = 65550;
									break;
								}
								if (isTimedRound((Object[]) screen[3]))
								{
									music = 65551;
								}
								break;

							case 29:
								music = 65548;
								break;

							case 30:
								music = 65547;
								break;

							default:
								music = -1;
								break;
							}

							// Music keeps playing when the new id uses the same track, and stops
							// for ids without one; screen[5][2] remembers the current track.
							if (music == -1)
							{
								Platform.stopSound();
							}
							else if (music != ((int[]) screen[5])[2])
							{
								Platform.playSound(music, -1);
							}
							((int[]) screen[5])[2] = music;
						}

						// screen[6] lets runCommand read gauge values of the shown layer for the
						// volume commands.
						screen[6] = layer;
						((int[]) screen[5])[1] = current;

						// A pair row runs its first command when the condition holds and its
						// second otherwise; runCommand maps it through the command table into
						// vars[1], and the loop switches again. For id 31 the first command runs
						// while no language has been chosen.
						if (state[4] != null)
						{
							/* Conditional command: run the first or the second target. */
							boolean condition;
							switch (vars[0])
							{
							case 31:
								condition = ((int[]) screen[5])[3] == -1;
								break;
							case 32:
								condition = ((Screen) screen[16]).check(2);
								break;
							case 33:
								condition = true;
								break;
							case 34:
								condition = selectScoreTable((Object[]) screen[13], 2);
								break;
							case 35:
								condition = ((Screen) screen[16]).check(3);
								break;
							case 36:
								condition = ((Screen) screen[16]).check(5);
								break;
							default:
								condition = false;
								break;
							}

							if (condition)
							{
								runCommand(state, ((short[]) state[4])[0]);
							}
							else
							{
								runCommand(state, ((short[]) state[4])[1]);
							}
						}
					}

					// vars[12] goes back to -1 so the next switch from a listed id fades out
					// again; vars[13] starts a 250 ms fade-in or is set to -1.
					vars[12] = -1;
					if (flags[3])
					{
						vars[13] = 250;
						flags[3] = false;
					}
					else
					{
						vars[13] = -1;
					}
				}
				else
				{
					/* Fade out before switching. */
					vars[12] = 250;
				}
			}
			else
			{
				// pollInput returns -1 for nothing, -2 for the first entry of the current row, -3
				// for back, or a command index.
				runCommand(state, pollInput((Object[]) state[16], vars[0], dt));

				if (state[11] != null)
				{
					// action[0] == 1 is an item link and runs directly; action[0] == 0 is a
					// soft-key event, matched against the layer's (event, command) pairs.
					int[] action = ((Layer) state[11]).update(dt);
					((byte[]) state[9])[vars[0]] = (byte) ((Layer) state[11]).selected;

					if (action != null)
					{
						if (action[0] == 1)
						{
							/* Action listener. */
							runCommand(state, action[1]);
						}
						else if (action[0] == 0)
						{
							boolean flag = false;
							/* Handle soft key links of the layer. */
							short[] links = ((short[][]) state[12])[vars[0]];
							if (links != null)
							{
								for (int i = 0; i < links.length; )
								{
									short event = links[i++];
									short command = links[i++];
									if (event == action[1])
									{
										runCommand(state, command);
										flag = true;
									}
								}
							}

							if (!flag)
							{
								// An unmatched soft-key event whose platform action is 2 goes back
								// in history.
								if (Platform.getAction(action[1]) == 2)
								{
									runCommand(state, -3);
								}
							}
						}
					}
				}
			}

			if (progress != -1)
			{
				// Integer percent of the current load, e.g. 3 of 9 steps gives 33; it becomes -1
				// when no load is running.
				progress = loading ? vars[8] * 100 / vars[7] : -1;
			}
		}
	}

	/**
	 * Resource records are 10 bytes each: slot byte, 4-byte text id, 4-byte image id and type
	 * byte; a count of 3 reads bytes 1 to 30.
	 */
	private void loadImages()
	{
		/* Only load images once. */
		if (imagesLoaded) return;

		byte[] data = Platform.readResource(720939);
		int offset = 1;

		for (int i = data[0]; i > 0; i--)
		{
			byte slot = data[offset++];

			int textId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
				| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;

			int imageId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
				| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;

			byte type = data[offset++];

			Image image = null;
			// An image id of -1 registers the slot without an image; otherwise LevelLoader is
			// tried first and Platform.getImage is used when it returns null.
			if (imageId != -1 && (image = LevelLoader.loadImage(imageId, 0, 65536)) == null)
			{
				image = Platform.getImage(imageId);
			}

			Platform.registerGraphic(slot, textId, image, type);
		}

		imagesLoaded = true;
	}

	public final void paint(Graphics g)
	{
		// During initialization the bar covers 0 to 50%, the last step showing 50 * 5 / 6 = 41.
		if (started)
		{
			drawProgressBar(g, 50 * stepIndex / stepCount);
			return;
		}

		if (activeState != null)
		{
			// The first load fills the second half of the bar: progress 60 shows 80%.
			if (progress != -1)
			{
				drawProgressBar(g, 50 + progress / 2);
				return;
			}

			Object[] state = activeState;
			try
			{
				int[] vars = (int[]) state[10];
				if (loading)
				{
					System.gc();
					// In the level generation phase the loading screen shows a full bar.
					if (((boolean[]) state[0])[2])
					{
						drawLoading((Object[]) state[16], g, 100,
							((byte[]) state[8])[vars[1]]);
						return;
					}
					int percent = vars[8] * 100 / vars[7];
					// The loading bar stays empty for targets 37, 38 and 39.
					if (vars[1] == 38 || vars[1] == 39 || vars[1] == 37)
						percent = 0;
					drawLoading((Object[]) state[16], g, percent, ((byte[]) state[8])[vars[1]]);
					return;
				}

				Object[] screen = (Object[]) state[16];
				switch (vars[0])
				{
				case 16:
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
					g.drawImage((Image) screen[14], Platform.getWidth() >> 1,
						Platform.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
					break;

				case 17:
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
					g.drawImage((Image) screen[15], Platform.getWidth() >> 1,
						Platform.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
					break;

				case 18:
				case 25:
				{
					Object[] scores = (Object[]) screen[13];
					if (scores[2] != null)
					{
						((Layer) scores[2]).paintAt(g, 0, 0);
					}
					break;
				}

				case 19:
					Hud.paint(g);
					break;

				case 20:
					if (Stage.page < 0)
					{
						if (Stage.page == -1) Stage.failLayer.paintAt(g, 0, 0);
						if (Stage.page == -2) Stage.noLinkLayer.paintAt(g, 0, 0);
						break;
					}
					if (Stage.current != null)
					{
						int off = 0; // x offset
						// With several pages the page is shifted right by the arrow width plus 5
						// pixels to leave room for the left arrow.
						if (Stage.pageCount > 1)
						{
							off = Stage.rightArrow.getWidth() + 5;
						}

						Stage.current.paintAt(g, off, 0);

						if (Stage.page > -1 && Stage.pageCount > 1)
						{
							/* Animate arrows to show that pages can be switched. */
							int m = Stage.ticks / 120 % 5;
							g.drawImage(Stage.leftArrow, 5 - m, Platform.getHeight() / 2,
								Graphics.LEFT | Graphics.VCENTER);
							g.drawImage(Stage.rightArrow,
								Platform.getWidth() - 5 + m, Platform.getHeight() / 2,
								Graphics.RIGHT | Graphics.VCENTER);
						}
					}
					break;

				case 21:
				case 22:
				case 23:
				case 26:
				case 27:
				{
					Screen profile = (Screen) screen[16];
					if (profile.enabled && !profile.hidden && profile.layer != null)
					{
						profile.layer.paintAt(g, 0, 0);
					}
					break;
				}

				case 24:
				{
					Object[] game = (Object[]) screen[3];
					if (game[2] != null)
					{
						((Dialog) game[2]).paint(g);
					}
					break;
				}

				case 29:
					((Stats) screen[11]).paint(g);
					break;

				default:
					break;
				}

				// The current layer is drawn over a full white background, and on id 0 the unlock
				// message layer is drawn on top of it.
				if (state[11] != null && vars[0] != -1)
				{
					Layer layer = (Layer) state[11];
					int cmd = vars[0];
					if (isBoxLayout(layer))
					{
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
					}
					else
					{
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());
					}
					layer.paint(g);
					if (cmd == 0 && screen[7] != null)
					{
						((Layer) screen[7]).paint(g);
					}
				}

				if (vars[12] >= 0 || vars[13] > 0)
				{
					fadeColor = 0x030303;
					if (vars[12] >= 0)
					{
						// The fade-out alpha rises as vars[12] falls: 100 ms left gives 255 * 150
						// / 250 = 153, and 0 ms left gives full cover on the frame just before the
						// switch. The fade-in alpha falls: 50 ms left gives 51.
						fadeAlpha = 255 * (250 - vars[12]) / 250;
					}
					else
					{
						fadeAlpha = 255 * vars[13] / 250;
					}
				}

				// drawFade sets the alpha back to zero after drawing, so the fade is drawn only on
				// frames where it is set here.
				drawFade(g);
				return;
			}
			catch (Exception e)
			{
				// Any exception while painting drops only this frame.
				return;
			}
		}
	}

	/**
	 * Keys go first to the current layer and then to the handler of the current id; keys are
	 * ignored during initialization, loading and fades.
	 */
	public final void handleKey(int keycode, int type)
	{
		if (loading)
		{
			return;
		}

		if (started)
		{
			return;
		}

		if (activeState != null)
		{
			Object[] state = activeState;
			int[] vars = (int[]) state[10];

			if (!loading)
			{
				if (vars[12] >= 0 || vars[13] > 0)
				{
					return;
				}

				if (state[11] != null)
				{
					((Layer) state[11]).handleKey(keycode, type);
				}

				if (state[16] != null)
				{
					Object[] screen = (Object[]) state[16];
					int cmd = vars[0];
					int key = Platform.toKeyCode(keycode);
					// Confirm means pressing key 5 (type 0) or a type 3 event whose platform
					// action is 0.
					boolean confirm = type == 0 && key == KEY_NUM5
						|| type == 3 && Platform.getAction(keycode) == 0;

					switch (cmd)
					{
					case 0:
						// Only when the platform reports feature 16 are the last keys kept in a
						// five-slot ring written at info[4] % 5.
						if (type == 0 && Platform.getFeature(16) != null)
						{
							/* Record typed keys and compare them to the unlock sequence. */
							if (screen[4] == null)
							{
								screen[4] = new int[keyCodes.length];
							}
							int[] typed = (int[]) screen[4];
							int[] info = (int[]) screen[5];
							typed[info[4] % keyCodes.length] = key;

							boolean mismatch = false;
							for (int i = 0; i < keyCodes.length && !mismatch; i++)
							{
								// Reading from (info[4] + 1) % 5 goes from oldest to newest, so
								// only the last five keys in order can match; at the fifth press
								// info[4] is 4 and slots 0 to 4 are compared.
								if (typed[(info[4] + i + 1) % keyCodes.length] != keyCodes[i])
								{
									mismatch = true;
								}
							}

							if (!mismatch)
							{
								/* Full version unlocked. Show message. */
								full = true;
								// The message box is three quarters of the screen, less soft keys,
								// and centred: on 176x208 with 20-pixel soft keys it is 132x136 at
								// (22, 36). info[5] shows it for 2000 ms.
								int w = Platform.getWidth() - (Platform.getWidth() >> 2);
								int h = Platform.getHeight() - (Platform.getHeight() >> 2)
									- Platform.getSoftKeyHeight();
								int x = (Platform.getWidth() - w) >> 1;
								int y = (Platform.getHeight() - h) >> 1;
								info[5] = 2000;
								screen[7] = new Layer();
								((Layer) screen[7]).setup(1, 1, 3);
								((Layer) screen[7]).addItem(0, 1, Platform.getText(17), (Image[]) null, -1);
								((Layer) screen[7]).softKeys[0] = 1;
								((Layer) screen[7]).setStyle(4);
								((Layer) screen[7]).setBounds(x, y, w, h);
							}
							info[4]++;
						}
						break;

					case 8:
						if (type == 0 && (key == KEY_NUM2 || key == KEY_NUM8))
						{
							// The layer has already moved its selection on keys 2 and 8, so the
							// newly selected language is previewed.
							int index = ((Layer) screen[8]).selected;
							Platform.previewLanguage(Platform.getLanguages()[index][1]);
							return;
						}
						break;

					case 16:
					case 17:
						if (confirm)
						{
							/* Skip the splash. */
							((int[]) screen[5])[0] = 0;
							return;
						}
						break;

					case 18:
					case 25:
					{
						Object[] scores = (Object[]) screen[13];
						if (scores[2] != null)
						{
							((Layer) scores[2]).handleKey(keycode, type);
						}
						return;
					}

					case 19:
						Hud.handleKey(keycode, type);
						return;

					case 20:
						if (Stage.current != null)
						{
							if (Stage.pageLayers != null)
							{
								int pressed = 0;
								if (type == 0)
								{
									pressed = Platform.toKeyCode(keycode);
								}
								if (Stage.page >= 0)
								{
									// Keys 4 and 6 change the target page with wraparound;
									// pollInput makes it the shown page on its next call.
									if (pressed == KEY_NUM4)
									{
										if (--Stage.targetPage < 0)
										{
											Stage.targetPage = Stage.pageLayers.length - 1;
										}
									}
									else if (pressed == KEY_NUM6 && ++Stage.targetPage > Stage.pageLayers.length - 1)
									{
										Stage.targetPage = 0;
									}
								}
							}
							Stage.current.handleKey(keycode, type);
						}
						return;

					case 21:
					case 22:
					case 23:
					case 26:
					case 27:
					{
						Screen profile = (Screen) screen[16];
						if (profile.enabled && !profile.hidden)
						{
							if (profile.layer != null)
							{
								profile.layer.handleKey(keycode, type);
							}
							return;
						}
						return;
					}

					case 24:
					{
						Object[] game = (Object[]) screen[3];
						if (type != 2)
						{
							if (game[2] != null && ((Dialog) game[2]).handleKey(keycode, type))
							{
								((Dialog) game[2]).releaseKeys();
							}
							// Type 3 keys are stored for updateGame, which turns key 9 into a
							// pause.
							if (type == 3)
							{
								((int[]) game[1])[0] = keycode;
							}
						}
						return;
					}

					case 29:
						((Stats) screen[11]).handleKey(keycode, type);
						return;

					case 30:
						return;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Event 1 raises the back request read by pollInput (a pause inside the game) and forgets the
	 * current track so it restarts later; event 5 makes pollInput return command 0.
	 */
	public final void onCommand(int event)
	{
		if (started)
		{
			return;
		}

		if (activeState != null)
		{
			if (event == 1)
			{
				Object[] screen = (Object[]) activeState[16];
				((boolean[]) screen[0])[0] = true;
				((int[]) screen[5])[2] = -1;
			}
			else if (event == 5)
			{
				((boolean[]) ((Object[]) activeState[16])[0])[6] = true;
			}
		}

		resetTimer();
	}

	public final String[][] getMenuItems()
	{
		// A single mode, so scoreInfo[0] is 1 and the score screens skip the mode list.
		return new String[][]{{Platform.getText(50)}};
	}

	public final String formatInt(int value)
	{
		return "" + value;
	}

	/**
	 * Disposes every built layer and, unless the game (id 24) is shown, sets the current id
	 * pending again with vars[0] = -1, so the next switch rebuilds it in the new language. Before
	 * initialization ends only the language and images change.
	 */
	private void reset(int language)
	{
		/* Cleanup layers. */
		if (loaded)
		{
			Object[] s = gameState;
			int i = ((int[]) s[10])[2];
			while (--i >= 0)
			{
				releaseLayer(s, i);
			}

			/* Rebuild the current screen unless a game is running. */
			if (((int[]) s[10])[0] != 24)
			{
				if (((int[]) s[10])[1] == -1)
				{
					((int[]) s[10])[1] = ((int[]) s[10])[0];
				}
				((int[]) s[10])[0] = -1;
				loading = false;
			}
		}

		Platform.setLanguage(language);
		imagesLoaded = false;
		loadImages();
	}

	private static void drawProgressBar(Graphics g, int percent)
	{
		/* Clear first. */
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, Platform.getWidth(), Platform.getHeight());

		// The bar is half the screen wide and 8/208 of its height, at least 5 pixels; on 240x320
		// it is 120x12 at (60, 154), and 50% fills 58 pixels.
		int pixels = Platform.getWidth() * (176 >> 1) / 176;
		int height = (Platform.getHeight() << 3) / 208;
		height = height < 5 ? 5 : height;

		int x = (Platform.getWidth() - pixels) >> 1;
		int y = (Platform.getHeight() - height) >> 1;
		int progress = (pixels - 4) * percent / 100;

		/* Draw box outline. */
		g.setColor(0x000000);
		g.drawRect(x, y, pixels - 1, height - 1);

		/* Draw progress bar. */
		g.fillRect(x + 2, y + 2, progress, height - 4);
	}

	private static void initState(Object[] screen, DCSweet game,
		Object[] fontLarge, Object[] fontSmall, Object[] fontMed)
	{
		// screen slots: [0] flags, [1] plain font, [2] loading text, [3] game, [4] typed keys, [5]
		// ints ([0] splash ms, [1] current id, [2] track, [3] language, [4] key count, [5] message
		// ms), [6] current layer, [7] message, [8] and [9] language layers, [10] this object, [11]
		// Stats, [12] hint, [13] scores, [14] and [15] splash images, [16] Screen.
		screen[0] = new boolean[8];
		screen[5] = new int[6];
		((int[]) screen[5])[0] = 3000;
		((int[]) screen[5])[2] = -1;
		((int[]) screen[5])[3] = -1;
		((boolean[]) screen[0])[2] = false;
		((boolean[]) screen[0])[5] = false;
		screen[10] = game;

		// Game slots: [0] start request, [1] ints ([0] key, [1] mode, [2] requested mode, [3]
		// stage, [4] sub stage, [5] level, [6] sub level, [7] level flag), [2] dialog.
		Object[] play = new Object[3];
		play[0] = new boolean[1];
		play[1] = new int[8];
		((int[]) play[1])[0] = -1;
		messages = new Vector(10);
		screen[3] = play;

		try
		{
			Object[] plain = new Object[10];
			Layer.createFont(plain, null, null,
				Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
			screen[1] = plain;
		}
		catch (IOException ioe) {}

		fontSet = fontLarge;
		uiSet = fontMed;

		((boolean[]) screen[0])[3] = Platform.getFeature(6) != null;
		((boolean[]) screen[0])[4] = Platform.getFeature(5) != null;
		screen[13] = Platform.newScoreTable();
		screen[16] = Platform.getScreen();
		((boolean[]) screen[0])[5] = ((Screen) screen[16]).enabled;

		byte[] data;
		if ((data = Platform.loadRecord("gamedata")) != null)
		{
			try
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				new DataInputStream(bais).read();
			}
			catch (IOException ioe) {}
		}

		((int[]) screen[5])[2] = -1;
		// A language fixed by feature 7 or by having only one language leaves screen[5][3] at
		// something other than -1, so buildLayer skips the language menu with id 8.
		if (Platform.getFeature(7) != null)
		{
			((int[]) screen[5])[3] = Platform.getLanguage();
		}
		else if (Platform.getLanguages().length == 1)
		{
			((int[]) screen[5])[3] = 0;
		}

		// Settings record: byte 0 language, byte 1 volume, byte 3 the flag that picks menu item 5
		// over item 1; byte 2 is written as 0.
		if ((data = Platform.loadRecord("settings")) != null)
		{
			((int[]) screen[5])[3] = data[0];
			((DCSweet) screen[10]).reset(((int[]) screen[5])[3]);
			Platform.setVolume(data[1]);
			((boolean[]) screen[0])[2] = data[3] == 1;
		}

		initStrings(screen);
		screen[11] = new Stats();
		((boolean[]) screen[0])[7] = false;
	}

	private static void initStrings(Object[] screen)
	{
		screen[2] = Platform.getText(57);
		menuLabel = Platform.getText(154);
	}

	/**
	 * Runs the per-id logic for one frame and returns a command for runCommand, or -1 when nothing
	 * happens.
	 */
	private static int pollInput(Object[] screen, int cmd, int dt)
	{
		boolean[] flags = (boolean[]) screen[0];
		if (flags[6])
		{
			flags[6] = false;
			return 0;
		}

		if (flags[0])
		{
			flags[0] = false;
			// Outside the game the back request is just cleared.
			if (cmd == 24)
			{
				/* Back pressed in game: pause. */
				return 5;
			}
		}

		switch (cmd)
		{
		case 16:
		case 17:
			/* Splash timer. */
			((int[]) screen[5])[0] -= dt;
			if (((int[]) screen[5])[0] < 0)
			{
				return -2;
			}
			break;

		case 18:
			if (updateScores((Object[]) screen[13], dt) != 0)
			{
				return -3;
			}
			break;

		case 19:
			if (Hud.update(dt) != 0)
			{
				return -3;
			}
			break;

		case 20:
		{
			GameBase.redrawAll = true;
			int result = 0;
			Stage.ticks += dt;
			int outcome;
			// With no links the stage returns outcome 2 and goes back at once.
			if (Stage.links.length == 0)
			{
				outcome = 2;
			}
			else
			{
				Layer target = null;
				if (Stage.targetPage >= 0)
				{
					target = Stage.pageLayers[Stage.targetPage];
				}
				else if (Stage.targetPage == -1)
				{
					target = Stage.failLayer;
				}
				else if (Stage.targetPage == -2)
				{
					target = Stage.noLinkLayer;
				}

				// When the target page differs from the shown one it is activated this frame and
				// updated from the next one.
				if (Stage.current != null && Stage.current == target)
				{
					int[] action;
					if ((action = Stage.current.update(dt)) != null)
					{
						// On the failure page an action closes the stage; on the no-link page it
						// returns to the page that was shown.
						if (Stage.page < 0)
						{
							if (Stage.page == -2)
							{
								Stage.targetPage = Stage.returnPage;
							}
							else
							{
								result = 2;
							}
						}
						else if (action[1] == Stage.linkCommand)
						{
							// A "nolink" entry shows the no-link page; otherwise a successful open
							// gives outcome 1 and a failed one shows the failure page.
							if ((Stage.link = Stage.links[Stage.page]).equals("nolink"))
							{
								Stage.returnPage = Stage.page;
								Stage.targetPage = -2;
							}
							else
							{
								boolean opened = GameBase.openUrl(Stage.link);
								if (opened)
								{
									result = 1;
								}
								else
								{
									Stage.targetPage = -1;
								}
							}
						}
						else
						{
							result = 2;
						}
					}
				}
				else
				{
					Stage.page = Stage.targetPage;
					Stage.current = target;
					target.activate();
				}

				// Any outcome resets the page indexes and drops the stage layers and arrows.
				if (result != 0)
				{
					Stage.page = 0;
					Stage.targetPage = 0;
					Platform.freeMemory();
					Stage.current = null;
					Stage.pageLayers = null;
					Stage.failLayer = null;
					Stage.noLinkLayer = null;
					Stage.leftArrow = null;
					Stage.rightArrow = null;
				}
				outcome = result;
			}

			if (outcome != 0)
			{
				if (outcome == 1)
				{
					// Outcome 1 sets the flag that leaves the music unchanged on the next switch.
					flags[1] = true;
				}
				return -3;
			}
			break;
		}

		case 21:
		case 22:
		case 23:
		case 26:
		case 27:
		{
			int result = ((Screen) screen[16]).update(dt);
			if (result != 0)
			{
				// flags[5] records whether the screen ended with result 4; id 23 goes back in
				// history, the others run the first row entry.
				flags[5] = result == 4;
				if (cmd == 23)
				{
					return -3;
				}
				return -2;
			}
			break;
		}

		case 24:
		{
			flags[7] = false;
			int result;
			// Dialog result 1 means pause (command 5), 101 game over, 102 command 8, 4 command 4.
			if ((result = updateGame((Object[]) screen[3], dt)) == 1)
			{
				return 5;
			}
			if (result == 101)
			{
				/* Game over. */
				Object[] game = (Object[]) screen[3];
				((Stats) screen[11]).finishGame(game[2] != null ? ((Dialog) game[2]).getScore() : 0);
				if (!full)
				{
					int[] entry = {((Stats) screen[11]).getTotalScore()};
					scoreInfo[2] = 0;
					int position = 6;

					/* Insert the score into the sorted table of five. */
					int rank;
					// Scores are inserted only when above the fifth row: each row below the entry
					// moves down a place. With [90, 80, 70, 60, 50] and 75, rows 4, 3 and 2 shift,
					// 75 lands in row 2, and position ends at 3, the 1-based rank; a new best
					// shifts all five and lands in row 0.
					if (entry[0] > highScores[0][4][0])
					{
						for (int i = 4; i >= 0; i--)
						{
							if (entry[0] > highScores[0][i][0])
							{
								highScores[0][i + 1] = highScores[0][i];
								position--;
								if (i == 0)
								{
									highScores[0][i] = entry;
									break;
								}
							}
							if (entry[0] <= highScores[0][i][0])
							{
								highScores[0][i + 1] = entry;
								break;
							}
						}
						saveHighScores();
						rank = position;
					}
					else
					{
						rank = -1;
					}
					scoreInfo[4] = rank;
				}
				return 7;
			}
			if (result == 102)
			{
				return 8;
			}
			if (result == 4)
			{
				return 4;
			}
			// Play time always grows by dt, and timed time only while the dialog is a PauseDialog.
			if (isTimedRound((Object[]) screen[3]))
			{
				((Stats) screen[11]).setTimedTime(((Stats) screen[11]).getTimedTime() + dt);
			}
			((Stats) screen[11]).setPlayTime(((Stats) screen[11]).getPlayTime() + dt);
			break;
		}

		case 25:
		case 28:
			if (updateScores((Object[]) screen[13], dt) != 0)
			{
				return -2;
			}
			break;

		case 29:
		{
			int result = ((Stats) screen[11]).update(dt);
			int level;
			// Levels of 1000 or more set the level flag and store level - 1000, so 1003 becomes
			// level 3 with flag 1; loadGroupItem adds the 1000 back.
			if ((level = ((Stats) screen[11]).getLevel()) >= 1000)
			{
				level -= 1000;
				((int[]) ((Object[]) screen[3])[1])[7] = 1;
			}
			else
			{
				((int[]) ((Object[]) screen[3])[1])[7] = 0;
			}
			int[] info = (int[]) ((Object[]) screen[3])[1];
			int subLevel = ((Stats) screen[11]).getSubLevel();
			info[5] = level;
			info[6] = subLevel;
			return result;
		}

		case 30:
			return -2;

		default:
			break;
		}

		/* Hide the unlock message after its time ran out. */
		if (((int[]) screen[5])[5] > 0)
		{
			((int[]) screen[5])[5] -= dt;
			if (((int[]) screen[5])[5] <= 0)
			{
				if (screen[7] != null)
				{
					((Layer) screen[7]).dispose();
					screen[7] = null;
				}
			}
		}
		return -1;
	}

	private static String getItemText(Object[] screen, int layerId, int textId, int item)
	{
		// Text overrides: layer 3 item 0 uses text 16 when screen flag 5 is set; layer 0 takes
		// item 0 from the Screen name, item 10 has no text and item 3 uses text 35. Titles pass
		// item -1 and take none.
		if (layerId == 3)
		{
			if (item == 0 && ((boolean[]) screen[0])[5])
			{
				textId = 16;
			}
		}
		else if (layerId == 0)
		{
			if (item == 0)
			{
				return ((Screen) screen[16]).getName();
			}
			if (item == 10)
			{
				return null;
			}
			if (item == 3)
			{
				return Platform.getText(35);
			}
		}
		return Platform.getText(textId);
	}

	/**
	 * Phase 1 runs after the items are added (fonts and remembered language layers); phase 2 runs
	 * before activation and copies the volume into gauges.
	 */
	private static void applyLayer(Object[] screen, int id, Layer layer, int phase)
	{
		if (phase != 0)
		{
			if (phase == 1)
			{
				switch (id)
				{
				case 7:
					layer.setFonts(null, (Object[]) screen[1], (Object[]) screen[1]);
					return;
				case 8:
					screen[8] = layer;
					layer.setFonts(null, (Object[]) screen[1], (Object[]) screen[1]);
					return;
				case 9:
					screen[9] = layer;
					break;
				default:
					break;
				}
				return;
			}

			if (phase == 2)
			{
				int volume = Platform.getVolume();
				switch (id)
				{
				case 4:
					layer.gaugeValues[1] = volume;
					break;
				case 10:
					layer.gaugeValues[2] = volume;
					return;
				default:
					break;
				}
			}
		}
	}

	private static boolean isPair(int first, int second)
	{
		// Only the ordered pair (0, 1) counts, so group 0 keeps its resources when group 1 is
		// entered.
		if (first == 0)
		{
			if (second == 1)
			{
				return true;
			}
			return false;
		}
		return false;
	}

	private static void resetMusic(Object[] screen, boolean stop)
	{
		if (stop)
		{
			Platform.stopSound();
			((int[]) screen[5])[2] = -1;
		}
	}

	private static void applySetting(boolean on)
	{
		int volume = Platform.getVolume();
		// Turning sound on restores volume 3 only when it was 0; turning it off sets 0.
		if (on)
		{
			if (volume == 0)
			{
				volume = 3;
			}
		}
		else
		{
			volume = 0;
		}
		Platform.setVolume(volume);
	}

	private static void saveSettings(Object[] screen)
	{
		byte[] data = new byte[4];
		data[0] = (byte) ((int[]) screen[5])[3];
		data[1] = (byte) Platform.getVolume();
		data[3] = ((boolean[]) screen[0])[2] ? (byte) 1 : (byte) 0;
		Platform.writeRecord("settings", data);
	}

	private static boolean isBoxLayout(Layer layer)
	{
		if (layer.style != 4 && layer.style != 5)
		{
			return false;
		}
		return true;
	}

	/**
	 * Items not listed are shown. On menu 0, items 1 and 5 are alternatives chosen by screen flag
	 * 2, both requiring feature 5.
	 */
	private static boolean isItemVisible(Object[] screen, int id, int item)
	{
		boolean[] flags = (boolean[]) screen[0];
		switch (id)
		{
		case 0:
			if (item == 6)
			{
				return flags[3];
			}
			if (item == 5)
			{
				if (flags[4] && flags[2])
				{
					return true;
				}
				return false;
			}
			if (item == 7)
			{
				return false;
			}
			if (item == 1)
			{
				if (flags[4] && !flags[2])
				{
					return true;
				}
				return false;
			}
			if (item == 3)
			{
				return true;
			}
			if (item == 0)
			{
				if (((Screen) screen[16]).getName() != null)
				{
					return true;
				}
				return false;
			}
			if (item == 10)
			{
				return false;
			}
			break;

		case 4:
			if (item == 0)
			{
				return false;
			}
			if (item == 1)
			{
				return true;
			}
			if (item == 2)
			{
				return false;
			}
			if (item == 3)
			{
				if (Platform.getLanguages().length > 1)
				{
					return true;
				}
				return false;
			}
			break;

		case 10:
			if (item == 1)
			{
				return false;
			}
			if (item == 2)
			{
				return true;
			}
			if (item == 3)
			{
				return false;
			}
			break;

		default:
			break;
		}
		return true;
	}

	private static void setupLayer(Object[] screen, int id, Layer layer, int type, int count, int flags)
	{
		// Language menus (ids 8 and 9) get one item per language, whose link is command 23 or 19,
		// instead of the item count from the record.
		if (id != 8 && id != 9)
		{
			layer.setup(type, count, flags);
			if (id == 0)
			{
				layer.mode = 1;
			}
		}
		else
		{
			/* Language menus list the available languages. */
			String[][] languages = Platform.getLanguages();
			layer.setup(type, languages.length, flags);
			int link = id == 8 ? 23 : 19;
			for (int i = 0; i < languages.length; i++)
			{
				layer.addItem(i, 0, languages[i][0], (Image[]) null, link);
			}
		}
	}

	private static void setSoftKey(Layer layer, int command, int index)
	{
		layer.softKeys[index] = command;
	}

	private static void addMenuItem(Object[] screen, int id, Layer layer, int item, int kind,
		String text, LevelLoader frames, Image[] images, int link)
	{
		if (isItemVisible(screen, id, item))
		{
			// Frames take precedence over images when both are present.
			if (frames != null)
			{
				layer.addItem(item, kind, text, frames, link);
				return;
			}
			layer.addItem(item, kind, text, images, link);
		}
	}

	private static boolean isKeptInHistory(int id)
	{
		switch (id)
		{
		case 7:
		case 8:
		case 16:
		case 17:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Groups 2 and 6 draw the layer background, the others clear to black; the bar is half the
	 * width and h / 64 high, at least 10 pixels, with its top at 90% of the free height: on
	 * 240x320, 120x10 at (60, 279).
	 */
	private static void drawLoading(Object[] screen, Graphics g, int percent, int group)
	{
		int w = Platform.getWidth();
		int h = Platform.getHeight();
		if (group != 6 && group != 2)
		{
			g.setColor(0);
			g.fillRect(0, 0, w, h);
		}
		else
		{
			Layer.drawBackground(g);
		}

		int barWidth = w >> 1;
		int barHeight = Math.max(h >> 6, 10);
		int x = (w - barWidth) >> 1;
		int y = (h - barHeight) * 9 / 10;
		int fill = (barWidth - 4) * percent / 100;

		if (((int[]) screen[5])[1] != 10)
		{
			if (group == 2)
			{
				if (screen[12] == null)
				{
					int hintWidth = Platform.getWidth() * 7 / 10;
					int hintHeight = Platform.getHeight() * 5 / 10;
					int hintY = (y - hintHeight) >> 1;

					/* Pick a random hint that fits the current level. */
					int hint;
					// hints holds (text, minimum level) pairs; a random start is stepped forward
					// with wraparound until a hint's level fits. With 8 entries and random 13, 13
					// % 8 / 2 gives pair 2.
					for (hint = EffectKit.random() % Tuning.hints.length / 2;
						Tuning.hints[(hint << 1) + 1] > ((Stats) screen[11]).getLevel();
						hint = (hint + 1) % (Tuning.hints.length / 2))
					{}
					// The hint box is kept in screen[12] and stays the same across frames until a
					// loading frame outside group 2 clears it.
					screen[12] = new HintBox(hintWidth, hintHeight, hintY, Tuning.hints[hint << 1]);
					((HintBox) screen[12]).setBorder(2);
				}
				((HintBox) screen[12]).paint(g);
			}
			else
			{
				screen[12] = null;
			}
		}

		String[] lines;
		if ((lines = Layer.wrapText((String) screen[2], fontSet, w)).length == 1)
		{
			Layer.drawString(fontSet, g, lines[0], w >> 1, y - 5, Graphics.HCENTER | Graphics.BOTTOM);
		}
		else
		{
			// Lines are placed so that the last one ends at y - 5; three lines with font height 12
			// have their bottoms at y - 31, y - 18 and y - 5.
			int textY = y - 5 - (lines.length - 1) * (Layer.getFontHeight(fontSet) + 1);
			for (int i = 0; i < lines.length; i++)
			{
				Layer.drawString(fontSet, g, lines[i], w >> 1, textY, Graphics.HCENTER | Graphics.BOTTOM);
				textY += 1 + Layer.getFontHeight(fontSet);
			}
		}

		g.setColor(0xFFFFFF);
		g.drawRect(x, y, barWidth - 1, barHeight - 1);
		g.drawRect(x - 1, y - 1, barWidth + 1, barHeight + 1);
		EffectKit.fillBar(g, x + 2, y + 2, fill, barHeight - 4, 0xFFFF00, 2);
	}

	private static void resetTimer()
	{
		GameBase.instance.restartClock();
		lastTick = System.currentTimeMillis();
	}

	/**
	 * Returns 0 to continue, 1 for pause, or the dialog's own result.
	 */
	private static int updateGame(Object[] game, int dt)
	{
		int[] info = (int[]) game[1];
		if (info[2] != -1)
		{
			/* A new mode was requested. */
			info[1] = info[2];
			info[2] = -1;
			clearGameKey(game);
			startGame(game);
			return 0;
		}

		if (((boolean[]) game[0])[0])
		{
			startGame(game);
			((boolean[]) game[0])[0] = false;
		}

		if (info[0] != -1)
		{
			int key = info[0];
			clearGameKey(game);
			if (key == 9)
			{
				return 1;
			}
		}

		int elapsed;
		// Steps of 25 ms or less are skipped with a 1 ms sleep and lastTick is kept, so with 10 ms
		// frames the third one runs with 30 ms; the cap of 200 ms limits the step after long
		// stalls.
		if ((elapsed = Math.min((int) ((now = System.currentTimeMillis()) - lastTick), 200)) <= 25)
		{
			try
			{
				Thread.sleep(1L);
			}
			catch (Exception e) {}
			return 0;
		}

		lastTick = now;
		if (game[2] != null)
		{
			return ((Dialog) game[2]).update(elapsed);
		}
		return 0;
	}

	private static void clearGameKey(Object[] game)
	{
		((int[]) game[1])[0] = -1;
		if (game[2] != null)
		{
			((Dialog) game[2]).releaseKeys();
		}
	}

	private static void startGame(Object[] game)
	{
		Platform.freeMemory();
		// Only mode 0 starts the dialog.
		switch (((int[]) game[1])[1])
		{
		case 0:
			if (game[2] != null)
			{
				((Dialog) game[2]).start();
			}
			break;
		default:
			break;
		}
	}

	private static boolean isTimedRound(Object[] game)
	{
		if (game[2] == null)
		{
			return false;
		}
		return game[2] instanceof PauseDialog;
	}

	public static void initHighScores(Object[] scores)
	{
		scores[1] = new boolean[1];
		scoreInfo = new int[5];
		String[][] modes = GameBase.instance.getMenuItems();
		scoreInfo[0] = modes.length;
		scoreInfo[1] = 1;
		// Six rows per mode, but the "hs" record holds five rows of ints per mode; on any read
		// failure the table keeps whatever was read so far, and zeros elsewhere.
		highScores = new int[scoreInfo[0]][6][scoreInfo[1]];
		try
		{
			byte[] data;
			if ((data = Platform.loadRecord("hs")) != null)
			{
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(bais);
				for (int i = 0; i < scoreInfo[0]; i++)
				{
					for (int j = 0; j < 5; j++)
					{
						for (int k = 0; k < scoreInfo[1]; k++)
						{
							highScores[i][j][k] = in.readInt();
						}
					}
				}
				in.close();
				bais.close();
			}
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	private static boolean selectScoreTable(Object[] scores, int mode)
	{
		((boolean[]) scores[1])[0] = mode == 1;
		// The mode list (layer 0) is used only with several modes and mode other than 1; calls
		// with mode 2 always return false.
		if (scoreInfo[0] != 1 && !((boolean[]) scores[1])[0])
		{
			scoreInfo[3] = 0;
		}
		else
		{
			scoreInfo[3] = 1;
		}
		if (mode != 2 && mode != 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 once the user leaves the score screens. scores slots: [0] back target per layer,
	 * [1] direct-table flag, [2] shown layer, [3] both layers.
	 */
	private static int updateScores(Object[] scores, int dt)
	{
		GameBase.redrawAll = true;
		int done = 0;
		if (scores[3] == null)
		{
			createScoreLayers(scores);
		}

		if (scores[2] != ((Layer[]) scores[3])[scoreInfo[3]])
		{
			scores[2] = ((Layer[]) scores[3])[scoreInfo[3]];
			// The back target of the table is the mode list when there are several modes and it
			// was not opened directly, otherwise -7, which leaves the screen.
			if (scoreInfo[3] == 1)
			{
				/* Where the back key leads from the table. */
				if (!((boolean[]) scores[1])[0] && scoreInfo[0] > 1)
				{
					((int[]) scores[0])[1] = 0;
				}
				else
				{
					((int[]) scores[0])[1] = -7;
				}

				((Layer) scores[2]).setTitle(modeNames[scoreInfo[2]][0], (Image) null, 1);
				String text = "";
				for (int i = 1; i <= 5; i++)
				{
					text = text + formatScoreLine(scoreInfo[2], i);
					if (i < 5)
					{
						text = text + "\\n";
					}
				}
				((Layer) scores[2]).addItem(0, 1, text, (Image[]) null, -1);
				((Layer) scores[2]).fit(Platform.getWidth(), Platform.getHeight(), false);
			}
			((Layer) scores[2]).activate();
		}
		else
		{
			int[] action;
			if ((action = ((Layer) scores[2]).update(dt)) != null)
			{
				done = 0;
				if (action[0] == 0)
				{
					if (action[1] == 5)
					{
						// Action 5 moves to the back target of the shown layer; -7 ends the screen
						// and drops both layers, so they are built again next time.
						scoreInfo[3] = ((int[]) scores[0])[scoreInfo[3]];
						if (scoreInfo[3] == -7)
						{
							done = 1;
							scores[2] = null;
							scores[3] = null;
						}
					}
				}
				else if (action[0] == 1 && scoreInfo[3] == 0)
				{
					// In the mode list an item link is the mode index, and the next update builds
					// that table.
					scoreInfo[2] = action[1];
					scoreInfo[3] = 1;
				}
			}
		}
		return done;
	}

	private static String formatScoreLine(int table, int rank)
	{
		// With rank 2 and a score of 450 the line is "2. 450 "; the score comes from table
		// scoreInfo[2].
		String line = rank + ". ";
		for (int i = 0; i < 1; i++)
		{
			line = line + GameBase.instance.formatInt(highScores[scoreInfo[2]][rank - 1][0]);
			if (rank != 0)
			{
				line = line + " ";
			}
		}
		return line;
	}

	private static void saveHighScores()
	{
		try
		{
			// Writes five rows per mode, in the layout initHighScores reads.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			for (int i = 0; i < scoreInfo[0]; i++)
			{
				for (int j = 0; j < 5; j++)
				{
					for (int k = 0; k < scoreInfo[1]; k++)
					{
						out.writeInt(highScores[i][j][k]);
					}
				}
			}
			Platform.writeRecord("hs", baos.toByteArray());
			out.close();
			baos.close();
			return;
		}
		catch (Exception e)
		{
			return;
		}
	}

	private static void createScoreLayers(Object[] scores)
	{
		modeNames = GameBase.instance.getMenuItems();
		scores[3] = new Layer[2];
		scores[0] = new int[2];
		// The mode list exists only with several modes; its title is text 35, and item i links to
		// mode i.
		if (scoreInfo[0] != 1)
		{
			/* Mode selection list. */
			((Layer[]) scores[3])[0] = new Layer();
			((int[]) scores[0])[0] = -7;
			((Layer[]) scores[3])[0].setup(0, scoreInfo[0], 0);
			((Layer[]) scores[3])[0].setTitle(Platform.getText(35), (Image) null, 1);
			for (int i = 0; i < scoreInfo[0]; i++)
			{
				((Layer[]) scores[3])[0].addItem(i, 0, modeNames[i][0], (Image[]) null, i);
			}
			((Layer[]) scores[3])[0].softKeys[0] = 0;
			((Layer[]) scores[3])[0].softKeys[1] = 5;
			((Layer[]) scores[3])[0].fit(Platform.getWidth(), Platform.getHeight(), false);
		}
		((Layer[]) scores[3])[1] = new Layer();
		((Layer[]) scores[3])[1].setup(1, 1, 0);
		((Layer[]) scores[3])[1].softKeys[1] = 5;
	}

	public static void drawFade(Graphics g)
	{
		if (fadeAlpha <= 0)
		{
			return;
		}
		// Pixels are drawn with their alpha kept; edge tiles are clipped, so on a 176-pixel width
		// the last column starts at 160 and is 16 wide.
		int alpha = fadeAlpha = Math.min(255, fadeAlpha);
		int color = fadeColor;
		for (int i = 0; i < fadeBuffer.length; i++)
		{
			fadeBuffer[i] = alpha << 24 | color;
		}

		/* Cover the screen with 32x32 translucent tiles. */
		int w = Platform.getWidth();
		int h = Platform.getHeight();
		for (int x = 0; x < w; x += 32)
		{
			for (int y = 0; y < h; y += 32)
			{
				g.drawRGB(fadeBuffer, 0, 32, x, y, Math.min(32, w - x), Math.min(32, h - y), true);
			}
		}
		fadeAlpha = 0;
	}

	private static boolean isLayerItem(Object[] state, int id)
	{
		// Ids below the layer count are layers; higher ids are rows.
		if (id < ((int[]) state[10])[2])
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads count graphic records of a 4-byte id and a type byte (15 bytes for count 3) and
	 * returns the offset after them.
	 */
	private static int readGraphics(byte[] data, int offset, int count, Image[][] images, LevelLoader[] frames)
	{
		images[0] = null;
		frames[0] = null;
		int[] ids = new int[count];
		byte[] types = new byte[count];
		boolean animated = false;
		boolean any = false;
		for (int i = 0; i < count; i++)
		{
			ids[i] = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
				| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
			any |= ids[i] != -1;
			types[i] = data[offset++];
			animated |= types[i] == 2 || types[i] == 3;
		}

		// If any type is 2 or 3, all ids are loaded as one frame set; otherwise type 0 uses
		// Platform, type 1 LevelLoader and other types null. When all ids are -1 both outputs stay
		// null.
		if (any)
		{
			if (animated)
			{
				frames[0] = new LevelLoader(LevelLoader.loadFrames(ids, false), true);
			}
			else
			{
				images[0] = new Image[count];
				for (int i = 0; i < count; i++)
				{
					Image image = null;
					if (types[i] == 0)
					{
						image = Platform.getImage(ids[i]);
					}
					else if (types[i] == 1)
					{
						image = LevelLoader.loadImage(ids[i], 0, 65536);
					}
					images[0][i] = image;
				}
			}
		}
		return offset;
	}

	private static void readNormalRow(Object[] state, int id)
	{
		byte[] data = (byte[]) state[7];
		// Because vars[3] equals vars[2], this index works out to id itself.
		int offset = ((short[]) state[2])[((int[]) state[10])[2] + (id - ((int[]) state[10])[3])];
		int count;
		// A normal row is a count byte followed by that many command bytes, with 255 meaning -1.
		short[] row = new short[count = data[offset++] & 0xff];
		for (int i = 0; i < count; i++)
		{
			row[i] = (short) (data[offset++] & 0xff);
			if (row[i] == 255)
			{
				row[i] = -1;
			}
		}
		((short[][]) state[13])[id - ((int[]) state[10])[3]] = row;
	}

	private static void readPairRow(Object[] state, int id)
	{
		byte[] data = (byte[]) state[7];
		// Pair rows hold two command bytes; this index also works out to id.
		int offset = ((short[]) state[2])[((int[]) state[10])[2] + ((int[]) state[10])[4]
			+ (id - ((int[]) state[10])[5])];
		short[] row = new short[2];
		row[0] = (short) (data[offset++] & 0xff);
		row[1] = (short) (data[offset] & 0xff);
		if (row[0] == 255)
		{
			row[0] = -1;
		}
		if (row[1] == 255)
		{
			row[1] = -1;
		}
		((short[][]) state[14])[id - ((int[]) state[10])[5]] = row;
	}

	/**
	 * Records the next id in vars[1] and updates the history; update performs the switch. -1 does
	 * nothing, -2 runs the first entry of the current row, -3 goes back.
	 */
	private static void runCommand(Object[] state, int cmd)
	{
		int[] vars = (int[]) state[10];
		boolean[] flags = (boolean[]) state[0];
		short back = -1;
		if (vars[6] > 0)
		{
			back = ((short[]) state[5])[vars[6] - 1];
		}

		if (cmd != -1)
		{
			if (cmd == -2)
			{
				if (state[3] != null && ((short[]) state[3]).length > 0)
				{
					runCommand(state, ((short[]) state[3])[0]);
					return;
				}
			}
			else
			{
				if (cmd == -3)
				{
					/* Go back in history. */
					flags[0] = false;
					vars[1] = back;
					vars[6]--;
					return;
				}

				if (cmd >= 0)
				{
					short target;
					// A target of -1 means the command only has side effects.
					if ((target = ((short[]) state[1])[cmd]) != -1)
					{
						flags[0] = true;
						vars[1] = target;
						if (isLayerItem(state, vars[0]))
						{
							((byte[]) state[9])[vars[0]] = (byte) ((Layer) state[11]).selected;
						}
						// Going forward to the id on top of the history counts as going back: with
						// history [0, 4], shown id 10 and target 4, the history becomes [0] and 4
						// gets back its saved selection.
						if (back == target)
						{
							flags[0] = false;
							vars[6]--;
						}
						else if (flags[1])
						{
							((short[]) state[5])[vars[6]++] = (short) vars[0];
						}
					}

					Object[] screen = (Object[]) state[16];
					switch (cmd)
					{
					case 1:
						return;

					case 2:
						GameBase.instance.exitRequested = true;
						return;

					case 3:
					case 8:
					case 13:
					{
						/* Start a game at the stage reached so far. */
						int sub = 0;
						int stage;
						// With P levels per stage and L completed, L < 6P gives stage 1 + L / P (P
						// = 10, L = 23 gives 3); beyond that, stage 6 with sub stage (L - 5P) / P,
						// so L = 75 gives 2.
						if (((Stats) screen[11]).getCompletedLevels() < 6 * Tuning.levelsPerStage)
						{
							stage = 1 + ((Stats) screen[11]).getCompletedLevels() / Tuning.levelsPerStage;
						}
						else
						{
							stage = 6;
							sub = (((Stats) screen[11]).getCompletedLevels() - 5 * Tuning.levelsPerStage)
								/ Tuning.levelsPerStage;
						}
						Object[] game = (Object[]) screen[3];
						((boolean[]) game[0])[0] = true;
						((int[]) game[1])[3] = stage;
						((int[]) game[1])[4] = sub;
						((int[]) game[1])[2] = 0;
						break;
					}

					case 9:
					{
						((boolean[]) screen[0])[7] = true;
						Object[] game = (Object[]) screen[3];
						clearGameKey(game);
						((boolean[]) game[0])[0] = true;
						resetTimer();
						return;
					}

					case 10:
					case 16:
						return;

					case 11:
					case 17:
					{
						// Command 17 uses gauge 1 and command 11 gauge 2 of the shown layer; a
						// sample plays at the new volume.
						int index = cmd == 17 ? 1 : 2;
						Layer layer = (Layer) screen[6];
						Platform.setVolume(layer.gaugeValues[index]);
						Platform.playSound(65549, 1);
						return;
					}

					case 12:
					case 18:
						return;

					case 14:
						return;

					case 19:
					{
						Layer layer = (Layer) screen[9];
						((int[]) screen[5])[3] = layer.selected;
						// The language is applied only when it differs from the current one.
						if (((int[]) screen[5])[3] != Platform.getLanguage())
						{
							((DCSweet) screen[10]).reset(((int[]) screen[5])[3]);
							saveSettings(screen);
							((Stats) screen[11]).reloadTexts();
							initStrings(screen);
							return;
						}
						break;
					}

					case 20:
					{
						/* Clear all scores. */
						((Stats) screen[11]).clear();
						for (int i = 0; i < scoreInfo[0]; i++)
						{
							for (int j = 0; j < 5; j++)
							{
								for (int k = 0; k < scoreInfo[1]; k++)
								{
									highScores[i][j][k] = 0;
								}
							}
						}
						saveHighScores();
						((Stats) screen[11]).save();
						return;
					}

					case 21:
						applySetting(true);
						screen[1] = null;
						return;

					case 22:
						applySetting(false);
						screen[1] = null;
						return;

					case 23:
					{
						Layer layer = (Layer) screen[8];
						((int[]) screen[5])[3] = layer.selected;
						((DCSweet) screen[10]).reset(((int[]) screen[5])[3]);
						((Stats) screen[11]).reloadTexts();
						initStrings(screen);
						saveSettings(screen);
						screen[8] = null;
						return;
					}

					default:
						break;
					}
				}
			}
		}
	}

	private static void releaseLayer(Object[] state, int id)
	{
		if (((Layer[]) state[15])[id] != null)
		{
			((Layer[]) state[15])[id].dispose();
			((Layer[]) state[15])[id] = null;
		}
	}

	private static void releaseGroup(Object[] screen, int group)
	{
		// Group 0 uses pool 1, group 2 pool 2, group 5 pool 0 plus both splash images, and group 6
		// pool 3.
		switch (group)
		{
		case 0:
			ResourcePool.release(1);
			break;
		case 2:
			ResourcePool.release(2);
			break;
		case 5:
			screen[14] = null;
			screen[15] = null;
			ResourcePool.release(0);
			break;
		case 6:
			ResourcePool.release(3);
			break;
		default:
			break;
		}
	}

	private static int groupSize(Object[] screen, int group)
	{
		switch (group)
		{
		case 0:
			// Group 0 has one extra step for the cursor and group 5 two for the splash images;
			// group 2 sets the level first, so its count depends on the level.
			return ResourcePool.count(1) + 1;
		case 2:
			ResourcePool.setLevel(((int[]) ((Object[]) screen[3])[1])[5],
				((int[]) ((Object[]) screen[3])[1])[6]);
			return ResourcePool.count(2);
		case 5:
			return ResourcePool.count(0) + 2;
		case 6:
			return ResourcePool.count(3);
		default:
			return 0;
		}
	}

	private static void loadGroupItem(Object[] screen, int group, int index)
	{
		switch (group)
		{
		case 0:
			if (index < ResourcePool.count(1))
			{
				ResourcePool.load(1, index, 0);
				break;
			}
			if (Layer.cursor == null)
			{
				Layer.cursor = new Cursor();
			}
			break;

		case 2:
		{
			int[] info = (int[]) ((Object[]) screen[3])[1];
			// Level-dependent resources are loaded with the level, plus 1000 when the level flag
			// is set.
			ResourcePool.load(2, index, info[7] == 0 ? info[5] : info[5] + 1000);
			break;
		}

		case 5:
			if (index == 0)
			{
				screen[14] = LevelLoader.loadImage(589887, 0, 65536);
				break;
			}
			if (index == 1)
			{
				if (screen[15] == null)
				{
					screen[15] = Platform.getImage(65536);
				}
				break;
			}
			ResourcePool.load(0, index - 2, 0);
			break;

		case 6:
			ResourcePool.load(3, index, 0);
			break;

		default:
			break;
		}
	}

	private static void prepareScreen(Object[] screen, int cmd, int step)
	{
		switch (cmd)
		{
		case 18:
			// Resets the score screen to mode 0 before building its layers.
			selectScoreTable((Object[]) screen[13], 0);
			createScoreLayers((Object[]) screen[13]);
			break;

		case 19:
		{
			int best = highScores[0][0][0];
			String[] args = {"" + best};
			Hud.show(Platform.formatText(Platform.getText(43), args));
			break;
		}

		case 20:
		{
			((boolean[]) screen[0])[2] = true;
			saveSettings(screen);
			byte[] data = Platform.readResource(65556);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bais);
			try
			{
				// Stage data: a count byte followed by four ints per entry, stored one array per
				// field as entries[field][entry].
				byte count = in.readByte();
				Stage.entries = new int[4][count];
				for (int i = 0; i < count; i++)
				{
					for (int j = 0; j < 4; j++)
					{
						Stage.entries[j][i] = in.readInt();
					}
				}
				in.close();
				bais.close();
			}
			catch (IOException ioe) {}
			Platform.registerGraphic(34, 195, null, 0);
			String[] names = Stage.loadNames();
			Stage.build(Stage.entries[1], Stage.entries[3], Stage.entries[0], Stage.entries[2], names, 34, 5);
			break;
		}

		case 21:
			((Screen) screen[16]).open();
			break;

		case 23:
			((Screen) screen[16]).check(4);
			((Screen) screen[16]).open();
			break;

		case 24:
			if (!((boolean[]) screen[0])[7])
			{
				Object[] game = (Object[]) screen[3];
				lastHeight = Platform.getHeight();
				lastWidth = Platform.getWidth();
				// A level flag of 0 starts with an IntroDialog, otherwise a PauseDialog, which
				// isTimedRound tests for.
				if (((int[]) game[1])[7] == 0)
				{
					game[2] = new IntroDialog(game);
					break;
				}
				game[2] = new PauseDialog(game);
			}
			break;

		case 25:
			createScoreLayers((Object[]) screen[13]);
			break;

		case 29:
			((Stats) screen[11]).prepare(step);
			break;

		default:
			break;
		}
	}

	private static void buildLayer(Object[] state, short id)
	{
		Object[] screen = (Object[]) state[16];
		boolean create;
		// When no layer is built its slot stays null.
		if (id == 8 || id == 9)
		{
			/* Language menus are skipped when the choice is fixed. */
			if (id == 8 && ((int[]) screen[5])[3] != -1)
			{
				create = false;
			}
			else if (Platform.getLanguages().length == 1)
			{
				create = false;
			}
			else
			{
				create = true;
			}
		}
		else
		{
			create = true;
		}

		if (!create)
		{
			return;
		}

		byte[] data = (byte[]) state[7];
		// Record layout: item count, type, flags, style, 4-byte title id, one graphic record,
		// anchor, then left and right soft keys, each followed by a link byte (255 for none), then
		// the items.
		int offset = ((short[]) state[2])[id];
		byte itemCount = data[offset++];
		Vector keys = new Vector();
		Image[][] images = new Image[1][];
		LevelLoader[] frames = new LevelLoader[1];
		byte type = data[offset++];
		byte flags = data[offset++];
		Layer layer = new Layer();
		applyLayer(screen, id, layer, 0);
		setupLayer(screen, id, layer, type, itemCount, flags);

		byte style = data[offset++];
		layer.setStyle(style);

		int titleId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
			| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
		String title = getItemText(screen, id, titleId, -1);
		offset = readGraphics(data, offset, 1, images, frames);
		Image image = images[0] == null ? null : images[0][0];
		LevelLoader titleFrames = frames[0];
		byte anchor = data[offset++];
		// The title uses frames first, then an image, then text; it is set only when one of them
		// is present.
		if (title != null && title.length() != 0 || titleFrames != null || image != null)
		{
			if (titleFrames != null)
			{
				layer.setTitle(null, titleFrames, anchor);
			}
			else
			{
				layer.setTitle(image == null ? title : null, image, anchor);
			}
		}

		/* Soft keys with optional links to commands. */
		byte leftKey = data[offset++];
		int leftLink;
		if ((leftLink = data[offset++] & 0xff) != 255)
		{
			// Each linked soft key adds an (event, command) pair, stored in state[12] for update.
			keys.addElement(new Integer(leftKey));
			keys.addElement(new Integer(leftLink));
		}
		setSoftKey(layer, leftKey, 0);

		byte rightKey = data[offset++];
		int rightLink;
		if ((rightLink = data[offset++] & 0xff) != 255)
		{
			keys.addElement(new Integer(rightKey));
			keys.addElement(new Integer(rightLink));
		}
		setSoftKey(layer, rightKey, 1);

		for (int i = 0; i < itemCount; i++)
		{
			byte kind;
			// Item kinds: 0 text with 3 graphics and a link; 1 choice list; 2 gauge with value and
			// max; 3 read and dropped; 4 text with 1 graphic and no link.
			switch (kind = data[offset++])
			{
			case 0:
			{
				int textId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
					| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
				String text = getItemText(screen, id, textId, i);
				offset = readGraphics(data, offset, 3, images, frames);
				Image[] itemImages = images[0];
				LevelLoader itemFrames = frames[0];
				int link;
				if ((link = data[offset++] & 0xff) == 255)
				{
					link = -1;
				}
				addMenuItem(screen, id, layer, i, kind, text, itemFrames, itemImages, link);
				break;
			}

			case 1:
			{
				int textId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
					| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
				String text = getItemText(screen, id, textId, i);
				offset = readGraphics(data, offset, 4, images, frames);
				Image[] itemImages = images[0];
				LevelLoader itemFrames = frames[0];
				byte choiceCount;
				String[] choices = new String[choiceCount = data[offset++]];
				for (int j = 0; j < choiceCount; j++)
				{
					int choiceId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
						| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
					choices[j] = getItemText(screen, id, choiceId, i);
				}
				offset = readGraphics(data, offset, choiceCount, images, frames);
				Image[] choiceImages = images[0];
				LevelLoader choiceFrames = frames[0];
				int link;
				if ((link = data[offset++] & 0xff) == 255)
				{
					link = -1;
				}
				if (isItemVisible(screen, id, i))
				{
					// With frames, the choice is added without images and the frames are attached
					// afterwards; the frame count is at least the number of choice frames.
					if (itemFrames == null && choiceFrames == null)
					{
						layer.addChoice(i, text, itemImages, choices, choiceImages, link);
						break;
					}
					layer.addChoice(i, text, null, choices, null, link);
					layer.itemFrameCounts[i] = Math.max(layer.itemFrameCounts[i],
						choiceFrames != null ? choiceFrames.frames.length : 0);
					layer.itemFrames[i] = itemFrames;
					layer.choiceFrames[i] = choiceFrames;
				}
				break;
			}

			case 2:
			{
				int textId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
					| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
				String text = getItemText(screen, id, textId, i);
				offset = readGraphics(data, offset, 4, images, frames);
				Image[] itemImages = images[0];
				LevelLoader itemFrames = frames[0];
				int value = data[offset++] & 0xff;
				int max = data[offset++] & 0xff;
				int link;
				if ((link = data[offset++] & 0xff) == 255)
				{
					link = -1;
				}
				if (isItemVisible(screen, id, i))
				{
					if (itemFrames != null)
					{
						layer.addGauge(i, text, null, value, max, link);
						layer.itemFrames[i] = itemFrames;
						break;
					}
					layer.addGauge(i, text, itemImages, value, max, link);
				}
				break;
			}

			case 3:
			{
				/* Unsupported item: skip its data. */
				offset++;
				int textId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
					| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
				getItemText(screen, id, textId, i);
				int otherId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
					| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
				getItemText(screen, id, otherId, i);
				offset = readGraphics(data, offset, 3, images, frames);
				offset++;
				offset++;
				break;
			}

			case 4:
			{
				int textId = (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16
					| (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
				String text = getItemText(screen, id, textId, i);
				offset = readGraphics(data, offset, 1, images, frames);
				addMenuItem(screen, id, layer, i, 1, text, frames[0], images[0], -1);
				break;
			}

			default:
				break;
			}
		}

		applyLayer(screen, id, layer, 1);

		/* Full screen by default, centered and sized to content for box layouts. */
		int w = Platform.getWidth();
		int h = Platform.getHeight();
		int x = 0;
		int y = 0;
		// Box layouts are sized to their content and centred in the area above the soft keys: a
		// 140x100 layer in 176x188 is placed at (18, 44).
		if (isBoxLayout(layer))
		{
			int areaWidth = Platform.getWidth();
			int areaHeight = Platform.getHeight() - Platform.getSoftKeyHeight();
			w = layer.preferredWidth(areaWidth);
			h = layer.preferredHeight(w, areaHeight);
			x = (areaWidth - w) >> 1;
			y = (areaHeight - h) >> 1;
		}
		layer.setBounds(x, y, w, h);
		layer.select(0);
		((Layer[]) state[15])[id] = layer;

		if (keys.size() > 0)
		{
			short[] links = new short[keys.size()];
			for (int i = 0; i < keys.size(); i++)
			{
				links[i] = (short) ((Integer) keys.elementAt(i)).intValue();
			}
			((short[][]) state[12])[id] = links;
		}
	}
}
