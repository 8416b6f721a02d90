/*
 * Drives ProtocolHelper's image code with small images of solid black and white columns. It checks
 * how each scale mode places the image on the target, how a source area at an offset is read, and
 * how pixels are packed in the 1-bit, 16-bit and 24-bit encodings. It also walks the ink state
 * machine through a whole stroke. In the 1-bit results each byte is eight pixels of a row, with
 * the leftmost pixel in the top bit, a set bit for white and a clear bit for black.
 */
package com.ValneVel.STU.Protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import org.junit.Test;

public class ProtocolHelperTest
{
	private static final int BLACK = 0x000000, WHITE = 0xFFFFFF;

	/** An image whose columns left of split are black and the rest white. */
	private static BufferedImage image(int width, int height, int split)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; ++y)
			for (int x = 0; x < width; ++x) image.setRGB(x, y, x < split ? BLACK : WHITE);
		return image;
	}

	private static byte[] monochrome(BufferedImage image, int width, int height, ProtocolHelper.Scale scale, int clipAlign)
	{
		return ProtocolHelper.resizeAndFlatten(image, width, height, EncodingMode.EncodingMode_1bit, scale, Color.WHITE, clipAlign, false);
	}

	@Test public void stretchFillsTheWholeScreen()
	{
		// The 4x4 black image is stretched over all 8x2 pixels, so both 8-pixel rows come out
		// black, giving two zero bytes.
		assertArrayEquals(new byte[] { 0, 0 }, monochrome(image(4, 4, 4), 8, 2, ProtocolHelper.Scale.Stretch, 0));
	}

	@Test public void fitCentresAWideImageOnTheBackground()
	{
		// 16x4 into 8x8 keeps the aspect: 8x2 drawn from row 3, white rows above and below
		assertArrayEquals(new byte[] { -1, -1, -1, 0, 0, -1, -1, -1 }, monochrome(image(16, 4, 16), 8, 8, ProtocolHelper.Scale.Fit, 0));
	}

	/**
	 * Left takes columns 0 to 7, which are all black, giving 0x00. Center takes columns 4 to 11,
	 * which are four black then four white, giving 0000 1111 = 0x0f. A 4-pixel image centred in 8
	 * covers columns 2 to 5, giving 1100 0011 = 0xc3.
	 */
	@Test public void clipTakesTheAlignedPartOfALargerImage()
	{
		BufferedImage halfBlack = image(16, 1, 8);
		assertArrayEquals(new byte[] { 0x00 }, monochrome(halfBlack, 8, 1, ProtocolHelper.Scale.Clip, ProtocolHelper.Clip.Left));
		assertArrayEquals(new byte[] { 0x0f }, monochrome(halfBlack, 8, 1, ProtocolHelper.Scale.Clip, ProtocolHelper.Clip.Center));
		// a smaller image is centred whatever the alignment
		assertArrayEquals(new byte[] { (byte) 0xc3 }, monochrome(image(4, 1, 4), 8, 1, ProtocolHelper.Scale.Clip, ProtocolHelper.Clip.Right));
	}

	/**
	 * Columns 8 to 15 of the source are white and 0 to 7 are black, so a result of all ones (-1)
	 * shows the pixels were read from the area at x 8.
	 */
	@Test public void anAreaAtAnOffsetIsTakenFromThere()
	{
		// the white right half of a 16x1 image, already the screen's size
		assertArrayEquals(new byte[] { -1 }, ProtocolHelper.resizeAndFlatten(image(16, 1, 8), 8, 0, 8, 1, 8, 1,
				EncodingMode.EncodingMode_1bit, ProtocolHelper.Scale.Clip, Color.WHITE, 0, false));
	}

	@Test public void flattenPacksPixelsInEachEncoding()
	{
		// Column 0 is black and the rest white, then pixel 1 is set to orange 0xFF8040.
		BufferedImage image = image(10, 1, 1);
		image.setRGB(1, 0, 0xFF8040);
		// one bit a pixel, rows padded to whole bytes with white
		assertArrayEquals(new byte[] { 0x7f, -1 }, ProtocolHelper.flatten(image, 10, 1, EncodingMode.EncodingMode_1bit));
		// 0111 1111 = 0x7f: only pixel 0 is black and the orange pixel comes out white at one bit.
		// The ZLib variant gives the same bytes from flatten.
		assertArrayEquals(new byte[] { 0x7f, -1 }, ProtocolHelper.flatten(image, 10, 1, EncodingMode.EncodingMode_1bit_ZLib));
		byte[] rgb565 = ProtocolHelper.flatten(image, 10, 1, EncodingMode.EncodingMode_16bit_Bulk);
		// Two bytes a pixel, so 10 pixels make 20 bytes. The orange pixel packs as R 0xFF>>3=31, G
		// 0x80>>2=32, B 0x40>>3=8, giving 31<<11|32<<5|8 = 0xFC08, high byte first.
		assertEquals(20, rgb565.length);
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFC, 0x08 }, java.util.Arrays.copyOf(rgb565, 4));
		byte[] bgr = ProtocolHelper.flatten(image, 10, 1, EncodingMode.EncodingMode_24bit);
		// Three bytes a pixel, so 10 pixels make 30 bytes. Each pixel is written blue, green, red:
		// the orange pixel becomes 0x40, 0x80, 0xFF.
		assertEquals(30, bgr.length);
		assertArrayEquals(new byte[] { 0, 0, 0, 0x40, (byte) 0x80, (byte) 0xFF }, java.util.Arrays.copyOf(bgr, 6));
	}

	@Test public void inkStateWalksUpDownFirstInkingLastUp()
	{
		InkThreshold threshold = ProtocolHelper.k_factoryDefaultInkThreshold;	// on 0x15, off 0x11
		InkState state = InkState.InkState_Up;
		// 0x14 is below the on mark of 0x15, so the pen stays Up.
		assertEquals(InkState.InkState_Up, state = ProtocolHelper.getNextInkState(state, 1, 0x14, threshold));
		assertEquals(InkState.InkState_Down, state = ProtocolHelper.getNextInkState(state, 1, 0x15, threshold));
		assertEquals(InkState.InkState_First, state = ProtocolHelper.getNextInkState(state, 1, 0x15, threshold));
		// once inking, pressure only has to stay at the off mark
		assertEquals(InkState.InkState_Inking, state = ProtocolHelper.getNextInkState(state, 1, 0x11, threshold));
		assertEquals(InkState.InkState_Inking, state = ProtocolHelper.getNextInkState(state, 1, 0x11, threshold));
		// A second argument of 0 ends the stroke as Last, even at a pressure of 0x100.
		assertEquals(InkState.InkState_Last, state = ProtocolHelper.getNextInkState(state, 0, 0x100, threshold));
		// After Last comes Up, since 0x11 is below the on mark needed to go Down again.
		assertEquals(InkState.InkState_Up, state = ProtocolHelper.getNextInkState(state, 1, 0x11, threshold));
	}
}
