/*
 * Builds and parses fixed-layout byte reports for a device reached through an Interface. Each
 * instance method fills a byte array whose first byte is a report ID, passes it to intf.get or
 * intf.set, and, for getters, decodes the returned bytes into a value object. Multi-byte fields
 * are big-endian in some reports (status, UID, capability, pen data) and little-endian in others
 * (colors, rectangles, thresholds, image block length), so each method picks its own byte order
 * through the private helpers. The static initialize methods build EncryptionCommand objects that
 * setEncryptionCommand later sends, and the static decode methods parse input reports at a
 * caller-given offset without touching the interface.
 */
package com.ValneVel.STU.Protocol;

import com.ValneVel.STU.Interface;
import com.ValneVel.STU.STUException;
import com.ValneVel.STU.TimeoutException;

public final class Protocol {

	// functions to assist with extracting data
	private static final byte lowestByte(int value) {
		// Each extractor shifts the wanted byte down and masks it, so for 0x12345678 lowestByte
		// gives 0x78, secondByte 0x56, thirdByte 0x34 and highestByte 0x12; all other bits are
		// dropped.
		return (byte)((value) & 255);
	}
	private static final byte secondByte(int value) {
		return (byte)((value >> 8) & 255);
	}
	private static final byte thirdByte(int value) {
		return (byte)((value >> 16) & 255);
	}
	private static final byte highestByte(int value) {
		return (byte)((value >> 24) & 255);
	}
	
	private static final int unsigned(byte value) {
		// The mask undoes Java's sign extension, so byte 0xFF becomes 255 rather than -1.
		return value & 0xFF;
	}
	private static final int unsigned(byte msb, byte lsb) {
		// The first argument is the high byte, so 0x01,0x2C gives 300; little-endian reports get
		// this result by passing their bytes in swapped order.
		return (unsigned(msb) << 8) | unsigned(lsb);
	}
	private static final int unsigned(byte msb, byte msb_1, byte lsb_1, byte lsb) {
		// The result is a plain int, so an msb of 0x80 or more yields a negative number.
		return (unsigned(msb) << 24) | (unsigned(msb_1) << 16) | (unsigned(lsb_1) << 8) | unsigned(lsb);
	}
	private static final short toShort(byte msb, byte lsb) {
		// Reinterprets the two bytes as signed 16-bit, so 0xFF,0xFE gives -2 rather than 65534.
		return (short)(unsigned(msb, lsb) & 65535);
	}

	/**
	 * The transport used by every instance method; setInterface can swap it between calls, while
	 * the static decoders never use it.
	 */
	private Interface intf;

	public Protocol(Interface intf) {
		this.intf = intf;
	}
	
	public Interface getInterface() {
		return intf;
	}
	
	public void setInterface(Interface intf) {
		this.intf = intf;
	}

	public final Status getStatus() throws STUException {
		final byte[] cmd = new byte[5]; 
		cmd[0] = 3;
		intf.get(cmd);
		// Bytes 1 and 2 go to Status as they are, and bytes 3-4 form a big-endian signed 16-bit
		// value.
		return new Status(cmd[1], cmd[2], toShort(cmd[3],cmd[4]));
	}

	public final void setReset(ResetFlag resetFlag) throws STUException {
		final byte[] cmd = new byte[2];
		cmd[0] = 4;
		// The reset report is the ID 4 followed by the single flag byte.
		cmd[1] = resetFlag.getValue();
		intf.set(cmd);
	}

	public final HidInformation getHidInformation() throws STUException {
		// Three big-endian signed 16-bit values sit at bytes 1-2, 3-4 and 5-6; bytes 7-8 of the
		// 9-byte reply are not read.
		final byte[] cmd = new byte[9];
		cmd[0] = 6;
		final byte[] result = intf.get(cmd);
		return new HidInformation(
	        toShort(result[1],result[2]),
	        toShort(result[3],result[4]),
	        toShort(result[5],result[6])			
		);
	}

	public final byte getDefaultMode() throws STUException {
		final byte[] cmd = new byte[3];
		cmd[0] = 12;
		// Report 12 is shared with setDefaultMode; the getter returns the raw mode byte instead of
		// a DefaultMode, and byte 2 of the buffer is left zero.
		return intf.get(cmd)[1];
	}

	public final void setDefaultMode(DefaultMode defaultMode) throws STUException {
		final byte[] cmd = new byte[3];
		cmd[0] = 12;
		cmd[1] = defaultMode.getValue();
		intf.set(cmd);
	}

