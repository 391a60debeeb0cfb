/*
 * Plays one of three scripted, non-interactive scenes, chosen by the constructor's type: 0
 * animates the title menu, 1 plays the intro story and 2 plays the ending. update() advances a
 * per-scene state machine driven by phase, subPhase and a shared frame timer, and paint() draws
 * the picture that matches the current state. onKey() can end a scene, or jump ahead in one, by
 * setting finished or storyLinesShown. Actors live in ten slots of parallel arrays. spawnSprite
 * fills these slots and paintLayer draws them layer by layer, while scrollX shifts both the
 * backdrop and the actors. Most sprite animations are advanced inside paint, so update often waits
 * for a one-shot action to reach its frame count before it moves on.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen {

	/**
	 * Set true once the scene has run its course or been ended by a key. Nothing in this class
	 * sets it back to false after construction.
	 */
	public boolean finished = false;

	/**
	 * The ten slots share an index across these arrays: sprite, position, draw layer and spawn
	 * kind. Layer 0 is skipped by paintLayer, and int arrays start zeroed, so an empty slot is
	 * never drawn. Layers 1 to 3 are only ever set together with a sprite.
	 */
	public Sprite[] sprites;
	public int[] xs, ys, layers, kinds;
	/**
	 * Thunder overlay painted in story phases 2 to 4. It is replaced at timer 20 and again at 35,
	 * and dispose drops it.
	 */
	public Hud effect;

	public Sprite lightLeft, lightRight;
	public int lightLeftX, lightLeftY, lightRightX, lightRightY;

	/**
	 * phase and subPhase drive each scene's state machine. timer is a frame counter shared by many
	 * states and zeroed on most transitions. shadeLayers counts the night overlays stacked by
	 * paintBackground. The slot fields hold indexes returned by spawnSprite.
	 */
	public int phase, playerSlot, friendSlot, subPhase = 0, retryCount = 0,
			shadeLayers = 0, middleSlot, bossSlot, targetSlot, walkerSlot,
			timer = 0;
	public Image fadeImage;
	public Sprite hideSprite;
	/**
	 * fadeLayers counts overlays stacked during the fade-outs. framesPerStep and progressStep turn
	 * hideSprite's frame index into a count of fadeImage copies.
	 */
	public int fadeLayers = 0, shakeInterval, walkerX, walkerY, progressStep,
			framesPerStep, screenWidth, screenHeight;
	public Image skyImage, groundImage, foregroundImage;
	/**
	 * Horizontal offset subtracted from the backdrop and from every actor's x. The story pans it 0
	 * to 120 and back to 60, and nothing sets it back.
	 */
	public int scrollX = 0;
	public boolean rescueStarted = false;

	public int sceneType = 0;
	public Image logoImage;
	public Sprite menuSprite;
	public Image passImage;
	public Image newGameImage, continueImage;
	public Sprite storySprite;

	public Image cloudImage1, cloudImage2;
	public int cloudX1, cloudX2;
	public Sprite adSprite;
	public boolean adVisible = false;
	/**
	 * fallSpeed is a 10-bit fixed-point speed, so 1 << 10 starts the logo at 1 px per frame.
	 * gravity 800 then adds about 0.78 px per frame on each frame.
	 */
	public int robotSlot, logoX, logoY, fallSpeed = 1 << 10, gravity = 800;
	public int rabbitSlotA, rabbitSlotB, menuX, menuY, storyLinesShown = 0;
	public String[] storyLines = new String[] { "邪恶的机械大军", "肆意践踏着兔兔们的家园",
			"兔兔们需要一个英雄", "那个人", "是你吗？", "......" };
	/**
	 * Pixels by which the walker actor, hideSprite and the lights have been raised in story phase
	 * 3. It counts up to maxLift.
	 */
	public int liftOffset, maxLift = 30;

	public StoryScreen(int type) {
		this.sceneType = type;

		// These images are shared by all scene types. If a load fails, the message is recorded in
		// GameCanvas.errorMessage and construction continues with that field and any later ones in
		// this block left null.
		try {
			this.newGameImage = CommonUtil
					.loadImageCached("/menu/newGame.png");
			this.continueImage = CommonUtil
					.loadImageCached("/menu/continueGame.png");
			this.skyImage = CommonUtil.loadImageCached("/menu_1.png");
			this.groundImage = CommonUtil.loadImageCached("/bg.png");
			this.foregroundImage = CommonUtil.loadImageCached("/menu_3.png");
			this.passImage = CommonUtil.loadImageCached("/pass.png");
		} catch (Exception e) {
			GameCanvas.errorMessage = e.getMessage()
					+ "CGAction.CGAction()";
		}

		// Only ten slots exist. See spawnSprite for how many each scene fills.
		this.sprites = new Sprite[10];
		this.xs = new int[10];
		this.ys = new int[10];
		this.layers = new int[10];
		this.kinds = new int[10];
		this.screenWidth = GameCanvas.screenWidth2;
		this.screenHeight = GameCanvas.screenHeight;
		this.phase = 0;
		this.subPhase = 0;
		this.finished = false;
		this.fadeLayers = 0;
		// Type-specific resources follow. Case 0 returns early, and each of the three cases starts
		// the background music when music is on.
		switch (type) {
		case 0:
			this.logoImage = Sprite.loadImage("/logo.png", "");
			this.cloudImage1 = CommonUtil.loadImageCached("/cloud1.png");
			this.cloudX1 = 0;
			this.cloudImage2 = CommonUtil.loadImageCached("/cloud2.png");
			this.cloudX2 = 150;
			if (GameCanvas.musicOn > 0) {
				GameCanvas.bgMusic.play();
				GameCanvas.currentTune = 1;
			}

			this.menuSprite = new Sprite(new String[] { "/menu.png" },
					"/menu.crd");
			this.menuSprite.setActionSpeed(1, 2);
			this.adSprite = new Sprite(new String[] { "/ad.png" }, "/ad.crd");
			this.adSprite.setActionSpeed(0, 2);
			this.menuX = this.screenWidth >> 1;
			// The menu panel starts 50 px below the screen. updateMenu phase 7 slides it up.
			this.menuY = this.screenHeight + 50;
			return;
		case 1:
			try {
				this.fadeImage = Image.createImage("/ui/r7Alp.png");
				this.storySprite = new Sprite(new String[] { "/storyWord.png",
						"/storyWord_2.png", "/storyWord_3.png",
						"/storyWord_4.png" }, "/storyWord.crd");
				this.storySprite.setActionSpeed(0, 2);
			} catch (IOException e) {
				e.printStackTrace();
			}

			this.hideSprite = new Sprite(new String[] { "/hide.png" },
					"/hide.crd");
			this.lightLeft = new Sprite(new String[] { "/lighting.png",
					"/lighting_2.png" }, "/lighting.crd");
			// Looping actions get one advance() right away, the same pattern spawnSprite uses. The
			// two lighting sprites share one sheet and differ only in action id.
			this.lightLeft.setActionWithRepeats(0, 2, -1);
			this.lightLeft.advance();
			this.lightRight = new Sprite(new String[] { "/lighting.png",
					"/lighting_2.png" }, "/lighting.crd");
			this.lightRight.setActionWithRepeats(1, 2, -1);
			this.lightRight.advance();
			if (GameCanvas.musicOn > 0) {
				GameCanvas.bgMusic.play();
				GameCanvas.currentTune = 1;
			}
			break;
		case 2:
			if (GameCanvas.musicOn > 0) {
				GameCanvas.bgMusic.play();
				GameCanvas.currentTune = 1;
			}
		}

	}

	public final void dispose() {
		// Only the story scene drops references here. The case-1 branch falls into the empty
		// default.
		switch (this.sceneType) {
		case 0:
			break;
		case 1:
			this.fadeImage = null;
			this.effect = null;
		default:
		}
	}

	public final void update() {
		switch (this.sceneType) {
		case 0:
			this.updateMenu();
			return;
		case 1:
			this.updateStory();
			return;
		case 2:
			this.updateEnding();
		default:
		}
	}

	public final void onKey(int key) {
		switch (this.sceneType) {
		case 0:
			switch (key) {
			case 5:
			case 6:
			case 7:
			// Any of these keys ends the title animation at once, whatever phase it has reached.
			case 53:
				this.finished = true;
			default:
				return;
			}
		case 1:
			switch (key) {
			case 5:
			case 53:
				// Skip straight to the full text of the closing lines
				if (this.phase == 5 && this.storyLinesShown < this.storyLines.length) {
					this.storyLinesShown = this.storyLines.length;
					return;
				}
				// In every other story state these keys do nothing. The break leads to the plain
				// return below.
				break;
			case 7:
				this.finished = true;
				return;
			}

			return;
		case 2:
			switch (key) {
			// In the ending only this key has an effect.
			case 7:
				this.finished = true;
				return;
			default:
			}
		}

	}

	public final void paint(Graphics graphics) {
		switch (this.sceneType) {
		case 0:
			this.paintMenu(graphics);
			return;
		case 1:
			this.paintStory(graphics);
			return;
		case 2:
			this.paintEnding(graphics);
		default:
		}
	}

	private void updateEnding() {
		// With the timer zeroed at the end of phase 0, phase 1 lasts 31 frames and phase 2 lasts
		// 46. Phase 3 then adds a fade layer every 9 frames and finishes on the fourth.
		switch (this.phase) {
		case 0:
			this.spawnSprite(0, 61, 260, 1, 1, true);
			this.spawnSprite(0, 101, 260, 1, 1, true);
			this.spawnSprite(0, 141, 260, 1, 1, true);
			this.spawnSprite(0, 181, 260, 1, 1, true);
			this.middleSlot = this.spawnSprite(0, 120, 282, 2, 5, true);
			this.playerSlot = this.spawnSprite(0, 78, 298, 3, 5, true);
			this.friendSlot = this.spawnSprite(0, 161, 298, 2, 5, true);
			this.phase = 1;
			break;
		case 1:
			++this.timer;
			if (this.timer > 30) {
				this.phase = 2;
			} else {
				return;
			}
			break;
		case 2:
			++this.timer;
			if (this.timer > 45) {
				this.phase = 3;
			} else {
				return;
			}
			break;
		case 3:
			++this.timer;
			if (this.timer > 8) {
				this.fadeLayers++;
				if (this.fadeLayers > 3) {
					this.finished = true;
				}
			} else {
				return;
			}
			break;
		default:
			return;
		}

		// This line is reached only through a break, which means a transition or a fade step. The
		// early returns keep the timer counting.
		this.timer = 0;
	}

	private void updateStory() {
		switch (this.phase) {
		case 0:
			this.spawnSprite(0, 61, 260, 1, 1, true);
			this.spawnSprite(0, 101, 260, 1, 1, true);
			this.spawnSprite(0, 141, 260, 1, 1, true);
			this.spawnSprite(0, 181, 260, 1, 1, true);
			this.middleSlot = this.spawnSprite(0, 120, 282, 2, 6, true);
			// The player alone gets a one-shot action (looping false), so subPhase 0 can wait for
			// it to end.
			this.playerSlot = this.spawnSprite(0, 78, 298, 3, 7, false);
			this.friendSlot = this.spawnSprite(0, 161, 298, 2, 11, true);
			this.phase = 1;
			break;
		case 1:
			switch (this.subPhase) {
			case 0:
				// frameIndex equal to frameCount is used throughout as the end of an action
				// started with setActionSpeed. Each pass through subPhases 1, 2 and 3 returns
				// here. On the third end of the player's action, retryCount reaches 3 and the
				// branch goes to subPhase 7 instead: counts 1 and 2 loop, count 3 moves on.
				if (this.sprites[this.playerSlot].frameIndex == this.sprites[this.playerSlot].frameCount) {
					++this.retryCount;
					if (this.retryCount < 3) {
						this.sprites[this.playerSlot].setActionWithRepeats(17, 2, -1);
						this.sprites[this.playerSlot].advance();
						this.layers[this.playerSlot] = 2;
						this.sprites[this.friendSlot].setActionSpeed(9, 2);
						this.layers[this.friendSlot] = 3;
						this.subPhase = 1;
					} else {
						this.sprites[this.playerSlot].setActionWithRepeats(17, 2, -1);
						this.sprites[this.playerSlot].advance();
						this.layers[this.playerSlot] = 2;
						this.sprites[this.friendSlot].setActionSpeed(12, 2);
						this.layers[this.friendSlot] = 3;
						this.subPhase = 7;
					}
				}
				break;
			case 1:
				if (this.sprites[this.friendSlot].frameIndex == this.sprites[this.friendSlot].frameCount) {
					this.sprites[this.friendSlot].setActionSpeed(10, 2);
					this.subPhase = 2;
				}
				break;
			case 2:
				if (this.sprites[this.friendSlot].frameIndex == this.sprites[this.friendSlot].frameCount) {
					this.sprites[this.playerSlot].setActionSpeed(8, 2);
					this.sprites[this.friendSlot].setActionWithRepeats(11, 2, -1);
					this.sprites[this.friendSlot].advance();
					this.subPhase = 3;
				}
				break;
			case 3:
				if (this.sprites[this.playerSlot].frameIndex == this.sprites[this.playerSlot].frameCount) {
					this.sprites[this.playerSlot].setActionSpeed(7, 2);
					this.layers[this.playerSlot] = 3;
					this.sprites[this.friendSlot].setActionWithRepeats(11, 2, -1);
					this.sprites[this.friendSlot].advance();
					this.layers[this.friendSlot] = 2;
					this.subPhase = 0;
				}
				break;
			case 7:
				if (this.sprites[this.friendSlot].frameIndex == this.sprites[this.friendSlot].frameCount) {
					this.sprites[this.friendSlot].setActionSpeed(13, 2);
					this.layers[this.friendSlot] = 3;
					this.subPhase = 8;
				}
				break;
			case 8:
				if (this.sprites[this.friendSlot].frameIndex == this.sprites[this.friendSlot].frameCount) {
					// The scan starts at slot 0 and covers all ten slots. Every kind-0 actor other
					// than the friend and the player switches to looping action 5.
					byte slot = 0;

					while (true) {
						if (slot >= 10) {
							this.sprites[this.friendSlot].setActionWithRepeats(11, 2, -1);
							this.sprites[this.friendSlot].advance();
							this.sprites[this.playerSlot].setActionSpeed(14, 2);
							this.subPhase = 9;
							break;
						}

						if (slot != this.friendSlot && slot != this.playerSlot && this.sprites[slot] != null && this.kinds[slot] == 0) {
							this.sprites[slot].setActionWithRepeats(5, 2, -1);
							this.sprites[slot].advance();
						}

						++slot;
					}
				}
				break;
			case 9:
				if (this.sprites[this.playerSlot].frameIndex == this.sprites[this.playerSlot].frameCount) {
					this.sprites[this.playerSlot].setActionWithRepeats(15, 2, -1);
					this.sprites[this.playerSlot].advance();
					this.subPhase = 10;
				}
				break;
			case 10:
				++this.timer;
				if (this.timer > 30) {
					// The boss spawns 48 px past the right edge on layer 3, with a one-shot action
					// 5. It is the eighth occupied slot.
					this.bossSlot = this.spawnSprite(1, this.screenWidth + 48, this.screenHeight, 3, 5, false);
					this.phase = 2;
					this.subPhase = 0;
					this.timer = 0;
					if (GameCanvas.musicOn > 0) {
						GameCanvas.bgMusic.stop();
						GameCanvas.bossMusic.play();
						GameCanvas.currentTune = 3;
					}
				}
			}
			break;
		case 2:
			byte slot;
			switch (this.subPhase) {
			case 0:
				++this.timer;
				// The beats of subPhase 0 come by timer value. At 8 the crowd changes action, at
				// 15 one night overlay is added, at 20 and 35 the thunder effect is swapped, and
				// at 45 the pan starts.
				if (this.timer == 8) {
					slot = 0;

					while (slot < 10) {
						if (slot != this.playerSlot && this.sprites[slot] != null && this.kinds[slot] == 0) {
							this.sprites[slot].setActionWithRepeats(18, 2, -1);
							this.sprites[slot].advance();
						}

						++slot;
					}
				}

				if (this.timer == 15) {
					++this.shadeLayers;
				}

				if (this.timer == 20) {
					this.effect = null;
					this.effect = new Hud(Hud.THUNDER_LARGE_MODE);
				}

				if (this.timer == 35) {
					this.effect = null;
					this.effect = new Hud(Hud.THUNDER_MODE);
					// paintBackground draws the shadeLayers overlays only while Hud.busy is false.
					Hud.busy = false;
				}

				// When the boss's action ends, the boss is set to looping action 0 and shifted 60
				// px right.
				if (this.sprites[this.bossSlot].frameIndex == this.sprites[this.bossSlot].frameCount) {
					this.sprites[this.bossSlot].setActionWithRepeats(0, 2, -1);
					this.xs[this.bossSlot] += 60;
					this.sprites[this.bossSlot].advance();
				}

				if (this.timer == 45) {
					this.subPhase = 1;
					this.timer = 0;
				}
				break;
			case 1:
				// Pans scrollX from 0 to 120 in steps of 4, which takes 30 frames. Because 120 is
				// a multiple of 4, the equality test fires exactly once.
				if (this.scrollX < 120) {
					this.scrollX += 4;
					if (this.scrollX == 120) {
						this.sprites[this.bossSlot].setActionSpeed(5, 2);
						slot = 0;

						while (slot < 10) {
							if (slot != this.playerSlot && this.sprites[slot] != null && this.kinds[slot] == 0) {
								this.sprites[slot].setActionWithRepeats(0, 2, -1);
								this.sprites[slot].advance();
							}

							++slot;
						}
					}
					break;
				}

				// After the pan, this waits for the boss's one-shot action 5 to end.
				if (this.sprites[this.bossSlot].frameIndex == this.sprites[this.bossSlot].frameCount) {
					this.sprites[this.bossSlot].setActionWithRepeats(0, 2, -1);
					this.sprites[this.bossSlot].advance();
					this.subPhase = 2;
				}
				break;
			case 2:
				// Pans back to 60 in 15 frames while keeping the boss idle. scrollX stays at 60
				// for the rest of the story.
				if (this.scrollX > 60) {
					this.scrollX -= 4;
					if (this.sprites[this.bossSlot].frameIndex == this.sprites[this.bossSlot].frameCount) {
						this.sprites[this.bossSlot].setActionWithRepeats(0, 2, -1);
						this.sprites[this.bossSlot].advance();
					}
					break;
				}

				this.sprites[this.bossSlot].setActionWithRepeats(4, 2, -1);
				this.sprites[this.bossSlot].advance();
				this.subPhase = 3;
				break;
			case 3:
				// The boss walks left 1 px per frame until x is 290. It then idles for 16 frames
				// before its one-shot action 2.
				if (this.xs[this.bossSlot] > 290) {
					--this.xs[this.bossSlot];
					break;
				}

				if (this.sprites[this.bossSlot].actionId != 0) {
					this.sprites[this.bossSlot].setActionWithRepeats(0, 2, -1);
					this.sprites[this.bossSlot].advance();
				}

				++this.timer;
				if (this.timer > 15) {
					this.timer = 0;
					this.subPhase = 4;
					this.sprites[this.bossSlot].setActionSpeed(2, 2);
				}
				break;
			case 4:
				// hasBounds on the boss's current frame part is the trigger. The shaking test
				// keeps one shake from being restarted every frame. On the first trigger, every
				// kind-0 actor except the player and those on layer 1 starts one-shot action 3,
				// and targetSlot keeps the last of these as the one to watch.
				if (this.sprites[this.bossSlot].currentPart.hasBounds && !GameCanvas.shaking) {
					GameCanvas.startShake(30);
					if (!this.rescueStarted) {
						this.rescueStarted = true;
						slot = 0;

						while (slot < 10) {
							if (slot != this.playerSlot && this.sprites[slot] != null && this.kinds[slot] == 0 && this.layers[slot] != 1) {
								this.sprites[slot].setActionSpeed(3, 2);
								this.targetSlot = slot;
							}

							++slot;
						}
					}
				}

				// When the watched actor's action ends, all those actors loop action 4. Setting
				// targetSlot to -1 makes this run only once.
				if (this.rescueStarted && this.targetSlot != -1 && this.sprites[this.targetSlot].frameIndex == this.sprites[this.targetSlot].frameCount) {
					slot = 0;

					while (slot < 10) {
						if (slot != this.playerSlot && this.sprites[slot] != null && this.kinds[slot] == 0 && this.layers[slot] != 1) {
							this.sprites[slot].setActionWithRepeats(4, 2, -1);
							this.sprites[slot].advance();
						}

						++slot;
					}

					this.targetSlot = -1;
				}

				if (this.sprites[this.bossSlot].frameIndex == this.sprites[this.bossSlot].frameCount) {
					this.sprites[this.bossSlot].setActionWithRepeats(0, 2, -1);
					this.sprites[this.bossSlot].advance();
					// Setting timer to 1 starts a countdown. The next block bumps it to 2 in the
					// same frame, and the step ends once the timer exceeds 16.
					this.timer = 1;
				}

				if (this.timer >= 1) {
					++this.timer;
					if (this.timer > 16) {
						this.sprites[this.bossSlot].setActionSpeed(5, 2);
						this.subPhase = 5;
						this.timer = 0;
					}
				}
				break;
			case 5:
				++this.timer;
				if (this.timer == 15) {
					this.sprites[this.friendSlot].setActionWithRepeats(16, 2, -1);
					this.sprites[this.middleSlot].setActionWithRepeats(16, 2, -1);
					this.layers[this.middleSlot] = 3;
					this.layers[this.friendSlot] = 2;
					this.layers[this.playerSlot] = 3;
					this.subPhase = 6;
					this.timer = 0;
					// Spreads the friend's walk over calls to liftSprites. The friend is still at
					// its spawn x of 161, so (161 - 30) / 3 / 2 / 4 = 5 in integer division.
					// Moving 3 px per frame, the friend needs 44 frames to reach 30 or less.
					// liftSprites therefore runs at timer 5, 10, up to 40, which is eight calls,
					// and each of the four layer-1 actors goes from y 260 to 320 in two steps.
					this.shakeInterval = (this.xs[this.friendSlot] - 30) / 3 / 2 / 4;
				}
				break;
			case 6:
				if (this.xs[this.friendSlot] > 30) {
					this.xs[this.friendSlot] -= 3;
					this.xs[this.middleSlot] -= 3;
					++this.timer;
					if (this.timer % this.shakeInterval == 0) {
						this.liftSprites();
					}
				} else {
					// resetWalker must run here, before phase 3 subPhase 0 divides by
					// framesPerStep.
					this.phase = 3;
					this.subPhase = 0;
					this.resetWalker();
				}

				if (this.sprites[this.bossSlot].frameIndex == this.sprites[this.bossSlot].frameCount) {
					this.sprites[this.bossSlot].setActionWithRepeats(0, 2, -1);
					this.sprites[this.bossSlot].advance();
				}
			}
			break;
		case 3:
			switch (this.subPhase) {
			case 0:
				// progressStep counts how many sixths of hideSprite's loop have played, and
				// paintStory stacks that many copies of fadeImage. At the loop's last frame, the
				// kind-2 walker actor spawns 8 px left of and 7 px above the walker point.
				this.progressStep = this.hideSprite.frameIndex / this.framesPerStep;
				if (this.hideSprite.frameIndex == this.hideSprite.frameCount - 1) {
					this.walkerSlot = this.spawnSprite(2, this.walkerX - 8, this.walkerY - 7, 3, 1, true);
					this.subPhase = 1;
				}
				break;
			case 1:
				// Raises the walker 1 px per frame for 30 frames. paintStory raises hideSprite and
				// the lights by the same liftOffset.
				if (this.liftOffset < this.maxLift) {
					++this.liftOffset;
					--this.ys[this.walkerSlot];
					break;
				}

				this.sprites[this.walkerSlot].setActionSpeed(3, 2);
				this.subPhase = 2;
				break;
			case 2:
				// Waits for a walker frame part with bounds, at tick 0, before the boss reacts
				// with looping action 7.
				if (this.sprites[this.walkerSlot].currentPart.hasBounds && this.sprites[this.walkerSlot].tick == 0) {
					this.subPhase = 3;
					this.sprites[this.bossSlot].setActionWithRepeats(7, 2, -1);
					this.sprites[this.bossSlot].advance();
					this.timer = 0;
				}
				break;
			case 3:
				if (this.sprites[this.walkerSlot].frameIndex == this.sprites[this.walkerSlot].frameCount) {
					this.sprites[this.walkerSlot].setActionWithRepeats(7, 2, -1);
					this.sprites[this.walkerSlot].advance();
				}

				++this.timer;
				// After 45 frames the fade to black starts.
				if (this.timer == 45) {
					this.phase = 4;
					this.timer = 0;
				}
			}
			break;
		case 4:
			++this.timer;
			// Adds one fade overlay every 8 frames. The fourth overlay moves to the text screen,
			// 32 frames in all.
			if (this.timer == 8) {
				++this.fadeLayers;
				this.timer = 0;
				if (this.fadeLayers == 4) {
					this.phase = 5;
				}
			}
			break;
		case 5:
			++this.timer;
			// Reveals one of the six lines every 25 frames. Once all lines are shown, the scene
			// ends after 31 more frames. onKey can set storyLinesShown to the full count early.
			if (this.storyLinesShown < this.storyLines.length) {
				if (this.timer >= 25) {
					this.timer = 0;
					++this.storyLinesShown;
				}
			} else if (this.timer > 30) {
				this.finished = true;
			}
		}

		// Shakes started in subPhase 4 are stepped here, once per update.
		if (GameCanvas.shaking) {
			GameCanvas.updateShake();
		}

	}

	private void updateMenu() {
		switch (this.phase) {
		case 0:
			// Two kind-0 actors and a kind-3 actor start just past the right edge. The logo waits
			// at y 30.
			this.friendSlot = this.spawnSprite(0, this.screenWidth + 30, this.screenHeight - 8, 1, 16, true);
			this.playerSlot = this.spawnSprite(0, this.screenWidth, this.screenHeight - 5, 1, 16, true);
			this.robotSlot = this.spawnSprite(3, this.screenWidth + 40, this.screenHeight - 5, 2, 4, true);
			this.logoX = 0;
			this.logoY = 30;
			this.phase = 1;
			break;
		case 1:
			this.xs[this.friendSlot] -= 5;
			this.xs[this.playerSlot] -= 5;
			this.xs[this.robotSlot] -= 2;
			// The actors walk left until the kind-3 one passes x 190. Only then does the logo
			// start to fall.
			if (this.xs[this.robotSlot] < 190) {
				this.phase = 2;
			}
			break;
		case 2:
			// The logo falls with a fixed-point (>> 10) speed that grows by gravity
			this.xs[this.friendSlot] -= 5;
			this.xs[this.playerSlot] -= 5;
			this.xs[this.robotSlot] -= 2;
			// Starting at 1024, successive frames move 1, 1, 2, 3, 4 px, because the speed grows
			// 1024, 1824, 2624, 3424, 4224.
			this.logoY += this.fallSpeed >> 10;
			this.fallSpeed += this.gravity;
			// Once the logo's bottom passes y 346, the speed is halved and reused upward, and the
			// kind-3 actor is removed. Layer 0 keeps paintLayer away from the null sprite, and the
			// null frees the slot for spawnSprite.
			if (this.logoY + this.logoImage.getHeight() > 346) {
				this.phase = 3;
				this.fallSpeed >>= 1;
				this.sprites[this.robotSlot] = null;
				this.xs[this.robotSlot] = 0;
				this.ys[this.robotSlot] = 0;
				this.layers[this.robotSlot] = 0;
			}
			break;
		case 3:
			this.xs[this.friendSlot] -= 5;
			this.xs[this.playerSlot] -= 5;
			if (this.logoY + this.logoImage.getHeight() > 330) {
				this.logoY -= this.fallSpeed >> 10;
				// The speed is only reduced while it is above 2048, so this step never takes it
				// below 1249, which is still 1 px per frame.
				if (this.fallSpeed > 2048) {
					this.fallSpeed -= this.gravity;
				}

				// When the logo's bottom is back at 330 or higher, the rise ends: the shake and
				// the ad sprite start, and phase 4 lets the logo fall again.
				if (this.logoY + this.logoImage.getHeight() <= 330) {
					this.phase = 4;
					GameCanvas.startShake(30);
					this.adVisible = true;
				}
			}
			break;
		case 4:
			this.xs[this.friendSlot] -= 5;
			this.xs[this.playerSlot] -= 5;
			if (this.logoY + this.logoImage.getHeight() < 346) {
				this.logoY += this.fallSpeed >> 10;
				if (this.logoY + this.logoImage.getHeight() >= 346) {
					// Clamps the logo so its bottom rests exactly on y 346.
					this.logoY = 346 - this.logoImage.getHeight();
					this.phase = 5;
				}
			}
			break;
		case 5:
			// Lifts the logo to y 30 at 5 px per frame. The first two actors then reappear off the
			// left edge with action 20, and two more kind-0 actors spawn past the right edge. The
			// first of these reuses the kind-3 actor's freed slot.
			if (this.logoY > 30) {
				this.logoY -= 5;
				if (this.logoY <= 30) {
					this.logoY = 30;
					this.phase = 6;
					this.xs[this.friendSlot] = -20;
					this.sprites[this.friendSlot].setActionWithRepeats(20, 2, -1);
					this.sprites[this.friendSlot].advance();
					this.xs[this.playerSlot] = -60;
					this.sprites[this.playerSlot].setActionWithRepeats(20, 2, -1);
					this.sprites[this.playerSlot].advance();
					this.rabbitSlotA = this.spawnSprite(0, this.screenWidth + 10, this.screenHeight - 8, 1, 21, true);
					this.rabbitSlotB = this.spawnSprite(0, this.screenWidth + 50, this.screenHeight - 5, 1, 21, true);
				}
			}
			break;
		case 6:
			this.xs[this.friendSlot] += 2;
			this.xs[this.playerSlot] += 2;
			this.xs[this.rabbitSlotA] -= 2;
			this.xs[this.rabbitSlotB] -= 2;
			// The two pairs walk 2 px per frame toward each other. When the friend passes x 50, it
			// is clamped there and all four actors loop action 1.
			if (this.xs[this.friendSlot] > 50) {
				this.xs[this.friendSlot] = 50;
				this.sprites[this.friendSlot].setActionWithRepeats(1, 2, -1);
				this.sprites[this.friendSlot].advance();
				this.sprites[this.playerSlot].setActionWithRepeats(1, 2, -1);
				this.sprites[this.playerSlot].advance();
				this.sprites[this.rabbitSlotA].setActionWithRepeats(1, 2, -1);
				this.sprites[this.rabbitSlotA].advance();
				this.sprites[this.rabbitSlotB].setActionWithRepeats(1, 2, -1);
				this.sprites[this.rabbitSlotB].advance();
				this.phase = 7;
			}
			break;
		case 7:
			// Starting 50 px below the screen, the panel has 78 px to travel. After 15 steps of 5
			// it is 3 px short, and the 16th step overshoots by 2, which clamps it and ends the
			// scene.
			if (this.menuY > this.screenHeight - 28) {
				this.menuY -= 5;
				if (this.menuY < this.screenHeight - 28) {
					this.menuY = this.screenHeight - 28;
					this.finished = true;
				}
			}
		}

		// In every phase the clouds drift right 1 px per frame. Once past screenWidth2 they wrap
		// to just off the left edge.
		++this.cloudX1;
		if (this.cloudX1 > GameCanvas.screenWidth2) {
			this.cloudX1 = -this.cloudImage1.getWidth();
		}

		++this.cloudX2;
		if (this.cloudX2 > GameCanvas.screenWidth2) {
			this.cloudX2 = -this.cloudImage2.getWidth();
		}

		if (GameCanvas.shaking) {
			GameCanvas.updateShake();
		}

	}

	private void paintMenu(Graphics graphics) {
		switch (this.phase) {
		// Phase 0 draws nothing, because the actors are spawned by the first update.
		case 0:
		default:
			return;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			graphics.setColor(184, 234, 224);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.skyImage, 0, 0, 0);
			graphics.drawImage(this.cloudImage1, this.cloudX1, 0, 0);
			graphics.drawImage(this.cloudImage2, this.cloudX2, 0, 0);
			// GameCanvas.cooldown moves the ground, the foreground and the actors vertically, but
			// not the sky or the clouds.
			graphics.drawImage(this.groundImage, 0, 215 + GameCanvas.cooldown, 0);
			this.menuSprite.draw(graphics, this.menuX, this.menuY);
			// titleMode -1 or 5 shows the new-game label, and any other value shows the continue
			// label. Either label is drawn 41 px above the panel and 6 px right of centre.
			if (GameCanvas.titleMode == -1 || GameCanvas.titleMode == 5) {
				graphics.drawImage(this.newGameImage, (this.screenWidth - this.newGameImage.getWidth() >> 1) + 6, this.menuY - 41, 0);
			} else {
				graphics.drawImage(this.continueImage, (this.screenWidth - this.continueImage.getWidth() >> 1) + 6, this.menuY - 41, 0);
			}

			graphics.setColor(12942643);
			graphics.fillRect(0, this.screenHeight - 10, this.screenWidth, 30);
			graphics.drawImage(this.foregroundImage, 0, this.screenHeight - 33 + GameCanvas.cooldown, 0);
			// Only layers 1 and 2 are drawn here. The logo is drawn after the actors, so it
			// appears on top of them.
			this.paintLayer(graphics, 1);
			this.paintLayer(graphics, 2);
			graphics.drawImage(this.logoImage, this.logoX, this.logoY, 0);
			// The ad sprite plays after the logo's bounce and hides itself once its frame index
			// reaches frameCount. Because it is advanced here, it runs at the paint rate.
			if (this.adVisible) {
				this.adSprite.draw(graphics, this.screenWidth - 100, this.screenHeight - 5);
				this.adSprite.advance();
				if (this.adSprite.frameIndex >= this.adSprite.frameCount) {
					this.adVisible = false;
				}
			}
		}

	}

	private void paintEnding(Graphics graphics) {
		// Phases 1 and 2 show two text pages, and phase 3 repeats page two under fadeLayers
		// stacked night overlays. Phase 0 draws only the pass image.
		switch (this.phase) {
		case 1:
			this.paintBackground(graphics);
			graphics.setColor(16776960);
			GameCanvas.textRenderer.drawText("兔兔们,", graphics, 50, 50, 16776960, 0);
			GameCanvas.textRenderer.drawText("战胜了邪恶的机器人,", graphics, 50, 80, 16776960, 0);
			GameCanvas.textRenderer.drawText("从此,", graphics, 50, 110, 16776960, 0);
			break;
		case 2:
			this.paintBackground(graphics);
			graphics.setColor(16776960);
			GameCanvas.textRenderer.drawText("在森林里,", graphics, 50, 50, 16776960, 0);
			GameCanvas.textRenderer.drawText("过上了没羞没臊的生活,", graphics, 50, 80, 16776960, 0);
			GameCanvas.textRenderer.drawText("......", graphics, 50, 110, 16776960, 0);
			break;
		case 3:
			this.paintBackground(graphics);
			graphics.setColor(16776960);
			GameCanvas.textRenderer.drawText("在森林里,", graphics, 50, 50, 16776960, 0);
			GameCanvas.textRenderer.drawText("过上了没羞没臊的生活,", graphics, 50, 80, 16776960, 0);
			GameCanvas.textRenderer.drawText("......", graphics, 50, 110, 16776960, 0);

			for (int i = 0; i < this.fadeLayers; ++i) {
				GameCanvas.drawNightBackground(graphics);
			}
		}

		// In every phase the pass image sits 5 px in from the bottom-right corner.
		graphics.drawImage(this.passImage, this.screenWidth - this.passImage.getWidth() - 5, this.screenHeight - this.passImage.getHeight() - 5, 0);
	}

	private void paintStory(Graphics graphics) {
		int i;
		switch (this.phase) {
		case 1:
			this.paintBackground(graphics);
			// The story-word sprite plays during subPhases 0 to 5, and none is shown in 7 or 8. In
			// 9 and 10 it switches once to action 1 with one repeat, and stops advancing at
			// frameCount so the last frame holds.
			if (this.subPhase >= 0 && this.subPhase < 6) {
				this.storySprite.draw(graphics, 110, 105);
				this.storySprite.advance();
			}

			if (this.subPhase >= 9 && this.subPhase <= 10) {
				if (this.storySprite.actionId != 1) {
					this.storySprite.setActionWithRepeats(1, 2, 1);
					this.storySprite.advance();
				}

				this.storySprite.draw(graphics, 110, 114);
				if (this.storySprite.frameIndex < this.storySprite.frameCount) {
					this.storySprite.advance();
				}
			}
			break;
		case 2:
			this.paintBackground(graphics);
			if (this.effect != null) {
				this.effect.paint(graphics);
			}
			break;
		case 3:
		case 4:
			this.paintBackground(graphics);
			// These draws use scrollX, which the pan left at 60. liftOffset raises hideSprite
			// together with the walker actor.
			this.hideSprite.draw(graphics, this.walkerX - this.scrollX, this.walkerY - this.liftOffset);
			this.hideSprite.advance();
			if (this.subPhase == 0) {
				// Stacks progressStep copies of fadeImage, centred on the walker point, but only
				// before the walker actor spawns.
				for (i = 0; i < this.progressStep; ++i) {
					graphics.drawImage(this.fadeImage, this.walkerX - this.scrollX, this.walkerY, Graphics.HCENTER | Graphics.BOTTOM);
				}
			}

			if (this.effect != null) {
				this.effect.paint(graphics);
			}

			if (this.subPhase >= 3) {
				this.lightLeft.draw(graphics, this.lightLeftX, this.lightLeftY - this.liftOffset);
				this.lightLeft.advance();
				this.lightRight.draw(graphics, this.lightRightX, this.lightRightY - this.liftOffset);
				this.lightRight.advance();
			}

			// Phase 4 adds the fade overlays. Phase 3 paints the same scene without them.
			if (this.phase == 4) {
				for (i = 0; i < this.fadeLayers; ++i) {
					GameCanvas.drawNightBackground(graphics);
				}
			}
			break;
		case 5:
			graphics.setColor(0);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			graphics.setColor(16777215);

			// Lines stack 30 px apart starting at y 50. storyLinesShown never exceeds the six
			// lines.
			for (i = 0; i < this.storyLinesShown; ++i) {
				GameCanvas.textRenderer.drawText(this.storyLines[i], graphics, 50, 50 + i * 30, 16777215, 0);
			}
			break;
		default:
			break;
		}

		graphics.drawImage(this.passImage, this.screenWidth - this.passImage.getWidth() - 5, this.screenHeight - this.passImage.getHeight() - 5, 0);
	}

	private void paintBackground(Graphics graphics) {
		graphics.setColor(184, 234, 224);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// The backdrop scrolls with scrollX. A second copy 240 px to the right covers the strip
		// exposed once scrollX is above 0.
		graphics.drawImage(this.skyImage, 0 - this.scrollX, 0, 0);
		graphics.drawImage(this.groundImage, 0 - this.scrollX, 176 + GameCanvas.cooldown, 0);
		if (this.scrollX > 0) {
			graphics.drawImage(this.skyImage, 240 - this.scrollX, 0, 0);
			graphics.drawImage(this.groundImage, 240 - this.scrollX, 176 + GameCanvas.cooldown, 0);
		}

		// Draw order sets depth. Layer 1 is drawn behind the foreground strip and the night
		// overlays, and layers 2 and 3 in front of them.
		this.paintLayer(graphics, 1);
		graphics.setColor(12942643);
		graphics.fillRect(0, 270, this.screenWidth, this.screenHeight - 270);
		// screenHeight - 72 + (320 - screenHeight) always reduces to 248. The foreground therefore
		// sits at y 248 plus the cooldown offset on any screen height.
		graphics.drawImage(this.foregroundImage, 0 - this.scrollX, this.screenHeight - 72 + (320 - this.screenHeight) + GameCanvas.cooldown, 0);
		if (this.scrollX > 0) {
			graphics.drawImage(this.foregroundImage, 240 - this.scrollX, this.screenHeight - 72 + (320 - this.screenHeight) + GameCanvas.cooldown, 0);
		}

		if (!Hud.busy) {
			for (int i = 0; i < this.shadeLayers; ++i) {
				GameCanvas.drawNightBackground(graphics);
			}
		}

		this.paintLayer(graphics, 2);
		this.paintLayer(graphics, 3);
	}

	// Draws and animates every sprite placed on the given layer
	private void paintLayer(Graphics graphics, int layer) {
		// Slots are scanned in index order, so within a layer a lower slot is drawn first and ends
		// up underneath. There is no null test, so a slot's layer must be 0 whenever its sprite is
		// null.
		int slot = 0;

		while (slot < 10) {
			if (this.layers[slot] == layer) {
				this.sprites[slot].draw(graphics, this.xs[slot] - this.scrollX, this.ys[slot] + GameCanvas.cooldown);
				this.sprites[slot].advance();
			}

			++slot;
		}

	}

	// Places a new sprite of the given kind in a free slot and returns the slot, or -1 when full
	private int spawnSprite(int kind, int x, int y, int layer, int animation, boolean looping) {
		int slot;
		// The ten slots cover the peak counts: at most nine in the story (seven actors, the boss
		// and the walker), seven in the ending, and four at once in the menu after the kind-3 slot
		// is freed.
		if ((slot = this.findFreeSlot()) == -1) {
			System.err.println("没有空间了");
			return -1;
		} else {
			Sprite sprite;
			switch (kind) {
			case 0:
				sprite = new Sprite(new String[] { "/normal.png", "/normal_2.png" }, "/normal.crd");
				// A looping action repeats without end (-1) and gets one immediate advance().
				// Otherwise setActionSpeed is used, and callers watch for frameIndex reaching
				// frameCount.
				if (looping) {
					sprite.setActionWithRepeats(animation, 2, -1);
					sprite.advance();
				} else {
					sprite.setActionSpeed(animation, 2);
				}

				this.sprites[slot] = sprite;
				this.xs[slot] = x;
				this.ys[slot] = y;
				this.layers[slot] = layer;
				break;
			case 1:
				sprite = new Sprite(new String[] { "/a3.png", "/a3_2.png", "/a3_3.png" }, "/a3.crd");
				if (looping) {
					sprite.setActionWithRepeats(animation, 2, -1);
					sprite.advance();
				} else {
					sprite.setActionSpeed(animation, 2);
				}

				this.sprites[slot] = sprite;
				this.xs[slot] = x;
				this.ys[slot] = y;
				this.layers[slot] = layer;
				break;
			case 2:
				sprite = new Sprite(new String[] { "/r7.png" }, "/r7.crd");
				if (looping) {
					sprite.setActionWithRepeats(animation, 2, -1);
					sprite.advance();
				} else {
					sprite.setActionSpeed(animation, 2);
				}

				this.sprites[slot] = sprite;
				this.xs[slot] = x;
				this.ys[slot] = y;
				this.layers[slot] = layer;
				break;
			case 3:
				sprite = new Sprite(new String[] { "/a0.png" }, "/a0.crd");
				if (looping) {
					sprite.setActionWithRepeats(animation, 2, -1);
					sprite.advance();
				} else {
					sprite.setActionSpeed(animation, 2);
				}

				this.sprites[slot] = sprite;
				this.xs[slot] = x;
				this.ys[slot] = y;
				this.layers[slot] = layer;
			}

			// The kind is recorded so that the loops over slots can pick out kind-0 actors.
			this.kinds[slot] = kind;
			return slot;
		}
	}

	private int findFreeSlot() {
		byte slot = 0;

		// Returns the lowest null slot, so a freed slot is reused before any higher one.
		while (slot < this.sprites.length) {
			if (this.sprites[slot] == null) {
				return slot;
			}

			++slot;
		}

		return -1;
	}

	private void resetWalker() {
		this.hideSprite.setActionWithRepeats(0, 2, -1);
		// framesPerStep splits hideSprite's loop into six steps. For example, a 24-frame loop
		// gives 4, so frame indexes 0 to 23 yield progressStep 0 to 5.
		this.framesPerStep = this.hideSprite.frameCount / 6;
		this.walkerX = 97;
		this.walkerY = 284;
		// The light positions are screen coordinates that are not shifted by scrollX, unlike the
		// walker point.
		this.lightLeftX = 109;
		this.lightLeftY = 258;
		this.lightRightX = 109;
		this.lightRightY = 275;
		this.progressStep = 0;
		this.liftOffset = 0;
	}

	// Moves the first layer-1 sprite still above y 320 down by 30
	private void liftSprites() {
		byte slot = 0;

		while (slot < 10) {
			// The y < 320 test retires an actor once it reaches 320, so repeated calls move on to
			// the next layer-1 slot in order.
			if (this.layers[slot] == 1 && this.ys[slot] < 320) {
				this.ys[slot] += 30;
				return;
			}

			++slot;
		}

	}
}
