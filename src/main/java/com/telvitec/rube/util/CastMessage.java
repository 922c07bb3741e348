/*
 * Parses one frame header byte by byte, then reads the payload into a new array and unmasks it in
 * place. read blocks until the whole frame has arrived.
 */
package com.telvitec.rube.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One WebSocket frame as read from a stream; the counterpart of IoUtils.writeFrame. A masked
 * payload is unmasked. A close frame reads as the end of the stream.
 */
public class CastMessage {

    private final byte[] payload;

    private CastMessage(byte[] payload) {
        this.payload = payload;
    }

    public static CastMessage read(InputStream in) throws IOException {
        DataInputStream input = new DataInputStream(in);
        int head = input.readUnsignedByte();
        // The low four bits are the opcode, and 0x8 marks a close frame.
        if ((head & 0x0F) == 0x8)
            throw new EOFException();
        int second = input.readUnsignedByte();
        long length = second & 0x7F;
        // A length of 126 means a 16-bit length follows, and 127 means a 64-bit one. For example,
        // a second byte of 0x85 gives a masked 5-byte payload.
        if (length == 126)
            length = input.readUnsignedShort();
        else if (length == 127)
            length = input.readLong();
        byte[] mask = null;
        if ((second & 0x80) != 0) {
            mask = new byte[4];
            input.readFully(mask);
        }
        byte[] payload = new byte[(int) length];
        input.readFully(payload);
        if (mask != null) {
            for (int i = 0; i < payload.length; i++)
                payload[i] ^= mask[i % 4];
        }
        return new CastMessage(payload);
    }

    public byte[] getPayload() {
        return payload;
    }
}