	public final Information getInformation() throws STUException {
		final byte[] cmd = new byte[] {8,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};	
		final byte[] result = intf.get(cmd);
		StringBuilder nameBuilder = new StringBuilder();
		// The name occupies bytes 1-9 and ends at the first zero byte or after nine bytes; each
		// byte becomes a char from 0 to 255, so "ABC" followed by zeros gives "ABC".
		for (int i=0; i<9; ++i)	{
			if (result[1+i] == 0)
				break;
			nameBuilder.append((char)unsigned(result[1+i]));	
		}
		String name = nameBuilder.toString();
		// The fields after the name sit at fixed positions 10 to 16 whatever the name's length.
		int firmwareVersion = unsigned(result[10]);
		int unitCode = unsigned(result[11]);
		byte modelCode = result[12]; 

		int[] displaySize = new int[]{
			unsigned(result[13]),
			unsigned(result[14]),
			unsigned(result[15]),
			unsigned(result[16]),
		};

		return new Information(name, firmwareVersion, unitCode, modelCode, displaySize);
	}

	public final Capability getCapability() throws STUException {
		final byte[] cmd = new byte[] {9,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};	
		final byte[] result = intf.get(cmd);
		
		// Most fields are big-endian pairs, but the input report length is a single byte at 11 and
		// the output report length is the pair 12-13, which shifts every later index by one.
		int screenWidth = unsigned(result[1],result[2]);
		int screenHeight = unsigned(result[3],result[4]);
		int maxReportRate = unsigned(result[5],result[6]);
		int resolution = unsigned(result[7],result[8]);
		int maxContacts = unsigned(result[9],result[10]);
		int inputReportLength = unsigned(result[11]);
		int outputReportLength = unsigned(result[12],result[13]);
		byte colorSupport = result[14];		
		
		return new Capability(screenWidth, screenHeight, maxReportRate, resolution, maxContacts, inputReportLength, outputReportLength, colorSupport);
	}

	public final int getUid() throws STUException {
		final byte[] cmd = new byte[5];
		cmd[0] = 10;
		final byte[] result = intf.get(cmd);
		// Big-endian: reply bytes 0,0,1,0 give 256.
		return unsigned(result[1],result[2],result[3],result[4]);
	}

	public final void setUid(int uid) throws STUException {
		// Writes the UID in the same order getUid reads it, so setUid(256) sends 10,0,0,1,0.
		final byte[] cmd = new byte[] {10,highestByte(uid),thirdByte(uid),secondByte(uid),lowestByte(uid)};
		intf.set(cmd);
	}

	public final String getUid2() throws STUException {
		final byte[] cmd = new byte[] {11,0,0,0,0,0,0,0,0,0,0};	
		final byte[] result = intf.get(cmd);
		StringBuilder nameBuilder = new StringBuilder();
		// Same zero-terminated decoding as the name in getInformation, but up to ten characters.
		for (int i=0; i<10; ++i)	{
			if (result[1+i] == 0)
				break;
			nameBuilder.append((char)unsigned(result[1+i]));	
		}
		return nameBuilder.toString();
	}

	public final String getEserial() throws STUException {
		final byte[] cmd = new byte[] {15,0,0,0,0,0,0,0,0,0,0,0,0,0};	
		final byte[] result = intf.get(cmd);
		StringBuilder nameBuilder = new StringBuilder();
		// Up to thirteen characters, stopping at the first zero byte.
		for (int i=0; i<13; ++i)	{
			if (result[1+i] == 0)
				break;
			nameBuilder.append((char)unsigned(result[1+i]));	
		}
		return nameBuilder.toString();
	}

	public final PublicKey getHostPublicKey() throws STUException {
		final byte[] cmd = new byte[] {19,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};	
		final byte[] result = intf.get(cmd);
		// The key is built from the reply starting at index 1, skipping the report ID.
		return new PublicKey(result,1);
	}

    public final void setHostPublicKey(PublicKey publicKey) throws STUException {
        final byte[] key = publicKey.getValue();
        // The first 16 bytes of the key follow ID 19; a key array shorter than 16 bytes throws
        // ArrayIndexOutOfBoundsException here before anything is sent.
        final byte[] cmd = new byte[] {19,key[0],key[1],key[2],key[3],key[4],key[5],key[6],key[7],key[8],key[9],key[10],key[11],key[12],key[13],key[14],key[15]};
        intf.set(cmd);
    }
    		
	public final DevicePublicKey getDevicePublicKey() throws STUException {
		final byte[] cmd = new byte[] {20,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};	
		final byte[] result = intf.get(cmd);
		return new DevicePublicKey(result,1);
	}

