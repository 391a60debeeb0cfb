/*
 * Draws a weather layer over the game screen each frame: fifty short lines or dots fall in three
 * depth layers that drift sideways with a periodic gust, and the thunder modes add a white screen
 * fill followed by a few frames of a flash sprite. The constructor seeds positions and, for the
 * thunder modes, loads and primes the flash sprite. paint both draws and moves the particles, so
 * it must be called once per frame. Mode, particle arrays, the gust counter and the flash flags
 * are static, so every instance shares them and the newest constructor's mode applies to all.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Hud {

	public static final int RAIN_MODE = 1;

	public static final int THUNDER_MODE = 2;

	public static final int RAIN_SMALL_MODE = 3;

	public static final int THUNDER_LARGE_MODE = 4;

	/**
	 * All three layers are carved from these slots by bounds, so changing this count changes the
	 * layer split computed in init.
	 */
	private static int particleCount = 50;

	private static int particleX[] = new int[particleCount];

	/**
	 * Only the first particleCount entries are ever read or written.
	 */
	private static int particleY[] = new int[particleCount << 1];

	/**
	 * Stored in pairs: slot index<<1 holds the sideways direction and slot (index<<1)+1 holds the
	 * frames left before a new direction is drawn. Entries start at 0, so a particle gets no
	 * sideways drift on its first frame and a fresh pick on its second.
	 */
	private static int particleTimers[] = new int[particleCount << 1];

	/**
	 * Exclusive upper ends of the three layers. With 50 particles they are 50/3-10 = 6, 100/3-5 =
	 * 28 and 50, giving layers 0 to 5, 6 to 27 and 28 to 49.
	 */
	private int bounds[];

	private static int phaseCounter;

	/**
	 * Extra pixels per frame added to the rightward motion of the line modes. It is set and
	 * decayed only by updatePhase.
	 */
	private int windSpeed;

	private static short minLife = 10;

	private static short maxLife = 20;

	private static int mode;

	private int frameCount;

	public Sprite flashAnimation;

	public static boolean busy = false;

	public boolean clearPending = false;

	public static boolean active = false;

	public Hud(int newMode) {
		bounds = new int[3];
		init();
		mode = newMode;
		phaseCounter = 0;
		if (newMode == THUNDER_MODE || newMode == THUNDER_LARGE_MODE) {
			flashAnimation = new Sprite(new String[] { "/flashing.png" }, "/flashing.crd");
			// A repeat count of -1 makes the flash loop forever. advance is called once because
			// setActionWithRepeats picks no frame, and draw would show nothing without a current
			// part.
			flashAnimation.setActionWithRepeats(0, 2, -1);
			flashAnimation.advance();
		}
	}

	private void init() {
		bounds[0] = particleCount / 3 - 10;
		bounds[1] = (particleCount << 1) / 3 - 5;
		bounds[2] = particleCount;
		for (int i = 0; i < particleCount; i++) {
			particleX[i] = CommonUtil.randomInt(0, GameCanvas.screenWidth2);
			particleY[i] = CommonUtil.randomInt(0, GameCanvas.screenHeight);
		}

	}

	/**
	 * Every particle is drawn at its current place before it is moved, so a position change shows
	 * on the next frame. Far layers draw shorter lines, move slower and recycle higher on screen,
	 * while the near layer draws longer lines and moves faster.
	 */
	private void drawParticles(Graphics g) {

		g.setColor(208, 208, 208);// 灰色
		for (int j = bounds[0]; --j >= 0;) {
			g.drawLine(particleX[j], particleY[j], particleX[j] + 2, particleY[j] + 5);
		}

		g.setColor(208, 208, 208);
		for (int j = bounds[1]; --j >= bounds[0];) {
			g.drawLine(particleX[j], particleY[j], particleX[j] + 2, particleY[j] + 5);
		}

		g.setColor(255, 255, 255);// 白色
		for (int j = bounds[2]; --j >= bounds[1];) {
			g.drawLine(particleX[j], particleY[j], particleX[j] + 2, particleY[j] + 6);
		}

		int l = windSpeed;
		for (int k = bounds[0]; --k >= 0;) {
			particleX[k] += l + 2;
			particleY[k] += 6;
			// The cutoff is drawn anew each frame between a quarter and a third of the screen
			// height, so particles in this layer vanish at uneven heights. A respawned x may lie
			// left of the screen, so the wind carries the particle in.
			if (particleX[k] > GameCanvas.screenWidth2 || particleY[k] > CommonUtil.randomInt(GameCanvas.screenHeight >> 2, GameCanvas.screenHeight / 3)) {
				particleX[k] = CommonUtil.randomInt(-GameCanvas.screenWidth2 / 3, GameCanvas.screenWidth2);
				particleY[k] = CommonUtil.randomInt(-4, GameCanvas.screenHeight >> 2);
			}
		}

		for (int k = bounds[1]; --k >= bounds[0];) {
			particleX[k] += 2 + l;
			particleY[k] += 6;
			if (particleX[k] > GameCanvas.screenWidth2 || particleY[k] > CommonUtil.randomInt(GameCanvas.screenHeight / 3, (GameCanvas.screenHeight << 1) / 3)) {
				particleX[k] = CommonUtil.randomInt(-(GameCanvas.screenWidth2 << 1) / 3, GameCanvas.screenWidth2);
				particleY[k] = CommonUtil.randomInt(-4, GameCanvas.screenHeight >> 2);
			}
		}

		for (int k = bounds[2]; --k >= bounds[1];) {
			particleX[k] += 3 + l;
			particleY[k] += 9;
			if (particleX[k] > GameCanvas.screenWidth2 || particleY[k] > CommonUtil.randomInt(GameCanvas.screenHeight * 3 >> 2, GameCanvas.screenHeight)) {
				particleX[k] = CommonUtil.randomInt(-GameCanvas.screenWidth2 / 3, GameCanvas.screenWidth2);
				particleY[k] = CommonUtil.randomInt(-4, GameCanvas.screenHeight >> 2);
			}
		}

		updatePhase();
	}

	/**
	 * Gust cycle: with no wind it waits 41 calls, then sets the wind to 4. It lowers the wind by
	 * one every 10 calls, because the post-increment test > 8 passes when the counter was 9. A
	 * gust therefore lasts 40 frames before calm returns.
	 */
	private void updatePhase() {
		if (windSpeed == 0) {
			if (++phaseCounter > 40) {
				phaseCounter = 0;
				windSpeed = 4;
			}
		} else if (windSpeed > 0) {
			if (phaseCounter++ > 8) {
				phaseCounter = 0;
				windSpeed--;
			}
		} else if (windSpeed < 0 && phaseCounter++ > 8) {
			phaseCounter = 0;
			windSpeed++;
		}
	}

	/**
	 * Dispatches on the static mode. Each branch returns, and any other mode value draws nothing.
	 */
	public final void paint(Graphics g) {
		int flag;
		if (mode == THUNDER_LARGE_MODE) {
			// This mode draws no particles. While no flash is running, it starts one whenever
			// randomInt(0, 1) yields 1, lasting 4 to 10 frames.
			if (!active) {
				flag = CommonUtil.randomInt(0, 1);
				if (flag == 1) {
					active = true;
					clearPending = true;
					frameCount = CommonUtil.randomInt(4, 10);
				}
			}
			if (active) {
				// The first frame of a flash only fills the screen white. Sprite frames start on
				// the following call and count frameCount down to zero, which clears active and
				// busy.
				if (clearPending) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
					clearPending = false;
				} else {
					flashAnimation.draw(g, CommonUtil.randomInt(50, GameCanvas.screenWidth2 - 50), GameCanvas.screenHeight >> 1);
					flashAnimation.advance();
					busy = true;
					frameCount--;
					if (frameCount <= 0) {
						frameCount = 0;
						active = false;
						busy = false;
					}
				}
			}
			return;
		}
		// Dots replace lines in this mode: the far layer draws 1x1 dots and the other two draw
		// 2x2. Each layer wanders left or right and falls 1, 2 or 3 pixels per frame.
		if (mode == RAIN_SMALL_MODE) {
			g.setColor(208, 208, 208);// 灰色
			for (int index = 0; index < bounds[0]; index++) {
				g.fillRect(particleX[index], particleY[index], 1, 1);
			}

			g.setColor(208, 208, 208);
			for (int index = bounds[0]; index < bounds[1]; index++) {
				g.fillRect(particleX[index], particleY[index], 2, 2);
			}

			g.setColor(255, 255, 255);// 白色
			for (int index = bounds[1]; index < bounds[2]; index++) {
				g.fillRect(particleX[index], particleY[index], 2, 2);
			}

			for (int index = bounds[0]; --index >= 0;) {
				// A lifetime below zero triggers a new direction pick and a new lifetime between
				// minLife and maxLife. Direction 1 moves left, 2 moves right, and any other value
				// gives no sideways step.
				if (particleTimers[(index << 1) + 1] < 0) {
					particleTimers[index << 1] = CommonUtil.randomInt(1, 3);
					particleTimers[(index << 1) + 1] = CommonUtil.randomInt(minLife, maxLife);
				}
				particleTimers[(index << 1) + 1]--;
				if (particleTimers[index << 1] == 1) {
					// A dot past the left edge wraps to just inside the right edge, and one past
					// the right edge wraps back near the left.
					if (particleX[index] > -2) {
						particleX[index] -= 1;
					} else {
						particleX[index] = GameCanvas.screenWidth2 - CommonUtil.randomInt(1, 3);
					}
				} else if (particleTimers[index << 1] == 2) {
					if (particleX[index] < GameCanvas.screenWidth2) {
						particleX[index] += 1;
					} else {
						particleX[index] = CommonUtil.randomInt(1, 3);
					}
				}
				particleY[index] += 1;
				if (particleY[index] > CommonUtil.randomInt(GameCanvas.screenHeight >> 2, GameCanvas.screenHeight / 3)) {
					particleX[index] = CommonUtil.randomInt(0, GameCanvas.screenWidth2);
					particleY[index] = CommonUtil.randomInt(0, -4);
				}
			}

			for (int index = bounds[1]; --index >= bounds[0];) {
				if (particleTimers[(index << 1) + 1] < 0) {
					particleTimers[index << 1] = CommonUtil.randomInt(1, 3);
					particleTimers[(index << 1) + 1] = CommonUtil.randomInt(minLife, maxLife);
				}
				particleTimers[(index << 1) + 1]--;
				if (particleTimers[index << 1] == 1) {
					if (particleX[index] > -2) {
						particleX[index] -= 1;
					} else {
						particleX[index] = GameCanvas.screenWidth2 - CommonUtil.randomInt(1, 3);
					}
				} else if (particleTimers[index << 1] == 2) {
					if (particleX[index] < GameCanvas.screenWidth2) {
						particleX[index] += 1;
					} else {
						particleX[index] = CommonUtil.randomInt(1, 3);
					}
				}
				particleY[index] += 2;
				if (particleY[index] > CommonUtil.randomInt(GameCanvas.screenHeight / 3, (GameCanvas.screenHeight << 1) / 3)) {
					particleX[index] = CommonUtil.randomInt(0, GameCanvas.screenWidth2);
					particleY[index] = CommonUtil.randomInt(0, -6);
				}
			}

			for (int index = bounds[2]; --index >= bounds[1];) {
				if (particleTimers[(index << 1) + 1] < 0) {
					particleTimers[index << 1] = CommonUtil.randomInt(1, 3);
					particleTimers[(index << 1) + 1] = CommonUtil.randomInt(minLife, maxLife);
				}
				particleTimers[(index << 1) + 1]--;
				if (particleTimers[index << 1] == 1) {
					if (particleX[index] > -2) {
						particleX[index] -= 2;
					} else {
						particleX[index] = GameCanvas.screenWidth2 - CommonUtil.randomInt(1, 3);
					}
				} else if (particleTimers[index << 1] == 2) {
					if (particleX[index] < GameCanvas.screenWidth2) {
						particleX[index] += 2;
					} else {
						particleX[index] = CommonUtil.randomInt(1, 3);
					}
				}
				particleY[index] += 3;
				if (particleY[index] > CommonUtil.randomInt((GameCanvas.screenHeight << 1) / 3, GameCanvas.screenHeight)) {
					particleX[index] = CommonUtil.randomInt(0, GameCanvas.screenWidth2);
					particleY[index] = CommonUtil.randomInt(0, -10);
				}
			}
			// The gust cycle still advances in this mode, but the dot movement never reads
			// windSpeed.
			updatePhase();
			return;
		}

		if (mode == RAIN_MODE) {
			drawParticles(g);
			return;
		}
		if (mode == THUNDER_MODE) {
			drawParticles(g);
			if (!active) {
				// A flash starts only when randomInt(0, 50) returns 25, so it starts far less
				// often than in the large mode. It lasts 2 to 5 frames and is drawn over the rain.
				flag = CommonUtil.randomInt(0, 50);
				if (flag == 25) {
					active = true;
					frameCount = CommonUtil.randomInt(2, 5);
					clearPending = true;
				}
			}
			if (active) {
				if (clearPending) {
					g.setColor(0xffffff);
					g.fillRect(0, 0, GameCanvas.screenWidth2, GameCanvas.screenHeight);
					clearPending = false;
				} else {
					flashAnimation.draw(g, CommonUtil.randomInt(50, GameCanvas.screenWidth2 - 50), GameCanvas.screenHeight >> 1);
					flashAnimation.advance();
					busy = true;
					frameCount--;
					if (frameCount <= 0) {
						frameCount = 0;
						active = false;
						busy = false;
					}
				}
			}
			return;
		}

	}

}
