/*
 * Plays frame animations built from a packed sheet and one or more images. Constructors load the
 * images and the sheet through static caches keyed by name, and applySheet copies the sheet's
 * tables into the sprite. The setAction methods pick a sequence, advance steps through its frames,
 * and draw blits every section of the current frame. Cached sheets and images are shared by all
 * sprites with the same key until the matching clear method runs. A sprite draws nothing until
 * advance has set currentPart at least once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public MapFileData sheet;

	public AnimFrame currentPart;

	public ShortBuffer currentSequence;

	/**
	 * One frame sequence per action id, chosen by selectSequence.
	 */
	public ShortBuffer[] sequences;

	/**
	 * Indexed by image index and then slot to find the source rectangle of a frame section.
	 */
	public Rect[][] frameRects;

	public AnimFrame[] parts;

	public Image[] images;

	public int originX;

	public int originY;

	public int width;

	public int height;

	public Rect bounds = new Rect();

	public int spriteIndex;

	public int frameIndex;

	public int frameCount;

	/**
	 * Counts calls to advance. The frame moves on when tick reaches a multiple of ticksPerFrame,
	 * which must not be zero or the modulo throws.
	 */
	public byte tick = 0;

	public byte ticksPerFrame = 1;

	/**
	 * A value of -1 loops forever. Any other value is the number of extra plays after the first.
	 */
	public byte repeatsLeft = 0;

	public byte actionId;

	/**
	 * The frame a loop restarts from. clampFrame caps it at the sequence size.
	 */
	public byte resumeFrame;

	/**
	 * Both caches are fixed arrays of 60 entries filled in load order. Their counts return to 0
	 * only through the clear methods.
	 */
	public static byte cacheCount = 0;

	public static String[] cacheNames = new String[60];

	public static MapFileData[] cacheSheets = new MapFileData[60];

	public static byte imageCacheCount;

	public static String[] imageCacheNames = new String[60];

	public static Image[] imageCache = new Image[60];

	/**
	 * Plays the action once at two ticks per frame. The final advance shows its first frame
	 * immediately; tick is not reset, so the first frame's length depends on the previous tick
	 * value.
	 */
	public final void setAction(int actionId) {
		this.actionId = (byte) actionId;
		selectSequence(this.actionId);
		frameIndex = 0;
		ticksPerFrame = 2;
		repeatsLeft = 0;
		advance();
	}

	public final void setActionSpeed(int actionId, int frameSpeed) {
		this.actionId = (byte) actionId;
		selectSequence(this.actionId);
		frameIndex = 0;
		ticksPerFrame = (byte) frameSpeed;
		repeatsLeft = 0;
		advance();
	}

	/**
	 * Unlike the other two setters, this does not call advance, so currentPart keeps the previous
	 * frame until the next advance.
	 */
	public final void setActionWithRepeats(int actionId, int frameSpeed, int repeatCount) {
		this.actionId = (byte) actionId;
		selectSequence(this.actionId);
		frameIndex = 0;
		ticksPerFrame = (byte) frameSpeed;
		repeatsLeft = (byte) repeatCount;
	}

	public Sprite(String[] imageList, String sheetPath) {
		images = new Image[imageList.length];
		for (int index = 0; index < imageList.length; index++) {
			images[index] = null;
			images[index] = loadImage(imageList[index], "");
		}

		sheet = loadSheet(sheetPath);
		applySheet(sheet);
	}

	public Sprite(String[] imageList, String sheetPath, String palettePath) {
		images = new Image[imageList.length];
		for (int index = 0; index < imageList.length; index++) {
			// The palette is applied to the first image only. The remaining images load without
			// one.
			if (index == 0 && palettePath != null && !palettePath.equals("")) {
				images[index] = null;
				images[index] = loadImage(imageList[index], palettePath);
			} else {
				images[index] = null;
				images[index] = loadImage(imageList[index], "");
			}
		}

		sheet = loadSheet(sheetPath);
		applySheet(sheet);
	}

	public static void clearSheetCache() {
		for (byte index = 0; index < cacheCount; index++) {
			if (cacheNames[index] != null) {
				cacheNames[index] = null;
				cacheSheets[index] = null;
			}
		}

		cacheCount = 0;
	}

	/**
	 * Returns the cached sheet when the path matches. Otherwise it reads, decodes and appends the
	 * sheet, so sprites built from the same path share one MapFileData.
	 */
	private static MapFileData loadSheet(String sheetPath) {
		byte data[] = null;
		for (int index = 0; index < cacheCount; index++) {
			if (cacheNames[index] != null && sheetPath.compareTo(cacheNames[index]) == 0) {
				return cacheSheets[index];
			}
		}

		data = readResource(sheetPath);
		cacheNames[cacheCount] = sheetPath;
		cacheSheets[cacheCount] = new MapFileData(data, sheetPath);
		cacheCount++;
		return cacheSheets[cacheCount - 1];
	}

	public static void clearImageCache() {
		for (byte i = 0; i < imageCacheCount; i++) {
			if (imageCacheNames[i] != null) {
				imageCacheNames[i] = null;
				imageCache[i] = null;
			}
		}

		imageCacheCount = 0;
	}

	public static Image loadImage(String imagePath, String palettePath) {
		Image img = null;
		String cacheKey = imagePath;
		// Paletted images are keyed by the palette path followed by the image path, so one image
		// used with two palettes gets two cache entries.
		if (palettePath != null && !palettePath.trim().equals("")) {
			cacheKey = new StringBuffer().append(palettePath).append(imagePath).toString();
		}

		for (int index = 0; index < imageCacheCount; index++) {
			if (imageCacheNames[index] != null && cacheKey.equals(imageCacheNames[index])) {
				return imageCache[index];
			}
		}

		try {
			if (palettePath != null && !palettePath.trim().equals("")) {
				img = CommonUtil.loadImageWithPalette(imagePath, palettePath);
			} else {
				img = Image.createImage(imagePath);
			}

			imageCacheNames[imageCacheCount] = cacheKey;
			imageCache[imageCacheCount] = img;
			imageCacheCount++;
			return img;
		} catch (Exception e) {
			GameCanvas.errorMessage = new StringBuffer().append(e.getMessage()).append("fileName:")
					.append(imagePath).append(" plt:").append(palettePath).toString();
			e.printStackTrace();
			return null;
		}
	}

	private void applySheet(MapFileData sheetData) {
		if (sheetData != null) {
			frameRects = sheetData.imageRects;
			parts = sheetData.frames;
			sequences = sheetData.groups;
			width = sheetData.width;
			height = sheetData.height;
			// The sprite's bounds start as a field-by-field copy of the first frame's hit box, so
			// a sheet must hold at least one frame.
			bounds.x = parts[0].hitBox.x;
			bounds.y = parts[0].hitBox.y;
			bounds.width = parts[0].hitBox.width;
			bounds.height = parts[0].hitBox.height;
		}
	}

	public final void draw(Graphics canvasGraphics, int drawX, int drawY) {
		try {
			if (currentPart != null && images != null) {
				int sectionIndex = 0;
				short currentSlot = -1;
				int currentIndex = 0;

				try {
					// For each section, ids gives the image and rectangle row, rectIds the
					// rectangle in that row, and dxs and dys the offset from the draw point.
					// transforms is passed through as the drawing transform.
					for (sectionIndex = 0; sectionIndex < currentPart.count; sectionIndex++) {
						currentIndex = currentPart.ids[sectionIndex];
						currentSlot = currentPart.rectIds[sectionIndex];
						Rect frameRect = frameRects[currentIndex][currentSlot];
						// The clip stays set to the last section's rectangle after the loop, so
						// later drawing on this Graphics is limited by that clip.
						canvasGraphics.setClip(drawX + currentPart.dxs[sectionIndex], drawY + currentPart.dys[sectionIndex], frameRect.width, frameRect.height);
						CommonUtil.drawRegionRotated(canvasGraphics, images[currentIndex], frameRect.x, frameRect.y,
								frameRect.width, frameRect.height, currentPart.transforms[sectionIndex], drawX + currentPart.dxs[sectionIndex], drawY + currentPart.dys[sectionIndex]);
					}
				} catch (Exception e) {
					GameCanvas.errorMessage = new StringBuffer().append(e.getMessage()).append("Animation.draw(Graphics,int,int)").toString();
					System.out.print(new StringBuffer().append(
							(new StringBuffer()).append("动作:").append(actionId).toString()).toString());
					System.out.print(new StringBuffer().append((new StringBuffer()).append("第:").append(frameIndex).append("帧").toString()).toString());
					System.out.println(new StringBuffer().append((new StringBuffer()).append("第:").append(currentSlot)
							.append("个矩形").toString()).toString());
				}
			}

			// In debug builds only, draws the frame box in blue, the current hit box in yellow
			// and, when the part has bounds, those bounds in red.
			if (!XMIDlet.debug) {
				return;
			}

			canvasGraphics.setColor(0xff);
			canvasGraphics.drawRect(originX + drawX, originY + drawY, width, height);
			if (currentPart == null) {
				return;
			}

			canvasGraphics.setColor(0xffff00);
			canvasGraphics.drawRect(currentPart.hitBox.x + drawX, currentPart.hitBox.y + drawY,
					currentPart.hitBox.width, currentPart.hitBox.height);
			if (!currentPart.hasBounds) {
				return;
			}

			canvasGraphics.setColor(0xff0000);
			canvasGraphics.drawRect(drawX + currentPart.bounds.x, drawY + currentPart.bounds.y,
					currentPart.bounds.width, currentPart.bounds.height);
			return;
		} catch (Exception e) {
			Throwable t = e;
			GameCanvas.errorMessage = e.getMessage();
			if (XMIDlet.debug) {
				t.printStackTrace();
			}

			return;
		}
	}

	/**
	 * The part is picked before the frame index moves, so with ticksPerFrame 2 each frame shows
	 * for two calls. With repeatsLeft 0, reaching the end drops it to -1, resets it to 0 and parks
	 * frameIndex at size; every later call takes that path again. With repeatsLeft 2, clampFrame
	 * restarts play twice before it stops.
	 */
	public final void advance() {
		if (currentSequence != null) {
			if (frameIndex < currentSequence.data.length) {
				spriteIndex = currentSequence.data[frameIndex];
				currentPart = parts[spriteIndex];
			}
			tick++;
			if (tick % ticksPerFrame == 0) {
				frameIndex++;
				tick = 0;
			}
			if (frameIndex >= currentSequence.size) {
				if (repeatsLeft != -1) {
					repeatsLeft--;
					if (repeatsLeft < 0) {
						repeatsLeft = 0;
						frameIndex = (byte) currentSequence.size;
						return;
					}
				}
				clampFrame();
			}
		}
	}

	private void selectSequence(int actionId) {
		if (sequences == null) {
			return;
		}

		// An out-of-range action falls back to sequence 0 and records 0 as the action id.
		if (actionId < 0 || actionId >= sequences.length) {
			actionId = 0;
			this.actionId = 0;
		}

		currentSequence = sequences[actionId];
		frameCount = currentSequence.size;
	}

	private void clampFrame() {
		if (resumeFrame >= currentSequence.size) {
			resumeFrame = (byte) currentSequence.size;
		}
		frameIndex = resumeFrame;
	}

	public final void release() {
		sheet = null;
		currentPart = null;
		currentSequence = null;
		frameRects = null;
		parts = null;
		sequences = null;
		images = null;
	}

	private static byte[] readResource(String resourcePath) {
		// 0: header matches the compressed marker, 1: unknown header, 2: stored marker
		int headerType = 0;
		ByteArrayInputStream compressedStream = null;
		ByteArrayOutputStream decodedStream = null;
		InputStream resourceStream = null;

		try {
			// A missing resource yields a null stream, which throws on the next line and ends in
			// the catch with a null result.
			resourceStream = "o".getClass().getResourceAsStream(resourcePath);
			// The whole resource is read, up to its end.
			ByteArrayOutputStream wholeFile = new ByteArrayOutputStream();
			for (int b; (b = resourceStream.read()) != -1; wholeFile.write(b));
			byte data[] = wholeFile.toByteArray();
			compressedStream = new ByteArrayInputStream(data);
			decodedStream = new ByteArrayOutputStream();

			byte header[] = new byte[4];
			compressedStream.read(header);

			// Any mismatch in the first three bytes against compressedMarker marks the data as not to
			// be decoded.
			for (int i = 2; i >= 0; i--) {
				if (header[i] != ImagePack.compressedMarker[i]) {
					headerType = 1;
				}
			}

			if (headerType == 0 && header[3] != ImagePack.compressedMarker[3]) {
				if (header[3] == ImagePack.storedMarker[3]) {
					headerType = 2;
				} else {
					headerType = 1;
				}
			}

			// Only type 0 is decompressed, starting after the four header bytes already read.
			// Types 1 and 2 return the raw bytes with the header included.
			if (headerType == 0) {
				ImagePack.decompressLzss(compressedStream, decodedStream, 0);
				data = decodedStream.toByteArray();
			}

			decodedStream.close();
			compressedStream.close();
			resourceStream.close();
			return data;
		} catch (Exception e) {
			GameCanvas.errorMessage = new StringBuffer().append(e.getMessage())
					.append("Animation.loadRes(String)").toString();
			if (XMIDlet.debug) {
				GameCanvas.errorMessage = e.getMessage();
			}

			// A null result is still wrapped in a MapFileData and cached by loadSheet.
			return null;
		}
	}
}