	public final void setStartCapture(int time) throws STUException {
		// The duration is sent big-endian, so 1000 becomes 0,0,3,0xE8.
		final byte[] cmd = new byte[] {21,highestByte(time),thirdByte(time),secondByte(time),lowestByte(time)};	
		intf.set(cmd);
		try {
			// Pauses 20 ms after sending, so the next report from this caller goes out no earlier;
			// an interrupt during the pause is rethrown as TimeoutException with the original as
			// its cause.
			Thread.sleep(20);
		}
		catch (InterruptedException e) {
			throw new TimeoutException("interrupted",e);
		}
	}

	public final void setEndCapture() throws STUException {
		final byte[] cmd = new byte[] {22,0};	
		intf.set(cmd);
		try {
			// Same 20 ms pause and interrupt handling as setStartCapture.
			Thread.sleep(20);
		}
		catch (InterruptedException e) {
			throw new TimeoutException("interrupted",e);
		}
	}

	public final DHprime getDHprime() throws STUException {
		final byte[] cmd = new byte[] {26,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};	
		final byte[] result = intf.get(cmd);
		return new DHprime(result,1);
	}

	public final void setDHprime(DHprime dhPrime) throws STUException {
		final byte[] key = dhPrime.getValue();
		// Copies the first 16 bytes of the prime after ID 27's neighbour ID 26, the same way
		// setHostPublicKey copies a key.
		final byte[] cmd = new byte[] {26,key[0],key[1],key[2],key[3],key[4],key[5],key[6],key[7],key[8],key[9],key[10],key[11],key[12],key[13],key[14],key[15]};	
		intf.set(cmd);
	}

	public final DHbase getDHbase() throws STUException {
		final byte[] cmd = new byte[] {27,0,0};	
		final byte[] result = intf.get(cmd);
		// The base is two bytes, read from index 1 of the three-byte reply.
		return new DHbase(result,1);
	}

	public final void setDHbase(DHbase dhBase) throws STUException {
		final byte[] key = dhBase.getValue();
		// Sends exactly the first two bytes of the base value.
		final byte[] cmd = new byte[] {27,key[0],key[1]};	
		intf.set(cmd);
	}

	public final void setClearScreen() throws STUException {
		final byte[] cmd = new byte[] {32,0};
		intf.set(cmd);
	}

	public final void setClearScreenArea(Rectangle rect) throws STUException {
		// The layout is ID 35, a zero byte, the value 1, then four coordinates as little-endian
		// pairs, so an x of 800 is sent as 0x20,0x03.
		final byte[] cmd = new byte[] {
			35,
			0,
			1,
			lowestByte(rect.getUpperLeftXpixel()),
			secondByte(rect.getUpperLeftXpixel()),
			lowestByte(rect.getUpperLeftYpixel()),
			secondByte(rect.getUpperLeftYpixel()),
			lowestByte(rect.getLowerRightXpixel()),
			secondByte(rect.getLowerRightXpixel()),
			lowestByte(rect.getLowerRightYpixel()),
			secondByte(rect.getLowerRightYpixel())
		};
		intf.set(cmd);
	}

	public final byte getInkingMode() throws STUException {
		final byte[] cmd = new byte[] {33,0};
		return intf.get(cmd)[1];
	}

	public final void setInkingMode(InkingMode mode) throws STUException {
		final byte[] cmd = new byte[] {33,mode.getValue()};
		intf.set(cmd);	
	}

	public final InkThreshold getInkThreshold() throws STUException {
		final byte[] cmd = new byte[] {34,0,0,0,0};
		final byte[] result = intf.get(cmd);
		// Little-endian pairs: bytes 0x2C,0x01 give an on-pressure mark of 300.
		return new InkThreshold(unsigned(result[2],result[1]), unsigned(result[4],result[3]));
	}

	public final void setInkThreshold(InkThreshold inkThreshold) throws STUException {
		
		// Written in the same little-endian order getInkThreshold reads, so a value read back
		// matches what was set.
		final byte[] cmd = new byte[] {34,lowestByte(inkThreshold.getOnPressureMark()),secondByte(inkThreshold.getOnPressureMark()),lowestByte(inkThreshold.getOffPressureMark()),secondByte(inkThreshold.getOffPressureMark())};
		intf.set(cmd);
	}

	public final void setStartImageData(EncodingMode encodingMode) throws STUException {
		final byte[] cmd = new byte[] {37,encodingMode.getValue()};
		intf.set(cmd);
	}

