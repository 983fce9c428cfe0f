import java.applet.Applet;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class anfy3d extends Applet
	implements Runnable, ImageObserver
{

	int table[][];
	int frameIndex;
	float scale;
	int frameCounter2;
	int stepIndex;
	private Frame parentFrame;
	boolean editMode;
	private byte packedData[];
	private int bitCount;
	private int bitBuffer;
	private static final int bitMasks[];
	int cameraScale[];
	/**
	 * drawSpans sets deltaCb and deltaFb as per-row steps along the left edge, and alphaStep and
	 * deltaZ as per-pixel steps along a span.
	 */
	int deltaCb;
	int deltaFb;
	int alphaStep;
	int deltaZ;
	int currentPixels[];
	int frameCounter;
	boolean depthEnabled;
	int maxObjects;
	int colorMap[];
	float centerX;
	float centerY;
	float scaleX;
	float scaleY;
	int currentColor;
	int clipBottom;
	float alphaLevel;
	int alphaBits;
	int pixelBuffer2[];
	boolean blendEnabled;
	int clipRight;
	int spanStart[];
	int depthBuffer[];
	int canvasHeight;
	int buttonCount;
	int renderMode2;
	float vertexData[][];
	float faceVisibility[];
	float depthA[];
	float depthB[];
	float depthC[];
	float planeU[];
	float planeV[];
	float planeZ[];
	int bgPixels[];
	int pixelCount;
	int faceIndices2[][][];
	float faceNormals[][][];
	float faceVerts[][][];
	int depthAcc;

	private void setupFace(int faceIdx)
	{
		float halfSize = faceVisibility[faceIdx];
		// Faces with a half-size under 0.5 are not drawn.
		if(halfSize < 0.5f)
		{
			return;
		} else
		{
			float fv[][] = faceVerts[faceIdx];
			float fn[][] = faceNormals[faceIdx];
			int fi[][] = faceIndices2[faceIdx];
			float objX = vertexData[faceIdx][9];
			float objY = vertexData[faceIdx][10];
			float objZ = vertexData[faceIdx][11];
			float shade = renderMode2 != 3 ? 0.625f : 1.0f;
			fv[0][0] = objX + halfSize;
			fv[0][1] = objY;
			fv[0][2] = objZ - halfSize;
			// Projection divides x and z by y, so objY is the depth axis and must not be zero.
			fv[0][3] = (objX + halfSize) / objY * scaleX + centerX;
			fv[0][4] = (objZ - halfSize) / objY * scaleY + centerY;
			fv[0][9] = shade;
			fv[1][0] = objX + halfSize;
			fv[1][1] = objY;
			fv[1][2] = objZ + halfSize;
			fv[1][3] = (objX + halfSize) / objY * scaleX + centerX;
			fv[1][4] = (objZ + halfSize) / objY * scaleY + centerY;
			fv[1][9] = shade;
			fv[2][0] = objX - halfSize;
			fv[2][1] = objY;
			fv[2][2] = objZ + halfSize;
			fv[2][3] = (objX - halfSize) / objY * scaleX + centerX;
			fv[2][4] = (objZ + halfSize) / objY * scaleY + centerY;
			fv[2][9] = shade;
			fv[3][0] = objX - halfSize;
			fv[3][1] = objY;
			fv[3][2] = objZ - halfSize;
			fv[3][3] = (objX - halfSize) / objY * scaleX + centerX;
			fv[3][4] = (objZ - halfSize) / objY * scaleY + centerY;
			fv[3][9] = shade;
			fn[0][0] = 1.0f;
			fn[0][1] = 0.0f;
			fn[1][0] = 1.0f;
			fn[1][1] = 1.0f;
			fn[2][0] = 0.0f;
			fn[2][1] = 1.0f;
			fn[3][0] = 0.0f;
			fn[3][1] = 0.0f;
			// The quad is split into triangles 0-1-2 and 0-2-3.
			fi[0][0] = fi[0][3] = 0;
			fi[0][1] = fi[0][4] = 1;
			fi[0][2] = fi[0][5] = 2;
			fi[0][6] = maxObjects;
			fi[0][7] = 65537;
			fi[0][8] = 21;
			fi[1][0] = fi[1][3] = 0;
			fi[1][1] = fi[1][4] = 2;
			fi[1][2] = fi[1][5] = 3;
			fi[1][6] = maxObjects;
			fi[1][7] = 65537;
			fi[1][8] = 21;
			alphaLevel = 1.0f;
			drawTriangle(fi[0], fv, fn);
			drawTriangle(fi[1], fv, fn);
			return;
		}
	}

	/**
	 * Drops the nBits lowest bits. The unsigned shift feeds zeros in at the top.
	 */
	private void skipBits(int nBits)
	{
		bitCount -= nBits;
		bitBuffer >>>= nBits;
	}

	/**
	 * Tries the name as a class resource first, then makes up to five loads from the document
	 * base, alternating the toolkit and applet loaders. Returns null if every try fails.
	 */
	synchronized Image loadImage(String fileName)
	{
		URL docBase = null;
		try
		{
			docBase = new URL(getDocumentBase(), fileName);
		}
		catch(MalformedURLException _ex) { }
		Image img = null;
		try
		{
			InputStream is = getClass().getResourceAsStream(docBase.toString());
			if(is != null)
			{
				ByteArrayOutputStream bs = new ByteArrayOutputStream(1024);
				byte buffer[] = new byte[512];
				boolean done = false;
				byte b[] = null;
				try
				{
					while(!done) 
					{
						int nRead = is.read(buffer, 0, 512);
						if(nRead == -1) 
						{
							done = true;
						} else 
						{
							bs.write(buffer, 0, nRead);
							bs.flush();
						}
					}
					b = bs.toByteArray();
					bs.close();
					is.close();
				}
				catch(IOException _ex)
				{
					b = null;
				}
				System.gc();
				if(b != null)
				{
					img = getToolkit().createImage(b);
					prepareImage(img, this);
				}
			}
		}
		catch(NoSuchMethodError _ex) { }
		catch(SecurityException _ex) { }
		if(img == null)
		{
			int i = 0;
			while(i < 5) 
			{
				try
				{
					if(i % 2 == 0) 
					{
						img = Toolkit.getDefaultToolkit().getImage(docBase);
					} else 
					{
						img = getImage(docBase);
					}
					i++;
					int id = 0;
					MediaTracker mediatracker = new MediaTracker(this);
					// notifyAll needs the applet's monitor, which this synchronized method holds.
					notifyAll();
					Thread.currentThread();
					Thread.yield();
					try
					{
						mediatracker.addImage(img, id);
						mediatracker.waitForID(id);
					}
					catch(InterruptedException _ex)
					{
						img = null;
					}
					if(mediatracker.isErrorID(id))
					{
						img = null;
						continue;
					}
					// Pushing i past 5 ends the retries once an image loads.
					i = 6;
				}
				catch(NullPointerException _ex)
				{
					System.gc();
				}
			}

		}
		if(img != null)
		{
			// getWidth stays negative until the size is known, so this polls every 100 ms.
			while(img.getWidth(this) < 0) 
			{
				notifyAll();
				Thread.currentThread();
				Thread.yield();
				try
				{
					Thread.currentThread();
					Thread.sleep(100L);
				}
				catch(InterruptedException _ex) { }
			}
			return img;
		}
		else
		{
			return img;
		}
	}

	// Half of the pixel plus an eighth of each of its four neighbours.
	private void softenBlur()
	{
		int p[] = spanStart;
		// Top and bottom rows are skipped so that x ± buttonCount stays inside the buffer.
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			// buttonCount is the row stride. Each mask drops the bits that the shift would move
			// into the next channel, and the weights add up to one.
			for(int x = pix; x < pix + buttonCount - 1; x++)
				bgPixels[x] = ((currentPixels[x + 1] & 0xf8f8f8) >>> 3) +
					((currentPixels[x - 1] & 0xf8f8f8) >>> 3) +
					((currentPixels[x + buttonCount] & 0xf8f8f8) >>> 3) +
					((currentPixels[x - buttonCount] & 0xf8f8f8) >>> 3) +
					((currentPixels[x] & 0xfefefe) >>> 1);

		}

	}

	// Average of the four neighbours.
	private void blurPass()
	{
		int p[] = spanStart;
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			// Each quarter is at most 0x3f, so four of them sum to at most 0xfc and never carry
			// across channels.
			for(int x = pix; x < pix + buttonCount - 1; x++)
				bgPixels[x] = ((currentPixels[x + 1] & 0xfcfcfc) >>> 2) +
					((currentPixels[x - 1] & 0xfcfcfc) >>> 2) +
					((currentPixels[x + buttonCount] & 0xfcfcfc) >>> 2) +
					((currentPixels[x - buttonCount] & 0xfcfcfc) >>> 2);

		}

	}

	/**
	 * Mixes the new frame half-and-half into bgPixels. Masking the low bit keeps each halved
	 * channel inside its own byte.
	 */
	private void averageBlend()
	{
		int p[] = spanStart;
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			for(int x = pix; x < pix + buttonCount - 1; x++)
				bgPixels[x] = ((bgPixels[x] & 0xfefefe) >> 1) +
					((currentPixels[x] & 0xfefefe) >> 1);

		}

	}

	// Saturating per-channel add: each carry bit is turned into a full 0xff channel.
	private void addBlend()
	{
		int p[] = spanStart;
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			for(int x = pix; x < pix + buttonCount - 1; x++)
			{
				int sum = ((bgPixels[x] & 0xfcfcfc) >> 1) + (currentPixels[x] & 0xfefefe);
				int carry = sum & 0x1010100;
				bgPixels[x] = sum | carry - (carry >> 8);
			}

		}

	}

	private void addSprites()
	{
		for(int i = 0; i < pixelCount; i++)
		{
			// Same saturating add as addBlend, taken over the whole buffer with cameraScale.
			int sum = (currentPixels[i] & 0xfefefe) + (cameraScale[i] & 0xfefefe);
			int carry = sum & 0x1010100;
			bgPixels[i] = sum | carry - (carry >> 8);
		}

	}

	private void averageSprites()
	{
		for(int i = 0; i < pixelCount; i++)
			bgPixels[i] = ((currentPixels[i] & 0xfefefe) >>> 1) +
				((cameraScale[i] & 0xfefefe) >>> 1);

	}

	/**
	 * Mean of the eight surrounding pixels in each channel, leaving out the centre pixel and
	 * alpha.
	 */
	private void smoothNeighbors()
	{
		int p[] = spanStart;
		for(int y = 1; y < canvasHeight - 1; y++)
		{
			int pix = p[y];
			for(int x = pix + 1; x < pix + buttonCount - 1; x++)
			{
				int r = currentPixels[x - 1 - buttonCount] >>> 16 & 0xff;
				r += currentPixels[x - buttonCount] >>> 16 & 0xff;
				r += currentPixels[x + 1 - buttonCount] >>> 16 & 0xff;
				r += currentPixels[x - 1] >>> 16 & 0xff;
				r += currentPixels[x + 1] >>> 16 & 0xff;
				r += currentPixels[x - 1 + buttonCount] >>> 16 & 0xff;
				r += currentPixels[x + buttonCount] >>> 16 & 0xff;
				r += currentPixels[x + 1 + buttonCount] >>> 16 & 0xff;
				// Eight channel values sum to at most 2040, so the shift gives at most 255.
				r >>>= 3;
				if(r > 255)
					r = 255;
				int g = currentPixels[x - 1 - buttonCount] >>> 8 & 0xff;
				g += currentPixels[x - buttonCount] >>> 8 & 0xff;
				g += currentPixels[x + 1 - buttonCount] >>> 8 & 0xff;
				g += currentPixels[x - 1] >>> 8 & 0xff;
				g += currentPixels[x + 1] >>> 8 & 0xff;
				g += currentPixels[x - 1 + buttonCount] >>> 8 & 0xff;
				g += currentPixels[x + buttonCount] >>> 8 & 0xff;
				g += currentPixels[x + 1 + buttonCount] >>> 8 & 0xff;
				g >>>= 3;
				if(g > 255)
					g = 255;
				int b = currentPixels[x - 1 - buttonCount] & 0xff;
				b += currentPixels[x - buttonCount] & 0xff;
				b += currentPixels[x + 1 - buttonCount] & 0xff;
				b += currentPixels[x - 1] & 0xff;
				b += currentPixels[x + 1] & 0xff;
				b += currentPixels[x - 1 + buttonCount] & 0xff;
				b += currentPixels[x + buttonCount] & 0xff;
				b += currentPixels[x + 1 + buttonCount] & 0xff;
				b >>>= 3;
				if(b > 255)
					b = 255;
				bgPixels[x] = r << 16 | g << 8 | b;
			}

		}

	}

	// Scan-converts the triangle in two halves: from the top vertex down to the
	// middle one, then from the middle one down to the bottom.
	private void drawSpans()
	{
		int x0 = (int)(planeU[0] * 65536F);
		int y0 = (int)(planeU[1] * 256F);
		int z0 = (int)(planeU[2] * 65536F);
		// 1.671168E+007 is 255 * 65536, so a shade of 0 to 1 becomes a 16.16 value from 0 to 255.
		int s0 = (int)(planeU[3] * 1.671168E+007F);
		int x1 = (int)(planeV[0] * 65536F);
		int y1 = (int)(planeV[1] * 256F);
		int z1 = (int)(planeV[2] * 65536F);
		int s1 = (int)(planeV[3] * 1.671168E+007F);
		int x2 = (int)(planeZ[0] * 65536F);
		int y2 = (int)(planeZ[1] * 256F);
		int z2 = (int)(planeZ[2] * 65536F);
		int s2 = (int)(planeZ[3] * 1.671168E+007F);
		int lastRow;
		int row;
		// Rows are the ceilings of the 24.8 y values, e.g. y0 = 300 (1.17) gives row 2. If top and
		// bottom fall on the same row nothing is drawn, which also keeps longHeight from being
		// zero.
		if((lastRow = y2 + 255 >> 8) - (row = y0 + 255 >> 8) == 0)
			return;
		int edgeHeight = y1 - y0;
		int longHeight = y2 - y0;
		// Heights are in 1/256 rows, so slopes are per 1/256 row and get shifted left by 8 before
		// stepping whole rows.
		int longStepX = (x2 - x0) / longHeight;
		int midLongX = edgeHeight * longStepX + x0;
		float dy2 = depthC[1] - depthA[1];
		float dy1 = depthB[1] - depthA[1];
		// f is 65536 over the doubled signed area, so deltaZ and alphaStep are 16.16 changes per
		// pixel in x, constant over the whole triangle.
		float f = 65536F / ((depthB[0] - depthA[0]) * dy2 - (depthC[0] - depthA[0]) * dy1);
		deltaZ = (int)(((depthB[2] - depthA[2]) * dy2 - (depthC[2] - depthA[2]) * dy1) * f);
		alphaStep = (int)(((depthB[3] - depthA[3]) * dy2 - (depthC[3] - depthA[3]) * dy1) * f * 255F);
		int longStepZ = (z2 - z0) / longHeight;
		int longStepS = (s2 - s0) / longHeight;
		boolean flag = false;
		// When the long edge at the middle height lies right of the middle vertex, the short edges
		// are on the left and depth and shade follow them; otherwise they follow the long edge.
		boolean shortLeft = midLongX >= x1;
		int endRow = y1 + 255 >> 8;
		int longX = x0;
		int longOffset = 0;
		do
		{
			// A half with no whole row is skipped, which also avoids dividing by a zero
			// edgeHeight.
			if(endRow - row != 0)
			{
				int shortStepX = (x1 - x0) / edgeHeight;
				// Distance in 1/256 rows from the starting vertex down to the first whole row.
				int prestep = (row << 8) - y0;
				int leftStep;
				int leftX;
				int rightStep;
				int rightX;
				if(shortLeft)
				{
					leftStep = shortStepX;
					leftX = x0 + prestep * shortStepX;
					rightStep = longStepX;
					rightX = longX + prestep * longStepX;
					depthAcc = z0 + prestep * (deltaFb = (z1 - z0) / edgeHeight);
					frameCounter = s0 + prestep * (deltaCb = (s1 - s0) / edgeHeight);
				} else
				{
					leftStep = longStepX;
					leftX = longX + prestep * longStepX;
					rightStep = shortStepX;
					rightX = x0 + prestep * shortStepX;
					// Long-edge depth and shade are still measured from the top vertex, so in the
					// lower half the upper half's height is added to the prestep.
					int longPrestep = prestep + longOffset;
					deltaFb = longStepZ;
					depthAcc = z0 + longPrestep * longStepZ;
					deltaCb = longStepS;
					frameCounter = s0 + longPrestep * longStepS;
				}
				deltaFb <<= 8;
				deltaCb <<= 8;
				int leftStepRow = leftStep << 8;
				int rightStepRow = rightStep << 8;
				int stopRow = endRow;
				// depthEnabled only decides whether alphaBits is ORed into the pixel; depth is
				// tested in every branch.
				if(depthEnabled)
				{
					// blendEnabled selects the opaque write that also updates depthBuffer.
					// Otherwise the colour is added with saturation and depth is tested but not
					// written, so overlapping added spans all show.
					if(blendEnabled)
					{
						// Later rows only lie lower, so reaching clipBottom ends the whole
						// triangle.
						if(row >= clipBottom)
							return;
						if(stopRow > clipBottom)
							stopRow = clipBottom;
						int red = currentColor >> 16 & 0xff;
						int green = currentColor >> 8 & 0xff;
						int blue = currentColor & 0xff;
						for(; row < stopRow; row++)
						{
							int rowStart = spanStart[row];
							int pos = (leftX + 65535 >> 16) + rowStart;
							int right = rightX + 65535 >> 16;
							if(right > clipRight)
								right = clipRight;
							int end = right + rowStart;
							// sub is how far, in 16.16, the first covered pixel lies right of the
							// exact left edge. z and shade are advanced by it, and the product is
							// taken in long so it cannot overflow.
							int sub = (leftX + 65535 & ~0xffff) - leftX;
							int z = depthAcc + (int)((long)sub * deltaZ >> 16);
							int shade = frameCounter + (int)((long)sub * alphaStep >> 16);
							while(pos < end)
							{
								if(z < depthBuffer[pos])
								{
									// shade >> 8 leaves 8 fractional bits, and the mask keeps the
									// whole part (0 to 511) times 256, so level picks a 256-entry
									// row of colorMap for each channel.
									int level = shade >> 8 & 0x1ff00;
									pixelBuffer2[pos] = alphaBits | colorMap[red | level] << 16 | colorMap[green | level] << 8 | colorMap[blue | level];
									depthBuffer[pos] = z;
								}
								pos++;
								z += deltaZ;
								shade += alphaStep;
							}

							leftX += leftStepRow;
							rightX += rightStepRow;
							depthAcc += deltaFb;
							frameCounter += deltaCb;
						}

					} else
					{
						if(row >= clipBottom)
							return;
						if(stopRow > clipBottom)
							stopRow = clipBottom;
						int red = currentColor >> 16 & 0xff;
						int green = currentColor >> 8 & 0xff;
						int blue = currentColor & 0xff;
						for(; row < stopRow; row++)
						{
							int rowStart = spanStart[row];
							int pos = (leftX + 65535 >> 16) + rowStart;
							int right = rightX + 65535 >> 16;
							if(right > clipRight)
								right = clipRight;
							int end = right + rowStart;
							int sub = (leftX + 65535 & ~0xffff) - leftX;
							int z = depthAcc + (int)((long)sub * deltaZ >> 16);
							int shade = frameCounter + (int)((long)sub * alphaStep >> 16);
							while(pos < end)
							{
								if(z < depthBuffer[pos])
								{
									int level = shade >> 8 & 0x1ff00;
									int sum = (pixelBuffer2[pos] & 0xfefefe)
										+ ((colorMap[red | level] << 16 | colorMap[green | level] << 8 | colorMap[blue | level]) & 0xfefefe);
									int carry = sum & 0x1010100;
									pixelBuffer2[pos] = alphaBits | (sum | carry - (carry >> 8));
								}
								pos++;
								z += deltaZ;
								shade += alphaStep;
							}

							leftX += leftStepRow;
							rightX += rightStepRow;
							depthAcc += deltaFb;
							frameCounter += deltaCb;
						}

					}
				} else
				if(blendEnabled)
				{
					if(row >= clipBottom)
						return;
					if(stopRow > clipBottom)
						stopRow = clipBottom;
					int red = currentColor >> 16 & 0xff;
					int green = currentColor >> 8 & 0xff;
					int blue = currentColor & 0xff;
					for(; row < stopRow; row++)
					{
						int rowStart = spanStart[row];
						int pos = (leftX + 65535 >> 16) + rowStart;
						int right = rightX + 65535 >> 16;
						if(right > clipRight)
							right = clipRight;
						int end = right + rowStart;
						int sub = (leftX + 65535 & ~0xffff) - leftX;
						int z = depthAcc + (int)((long)sub * deltaZ >> 16);
						int shade = frameCounter + (int)((long)sub * alphaStep >> 16);
						while(pos < end)
						{
							if(z < depthBuffer[pos])
							{
								int level = shade >> 8 & 0x1ff00;
								pixelBuffer2[pos] = colorMap[red | level] << 16 | colorMap[green | level] << 8 | colorMap[blue | level];
								depthBuffer[pos] = z;
							}
							pos++;
							z += deltaZ;
							shade += alphaStep;
						}

						leftX += leftStepRow;
						rightX += rightStepRow;
						depthAcc += deltaFb;
						frameCounter += deltaCb;
					}

				} else
				{
					if(row >= clipBottom)
						return;
					if(stopRow > clipBottom)
						stopRow = clipBottom;
					int red = currentColor >> 16 & 0xff;
					int green = currentColor >> 8 & 0xff;
					int blue = currentColor & 0xff;
					for(; row < stopRow; row++)
					{
						int rowStart = spanStart[row];
						int pos = (leftX + 65535 >> 16) + rowStart;
						int right = rightX + 65535 >> 16;
						if(right > clipRight)
							right = clipRight;
						int end = right + rowStart;
						int sub = (leftX + 65535 & ~0xffff) - leftX;
						int z = depthAcc + (int)((long)sub * deltaZ >> 16);
						int shade = frameCounter + (int)((long)sub * alphaStep >> 16);
						while(pos < end)
						{
							if(z < depthBuffer[pos])
							{
								int level = shade >> 8 & 0x1ff00;
								int sum = (pixelBuffer2[pos] & 0xfefefe)
									+ ((colorMap[red | level] << 16 | colorMap[green | level] << 8 | colorMap[blue | level]) & 0xfefefe);
								int carry = sum & 0x1010100;
								pixelBuffer2[pos] = sum | carry - (carry >> 8);
							}
							pos++;
							z += deltaZ;
							shade += alphaStep;
						}

						leftX += leftStepRow;
						rightX += rightStepRow;
						depthAcc += deltaFb;
						frameCounter += deltaCb;
					}

				}
			}
			// Move on to the lower half: the short edge now runs from the middle vertex to the bottom one.
			row = endRow;
			endRow = lastRow;
			x0 = x1;
			x1 = x2;
			longOffset = edgeHeight;
			edgeHeight = y2 - y1;
			y0 = y1;
			longX = midLongX;
			// Only short-edge depth and shade move on to the middle vertex; the long edge keeps z0
			// and s0 from the top and relies on longOffset.
			if(shortLeft)
			{
				z0 = z1;
				s0 = s1;
				z1 = z2;
				s1 = s2;
			}
		} while((flag = !flag) != false);
	}
}
