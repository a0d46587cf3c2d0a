/*
 * Spreads part of each pixel's colour onto its row and column neighbours and returns a new image
 * of the same size whose computed pixels are opaque. A square window of pre-weighted pixels, 2L-1
 * wide for a filter of length L, slides along each row. Its columns are reused as a ring and
 * refilled one at a time, and the whole window is rebuilt at each new row. Pixels outside the
 * image, or with zero alpha, contribute nothing.
 */
import javax.microedition.lcdui.Image;

public class ImageDither {
	/**
	 * Applies a dither filter to an image.
	 * @param img Source
	 * @param filter The diffusion filter to use.
	 * @param ditherWeight Represents how much of a pixel is distributed to which pixels.
	 * @return The filtered image.
	 */
	public static Image applyFilter(Image img, int[] filter, int ditherWeight) {
		int[] colors = new int[img.getHeight() * img.getWidth()];
		int[] tempcolor = new int[1];
		byte[] color = new byte[4];
		int index = 0;
		
		int subX = - filter.length + 1;
		int subY = - filter.length + 1;
		
		// The window starts L-1 pixels above and to the left of the image, so its centre sits on
		// pixel (0,0).
		byte[][][][] disLink = buildWindow(img, 2*filter.length-1, subX, subY, filter, ditherWeight);
		
		while(subY < img.getHeight()) {
			
			for(; subX < img.getWidth(); ++subX) {
				
				try {
					// Ring slot (index + L - 1) mod size holds the centre column of the current
					// window.
					colors[subX+filter.length-1 + (subY+filter.length-1) * img.getWidth()] = blendPixel(disLink, (index+(filter.length-1))%disLink.length);
				} catch (ArrayIndexOutOfBoundsException e) {
					// pixels outside the image are skipped
				}
				
				for(int y2 = 0; y2 < (2*filter.length-1); ++y2) {
					try {
						img.getRGB(tempcolor, 0, 1, subX + (2*filter.length-1), subY + y2, 1, 1);
						color = toBytes(tempcolor[0]);
					} catch (ArrayIndexOutOfBoundsException e) {
						color = toBytes(0);
					} catch (IllegalArgumentException e) {
						color = toBytes(0);
					}

					// The slot the window just left, which held its leftmost column, is
					// overwritten with the column one past its right edge.
					disLink[y2][index] =  weightPixels(color, filter, ditherWeight);
				}
				
				index = (index + 1) % (2*filter.length-1);
			}
			subX = - filter.length + 1;
			++subY;
			index = 0;
			
			disLink = buildWindow(img, 2*filter.length-1, subX, subY, filter, ditherWeight);
		}
		
		return Image.createRGBImage(colors, img.getWidth(), img.getHeight(), true);
	}
	
	private static byte[][][][] buildWindow(Image img, int size, int subX, int subY, int[] filter, int ditherWeight)
	{
		int[] tempcolor = new int[1];
		byte[] color = new byte[4];
		byte[][][][] disLink = new byte[size][size][][];
		
		for(int y2 = 0; y2 < size; ++y2) {
			for(int x2 = 0; x2 < size; ++x2) {
				try {
					img.getRGB(tempcolor, 0, 1, subX + x2, subY + y2, 1, 1);
					color = toBytes(tempcolor[0]);
				} catch (ArrayIndexOutOfBoundsException e) {
					color = toBytes(0);
				} catch (IllegalArgumentException e) {
					color = toBytes(0);
				}

				disLink[y2][x2] =  weightPixels(color, filter, ditherWeight); 
			}
		}
		
		return disLink;
	}
	
	private static int blendPixel(byte[][][][] disLink, int index) {
		byte[] newcolor = new byte[4];
		newcolor[0] = (byte) 0xFF;
		
		for(int i = 1; i < newcolor.length; ++i) {
			int channelValue = 0;
			// scanIndex is the ring slot of the window's leftmost column. Each offset adds the
			// horizontal neighbour on the centre row and the vertical neighbour on the centre
			// column, using each one's distance from the centre as the filter position.
			int scanIndex = (index+disLink.length-(disLink.length >> 1)) % disLink.length;
			for(int ii = scanIndex; ii < scanIndex+disLink.length; ++ii) {
				if(ii == scanIndex+(disLink.length >> 1)) {
					continue;
				}
				
				channelValue += (0xFF & (disLink[disLink.length >> 1][ii % disLink.length][i][(Math.abs((ii-scanIndex)-(disLink.length >> 1)))]))
				+ (0xFF & (disLink[ii-scanIndex][index][i][(Math.abs((ii-scanIndex)-(disLink.length >> 1)))]));
			}
		
			// A quarter of the neighbour sum is kept, and the total is held at 255.
			newcolor[i] = (byte) Math.min(255, (channelValue >> 2) + (0xFF & (disLink[disLink.length >> 1][index][i][0])));
		}
		
		return toArgb(newcolor);
	}
	
	/**
	 * Weight k of each colour channel is channel × filter[k] × ditherWeight >> 20; for example,
	 * 200, 64 and 8192 give 100. Row 0 holds 0xFF as the alpha.
	 */
	private static byte[][] weightPixels(byte[] color, int[] filter, int ditherWeight) {
		byte[][] disLink = new byte[color.length][filter.length];
		
		// A zero alpha byte, which the zero fill for outside pixels also gives, leaves every
		// weight at zero.
		if(color[0] == 0x00) { 
		} else {
			for(int i = 0; i < (color.length-1); ++i) {
				for(int ii = 0; ii < filter.length; ++ii) {
					if(i == 0) {
						disLink[0][ii] = (byte) 0xFF;
					}
					disLink[i+1][ii] = (byte)(((color[i+1] & 0xFF) * filter[ii] * ditherWeight) >> 20);
				}
			}
		}
		
		return disLink;
	}

    private static byte[] toBytes(final int color)
    {
        final byte a = (byte) ((color & 0xff000000) >> 24);
        final byte r = (byte) ((color & 0x00ff0000) >> 16);
        final byte g = (byte) ((color & 0x0000ff00) >> 8);
        final byte b = (byte) (color & 0x000000ff);

        return new byte[] {
                a, r, g, b
        };
    }
 
    /**
     * Packs the bytes back into ARGB, masking each one so that sign extension of a byte cannot
     * spill into the other channels.
     */
    private static int toArgb(final byte[] color)
    {
        final int a = (color[0] << 24) & 0xff000000;
        final int r = (color[1] << 16) & 0x00ff0000;
        final int g = (color[2] << 8) & 0x0000ff00;
        final int b = (color[3]) & 0x000000ff;

        return a | r | g | b;
    }
}
