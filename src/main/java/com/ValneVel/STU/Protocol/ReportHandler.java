/*
 * Splits a raw byte report into fixed-size records, each introduced by a one-byte report id, and
 * passes each decoded record to every registered IReportHandler in turn. Handlers are held in a
 * list that the add and remove methods change, and handleReport walks that list, reparsing the
 * whole report from the start for each handler. Encrypted records go through the handler's own
 * onDecrypt before they are decoded. Any exception thrown by a handler or decoder is swallowed, so
 * one record never stops the others. Bytes that could not be parsed are returned to the caller.
 */
package com.ValneVel.STU.Protocol;

import java.util.ArrayList;
import java.util.List;

public final class ReportHandler
{
    /**
     * Dispatch follows insertion order; a handler added twice is called twice per record, and
     * remove drops only the first equal entry.
     */
    private final List<IReportHandler> handlers;

    public ReportHandler()
    {
        handlers = new ArrayList<IReportHandler>();
    }

    public final void addReportHandler(IReportHandler handler)
    {
        handlers.add(handler);
    }

    public final void removeReportHandler(IReportHandler handler)
    {
        handlers.remove(handler);
    }


    /**
     * Returns a new array holding length bytes of src starting at offset, so decoding or
     * decryption never writes into the caller's report.
     */
    private final static byte[] copy(byte[] src, int offset, int length)
    {
        byte[] dst = new byte[length];
        System.arraycopy(src, offset, dst, 0, length);
        return dst;
    }

    /**
     * Each handler gets its own pass from offset zero. A pass ends cleanly at the end of the
     * array, or early on an unknown id or a record too short to complete. The remainder returned
     * is taken from where the last handler's pass stopped.
     */
    public final byte[] handleReport(byte[] report)
    { 
        int offset = 0;
        // A truncated or unknown report stops parsing for the current handler
        outer:
        for(IReportHandler handler:handlers)
        {
            offset = 0;
            while(offset < report.length)
            {
                switch(report[offset])
                {
                    case 0x30: // PenDataOptionReportId (48)
                        {
                            // The check needs the id byte plus 8 payload bytes: at offset 0 a
                            // report must be at least 9 bytes long, else parsing stops for this
                            // handler.
                            if (offset + 8 >= report.length) continue outer;
                            offset++;
                            try{handler.onPenDataOption(Protocol.decodePenDataOption(report, offset));}catch(Throwable e){}
                            offset += 8;
                        }
                        break;
                    case 0x34: // PenDataTimeCountSequenceReportId (52)
                        {
                            if (offset + 10 >= report.length) continue outer;
                            offset++;
                            try{handler.onPenDataTimeCountSequence(Protocol.decodePenDataTimeCountSequence(report, offset));}catch(Throwable e){}
                            offset += 10;
                        }
                        break;
                    case 0x10: // PenDataEncryptedReportId (16)
                        {
                            if (offset + 16 >= report.length) continue outer;
                            offset++;
                            // newReport holds the record as received, and block is a separate copy
                            // handed to onDecrypt, so a handler that alters its argument in place
                            // does not touch newReport.
                            byte[] newReport = copy(report, offset, 16);

                            byte[] block = copy(newReport, 0, 16);
                            // If onDecrypt throws, block is null, so the undecrypted bytes are never
                            // decoded.
                            try{block = handler.onDecrypt(block);}catch(Throwable e){block = null;}
                            // A null result or one of any length other than 16 skips decoding this
                            // record, but the offset still advances so the next record is read.
                            if(block != null && block.length == 16)
                            {
                                for(int i = 0; i < block.length; i++) newReport[i] = block[i];
                                try{handler.onPenDataEncrypted(Protocol.decodePenDataEncrypted(newReport, 0));}catch(Throwable e){}
                            }

                            offset += 16;
                        }
                        break;
                    case 0x33: // PenDataTimeCountSequenceEncryptedReportId (51)
                        {
                            if (offset + 16 >= report.length) continue outer;
                            offset++;
                            byte[] newReport = copy(report, offset, 16);

                            byte[] block = copy(newReport, 0, 16);
                            try{block = handler.onDecrypt(block);}catch(Throwable e){block = null;}
                            if(block != null && block.length == 16)
                            {
                                for(int i = 0; i < block.length; i++) newReport[i] = block[i];
                                try{handler.onPenDataTimeCountSequenceEncrypted(Protocol.decodePenDataTimeCountSequenceEncrypted(newReport, 0));}catch(Throwable e){}
                            }

                            offset += 16;
                        }
                        break;
                    case 0x31: // PenDataEncryptedOptionReportId (49)
                        {
                            if (offset + 20 >= report.length) continue outer;
                            offset++;
                            byte[] newReport = copy(report, offset, 20);


                            // Only the first 16 of the 20 payload bytes are decrypted; the last 4
                            // are decoded as received.
                            byte[] block = copy(newReport, 0, 16);
                            try{block = handler.onDecrypt(block);}catch(Throwable e){block = null;}
                            if(block != null && block.length == 16)
                            {
                                for(int i = 0; i < block.length; i++) newReport[i] = block[i];
                                try{handler.onPenDataEncryptedOption(Protocol.decodePenDataEncryptedOption(newReport, 0));}catch(Throwable e){}
                            }

                            offset += 20;
                        }
                        break;
                    case 0x50: // EncryptionStatusReportId (80)
                        {
                            if (offset + 16 >= report.length) continue outer;
                            offset++;
                            try{handler.onEncryptionStatus(Protocol.decodeEncryptionStatus(report, offset));}catch(Throwable e){}
                            offset += 16;
                        }
                        break;
                    case 0x14: // DevicePublicKeyReportId (20)
                        {
                            if (offset + 16 >= report.length) continue outer; 
                            offset++;
                            try{handler.onDevicePublicKey(Protocol.decodeDevicePublicKey(report, offset));}catch(Throwable e){}
                            offset += 16;
                        }
                        break;
                    case 0x01: // PenDataReportId (1)
                        {
                            if (offset + 6 >= report.length) continue outer;
                            offset++;
                            try{handler.onPenData(Protocol.decodePenData(report, offset));}catch(Throwable e){}
                            offset += 6;
                        }
                        break;


                    default:
                        // An id with no case stops this handler's pass, leaving offset on that
                        // byte.
                        continue outer;
                }
            }
        }

        
        // Example: a 10-byte report holding one 7-byte pen data record followed by 3 bytes
        // starting 0x30 stops at offset 7, since 7+8 is at least 10, and returns those 3 bytes.
        // With no handlers, a non-empty report comes back whole, and an empty one gives null.
        if(offset != report.length) return copy(report, offset, report.length - offset);
        return null;
    }

    /**
     * A report that came over TLS carries the legacy reports after its packet header.
     */
    public final byte[] handleReport(byte[] report, boolean isTls)
    {
        // For TLS input the first TlsProtocol.PACKET_HEADER_SIZE bytes are stripped and the rest
        // is parsed as a plain report.
        return handleReport(isTls ? copy(report, TlsProtocol.PACKET_HEADER_SIZE, report.length - TlsProtocol.PACKET_HEADER_SIZE) : report);
    }


}