	@Deprecated
	public final void setStartImageData(int startImageData) throws STUException {
		// Only the low 8 bits are sent, so 0x101 sends mode 1.
		final byte[] cmd = new byte[] {37,lowestByte(startImageData)};
		intf.set(cmd);
	}

	public final void setStartImageDataArea(EncodingMode encodingMode, Rectangle rect) throws STUException {
		// Same rectangle layout as setClearScreenArea, but with report ID 36 and the encoding mode
		// in byte 1.
		final byte[] cmd = new byte[] {
			36,
			encodingMode.getValue(),
			1,
			lowestByte(rect.getUpperLeftXpixel()),
			secondByte(rect.getUpperLeftXpixel()),
			lowestByte(rect.getUpperLeftYpixel()),
			secondByte(rect.getUpperLeftYpixel()),
			lowestByte(rect.getLowerRightXpixel()),
			secondByte(rect.getLowerRightXpixel()),
			lowestByte(rect.getLowerRightYpixel()),
			secondByte(rect.getLowerRightYpixel())
		};
		intf.set(cmd);
	}

	public final void setImageDataBlock(ImageDataBlock block) throws STUException {
		// Data of up to 253 bytes fits a 256-byte report (3 header bytes plus 253); larger blocks
		// use a 2560-byte report, which holds up to 2557 data bytes.
		final byte[] cmd = new byte[block.getData().length > 253 ? 0x0A00 : 0x0100];
		final byte[] data = block.getData();
		cmd[0] = 38;
		// The data length is little-endian, so 300 bytes are announced as 0x2C,0x01 and the data
		// starts at index 3; unused trailing bytes stay zero.
		cmd[1] = lowestByte(data.length);
		cmd[2] = secondByte(data.length);
		for (int i=0; i<data.length; ++i)
			cmd[i+3] = data[i];
		intf.set(cmd);
	}

	public final void setEndImageData(EndImageDataFlag endImageDataFlag) throws STUException {
		final byte[] cmd = new byte[] {39,endImageDataFlag.getValue()};
		intf.set(cmd);
	}
	
	@Deprecated
	public final void setEndImageData() throws STUException {
		// Delegates with the Commit flag.
		setEndImageData(EndImageDataFlag.Commit);
	}

	public final HandwritingThicknessColor getHandwritingThicknessColor() throws STUException {
		final byte[] cmd = new byte[] {40,0,0,0};	
		final byte[] result = intf.get(cmd);
		// The pen color is a little-endian pair at bytes 1-2 and the thickness is the single byte
		// 3.
		return new HandwritingThicknessColor(unsigned(result[2],result[1]),unsigned(result[3]));
	}

	public final void setHandwritingThicknessColor(HandwritingThicknessColor handwritingThicknessColor) throws STUException {
		final byte[] cmd = new byte[] {40,lowestByte(handwritingThicknessColor.getPenColor()),secondByte(handwritingThicknessColor.getPenColor()),lowestByte(handwritingThicknessColor.getPenThickness())};
		intf.set(cmd);
	}		
	
	public final HandwritingThicknessColor24 getHandwritingThicknessColor24() throws STUException {
		final byte[] cmd = new byte[] {45,0,0,0,0};	
		final byte[] result = intf.get(cmd);
		// The 24-bit color is stored low byte first with a zero top byte, so bytes 0x11,0x22,0x33
		// give 0x332211.
		return new HandwritingThicknessColor24(unsigned((byte)0,result[3],result[2],result[1]),unsigned(result[4]));
	}

	public final void setHandwritingThicknessColor24(HandwritingThicknessColor24 handwritingThicknessColor24) throws STUException {
		// Writes the color in the same low-to-high order; bits above 24 of the int are dropped.
		final byte[] cmd = new byte[] {45,lowestByte(handwritingThicknessColor24.getPenColor()),secondByte(handwritingThicknessColor24.getPenColor()),thirdByte(handwritingThicknessColor24.getPenColor()),lowestByte(handwritingThicknessColor24.getPenThickness())};
		intf.set(cmd);
	}		

	public final int getBackgroundColor() throws STUException {
		final byte[] cmd = new byte[] {41,0,0};
		final byte[] result = intf.get(cmd);
		// A 16-bit color read little-endian from bytes 1-2.
		return unsigned(result[2],result[1]);
	}

	public final void setBackgroundColor(int backgroundColor) throws STUException {
		final byte[] cmd = new byte[] {41,lowestByte(backgroundColor),secondByte(backgroundColor)};
		intf.set(cmd);
	}	
	
