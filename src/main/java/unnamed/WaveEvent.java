/*
 * Holds one scripted stage event, a type code with two string arguments and an index, and applies
 * it to the shared game state when execute runs. Spawn types read comma-separated lists of rows
 * and robot kinds. Control types drive the first live robot of kind "a3" or "a5", show messages,
 * arrows and animations, or set timers and input locks. Every effect goes through static fields
 * and methods of GameCanvas, StageScreen, Robot and PlacementCursor, so the order in which events
 * run matters.
 */
package unnamed;

public final class WaveEvent {

    public byte index;
    public byte type;
    public String arg;
    public String param;

    public WaveEvent() {
    }

    public WaveEvent(int index, int type, String arg, String param) {
        this.index = (byte) index;
        this.type = (byte) type;
        this.arg = arg;
        this.param = param;
    }

    /**
     * Unknown type codes do nothing. Numeric strings are parsed without a catch, so a malformed
     * argument throws NumberFormatException out of execute.
     */
    public final void execute() {
        switch (this.type) {
            case 1:
            case 2:
			case 3:
			case 4: {
                // Types 1 to 4 spawn that many robots, so both lists need at least type entries:
                // type 2 with arg "3,r" and param "1,2" spawns kind 1 in row 3 and kind 2 in a
                // random row of the stage.
                byte[] rows = parseByteList(this.arg);
				byte[] kinds = parseByteList(this.param);
				for (int i = 0; i < this.type; i++) {
					int slot = GameCanvas.addRobot(new Robot(GameCanvas.mapColumns, rows[i], kinds[i], false));
                    // When the Robot.kinds name, indexed by kinds[i], is "a3" or "a5", the new
                    // slot goes into bossIndex, which case 95 mode 3 reads later.
                    if (Robot.kinds[kinds[i]].equals("a3") || Robot.kinds[kinds[i]].equals("a5")) {
                        GameCanvas.bossIndex = slot;
                        GameCanvas.currentTune = 3;
                        if (GameCanvas.musicOn > 0) {
                            GameCanvas.bgMusic.stop();
                            GameCanvas.bossMusic.play();
                        }
                    }
                    if (!StageScreen.tanActive[rows[i]]) {
                        StageScreen.tanActive[rows[i]] = true;
                    }
				}
                // Counted once per event, not once per robot.
                StageScreen.spawnedWaves++;
                break;
			}
            case 85: {
                GameCanvas.gameState2 = 25;
                GameCanvas.setMessage(this.arg, 0, -1);
                GameCanvas.releaseKey();
                break;
			}
			case 93: {
                GameCanvas.clearKeys();
                GameCanvas.tutorialStep = 11;
                GameCanvas.tutorialStepsDone = 0;
                break;
			}
			case 94: {
                int mode = Integer.parseInt(this.arg);
				Robot robot = null;
				for (int i = 0; i < GameCanvas.robots.length; i++) {
					// Takes the first effect whose state is above -5 and whose kind is "a5"; if
					// there is none the event is ignored.
					if (GameCanvas.robots[i] != null && GameCanvas.robots[i].state > -5 && Robot.kinds[GameCanvas.robots[i].kind].equals("a5")) {
						robot = GameCanvas.robots[i];
						break;
					}
				}
				
				if (robot == null) {
					break;
				}
				
				// Mode n sets state n. Mode 1 also copies this event's wave timing into
				// replayTick, but only while none is set (-1).
				switch (mode) {
					case 0: {
						robot.state = 0;
						break;
					}
					case 1: {
                        if (StageScreen.replayTick == -1) {
                            StageScreen.replayTick = StageScreen.waveTimings[this.index];
                            StageScreen.replayWave = this.index;
                        }
						robot.state = 1;
						break;
					}
					case 2: {
						robot.state = 2;
						break;
					}
					case 3: {
						robot.state = 3;
						break;
					}
				}
				break;
			}
			case 95: {
                int mode = Integer.parseInt(this.arg);
				Robot robot = null;
				for (int i = 0; i < GameCanvas.robots.length; i++) {
					if (GameCanvas.robots[i] != null && GameCanvas.robots[i].state > -5 && Robot.kinds[GameCanvas.robots[i].kind].equals("a3")) {
						robot = GameCanvas.robots[i];
						break;
					}
				}
				
				if (robot == null) {
					break;
				}
				
				// The same search as case 94, but for "a3", and modes map to states 0 to 3, 1 to
				// 4, 2 to 2 and 3 to 5.
				switch (mode) {
					case 0: {
						robot.state = 3;
						break;
					}
					case 1: {
                        if (StageScreen.replayTick == -1) {
                            StageScreen.replayTick = StageScreen.waveTimings[this.index];
                            StageScreen.replayWave = this.index;
                        }
						robot.state = 4;
						break;
					}
					case 2: {
						robot.state = 2;
						break;
					}
					case 3: {
						robot.state = 5;
						// Reads robots[bossIndex], so an "a3" or "a5" spawn must have set
						// bossIndex before this runs.
						GameCanvas.bossHowling = true;
                        GameCanvas.robots[GameCanvas.bossIndex].howlSprite.setActionSpeed(0, 2);

						break;
					}
				}
				break;
			}
			case 96: {
				// param holds mode, x and y as "m,x,y"; arg is a separate integer that is passed
				// first.
				String[] propeller = CommonUtil.splitString(this.param, ",");
				int mode = Integer.parseInt(propeller[0]);
				int tx = Integer.parseInt(propeller[1]);
				int ty = Integer.parseInt(propeller[2]);
                GameCanvas.showArrow(Integer.parseInt(this.arg), mode, tx, ty);
                break;
			}
			case 97: {
				byte value;
				// Values below 10 become the delay timer and show the message with -1; values of
				// 10 or more reach setMessage only while difficulty is 0 or less.
				if ((value = Byte.parseByte(this.param)) < 10) {
					GameCanvas.tutorialStep = value;
					GameCanvas.setMessage(this.arg, 0, -1);
					break;
				} else if (GameCanvas.difficulty <= 0) {
					GameCanvas.setMessage(this.arg, 0, value);
				}
				break;
			}
			case 98: {
				byte aimId = Byte.parseByte(this.param);
				// Values 0, 1 and 3 to 5 play the matching action on banner; 0 and 1 set bannerTime
				// 30 and stageState 1, 3 to 5 set bannerTime 60 and stageState 2, and 2 or any other
				// value changes nothing.
				switch (aimId) {
					case 0: {
						GameCanvas.banner.setActionWithRepeats(0, 2, 1);
						GameCanvas.bannerTime = 30;
						GameCanvas.stageState = 1;
						break;
					}
					case 1: {
						GameCanvas.banner.setActionWithRepeats(1, 2, 1);
						GameCanvas.bannerTime = 30;
						GameCanvas.stageState = 1;
						break;
					}
					case 2: {
						break;
					}
					case 3: {
						GameCanvas.banner.setActionWithRepeats(3, 2, 1);
						GameCanvas.bannerTime = 60;
						GameCanvas.stageState = 2;
						break;
					}
					case 4: {
						GameCanvas.banner.setActionWithRepeats(4, 2, 1);
						GameCanvas.bannerTime = 60;
						GameCanvas.stageState = 2;
						break;
					}
					case 5: {
						GameCanvas.banner.setActionWithRepeats(5, 2, 1);
						GameCanvas.bannerTime = 60;
						GameCanvas.stageState = 2;
						break;
					}
				}
				break;
			}
			case 99: {
				byte aimId = Byte.parseByte(this.param);
				switch (aimId) {
					case 0: {
						PlacementCursor.inputLocked = true;
					}
						break;
				}
			}
        }
    }

    // "r" picks a random entry from the current stage's list
    private static byte[] parseByteList(String str) {
        String[] values = CommonUtil.splitString(str, ",");
        byte[] result = new byte[values.length];
        for (byte i = 0; i < result.length; i++) {
            if (values[i].equals("r")) {
                // stageIndex is used as 1-based here, so it must be at least 1 when a list
                // contains "r".
                result[i] = (byte) CommonUtil.pickRandomFromList(StageScreen.stageRows[GameCanvas.stageIndex - 1]);
            } else {
                result[i] = Byte.parseByte(values[i]);
            }
        }
        return result;
    }
}
