/*
 * Builds an Image from stream bytes read into the shared Util.readBuffer. It can also cut the
 * image into equal frames numbered row by row, from a given frame size or a count of frames laid
 * side by side. draw paints the whole image with the clip reset to the full 176x208 screen.
 * drawFrame clips to a single frame and shifts the image so that only this frame shows.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage {
	private Image image;
	private boolean tiled;
	private int frameWidth;
	private int frameHeight;
	private short[] frameX;
	private short[] frameY;

	private void buildFrames() {
		// Pixels beyond the last whole frame are dropped: a 64x32 image with 16x16 frames gives 4
		// columns and 2 rows, and frame 5 starts at (16,16).
		int columns = this.image.getWidth() / this.frameWidth;
		int rows = this.image.getHeight() / this.frameHeight;
		this.frameX = new short[columns * rows];
		this.frameY = new short[columns * rows];
		int index = 0;

		for(int row = 0; row < rows; ++row) {
			for(int column = 0; column < columns; ++column) {
				this.frameX[index] = (short)(column * this.frameWidth);
				this.frameY[index] = (short)(row * this.frameHeight);
				++index;
			}
		}

	}

	public SpriteImage(DataInputStream stream, int length) {
		this.image = loadImage(stream, length);
	}

	public SpriteImage(DataInputStream stream, int length, int width, int height) {
		this.tiled = true;
		this.frameWidth = width;
		this.frameHeight = height;
		this.image = loadImage(stream, length);
		this.buildFrames();
	}

	public SpriteImage(DataInputStream stream, int length, int frameCount) {
		this.tiled = true;
		this.image = loadImage(stream, length);
		// The frames sit side by side in one row, so a 96-pixel image with 3 frames gives frames
		// 32 wide.
		this.frameWidth = this.image.getWidth() / frameCount;
		this.frameHeight = this.image.getHeight();
		this.buildFrames();
	}

	private static Image loadImage(DataInputStream stream, int length) {
		int bytesRead = 0;

		try {
			// With no length given, reads until the stream ends or readBuffer is full, and the
			// image is built from the bytes read so far.
			if(length > 0) {
				stream.readFully(Util.readBuffer, 0, length);
				bytesRead = length;
			} else {
				int n;
				while ((n = stream.read(Util.readBuffer, bytesRead, Util.readBuffer.length - bytesRead)) > 0) {
					bytesRead += n;
				}
			}
		} catch (Exception e) {
			Exception caught = e;
			e.printStackTrace();
		}

		return Image.createImage(Util.readBuffer, 0, bytesRead);
	}

	public final int getWidth() {
		// A tiled sprite reports the size of one frame, not of the whole sheet.
		return this.tiled? this.frameWidth : this.image.getWidth();
	}

	public final int getHeight() {
		return this.tiled? this.frameHeight : this.image.getHeight();
	}

	public final void draw(Graphics g, int x, int y) {
		// drawFrame leaves a small clip behind, so the clip is reset to the full screen before the
		// whole image is drawn.
		g.setClip(0, 0, 176, 208);
		g.drawImage(this.image, x, y, 0);
	}

	public final void drawFrame(Graphics g, int frame, int x, int y) {
		g.setClip(x, y, this.frameWidth, this.frameHeight);
		// Moves the image so the chosen frame's top-left lands on (x,y): frame (16,16) drawn at
		// (50,60) places the image at (34,44).
		g.drawImage(this.image, x - this.frameX[frame], y - this.frameY[frame], 0);
	}
}