	public final int getBackgroundColor24() throws STUException {
		final byte[] cmd = new byte[] {46,0,0,0};
		final byte[] result = intf.get(cmd);
		// Same 24-bit assembly as getHandwritingThicknessColor24.
		return unsigned((byte)0,result[3],result[2],result[1]);
	}

	public final void setBackgroundColor24(int backgroundColor24) throws STUException {
		final byte[] cmd = new byte[] {46,lowestByte(backgroundColor24),secondByte(backgroundColor24),thirdByte(backgroundColor24)};
		intf.set(cmd);
	}	

	public final int getScreenContrast() throws STUException {
		final byte[] cmd = new byte[] {44,0,0};
		final byte[] result = intf.get(cmd);
		return unsigned(result[2],result[1]);
	}

	public final void setScreenContrast(int screenContrast) throws STUException {
		final byte[] cmd = new byte[] {44,lowestByte(screenContrast),secondByte(screenContrast)};
		intf.set(cmd);
	}

	public final Rectangle getHandwritingDisplayArea() throws STUException {
		// Four little-endian pairs in the order upper-left x, upper-left y, lower-right x,
		// lower-right y.
		final byte[] cmd = new byte[] {42,0,0,0,0,0,0,0,0};
		final byte[] result = intf.get(cmd);
		return new Rectangle(
			unsigned(result[2],result[1]),
			unsigned(result[4],result[3]),
			unsigned(result[6],result[5]),
			unsigned(result[8],result[7])
		);
	}

	public final void setHandwritingDisplayArea(Rectangle handwritingDisplayArea) throws STUException {
		// Sends the rectangle in the order getHandwritingDisplayArea reads it.
		final byte[] cmd = new byte[] {
			42,
			lowestByte(handwritingDisplayArea.getUpperLeftXpixel()),
			secondByte(handwritingDisplayArea.getUpperLeftXpixel()),
			lowestByte(handwritingDisplayArea.getUpperLeftYpixel()),
			secondByte(handwritingDisplayArea.getUpperLeftYpixel()),
			lowestByte(handwritingDisplayArea.getLowerRightXpixel()),
			secondByte(handwritingDisplayArea.getLowerRightXpixel()),
			lowestByte(handwritingDisplayArea.getLowerRightYpixel()),
			secondByte(handwritingDisplayArea.getLowerRightYpixel()),
		};	
		intf.set(cmd);
	}

	public final int getBacklightBrightness() throws STUException {
		final byte[] cmd = new byte[] {43,0,0};
		final byte[] result = intf.get(cmd);
		// A little-endian 16-bit value from bytes 1-2.
		return unsigned(result[2],result[1]);
	}

	public final void setBacklightBrightness(int backlightBrightness) throws STUException {
		final byte[] cmd = new byte[] {43,lowestByte(backlightBrightness),secondByte(backlightBrightness)};
		intf.set(cmd);
	}

	public final byte getPenDataOptionMode() throws STUException {
		final byte[] cmd = new byte[] {50,0};
		return intf.get(cmd)[1];
	}

	public final void setPenDataOptionMode(PenDataOptionMode mode) throws STUException {
		final byte[] cmd = new byte[] {50,mode.getValue()};
		intf.set(cmd);
	}

	// Encryption

