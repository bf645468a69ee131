/*
 * Draws palette-indexed sprites with the effect chosen by effectFlags and effectParams, plus color
 * gradients and alpha-shaded lines, onto an lcdui Graphics. drawIndexedImage records the sizes it
 * works with in the static fields below. For the scale effect it converts and blits the pixels
 * itself, in strips no taller than the pixel buffer holds. For the alpha or color effect it
 * expands the palette into the buffer and passes it on. The gradient helpers step colors in 16.16
 * fixed point; fillGradientSpans draws through the static graphics field, so that must be set
 * first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class Util extends Canvas implements StageTable, Runnable {

	/**
	 * Target of fillGradientSpans, which takes no Graphics parameter; it must be non-null before
	 * that call.
	 */
	public static Graphics graphics = null;
	
	public static int frameTick;
	public static int cursor;
	public static String statusText;

	// active effect bits and their parameter table
	static int effectFlags = 0;
	/**
	 * Row 12 holds the alpha effect's source-alpha flag and alpha, row 13 the scale effect's flag
	 * at [0] and alpha at [2], row 14 the color effect's parameter; a negative scale alpha selects
	 * the backward fill path.
	 */
	static int[][] effectParams = null;

	// state of the last indexed image draw
	static boolean drawTransparent;
	/**
	 * After drawIndexedImage these hold the source size, swapped when transform bit 4 is set;
	 * scaledWidth and scaledHeight hold the unclipped output size, equal to the source size unless
	 * the scale effect ran.
	 */
	static int lastWidth;
	static int lastHeight;
	static int scaledWidth;
	static int scaledHeight;

	/**
	 * The data array holds one unsigned palette index per pixel, row by row. Returns null after
	 * the scale effect, when clipping leaves nothing, or when no pixel effect applies; only the
	 * alpha (0x1000) and color (0x4000) effects return an expanded pixel array.
	 */
	static final int[] drawIndexedImage(Graphics g, byte[] data, int[] palette, int x, int y, int width, int height, int transform, boolean transparent, boolean alphaFlag) {
		drawTransparent = transparent;
		lastWidth = width;
		lastHeight = height;
		scaledWidth = width;
		scaledHeight = height;

		if((effectFlags & 0x5600) != 0) {
			// a rotation swaps the dimensions
			if((transform & 4) != 0) {
				lastWidth = height;
				lastHeight = width;
				width = lastWidth;
				height = lastHeight;
			}
			data = SpriteFrame.transformPixels(data, width, height, transform);
		}

		int[] buffer = SpriteFrame.getPixelBuffer(null);

		if((effectFlags & 0x2000) != 0) {
			// scaled drawing, scale given in percent
			boolean sourceAlpha = useSourceAlpha(alphaFlag, effectParams[13][0]);
			int scaleX = scalePercentX();
			int scaleY = scalePercentY();
			int alpha = effectParams[13][2];
			int mirror = transform;
			int bufferPos = 0;
			// Bit 0 is the mirror, done below by reading columns in reverse; the other bits go to
			// transformPixels. With bit 4 set the whole transform, mirror bit included, goes there
			// and no mirroring is done here.
			int rotation = mirror & ~1;

			if((mirror & 4) != 0) {
				rotation = mirror;
				mirror = 0;
			}

			if(rotation != 0) {
				if((rotation & 4) != 0) {
					lastWidth = height;
					lastHeight = width;
					width = lastWidth;
					height = lastHeight;
				}
				data = SpriteFrame.transformPixels(data, width, height, rotation);
				buffer = SpriteFrame.getPixelBuffer(null);
			}

			// Rounds up: width 10 at 33 percent gives 330/100 = 3 remainder 30, so 4 columns; at
			// 150 percent exactly 15.
			int dstWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
			int dstHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
			scaledWidth = dstWidth;
			scaledHeight = dstHeight;

			// A zero or negative scale yields no columns or rows, and nothing is drawn.
			if(dstWidth > 0 && dstHeight > 0) {
				// 8.8 fixed point source steps
				int stepX = (width << 8) / dstWidth;
				// Source pixels per output pixel in 8.8: 10 columns over 4 give (10<<8)/4 = 640,
				// i.e. 2.5, so output column c reads source column c*640>>8.
				int stepY = (height << 8) / dstHeight;

				int clipX = g.getClipX();
				int clipY = g.getClipY();
				int clipWidth = g.getClipWidth();
				int clipHeight = g.getClipHeight();

				// fullWidth keeps the unclipped width for the mirrored column math; startCol and
				// endCol bound the visible output columns, startRow is the first visible row.
				int fullWidth = dstWidth;
				int startCol = 0;
				int endCol = dstWidth;
				int startRow = 0;

				// clipping !
				if(x < clipX) {
					// Example: x = -5, clipX 0, 20 columns leaves 15 columns starting at output
					// column 5, drawn at x 0.
					dstWidth -= clipX - x;
					if(dstWidth <= 0) {
						return null;
					}
					startCol = clipX - x;
					x = clipX;
				}
				if(y < clipY) {
					dstHeight -= clipY - y;
					if(dstHeight <= 0) {
						return null;
					}
					startRow = clipY - y;
					y = clipY;
				}
				if(x + dstWidth > clipX + clipWidth) {
					dstWidth = clipX + clipWidth - x;
					if(dstWidth <= 0) {
						return null;
					}
					endCol = startCol + dstWidth;
				}
				if(y + dstHeight > clipY + clipHeight) {
					dstHeight = clipY + clipHeight - y;
					if(dstHeight <= 0) {
						return null;
					}
				}

				// number of rows the buffer can hold
				int chunkRows = buffer.length / dstWidth;
				// The buffer holds chunkRows whole output rows per blit, e.g. 4096 entries over 15
				// columns give 273; if it cannot hold one row nothing is drawn.
				if(chunkRows <= 0) {
					return null;
				}

				int rowsLeft = chunkRows;
				int drawY = y;

				if(alpha < 0) {
					// fill the buffer backwards and draw from bottom to top
					int chunkSize = chunkRows * dstWidth;
					int srcX;
					int srcStep;
					if((mirror & 1) != 0) {
						// Columns fill each buffer row from its right end: unmirrored from the
						// last visible source column walking left, mirrored from the matching
						// column on the other side walking right.
						srcX = (fullWidth - endCol) * stepX;
						srcStep = stepX;
					} else {
						srcX = (endCol - 1) * stepX;
						srcStep = -stepX;
					}

					// The first blit takes the leftover bottom rows: 10 rows with chunkRows 4
					// leave 2, drawn at y + 8, then chunks of 4 move upward via chunkY.
					int rows = dstHeight - dstHeight / chunkRows * chunkRows;
					if(rows == 0) {
						rows = chunkRows;
					}
					int chunkHeight = rows;
					int pos = rows * dstWidth;
					int chunkY = y + dstHeight - rows;
					int row = dstHeight;
					// srcY starts one row below the last visible one and steps back before each
					// row; src packs row offset and column into one 8.8 value, so src >> 8 is the
					// data index.
					int srcY = (dstHeight + startRow) * stepY;

					while(--row >= 0) {
						srcY -= stepY;
						int src = ((srcY >> 8) * width << 8) + srcX;
						int col = endCol;
						while(--col >= startCol) {
							pos--;
							buffer[pos] = palette[data[src >> 8] & 0xff];
							src += srcStep;
						}
						if(--rows == 0) {
							// This path passes the caller's transparent flag, whereas the forward
							// paths always pass true.
							drawRgb(g, buffer, dstWidth, x, chunkY, dstWidth, chunkHeight, transparent);
							chunkHeight = chunkRows;
							chunkY -= chunkRows;
							rows = chunkRows;
							pos = chunkSize;
						}
					}
				} else {
					int srcStart;
					int srcStep;
					if((mirror & 1) != 0) {
						srcStart = (fullWidth - startCol - 1) * stepX;
						srcStep = -stepX;
					} else {
						srcStart = startCol * stepX;
						srcStep = stepX;
					}

					if(!sourceAlpha && !transparent) {
						// constant alpha
						int alphaBits = (alpha & 0xff) << 24;
						int srcY = startRow * stepY;
						for(int row = 0; row < dstHeight; ++row) {
							int line = (srcY >> 8) * width;
							int src = srcStart;
							for(int col = 0; col < dstWidth; ++col) {
								// The effect alpha replaces the palette's own alpha byte.
								buffer[bufferPos++] = alphaBits | palette[data[line + (src >> 8)] & 0xff] & 0xffffff;
								src += srcStep;
							}
							if(--rowsLeft == 0) {
								drawRgb(g, buffer, dstWidth, x, drawY, dstWidth, chunkRows, true);
								drawY += chunkRows;
								rowsLeft = chunkRows;
								bufferPos = 0;
							}
							srcY += stepY;
						}
					} else if(!sourceAlpha && transparent) {
						// constant alpha, magenta and black are transparent
						int alphaBits = (alpha & 0xff) << 24;
						int srcY = startRow * stepY;
						for(int row = 0; row < dstHeight; ++row) {
							int line = (srcY >> 8) * width;
							int src = srcStart;
							for(int col = 0; col < dstWidth; ++col) {
								int color = palette[data[line + (src >> 8)] & 0xff] & 0xffffff;
								// Pure magenta and black, ignoring the palette alpha byte, become
								// fully clear pixels.
								if(color != 0xff00ff && color != 0) {
									buffer[bufferPos++] = alphaBits | color;
								} else {
									buffer[bufferPos++] = 0;
								}
								src += srcStep;
							}
							if(--rowsLeft == 0) {
								drawRgb(g, buffer, dstWidth, x, drawY, dstWidth, chunkRows, true);
								drawY += chunkRows;
								rowsLeft = chunkRows;
								bufferPos = 0;
							}
							srcY += stepY;
						}
					} else {
						// palette alpha scaled by the effect alpha
						int srcY = startRow * stepY;
						for(int row = 0; row < dstHeight; ++row) {
							int line = (srcY >> 8) * width;
							int src = srcStart;
							for(int col = 0; col < dstWidth; ++col) {
								int index = line + (src >> 8);
								// Palette alpha times effect alpha over 256: 255 with alpha 128
								// gives 127.
								int pixelAlpha = ((palette[data[index] & 0xff] >>> 24) * alpha >> 8 & 0xff) << 24;
								buffer[bufferPos++] = pixelAlpha | palette[data[index] & 0xff] & 0xffffff;
								src += srcStep;
							}
							if(--rowsLeft == 0) {
								drawRgb(g, buffer, dstWidth, x, drawY, dstWidth, chunkRows, true);
								drawY += chunkRows;
								rowsLeft = chunkRows;
								bufferPos = 0;
							}
							srcY += stepY;
						}
					}

					// remaining rows
					if(rowsLeft != chunkRows) {
						// rowsLeft counts down once per row, so chunkRows - rowsLeft rows are
						// still buffered at drawY.
						drawRgb(g, buffer, dstWidth, x, drawY, dstWidth, chunkRows - rowsLeft, true);
					}
				}
				return null;
			}
			return null;
		}

		// Bit 0x10000 suppresses both remaining effects. Alpha takes priority; the color effect
		// runs only when none of 0x20, 0x40, 0x80, 0x100, 0x200 or 0x400 is set.
		if((effectFlags & 0x10000) == 0) {
			if((effectFlags & 0x1000) != 0) {
				boolean sourceAlpha = useSourceAlpha(alphaFlag, effectParams[12][0]);
				int alpha = effectParams[12][1];
				return applyAlpha(expandPalette(data, palette, buffer), buffer, width * height, alpha, transparent, sourceAlpha);
			}
			if((effectFlags & 0x200) == 0 && (effectFlags & 0x400) == 0 && (effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x80) == 0
					&& (effectFlags & 0x100) == 0) {
				if((effectFlags & 0x4000) != 0) {
					int param = effectParams[14][0];
					return applyColorEffect(expandPalette(data, palette, buffer), buffer, width * height, param);
				}
			}
		}
		return null;
	}

	// converts palette indices to colors
	private static final int[] expandPalette(byte[] data, int[] palette, int[] buffer) {
		// Writes one color per index, so the returned array must be at least data.length long; &
		// 0xff reads each byte as 0..255, so the palette needs an entry for every index used.
		int[] pixels = SpriteFrame.createBuffer(buffer);
		for(int i = data.length; --i >= 0;) {
			pixels[i] = palette[data[i] & 0xff];
		}
		return pixels;
	}
	
	/**
	 * Draws one solid line per column (dir 4, 8) or row (dir 16, 32), interpolating only the RGB
	 * bytes of col1 to col2; other dir values draw nothing. An extent of 1 along the gradient
	 * makes p zero and the division throws ArithmeticException.
	 */
	public static void fillGradientRect(Graphics g, int x, int y, int width, int height, int col1, int col2, int dir) {
		int col1r = (col1 >> 16) & 0xff;
		int col1g = (col1 >>  8) & 0xff;
		int col1b =  col1        & 0xff;

		int col2r = (col2 >> 16) & 0xff;
		int col2g = (col2 >>  8) & 0xff;
		int col2b =  col2        & 0xff;

		int difr = col2r -= col1r;
		int difg = col2g -= col1g;
		int difb = col2b -= col1b;

		int x1 = x + width - 1;
		int y1 = y + height - 1;

		int lr = col1r << 16;
		int lg = col1g << 16;
		int lb = col1b << 16;

		switch(dir) {

		// une vers la gauche
		case 4:
			// Example: red 0 to 255 over 256 columns gives p 255 and stepR (255<<16)/255 = 65536,
			// one red level per column. Starting at x1 puts col1 on the right edge. p and the
			// steps declared here stay in scope for later cases, which reassign them.
			int p = x1 - x;
			int stepR = (difr << 16) / p;
			int stepG = (difg << 16) / p;
			int stepB = (difb << 16) / p;
			for(int i=x1; i>=x; --i) {
				setColor(g, lr >> 16, lg >> 16, lb >> 16);
				drawLine(g, i, y, i, y1);
				lr += stepR;
				lg += stepG;
				lb += stepB;
			}
			break;
		// une vers la droite
		case 8:
			p = x1 - x;
			stepR = (difr << 16) / p;
			stepG = (difg << 16) / p;
			stepB = (difb << 16) / p;
			for(int i=x; i<=x1; ++i) {
				setColor(g, lr >> 16, lg >> 16, lb >> 16);
				drawLine(g, i, y, i, y1);
				lr += stepR;
				lg += stepG;
				lb += stepB;
			}
			break;
		// une vers le haut
		case 16:
			p = y1 - y;
			stepR = (difr << 16) / p;
			stepG = (difg << 16) / p;
			stepB = (difb << 16) / p;
			for(int i=y1; i>=y; --i) {
				setColor(g, lr >> 16, lg >> 16, lb >> 16);
				drawLine(g, x, i, x1, i);
				lr += stepR;
				lg += stepG;
				lb += stepB;
			}
			break;
		// une vers le bas
		case 32:
			p = y1 - y;
			stepR = (difr << 16) / p;
			stepG = (difg << 16) / p;
			stepB = (difb << 16) / p;
			for(int i=y; i<=y1; ++i) {
				setColor(g, lr >> 16, lg >> 16, lb >> 16);
				drawLine(g, x, i, x1, i);
				lr += stepR;
				lg += stepG;
				lb += stepB;
			}
			break;
		}
	}
	
	/**
	 * Like fillGradientRect but with alpha, writing the colors into one buffer and blitting it
	 * with drawRgbBlock. minSize is the extent along the gradient, maxSize across it; a minSize of
	 * 1 makes divisor zero.
	 */
	private static void fillGradientSpans(int x, int y, int width, int height, int col1, int col2, int dir) {

		int minSize;
		int maxSize;

		if(dir == 16 || dir == 32) {
			minSize = height;
			maxSize = width;
		} else {
			minSize = width;
			maxSize = height;
		}

		// on intervi le sens
		if(dir == 4 || dir == 16) {
			// Directions 4 and 16 swap the end colors so the gradient runs the other way.
			int tmp = col1;
			col1 = col2;
			col2 = tmp;
		}

		int[] buffer = SpriteFrame.createBuffer((int[]) null);
		// The buffer needs minSize entries per span, so chunckSize is the smaller of maxSize and
		// buffer.length / minSize.
		int chunckSize = maxSize < buffer.length / minSize?maxSize:buffer.length / minSize;

		int col1a = col1 >>> 24;
		int col1r = (col1 >> 16) & 0xff;
		int col1g = (col1 >>  8) & 0xff;
		int col1b =  col1        & 0xff;

		int col2a = col2 >>> 24;
		int col2r = (col2 >> 16) & 0xff;
		int col2g = (col2 >>  8) & 0xff;
		int col2b =  col2        & 0xff;

		int divisor = minSize - 1;
		int dif1 = (col2a - col1a << 16) / divisor;
		int dif2 = (col2r - col1r << 16) / divisor;
		int dif3 = (col2g - col1g << 16) / divisor;
		int dif4 = (col2b - col1b << 16) / divisor;

		int pos = 0;

		int gradm1a = col1a << 16;
		int gradm1r = col1r << 16;
		int gradm1g = col1g << 16;
		int gradm1b = col1b << 16;

		int[] buffer2 = buffer;
		// counter buffer line by line
		int bufferStep = 1;
		// For 16 and 32 each step writes chunckSize consecutive entries: minSize rows of
		// chunckSize columns, one color per row. For 4 and 8 each step writes down a column with
		// stride width and bufferPadding returns to the next column's top: chunckSize rows of
		// width columns.
		int bufferPadding = 0;
		
		if(dir == 4 || dir == 8) {
			bufferStep = width;
			bufferPadding = -width * chunckSize + 1;
		}

		for(int i=0; i<minSize; ++i) {

			for(int j=chunckSize; --j>=0;) {
				buffer2[pos] = col1;
				pos += bufferStep;
			}

			gradm1a += dif1;
			gradm1r += dif2;
			gradm1g += dif3;
			gradm1b += dif4;

			// Bits 16 to 23 of each accumulator move into the alpha, red, green and blue bytes.
			// Each color is written before it advances, so the first span gets col1 exactly.
			col1 = (gradm1a << 8) & 0xff000000 |(gradm1r & 0xff0000) | ((gradm1g >> 8) & 0xff00) | ((gradm1b >> 16) & 0xff);

			pos += bufferPadding;
		}

		// draw the buffer chunk by chunk

		if(dir == 4 ||dir == 8) {
			// top to bottom
			for(int y1 = height; y1 > 0; y1 -= chunckSize) {
				// Every strip looks the same, so the one buffer is blitted again at each step, the
				// last strip cut to what remains.
				int dh = chunckSize < y1?chunckSize:y1;
				drawRgbBlock(graphics, buffer, width, x, y, width, dh, true, 0);
				y += chunckSize;
			}
		} else {
			if(dir == 16 || dir == 32) {
				// left to right
				for(int x1 = width; x1 > 0; x1 -= chunckSize) {
					int dw = chunckSize < x1?chunckSize:x1;
					drawRgbBlock(graphics, buffer, chunckSize, x, y, dw, height, true, 0);
					x += chunckSize;
				}
			}
		}
	}
	

	public final void addCommand(Command cmd) {
		super.addCommand(cmd);
	}

	/**
	 * Pointer events are accepted and ignored.
	 */
	protected final void pointerDragged(int px, int py) {
	}

	protected final void pointerPressed(int px, int py) {
	}

	protected final void pointerReleased(int px, int py) {
	}
	
	/**
	 * Draws an antialiased line of color rgb with alpha running from a1 to a2, stepping along the
	 * longer axis and splitting coverage between two pixels across it. rgb's top byte is ORed over
	 * the computed alpha, so it must be zero for the alpha to show.
	 */
	private static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int rgb, int a1, int a2) {

		if((x1 - x0 < 0?-(x1 - x0):x1 - x0) > (y1 - y0 < 0?-(y1 - y0):y1 - y0)) {

			// left to right if necessary
			if(x1 < x0) {
				// Swapping both ends and both alphas keeps the line and its alpha ramp while x
				// increases.
				int tmp = x0;
				x0 = x1;
				x1 = tmp;

				tmp = y0;
				y0 = y1;
				y1 = tmp;

				tmp = a1;
				a1 = a2;
				a2 = tmp;
			}

			int dx = x1 -x0;
			int dy = y1 - y0;

			int dydx = 0;
			if(dx != 0) {
				// Slope in 16.16: dx 10, dy 5 give 32768, half a row per column.
				dydx = (dy << 16) / dx;
			}

			int bx = x0;
			int by = y0 << 16;

			by += dydx;


			int daydx = 0;
			if(dx != 0) {
				daydx = ((a2 - a1) << 16) / dx;
			}

			int ba = a1 << 16;


			int[] buffer = SpriteFrame.createBuffer((int[]) null);

			boolean drawGrad = false;

			// clipping !
			int xmin = bx > g.getClipX()?bx:g.getClipX();
			// xmax is exclusive, so column x1 itself is never drawn.
			int xmax = x1 < g.getClipX() + g.getClipWidth()?x1:g.getClipX() + g.getClipWidth();

			// bx becomes the number of columns skipped by the left clip, and the y and alpha
			// accumulators advance by that many steps.
			bx = xmin - bx;

			by += dydx * bx;
			ba += daydx * bx;

			// clipping again
			int ymin = g.getClipY();
			int ymax = g.getClipY() +g.getClipHeight();


			for(int x=xmin; x<xmax; ++x) {
				int inty = by >> 16;

				if(inty >= ymin && inty < ymax) {
					drawGrad = true;
					int percent = by & 65535;
					int percent2 = 65535 - percent;

					// The fraction of by splits alpha between row inty and the next: fraction
					// 0x4000 at alpha 255 gives top byte 190 above ((0xBFFF>>8)*(255<<16)) and 63
					// below ((0x40)*(255<<16)).
					buffer[0] = (percent2 >> 8) * ba & 0xff000000 | rgb;
					buffer[1] = (percent >> 8) * ba & 0xff000000 | rgb;

					drawRgbBlock(g, buffer, 1, x, inty, 1, 2, true, 0);

					by += dydx;
					ba += daydx;
				} else {
					by += dydx;
					ba += daydx;

					// A straight line leaves the clip band only once, so the first row outside
					// after drawing ends the loop.
					if(drawGrad) {
						break;
					}
				}
			}
		} else {

			// top to bottom if necessary
			if(y1 < y0) {
				int tmp = x0;
				x0 = x1;
				x1 = tmp;

				tmp = y0;
				y0 = y1;
				y1 = tmp;

				tmp = a1;
				a1 = a2;
				a2 = tmp;
			}

			int dx = x1 -x0;
			int dy = y1 - y0;

			int dxdy = 0;
			if(dy != 0) {
				dxdy = (dx << 16) / dy;
			}

			int by = y0;
			int bx = x0 << 16;

			bx += dxdy;

			int dadx = 0;
			if(dy != 0) {
				dadx = ((a2 - a1) << 16) / dy;
			}

			int ba = a1 << 16;

			boolean drawGrad = false;

			int[] buffer = SpriteFrame.scratch;

			// clipping !
			int ymin = by > g.getClipY()?by:g.getClipY();
			int ymax = y1 < g.getClipY() + g.getClipHeight()?y1:g.getClipY() + g.getClipHeight();

			by = ymin - by;

			bx += dxdy * by;
			ba += dadx * by;

			// clipping again
			int xmin = g.getClipX() + g.getClipWidth();
			// Here xmin holds the right clip edge and xmax the left, so the test below keeps intx
			// in [left, right).
			int xmax = g.getClipX();


			for(int y=ymin; y<ymax; ++y) {
				int intx = bx >> 16;

				if(intx >= xmax && intx < xmin) {
					drawGrad = true;
					int percent = bx & 65535;
					int percent2 = 65535 - percent;

					buffer[0] = (percent2 >> 8) * ba & 0xff000000 | rgb;
					buffer[1] = (percent >> 8) * ba & 0xff000000 | rgb;

					drawRgbBlock(g, buffer, 2, intx, y, 2, 1, true, 0);

					bx += dxdy;
					ba += dadx;
				} else {
					bx += dxdy;
					ba += dadx;

					if(drawGrad) {
						break;
					}
				}
			}
		}
	}
}
