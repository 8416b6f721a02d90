package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.InterfaceQueue;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.TimeoutException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Date;

//	This file provides some hepful additional functionality

public final class ProtocolHelper {
  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // helper routines for dealing with the various types

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // conversion to other data types (because Java is a bit rubbish with types)

  private static int unsignedByte(byte val) {
    return val & 0xff;
  }

  private static byte lowByte(int val) {
    return (byte) (val & 0xff);
  }

  private static byte secondByte(int val) {
    return (byte) ((val >> 8) & 0xff);
  }

  private static byte thirdByte(int val) {
    return (byte) ((val >> 16) & 0xff);
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // routines for handling status flags

  public static final int OpDirection_Get = 0x100;
  /**
   * The direction flags sit above bit 7, so OR-ing one with an unsigned report id (0..255) gives a
   * distinct key for every id and direction pair.
   */
  public static final int OpDirection_Set = 0x200;

  /**
   * Each status code maps to its own bit, so a table entry's opBits is a set of allowed statuses.
   * For example, 0x05 allows Ready or Capture.
   */
  public static final int OpStatus_Ready = 0x01;
  public static final int OpStatus_Image = 0x02;
  public static final int OpStatus_Capture = 0x04;
  public static final int OpStatus_Calculation = 0x08;
  public static final int OpStatus_Image_Boot = 0x10;
  public static final int OpStatus_RomBusy = 0x20;
  public static final int OpStatus_SystemReset = 0x80;

  private static class SendEntry {
    private int key;
    private int opBits;

    public SendEntry(int key, int opBits) {
      this.key = key;
      this.opBits = opBits;
    }
  }

  // build a table at initialisation time that returns what opStatus bits are expected
  private static final SendEntry[] sendTable = {
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x03), 0x3f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x04), 0x3f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x08), 0x3f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x06), 0x3f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x09), 0x3f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x0a), 0x3f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x0a), 0x01),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x0b), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x0c), 0x3f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x0c), 0x3f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x0d), 0x21),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x0d), 0x21),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x0e), 0x25),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x0e), 0x25),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x0f), 0x3f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x13), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x13), 0x01),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x14), 0x17),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x15), 0x01),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x16), 0x04),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x1a), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x1a), 0x01),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x1b), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x1b), 0x01),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x20), 0x01),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x21), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x21), 0x1f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x22), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x22), 0x01),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x23), 0x01),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x24), 0x01),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x25), 0x01),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x26), 0x02),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x27), 0x02),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x28), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x28), 0x1f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x29), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x29), 0x1f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x2a), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x2a), 0x1f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x2b), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x2b), 0x05),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x2c), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x2c), 0x05),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x2d), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x2d), 0x1f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x2e), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x2e), 0x1f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x2f), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x2f), 0x0f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x32), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x32), 0x1f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x40), 0x07),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x40), 0x01),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x50), 0x1f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x80), 0x1f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x92), 0x3f),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x92), 0x3f),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x93), 0x05),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x93), 0x05),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x94), 0x01),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x95), 0x05),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x95), 0x05),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x96), 0x05),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x96), 0x05),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x97), 0x05),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x97), 0x05),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0x98), 0x05),
      new SendEntry(OpDirection_Set | unsignedByte((byte) 0x9b), 0x05),
      new SendEntry(OpDirection_Get | unsignedByte((byte) 0xff), 0x3f)};

  /**
   * Status codes 0 to 5 map to one bit each, and -1 is the 0xff code read as a signed byte. Any
   * other value throws IllegalArgumentException.
   */
  private static int opStatus_from_StatusCode(byte statusCode) {
    switch (statusCode) {
      case 0:
        return ProtocolHelper.OpStatus_Ready;
      case 1:
        return ProtocolHelper.OpStatus_Image;
      case 2:
        return ProtocolHelper.OpStatus_Capture;
      case 3:
        return ProtocolHelper.OpStatus_Calculation;
      case 4:
        return ProtocolHelper.OpStatus_Image_Boot;
      case 5:
        return ProtocolHelper.OpStatus_RomBusy;
      case -1:
        return ProtocolHelper.OpStatus_SystemReset;
      default:
        throw new IllegalArgumentException("Invalid status value");
    }
  }

  /**
   * The report id is masked to 0..255 before the direction bit is added. For example, (byte)0x94
   * is -108 as a signed byte; unmasked it would sign-extend to a negative key that matches no
   * entry, but masked it gives 0x94 | 0x200 = 0x294.
   */
  private static int opBitsFromReport(byte reportId, int opDirection) {
    int key = (unsignedByte(reportId) | opDirection);

    int i;
    for (i = 0; i < sendTable.length; i++) {
      if (sendTable[i].key == key) {
        return sendTable[i].opBits;
      }
    }

    // if we got here means the table has not found a match
    throw new IllegalArgumentException("combination of reportId and opDirection is invalid");
  }

  public static boolean statusCanSend(byte statusCode, byte reportId, int opDirection) {
    int opBits = opBitsFromReport(reportId, opDirection);
    return (opStatus_from_StatusCode(statusCode) & opBits) != 0;
  }

  /**
   * The status is read at most nofRetries + 1 times, with a sleep between reads, so nofRetries 0
   * checks exactly once. An unknown status code or an unknown report/direction pair throws
   * IllegalArgumentException rather than TimeoutException.
   */
  public static void waitForStatusToSend(Protocol protocol, byte reportId, int opDirection,
      int nofRetries, long sleepTime) throws STUException {
    // The table lookup runs before any status read, so an invalid pair fails without any exchange
    // with the device.
    int opBits = opBitsFromReport(reportId, opDirection);
    while ((opStatus_from_StatusCode(protocol.getStatus().getStatusCode()) & opBits) == 0) {
      if (nofRetries == 0) {
        throw new TimeoutException("Time out waiting for tablet to accept ReportId=" + reportId
            + " opDirection=" + opDirection);
      }
      --nofRetries;

      try {
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {
        // Interruption is reported as a TimeoutException, with the InterruptedException kept as
        // the cause.
        throw new TimeoutException("interrupted", e);
      }
    }
  }

  public static void waitForStatus(Protocol protocol, byte statusValue, int nofRetries,
      long sleepTime) throws STUException {
    // The raw status code is compared directly here, and no table lookup is done.
    while (protocol.getStatus().getStatusCode() != statusValue) {
      if (nofRetries == 0) {
        throw new TimeoutException("Time out waiting for tablet status " + statusValue);
      }

      --nofRetries;

      try {
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {
        throw new TimeoutException("interrupted", e);
      }
    }
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // some more advanced routines

  public static boolean supportsEncryption(DHprime dhPrime) {
    return !dhPrime.isEmpty();
  }

  public static boolean supportsEncryption(Protocol protocol) throws STUException {
    return supportsEncryption(protocol.getDHprime());
  }

  public static PublicKey setHostPublicKeyAndPollForDevicePublicKey(Protocol protocol,
      PublicKey hostPublicKey, int nofRetries, long sleepTime) throws STUException {
    // send the host public key to the tablet
    protocol.setHostPublicKey(hostPublicKey);

    // poll until tablet is ready
    waitForStatusToSend(protocol, (byte) 20, OpDirection_Get, nofRetries, sleepTime);

    // get value sent from tablet
    return protocol.getDevicePublicKey();
  }

  public static EncryptionStatus generateSymmetricKeyAndWaitForEncryptionStatus(Protocol protocol,
      int nofRetries, long sleepTime, long timeOut) throws STUException {
    // wait until the tablet accepts the encryption command
    waitForStatusToSend(protocol, (byte) 64, OpDirection_Set, nofRetries, sleepTime);

    InterfaceQueue interfaceQueue = protocol.getInterface().interfaceQueue();

    // send the command to generate symmetric key
    protocol.setEncryptionCommand(Protocol.initializeGenerateSymmetricKey());

    // wait for the action to complete, can check the 'resultCode' in return value
    // here rather than wait for timeout just in case an error has already happened

    EncryptionStatus es = protocol.getEncryptionStatus();
    // A nonzero result code is returned at once without waiting. Only a zero code leads to waiting
    // for a status report.
    if (es.getLastResultCode() == 0) {
      // compute a timeOut date and keep waiting until it it.
      final Date timeOutDate = new Date(new Date().getTime() + timeOut);

      for (;;) {
        byte[] reportData = interfaceQueue.wait_until_getReport(timeOutDate);
        // A null report means the deadline has passed, so the loop ends and a TimeoutException is
        // thrown.
        if (reportData == null) {
          break;
        }

        // Only a report at least 16 bytes long whose first byte is 80 is decoded, starting after
        // that id byte. Any other report is skipped here.
        if (reportData.length >= 16 && reportData[0] == 80) {
          return Protocol.decodeEncryptionStatus(reportData, 1);
        }
      }

      throw new TimeoutException("Time out waiting for report EncryptionStatus");
    }
    return es; // return an error
  }

  // if the tablet reports no encoding flags, derive them from the product id
  public static byte simulateEncodingFlag(short idProduct, byte encodingFlag) {
    // Substitution happens only when bits 0x0e are all clear, so a flag holding just 0x01 is still
    // replaced. Unknown product ids get 2.
    if ((encodingFlag & 0x0e) == 0) {
      switch (idProduct) {
        case 0xa1:
        case 0xa2:
          encodingFlag = 2;
          break;
        case 0xa3:
          encodingFlag = 6;
          break;
        case 0xa4:
        case 0xa6:
          encodingFlag = 2;
          break;
        case 0xa5:
        case 0xa7:
        case 0xa8:
          encodingFlag = 15;
          break;
        default:
          encodingFlag = 2;
          break;
      }
    }
    return encodingFlag;
  }

  public static boolean encodingFlagSupportsColor(byte encodingFlag) {
    // The flag supports colour if bit 0x04 or bit 0x08 is set. For example, 2 gives false, while 6
    // and 15 give true.
    return (encodingFlag & 0x0c) != 0;
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // routines for writing images to the tablet

  private static void writeImageCommon(Protocol protocol, EncodingMode mode, int maxBlockSize,
      byte[] imageData, int nofRetries, long sleepTime) throws STUException {
    // Report 38 (0x26) with Set is allowed only for status code 1 (Image). The wait happens once
    // before the first block, not before each block.
    waitForStatusToSend(protocol, (byte) 38, OpDirection_Set, nofRetries, sleepTime);

    if (mode != EncodingMode.EncodingMode_1bit_Bulk && mode != EncodingMode.EncodingMode_16bit_Bulk
        && mode != EncodingMode.EncodingMode_24bit_Bulk) {
      // send the image data in blocks of at most maxBlockSize bytes
      int offset = 0;
      int blockSize;
      // maxBlockSize must be greater than zero, or the loop never advances for non-empty data. For
      // example, 600 bytes with a maximum of 253 go out as 253, 253 and 94 bytes. Empty data sends
      // no blocks but still commits.
      for (int remaining = imageData.length; remaining != 0; remaining -= blockSize) {
        blockSize = remaining > maxBlockSize ? maxBlockSize : remaining;
        protocol.setImageDataBlock(new ImageDataBlock(imageData, offset, blockSize));
        offset += blockSize;
      }
    } else {
      // bulk modes write the image data directly to the interface
      protocol.getInterface().write(imageData);
    }

    // Commit is sent after the data in both the block and bulk paths.
    protocol.setEndImageData(EndImageDataFlag.Commit);
  }

  public static void writeImage(Protocol protocol, EncodingMode mode, int maxBlockSize,
      byte[] imageData, int nofRetries, long sleepTime) throws STUException {
    // Report 37 (0x25) with Set is allowed only while the status is Ready.
    waitForStatusToSend(protocol, (byte) 37, OpDirection_Set, nofRetries, sleepTime);

    protocol.setStartImageData(mode);

    writeImageCommon(protocol, mode, maxBlockSize, imageData, nofRetries, sleepTime);
  }

  @Deprecated
  public static void writeImage(Protocol protocol, EncodingMode mode, byte[] imageData,
      int nofRetries, long sleepTime) throws STUException {
    writeImage(protocol, mode, 253, imageData, nofRetries, sleepTime);
  }

  public static void writeImageArea(Protocol protocol, EncodingMode mode, Rectangle area,
      int maxBlockSize, byte[] imageData, int nofRetries, long sleepTime) throws STUException {
    waitForStatusToSend(protocol, (byte) 37, OpDirection_Set, nofRetries, sleepTime);

    protocol.setStartImageDataArea(mode, area);

    writeImageCommon(protocol, mode, maxBlockSize, imageData, nofRetries, sleepTime);
  }

  @Deprecated
  public static void writeImageArea(Protocol protocol, EncodingMode mode, Rectangle area,
      byte[] imageData, int nofRetries, long sleepTime) throws STUException {
    writeImageArea(protocol, mode, area, 253, imageData, nofRetries, sleepTime);
  }

  @Deprecated
  public static void writeImage(Protocol protocol, int encodingMode, byte[] imageData,
      int nofRetries, long sleepTime) throws STUException {
    waitForStatusToSend(protocol, (byte) 37, OpDirection_Set, nofRetries, sleepTime);

    protocol.setStartImageData(encodingMode);

    waitForStatusToSend(protocol, (byte) 38, OpDirection_Set, nofRetries, sleepTime);

    // bit 0x10 of the encoding mode selects bulk transfer
    if ((encodingMode & 0x10) != 0) {
      protocol.getInterface().write(imageData);
    } else {
      int offset = 0;
      int blockSize;
      for (int remaining = imageData.length; remaining != 0; remaining -= blockSize) {
        blockSize = remaining > 253 ? 253 : remaining;
        protocol.setImageDataBlock(new ImageDataBlock(imageData, offset, blockSize));
        offset += blockSize;
      }
    }

    protocol.setEndImageData(EndImageDataFlag.Commit);
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // routines for converting images into tablet requested formats

  // Determine if the given color should be treated as 'ink'.
  // For monochrome tablets this is a colour in the lower half of the 8-bit value space:
  // the red, green and blue components are OR-ed together and compared to 128.

  public static int isInk(int color) {
    // OR-ing the channels is not the same as taking the brightest one. For example, (0x80, 0x01,
    // 0) ORs to 129, which is not ink, although no channel exceeds 128. (100, 28, 0) ORs to 124,
    // which is ink. The alpha channel is ignored.
    int v = ((color >> 16) & 0xff) | ((color >> 8) & 0xff) | (color & 0xff);
    return (v <= 128) ? 1 : 0;
  }

  private static int clamp(float val) {
    // The value is rounded first and then held to 0..255, so diffused error can never push a
    // sample outside the 8-bit range.
    return Math.min(Math.max(Math.round(val), 0), 255);
  }

  public static BufferedImage ditherImage(BufferedImage img_rgb) {
    // The ditherImage() function dithers *grayscale* images only.
    int width = img_rgb.getWidth();
    int height = img_rgb.getHeight();
    BufferedImage img_bw = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
    WritableRaster bw_raster = img_bw.getRaster();
    WritableRaster grayscale_raster = img_rgb.getRaster();
    // This reads band 0 only, as width * height floats in row order, so index i equals y * width +
    // x.
    float[] line = grayscale_raster.getSamples(0, 0, width, height, 0, (float[]) null);

    // The algorithm below is using Floyd-Steinberg dithering.
    int i = 0;
    for (int y = 0; y < height; ++y) {
      // We take the first color component of each pixel.
      for (int x = 0; x < width; ++x) {
        float error;
        float pixel = line[i];
        // In the binary output, sample 0 is black and 1 is white. The error is positive for black
        // pixels and negative for white ones. For example, 200 gives white with an error of -55.
        if (pixel < 128) {
          bw_raster.setSample(x, y, 0, 0);
          error = pixel;
        } else {
          bw_raster.setSample(x, y, 0, 1);
          error = pixel - 255;
        }

        // Distribute the error to the four neighbours of the current pixel.
        // Do not take care of array bounds: 1 pixel thick border is excepted.
        if (x > 0 && y > 0 && x < width - 1 && y < height - 1) {
          line[i + 1 + 0] = clamp(line[i + 1 + 0] + ((7.0f / 16.0f) * error));
          line[i - 1 + width] = clamp(line[i - 1 + width] + ((3.0f / 16.0f) * error));
          line[i + 0 + width] = clamp(line[i + 0 + width] + ((5.0f / 16.0f) * error));
          line[i + 1 + width] = clamp(line[i + 1 + width] + ((1.0f / 16.0f) * error));
        }

        ++i;
      }
    }
    return img_bw;
  }

  /**
   * The source rows may be longer than width, but rgb must hold exactly stride * height values.
   * Each output row is padded to whole bytes, with the most significant bit holding the leftmost
   * pixel.
   */
  public static byte[] flattenMonochrome(int[] rgb, int width, int height, int stride) {
    if (stride < width)
      throw new IllegalArgumentException("stride must be bigger than screenWidth");
    if (rgb.length != (stride * height))
      throw new IllegalArgumentException("rgb incorrect length");

    // This rounds the width up to a multiple of 8. For example, a width of 10 gives 16 bits, which
    // is 2 bytes per row.
    int widthBytes = (width & ~0x7) + (((width & 0x7) != 0) ? 0x8 : 0);
    byte[] out = new byte[(widthBytes / 8) * height];

    // initialise as all-bits-high
    Arrays.fill(out, (byte) 0xff);

    int offset = 0;
    int i = 0;
    for (int y = 0; y < height; ++y) {
      int bitPos = 0;
      for (int x = 0; x < width; ++x) {
        // if 'ink' clear bit, else keep bit set
        int ink = isInk(rgb[i + x]);
        out[offset] &= ~(ink << (7 - (bitPos % 8)));
        if ((bitPos++ % 8) == 7) {
          offset += 1;
        }
      }

      // Advancing by stride skips any source columns past width.
      i += stride;

      // A row ending inside a byte moves on to the next byte, so every row starts on a byte
      // boundary.
      if ((bitPos & 0x7) != 0) {
        offset += 1;
      }
    }

    return out;
  }

  /**
   * The alpha bits are masked away. For example, 0xFF8040 becomes 0xF800 | 0x0400 | 0x08, which is
   * 0xFC08.
   */
  public static int rgb16_565(int val) {
    return (((val >> 8) & 0x0000f800) | // keep 5 MSB of red
        ((val >> 5) & 0x000007e0) | // keep 6 MSB of green
        ((val >> 3) & 0x0000001f)); // keep 5 MSB of blue
  }

  public static byte[] flattenColor16_565(int[] rgb, int width, int height, int stride) {
    if (stride < width)
      throw new IllegalArgumentException("stride must be bigger than screenWidth");
    if (rgb.length != (stride * height))
      throw new IllegalArgumentException("rgb incorrect length");

    // The output has two bytes per pixel and no row padding, written most significant byte first.
    byte[] dst = new byte[width * 2 * height];

    int src = 0;
    int dst_off = 0;
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        int pixel = rgb16_565(rgb[src + x]);
        dst[dst_off++] = secondByte(pixel); // MSB
        dst[dst_off++] = lowByte(pixel); // LSB
      }
      src += stride;
    }

    return dst;
  }

  public static byte[] flattenMonochrome(BufferedImage image, int x, int y, int width, int height) {
    // decode using Java to from RGB of all pixels of image onto ARBG int array
    int rgb[] = image.getRGB(x, y, width, height, null, 0/* offset */, width/* stride */);
    return flattenMonochrome(rgb, width, height, width);
  }

  public static byte[] flattenMonochrome(BufferedImage image, int width, int height) {
    return flattenMonochrome(image, 0, 0, width, height);
  }

  /**
   * @param image source image
   * @param x x Coordinate within src image to draw
   * @param y y Coordinate within src image to draw
   * @param width Size of required image
   * @param height Size of required image
   * @return flatten byts
   */
  public static byte[] flattenColor16_565(BufferedImage image, int x, int y, int width, int height) {
    // decode using Java to from RGB of all pixels of image onto ARBG int array
    int rgb[] = image.getRGB(x, y, width, height, null, 0/* offset */, width/* stride */);
    return flattenColor16_565(rgb, width, height, width);
  }

  public static byte[] flattenColor16_565(BufferedImage image, int width, int height) {
    return flattenColor16_565(image, 0, 0, width, height);
  }

  public static byte[] flattenColor24(int rgb[], int width, int height, int stride) {
    if (stride < width)
      throw new IllegalArgumentException("stride must be bigger than screenWidth");
    if (rgb.length != (stride * height))
      throw new IllegalArgumentException("rgb incorrect length");

    // The output has three bytes per pixel in B, G, R order, with no padding, and alpha is
    // dropped.
    byte dst[] = new byte[3 * width * height];

    int src = 0;
    int dst_off = 0;
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        int pixel = rgb[src + x];
        dst[dst_off++] = lowByte(pixel); // B
        dst[dst_off++] = secondByte(pixel); // G
        dst[dst_off++] = thirdByte(pixel); // R
      }
      src += stride;
    }

    return dst;
  }

  public static byte[] flattenColor24(BufferedImage image, int x, int y, int width, int height) {
    // decode using Java to from RGB of all pixels of image onto ARBG int array
    int rgb[] = image.getRGB(x, y, width, height, null, 0/* offset */, width/* stride */);
    return flattenColor24(rgb, width, height, width);
  }

  public static byte[] flattenColor24(BufferedImage image, int width, int height) {
    return flattenColor24(image, 0, 0, width, height);
  }

  /**
   * Flatten to monochrome or 16-bit colour.
   * 
   * @deprecated use variant with mode as the extra parameter
   */
  @Deprecated
  public static byte[] flatten(BufferedImage image, int x, int y, int width, int height,
      boolean color16) {
    return color16 ? flattenColor16_565(image, x, y, width, height) : flattenMonochrome(image, x,
        y, width, height);
  }

  /**
   * Flatten to monochrome or 16-bit colour.
   * 
   * @deprecated use variant with mode as the extra parameter
   */
  @Deprecated
  public static byte[] flatten(BufferedImage image, int width, int height, boolean color16) {
    return color16 ? flattenColor16_565(image, width, height) : flattenMonochrome(image, width,
        height);
  }

  public static byte[] flatten(BufferedImage image, int x, int y, int width, int height,
      EncodingMode mode) {
    // The ZLib mode gets the same raw bits as plain 1-bit, because no compression is done here.
    // Modes not listed here throw.
    switch (mode) {
      case EncodingMode_1bit:
      case EncodingMode_1bit_ZLib:
      case EncodingMode_1bit_Bulk:
        // decode using Java to from RGB of all pixels of image onto ARBG int array
        return flattenMonochrome(image, x, y, width, height);
      case EncodingMode_16bit:
      case EncodingMode_16bit_Bulk:
        // decode using Java to from RGB of all pixels of image onto ARBG int array
        return flattenColor16_565(image, x, y, width, height);
      case EncodingMode_24bit:
      case EncodingMode_24bit_Bulk:
        // decode using Java to from RGB of all pixels of image onto ARBG int array
        return flattenColor24(image, x, y, width, height);

      default:
        throw new IllegalArgumentException("invalid/unknown EncodingMode");
    }
  }

  public static byte[] flatten(BufferedImage image, int width, int height, EncodingMode mode) {
    return flatten(image, 0, 0, width, height, mode);
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // resize & flatten routine

  public static enum Scale { // need to choose one of this
    Stretch, // stretch to fit
    Fit, // scale to fill as much of required image
    Clip, // clip (use background color elsewhere)
  }

  // alignment constants for Scale.Clip (horizontal in the low nibble, vertical in the high nibble)
  public static class Clip {
    public static final int Left = 0;
    public static final int Center = 1;
    public static final int Right = 2;
    public static final int Top = 0;
    public static final int Middle = 16;
    public static final int Bottom = 32;
  }

  /**
   * Draw an image on another to produce a bitmap of the required size.
   * <p>
   * This version works on BufferedImage's. The area of the source image to draw starts at (x, y)
   * and has the size srcWidth x srcHeight.
   * <p>
   * This routine will try very hard to provide a pixel perfect image for the destination image.
   */
  public static byte[] resizeAndFlatten(BufferedImage image, int x, int y,
      int srcWidth, int srcHeight, int width, int height, EncodingMode mode, Scale scale,
      Color bgColor, int clipAlign, boolean wantDither) {

    BufferedImage resize = image;

    // When the sizes already match and the area starts at the origin, no redraw is done, so
    // scale, bgColor and clipAlign have no effect.
    if ((srcWidth != width) || (srcHeight != height) || (x != 0) || (y != 0)) {
      // TYPE_INT_RGB has no alpha channel, so any transparent source pixels end up as bgColor.
      resize = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

      Graphics2D g;
      g = resize.createGraphics();
      try {
        int drawLeft, drawTop, drawRight, drawBottom;
        int srcLeft, srcTop, srcRight, srcBottom;

        switch (scale) {
          case Stretch:
            drawLeft = 0;
            drawTop = 0;
            drawRight = width;
            drawBottom = height;
            srcLeft = 0;
            srcTop = 0;
            srcRight = srcWidth;
            srcBottom = srcHeight;
            break;

          case Clip: {
            g.setBackground(bgColor);
            g.clearRect(0, 0, width, height);

            // Alignment applies only when the source is larger than the target; a smaller source
            // is always centred. For example, an 800-wide source into 640 with Center gives
            // srcLeft = 80.
            if (srcWidth > width) {
              switch (clipAlign & 0x0f) {
                default:
                case Clip.Left:
                  srcLeft = 0;
                  break;
                case Clip.Center:
                  srcLeft = (srcWidth - width) / 2;
                  break;
                case Clip.Right:
                  srcLeft = srcWidth - width;
                  break;
              }
              srcRight = srcLeft + width;
              drawLeft = 0;
              drawRight = width;
            } else {
              srcLeft = 0;
              srcRight = srcWidth;
              drawLeft = (width - srcWidth) / 2;
              drawRight = drawLeft + srcWidth;
            }

            if (srcHeight > height) {
              // The vertical alignment comes from the high nibble, so Middle >> 4 is 1 and Bottom
              // >> 4 is 2.
              switch ((clipAlign >> 4) & 0x0f) {
                default:
                case Clip.Top:
                  srcTop = 0;
                  break;
                case Clip.Middle >> 4:
                  srcTop = (srcHeight - height) / 2;
                  break;
                case Clip.Bottom >> 4:
                  srcTop = srcHeight - height;
                  break;
              }
              srcBottom = srcTop + height;
              drawTop = 0;
              drawBottom = height;
            } else {
              srcTop = 0;
              srcBottom = srcHeight;
              drawTop = (height - srcHeight) / 2;
              drawBottom = drawTop + srcHeight;
            }
          }
            break;
          default:
          case Fit:
            g.setBackground(bgColor);
            g.clearRect(0, 0, width, height);

            // For example, an 800x480 source into 320x240 has an aspect of about 1.667, which is
            // above 1.333. This gives 320x192 drawn at drawTop = 24.
            final float aspect = (float) srcWidth / srcHeight;
            int newWidth, newHeight;
            if (aspect > ((float) width / height)) { // wide image
              newWidth = width;
              newHeight = Math.round(newWidth / aspect);
            } else {
              newHeight = height;
              newWidth = Math.round(newHeight * aspect);
            }

            drawLeft = (width - newWidth) / 2;
            drawTop = (height - newHeight) / 2;
            drawRight = drawLeft + newWidth;
            drawBottom = drawTop + newHeight;

            srcLeft = 0;
            srcTop = 0;
            srcRight = srcWidth;
            srcBottom = srcHeight;
            break;
        }

        // use absolute coordinates in source image
        srcLeft += x;
        srcRight += x;
        srcTop += y;
        srcBottom += y;

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        // The right and bottom corners are exclusive, so the destination rectangle spans exactly
        // drawRight - drawLeft pixels.
        g.drawImage(/* src image */image,
            /* even elements define destination rectangle */
            drawLeft, drawTop, drawRight, drawBottom,
            /* odd elements define source rectangle */
            srcLeft, srcTop, srcRight, srcBottom,
            /*
             * Because the source image has "TYPE_INT_RGB" the above results in the original
             * subimage being stretched to the new image size, with transparent pixels showing the
             * bgColor.
             */
            bgColor, null);
      } finally {
        g.dispose();
      }

      // now call flatten with the resized image (reusing 'resize' for neatness)
    }

    // Dithering reads band 0 of resize and replaces it with a binary image, which flatten then
    // reads back as black and white.
    switch (mode) {
      case EncodingMode_1bit:
      case EncodingMode_1bit_ZLib:
      case EncodingMode_1bit_Bulk:
        // dither option applies to one-bit-per-pixel encodings only
        if (wantDither) {
          resize = ditherImage(resize);
        }
        break;

      case EncodingMode_24bit:
      case EncodingMode_24bit_Bulk:
      case EncodingMode_16bit:
      case EncodingMode_16bit_Bulk:
        // dither option does not apply
        break;

      default:
        break;
    }

    return flatten(resize, width, height, mode);
  }

  /**
   * resize image then call flatten() on resized image, using 'mode' to determine the kind of
   * flatten decode required.
   * <p>
   * For monochrome devices values above 128 are treated as the white background.
   * <p>
   * You can use the result as the 'buffer' when setting image data with the 'BufferLength' set to
   * appropriate value for the call in order to set the bykmap for the display device. Since Java
   * can be a bit slow with resizing and flattening (compared to .net) this routine will try to
   * avoid unnessecary copies.
   */
  public static byte[] resizeAndFlatten(BufferedImage image, int width, int height,
      EncodingMode mode, Scale scale, Color bgColor, int clipAlign, boolean wantDither) {

    // (call the overloaded version above using the full size of 'image')
    return resizeAndFlatten(image, 0, 0, image.getWidth(), image.getHeight(), width, height, mode,
        scale, bgColor, clipAlign, wantDither);
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Draw an image on another to produce a bitmap of the required size.
   * <p>
   * This routine will try very hard to provide a pixel perfect image for the destination area.
   */
  @Deprecated
  public static byte[] resizeAndFlatten(BufferedImage image, int x, int y,
      int srcWidth, int srcHeight, int width, int height, boolean color16, Scale scale,
      Color bgColor, int clipAlign, boolean wantDither) {

    BufferedImage resize = image;

    if ((srcWidth != width) || (srcHeight != height) || (x != 0) || (y != 0)) {
      resize = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

      Graphics2D g;
      g = resize.createGraphics();
      try {
        int drawLeft, drawTop, drawRight, drawBottom;
        int srcLeft, srcTop, srcRight, srcBottom;

        switch (scale) {
          case Stretch:
            drawLeft = 0;
            drawTop = 0;
            drawRight = width;
            drawBottom = height;
            srcLeft = 0;
            srcTop = 0;
            srcRight = srcWidth;
            srcBottom = srcHeight;
            break;

          case Clip: {
            g.setBackground(bgColor);
            g.clearRect(0, 0, width, height);

            if (srcWidth > width) {
              switch (clipAlign & 0x0f) {
                default:
                case Clip.Left:
                  srcLeft = 0;
                  break;
                case Clip.Center:
                  srcLeft = (srcWidth - width) / 2;
                  break;
                case Clip.Right:
                  srcLeft = srcWidth - width;
                  break;
              }
              srcRight = srcLeft + width;
              drawLeft = 0;
              drawRight = width;
            } else {
              srcLeft = 0;
              srcRight = srcWidth;
              drawLeft = (width - srcWidth) / 2;
              drawRight = drawLeft + srcWidth;
            }

            if (srcHeight > height) {
              switch ((clipAlign >> 4) & 0x0f) {
                default:
                case Clip.Top:
                  srcTop = 0;
                  break;
                case Clip.Middle >> 4:
                  srcTop = (srcHeight - height) / 2;
                  break;
                case Clip.Bottom >> 4:
                  srcTop = srcHeight - height;
                  break;
              }
              srcBottom = srcTop + height;
              drawTop = 0;
              drawBottom = height;
            } else {
              srcTop = 0;
              srcBottom = srcHeight;
              drawTop = (height - srcHeight) / 2;
              drawBottom = drawTop + srcHeight;
            }
          }
            break;
          default:
          case Fit:
            g.setBackground(bgColor);
            g.clearRect(0, 0, width, height);

            final float aspect = (float) srcWidth / srcHeight;
            int newWidth, newHeight;
            if (aspect > ((float) width / height)) { // wide image
              newWidth = width;
              newHeight = Math.round(newWidth / aspect);
            } else {
              newHeight = height;
              newWidth = Math.round(newHeight * aspect);
            }

            drawLeft = (width - newWidth) / 2;
            drawTop = (height - newHeight) / 2;
            drawRight = drawLeft + newWidth;
            drawBottom = drawTop + newHeight;

            srcLeft = 0;
            srcTop = 0;
            srcRight = srcWidth;
            srcBottom = srcHeight;
            break;
        }

        // use absolute coordinates in source image
        srcLeft += x;
        srcRight += x;
        srcTop += y;
        srcBottom += y;

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        g.drawImage(/* src image */image,
            /* even elements define destination rectangle */
            drawLeft, drawTop, drawRight, drawBottom,
            /* odd elements define source rectangle */
            srcLeft, srcTop, srcRight, srcBottom,
            /*
             * Because the source image has "TYPE_INT_RGB" the above results in the original
             * subimage being stretched to the new image size, with transparent pixels showing the
             * bgColor.
             */
            bgColor, null);
      } finally {
        g.dispose();
      }

      // now call flatten with the resized image (reusing 'resize' for neatness)
    }

    // This deprecated variant has no 24-bit output, and dithering is applied only on the
    // monochrome path.
    return color16 ? flattenColor16_565(resize, width, height) : flattenMonochrome(
        wantDither ? ditherImage(resize) : resize, width, height);
  }

  /**
   * resize image then call flatten() on resized image, returning 1-bit-per-pixel monochrome byte
   * array or 16-bit colour byte array.
   * <p>
   * You can use the result as the 'buffer' when setting image data with the 'BufferLength' set to
   * appropriate value for the call in order to set the bykmap for the display device. Since Java
   * can be a bit slow with resizing and flattening (compared to .net) this routine will try to
   * avoid unnessecary copies.
   * 
   * @deprecated use version with mode parameter instead
   */
  @Deprecated
  public static byte[] resizeAndFlatten(BufferedImage image, int width, int height,
      boolean color16, Scale scale, Color bgColor, int clipAlign, boolean wantDither) {
    // (call the above function using the full size of 'image')
    return resizeAndFlatten(image, 0, 0, image.getWidth(), image.getHeight(), width, height,
        color16, scale, bgColor, clipAlign, wantDither);
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////

  // factory default ink threshold
  public static final InkThreshold k_factoryDefaultInkThreshold = new InkThreshold(0x15, 0x11);

  public static InkState getNextInkState(InkState inkState, int penButtons, int pressure,
      InkThreshold inkThreshold) {
    // Zero buttons always means not inking. Once inking is off, pressure must reach the on mark to
    // start; while inking is on, it only needs to stay at or above the off mark.
    if ((penButtons == 0)
        || (((inkState.getValue() & InkState.InkState_isOff.getValue()) != 0) // if off
            && (pressure < inkThreshold.getOnPressureMark())) // and below the on threshold
        || (((inkState.getValue() & InkState.InkState_isOff.getValue()) == 0) // if not off
            && (pressure < inkThreshold.getOffPressureMark()))) { // and below the off threshold
      // pen is not considered to be inking

      if ((inkState.getValue() & InkState.InkState_isInk.getValue()) != 0) {
        // Leaving ink from a state with the isInk bit set yields Last, so Up follows only on the
        // next call.
        return InkState.InkState_Last;
      }

      return InkState.InkState_Up;
    }

    // the pen is inking

    if (inkState == InkState.InkState_Up) {
      // The sequence while inking is Up, then Down, then First, then Inking from that point on.
      return InkState.InkState_Down;
    }

    if (inkState == InkState.InkState_Down) {
      return InkState.InkState_First;
    }

    return InkState.InkState_Inking;
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // routines transmit direct to ROM

  public static void writeRomImage(Protocol protocol, RomStartImageData romStartImageData,
      int maxBlockSize, byte[] romImageData, int nofRetries, long sleepTime) throws STUException {
    // Report 0x94 with Set is allowed only while the status is Ready.
    waitForStatusToSend(protocol, (byte) 0x94, OpDirection_Set, nofRetries,
        sleepTime);

    protocol.setRomStartImageData(romStartImageData);

    // The ROM image data is sent through the same wait, block and commit path as image data.
    writeImageCommon(protocol, romStartImageData.getEncodingMode(), maxBlockSize, romImageData,
        nofRetries, sleepTime);
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // some more routines for dealing with the API

  // without any additional security
  public static byte[] makeLegacyGetReport(byte reportId) {
    // The request has a 6-byte header filled by setPacketHeader, followed by the payload.
    byte[] request = new byte[TlsProtocol.PACKET_HEADER_SIZE + 1];

    // fill in the packet header...
    TlsProtocol.setPacketHeader(request, TlsProtocol.PacketId.Legacy_GetFeature);

    // fill in the data;
    request[TlsProtocol.PACKET_HEADER_SIZE] = reportId;

    return request;
  }

  // without any additional security
  public static byte[] makeLegacySetReport(byte[] data) {

    // The output length is the header plus the data, with the data copied unchanged after the
    // header.
    byte[] request = new byte[TlsProtocol.PACKET_HEADER_SIZE + data.length];

    // fill in the packet header...
    TlsProtocol.setPacketHeader(request, TlsProtocol.PacketId.Legacy_SetFeature);

    // fill in the data
    System.arraycopy(data, 0, request, TlsProtocol.PACKET_HEADER_SIZE, data.length);

    return request;
  }

  // without any additional security
  public static byte[] makeLegacyWrite(byte[] data) {

    byte[] request = new byte[TlsProtocol.PACKET_HEADER_SIZE + data.length];

    // fill in the packet header...
    TlsProtocol.setPacketHeader(request, TlsProtocol.PacketId.Legacy_Write);

    // fill in the data
    System.arraycopy(data, 0, request, TlsProtocol.PACKET_HEADER_SIZE, data.length);

    return request;
  }

  /**
   * The deadline is fixed once on entry and is not extended when a report is skipped. Reports
   * whose packet id is not ReturnValue are discarded, and the full report is returned only when
   * its status passes the check below.
   */
  public static byte[] waitForReturn(InterfaceQueue interfaceQueue, long timeOut, SendHint hint) throws STUException {
    final Date timeOutDate = new Date(System.currentTimeMillis() + timeOut);

    byte[] reportData;
    while (true) {
      reportData = interfaceQueue.wait_until_getReport(timeOutDate);
    
      if (reportData == null) {
        throw new TimeoutException("Time out waiting for tablet");
      }

      final TlsProtocol.ReturnValue returnValue = TlsProtocol.decodeReport_ReturnValue(reportData);
      if (returnValue.getPacketId() != TlsProtocol.PacketId.ReturnValue) {
        continue;
      }

      // The mask tests bit 15 and every bit above it, so a status with only low bits set, such as
      // 0x0001, is returned as success, while 0x8000 throws SendException.
      if ((returnValue.getReturnValueStatus() & 0xffff8000) != 0) { // test the 'failed' flag and any additional error codes
        throw new SendException(returnValue.getReturnValueStatus(), hint);
      }

      return reportData;
    }
  }

  public static void checkReturnValueStatus(byte[] reportData) throws SendException {
    final short returnValueStatus = TlsProtocol.decodeReport_returnValueStatus(reportData);
    // This is stricter than waitForReturn: any nonzero status throws, including ones with only low
    // bits set.
    if (returnValueStatus != 0) {
      throw new SendException(returnValueStatus, new SendHint());
    }
  }
}