	public final EncryptionStatus getEncryptionStatus() throws STUException {
		// The 18-byte reply packs two fields into byte 2 (top two bits and low six bits) and three
		// flags into bits 2, 1 and 0 of byte 8; byte 3 is not read.
		final byte[] cmd = new byte[] {80,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
		final byte[] result = intf.get(cmd);
		return new EncryptionStatus(
			result[1], 
			(byte)((result[2] >> 6) & 3), 
			(byte)(result[2] & 63), 
			result[4], 
			result[5], 
			result[6], 
			result[7], 
			(result[8] & 4) != 0, 
			(result[8] & 2) != 0, 
			(result[8] & 1) != 0
		);
	}

	public final EncryptionCommand getEncryptionCommand(EncryptionCommandNumber encryptionCommand) throws STUException {
		// The 68-byte report is ID 64, the command number, a parameter byte and a length-or-index
		// byte, then 64 data bytes starting at index 4.
		final byte[] cmd = new byte[68]; 
		cmd[0] = 64;
		cmd[1] = encryptionCommand.getValue();		
		final byte[] result = intf.get(cmd);
		return new EncryptionCommand(
			encryptionCommand,
			result[2],
			result[3],
			result,
			4,
			64
		);
	}

	public final void setEncryptionCommand(EncryptionCommand command) throws STUException {
		final byte[] cmd = new byte[68]; 
		cmd[0] = 64;
		cmd[1] = command.getEncryptionCommandNumber();		
		cmd[2] = command.getParameter();
		cmd[3] = command.getLengthOrIndex();
		// getData must hold at least 64 bytes, or System.arraycopy throws
		// IndexOutOfBoundsException before the report is sent.
		System.arraycopy(command.getData(), 0, cmd, 4, 64);
		intf.set(cmd);
	}

	public static final EncryptionCommand initializeSetEncryptionType(SymmetricKeyType symmetricKeyType, AsymmetricPaddingType asymmetricPaddingType, AsymmetricKeyType asymmetricKeyType) {
		// The padding type goes in bits 6-7 and the key type in bits 0-1, so padding 1 with key
		// type 2 gives 0x42; higher bits of either value are masked off.
		final byte parameter = (byte)((asymmetricPaddingType.getValue() & 3) << 6 | (asymmetricKeyType.getValue() & 3));
		return new EncryptionCommand(
			EncryptionCommandNumber.SetEncryptionType,
			symmetricKeyType.getValue(),
			parameter,
			null
		);
	}
	public static final EncryptionCommand initializeSetParameterBlock(EncryptionCommandParameterBlockIndex blockIndex, byte[] data) {
		// The length byte is data.length masked to 8 bits, so a 256-byte block would record a
		// length of 0.
		return new EncryptionCommand(
			EncryptionCommandNumber.SetParameterBlock,
			blockIndex.getValue(),
			(byte)(data.length & 0xFF),
			data
		);
	}

	public static final EncryptionCommand initializeGenerateSymmetricKey() {
		return new EncryptionCommand(
			EncryptionCommandNumber.GenerateSymmetricKey,
			(byte)0,
			(byte)0,
			null
		);
	}
	public static final EncryptionCommand initializeGetParameterBlock(EncryptionCommandParameterBlockIndex blockIndex, int offset) {
		// The offset travels in a single byte, hence the range 0 to 255.
		if (offset < 0 || offset > 255)
			throw new IllegalArgumentException("offset out of range");
		return new EncryptionCommand(
			EncryptionCommandNumber.GetParameterBlock,
			blockIndex.getValue(),
			(byte)(offset & 0xFF),
			null
		);
	}

	// HID Pen Data
	// (HID Input Report)

	public final static PenData decodePenData(byte[] result, int offset)
	{
		// first byte: bit 7, bits 4-6 and the high 4 bits of a 12-bit value completed by the next byte
		return new PenData(
			(result[offset+0] >> 7) & 1,
			((result[offset+0] >> 4) & 7),
			((result[offset+0] & 15) << 8) | unsigned(result[offset+1]),
			unsigned(result[offset+2],result[offset+3]),
			unsigned(result[offset+4],result[offset+5])
		);
	}

	public final static PenDataOption decodePenDataOption(byte[] result, int offset)
	{
		// Eight bytes: the six-byte pen sample that decodePenData reads, then a big-endian 16-bit
		// option value at 6-7.
		return new PenDataOption(
			decodePenData(result,offset+0),
			unsigned(result[offset+6],result[offset+7])
		);
	}

	public final static DevicePublicKey decodeDevicePublicKey(byte[] result, int offset)
	{
		// The DevicePublicKey constructor reads the key directly from the given array and offset.
		return new DevicePublicKey(result,offset);
	}

	public final static PenDataEncrypted decodePenDataEncrypted(byte[] result, int offset)
	{
		// The layout is a big-endian 32-bit count at 0-3 followed by two six-byte pen samples at
		// 4-9 and 10-15.
		int bulkCount = unsigned(result[offset+0],result[offset+1],result[offset+2],result[offset+3]);
		PenData a = decodePenData(result,offset+4);
		PenData b = decodePenData(result,offset+10);
		return new PenDataEncrypted(bulkCount, a, b);
	}

	public final static PenDataEncryptedOption decodePenDataEncryptedOption(byte[] result, int offset)
	{
		// The two pressures follow the 16-byte encrypted block as big-endian pairs at 16-17 and
		// 18-19.
		int pressureA = unsigned(result[offset+16],result[offset+17]);
		int pressureB = unsigned(result[offset+18],result[offset+19]);
		return new PenDataEncryptedOption(
			decodePenDataEncrypted(result,offset),
			pressureA,
			pressureB
		);
	}

	public final static PenDataTimeCountSequence decodePenDataTimeCountSequence(byte[] result, int offset)
	{
		// After the six-byte pen sample come two big-endian 16-bit values at 6-7 and 8-9.
		return new PenDataTimeCountSequence(
			decodePenData(result,offset+0),
			unsigned(result[offset+6],result[offset+7]),
			unsigned(result[offset+8],result[offset+9])
		);
	}

	public final static PenDataTimeCountSequenceEncrypted decodePenDataTimeCountSequenceEncrypted(byte[] result, int offset)
	{
		// Reuses the ten-byte time-count layout, then reads a big-endian 32-bit value at 12-15;
		// bytes 10-11 are not read.
		return new PenDataTimeCountSequenceEncrypted(
			decodePenDataTimeCountSequence(result,offset+0),
			unsigned(result[offset+12],result[offset+13],result[offset+14],result[offset+15])
		);
	}

	public final static EncryptionStatus decodeEncryptionStatus(byte[] result, int offset)
	{
		// Same layout as getEncryptionStatus but without the leading report-ID byte, so every
		// index is one lower; offset+2 is not read.
		return new EncryptionStatus(
			result[offset+0], 
			(byte)((result[offset+1] >> 6) & 3), 
			(byte)(result[offset+1] & 63), 
			result[offset+3], 
			result[offset+4], 
			result[offset+5], 
			result[offset+6], 
			(result[offset+7] & 4) != 0, 
			(result[offset+7] & 2) != 0, 
			(result[offset+7] & 1) != 0
		);
	}

	public final static EventDataPinPad decodeEventDataPinPad(byte[] result, int offset)
	{
		// The EventDataPinPad constructor decodes the array from the given offset.
		return new EventDataPinPad(
			result,
			offset
		);
	}

	public final static EventDataKeyPad decodeEventDataKeyPad(byte[] result, int offset)
	{
		// The EventDataKeyPad constructor decodes the array from the given offset.
		return new EventDataKeyPad(
			result,
			offset
		);
	}

	public final static EventDataSignature decodeEventDataSignature(byte[] result, int offset)
	{
		// The EventDataSignature constructor decodes the array from the given offset.
		return new EventDataSignature(
			result,
			offset
		);
	}

	public final static EventDataPinPadEncrypted decodeEventDataPinPadEncrypted(byte[] result, int offset)
	{
		// A big-endian 32-bit count sits at offset+1 to +4 and the plain event data starts at
		// offset+7; bytes offset+0, +5 and +6 are not read here.
		int bulkCount = unsigned(result[offset+1],result[offset+2],result[offset+3],result[offset+4]);
		return new EventDataPinPadEncrypted(
			decodeEventDataPinPad(result,offset+7),
			bulkCount
		);
	}

	public final static EventDataKeyPadEncrypted decodeEventDataKeyPadEncrypted(byte[] result, int offset)
	{
		// Same layout as the encrypted PIN pad event.
		int bulkCount = unsigned(result[offset+1],result[offset+2],result[offset+3],result[offset+4]);
		return new EventDataKeyPadEncrypted(
			decodeEventDataKeyPad(result,offset+7),
			bulkCount
		);
	}

	public final static EventDataSignatureEncrypted decodeEventDataSignatureEncrypted(byte[] result, int offset)
	{
		// Same layout as the encrypted PIN pad event.
		int bulkCount = unsigned(result[offset+1],result[offset+2],result[offset+3],result[offset+4]);
		return new EventDataSignatureEncrypted(
			decodeEventDataSignature(result,offset+7),
			bulkCount
		);
	}

	/*
	gets report size collection table (array of integers)
	*/
	public int[] getReportSizeCollection() throws STUException {
		// A 512-byte request with ID 0xFF, enough to hold 256 two-byte entries.
		byte[] cmd=new byte[512];
		cmd[0]=(byte) 0xff;
		byte[] result=intf.get(cmd);
		
		int[] table=new int[256];
		table[0]=0;
		// table[0] stays 0; entry i is big-endian from bytes 2i and 2i+1, so entry 38 comes from
		// bytes 76-77 and entry 255 from 510-511.
		for(int i=1;i<=255;i++)
			table[i]= unsigned(result[i*2],result[(i*2)+1]);
		return table;
	}
	public final int getReportRate() throws STUException {
		byte[] cmd=new byte[2];
		cmd[0]=13;
		// A single unsigned byte from 0 to 255; setReportRate sends only the low 8 bits, so 300 is
		// sent as 44.
		return unsigned(intf.get(cmd)[1]);
	}
	
	public final void setReportRate(int reportRate) throws STUException {
		final byte[] cmd = new byte[] {13,lowestByte(reportRate)};
		intf.set(cmd);
	}
	
	public final byte getRenderingMode() throws STUException {
		final byte[] cmd = new byte[] {14,0};
		return intf.get(cmd)[1];
	}

	public final void setRenderingMode(RenderingMode renderingMode) throws STUException {
		final byte[] cmd = new byte[] {14,renderingMode.getValue()};
		intf.set(cmd);
	}
	
	public final byte getBootScreen() throws STUException {
		final byte[] cmd = new byte[] {47,0};
		return intf.get(cmd)[1];
	}

	public final void setBootScreen(BootScreenFlag bootScreenFlag) throws STUException {
		final byte[] cmd = new byte[] {47,bootScreenFlag.getValue()};
		intf.set(cmd);
	}

	public final OperationMode getOperationMode() throws STUException {
		final byte[] cmd = new byte[13];
		cmd[0] = (byte) 0x93;
		final byte[] result = intf.get(cmd);
		// The OperationMode constructor receives the whole 13-byte reply, report ID included.
		return new OperationMode(result);
	}
	public final void setOperationMode(OperationMode operationMode) throws STUException {
		final byte[] cmd = new byte[13];
		cmd[0] = (byte) 0x93;
		cmd[1] = operationMode.getOperationModeType();
		// One type byte followed by exactly 11 data bytes; getData must hold at least 11.
		System.arraycopy(operationMode.getData(), 0, cmd, 2, 11);
		intf.set(cmd);
	}
	public final void setRomStartImageData(RomStartImageData romStartImageData) throws STUException {
		final byte[] cmd = new byte[7];
		cmd[0] = (byte) 0x94;
		cmd[1] = romStartImageData.getEncodingMode().getValue();
		cmd[2] = romStartImageData.getOperationModeType();
		// The image type goes in bit 7 and the image number in the low seven bits, so true with
		// number 5 gives 0x85; numbers above 127 lose their top bit.
		cmd[3] = (byte) ((romStartImageData.getImageType()?0x80:0x00)|(romStartImageData.getImageNumber()&0x7F));
		System.arraycopy(romStartImageData.getData(), 0, cmd, 4, 3);
		intf.set(cmd);
	}
	public final RomImageHash getRomImageHash() throws STUException {
		final byte[] cmd = new byte[20];
		cmd[0] = (byte) 0x96;
		final byte[] result = intf.get(cmd);
		final byte operationMode = result[1];
		// Unpacks the same bit-7 and low-seven-bit layout that setRomStartImageData packs; the
		// hash bytes start at index 4.
		final boolean imageType = (result[2]&0x80)!=0;
		final byte imageNumber = (byte) (result[2]&0x7F);
		final byte hashAlgorithm = result[3];
		return new RomImageHash(operationMode,imageType,imageNumber,hashAlgorithm,result,4);
	}
	public final void setRomImageHash(byte operationMode, boolean imageType, byte imageNumber) throws STUException {
		// Only the first three bytes of the 20-byte report are set; the rest are sent as zeros.
		final byte[] cmd = new byte[20];
		cmd[0] = (byte) 0x96;
		cmd[1] = operationMode;
		cmd[2] = (byte) ((imageType?0x80:0x00)|(imageNumber&0x7F));
		intf.set(cmd);
	}
	public final void setRomImageDelete(byte operationMode, boolean imageType, byte imageNumber) throws STUException {
		final byte[] cmd = new byte[3];
		cmd[0] = (byte) 0x97;
		cmd[1] = operationMode;
		// Same image type and number packing as setRomStartImageData.
		cmd[2] = (byte) ((imageType?0x80:0x00)|(imageNumber&0x7F));
		intf.set(cmd);
	}

	public final Rectangle getCurrentImageArea() throws STUException
	{
		final byte []cmd=new byte[9];
		// A nine-byte report with ID 0x98 whose rectangle layout matches
		// getHandwritingDisplayArea.
		cmd[0] = (byte) 0x98;
		intf.get(cmd);
		// little-endian 16-bit values
		return(new Rectangle(
			unsigned(cmd[2],cmd[1]),
			unsigned(cmd[4],cmd[3]),
			unsigned(cmd[6],cmd[5]),
			unsigned(cmd[8],cmd[7])
	   ));
	}

	public final void setRomImageDisplay(byte operationMode, boolean imageType, byte imageNumber) throws STUException
	{
		final byte[] cmd = new byte[3];
		cmd[0] = (byte) 0x9b;
		cmd[1] = operationMode;
		// Same image type and number packing as setRomImageDelete, with report ID 0x9b.
		cmd[2] = (byte) ((imageType?0x80:0x00)|(imageNumber&0x7F));
		intf.set(cmd);
	}
}
