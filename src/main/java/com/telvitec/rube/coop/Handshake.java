/*
 * Length-prefixed record of address, device name and id that both ends exchange first. write()
 * serializes the fields into a buffer so their size can go before them as an int. read() rejects
 * any length outside 0..MAX_LENGTH before allocating, then parses from the buffered bytes.
 */
package com.telvitec.rube.coop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Parcel for sending the address, name and ID to the other tablet in the beginning of the session
 */

public class Handshake {
    /**
     * The defaults are this device's values from CoopManager at the time of creation.
     */
    public String address = CoopManager.deviceAddress, deviceName = CoopManager.deviceName;
    public int id = 0;

    // Two modified UTF-8 strings (2 byte length + up to 65535 bytes each) and one char
    private static final int MAX_LENGTH = 2 * (2 + 0xFFFF) + 2;

    public void read(DataInputStream input) throws IOException {
        int len = input.readInt();
        if(len < 0 || len > MAX_LENGTH) {
            throw new IOException("Invalid handshake length: " + len);
        }
        byte[] buf = new byte[len];
        input.readFully(buf);
        // Parsing from the buffer means a short field throws EOFException instead of reading into
        // later stream data.
        input = new DataInputStream(new ByteArrayInputStream(buf));
        address = input.readUTF();
        deviceName = input.readUTF();
        // readChar yields 0 to 65535, matching writeChar, which writes the low 16 bits of id.
        id = input.readChar();
    }

    public void write(DataOutputStream output) throws IOException {
        ByteArrayOutputStream temp = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(temp);
        dos.writeUTF(address);
        dos.writeUTF(deviceName);
        dos.writeChar(id);
        byte[] buf = temp.toByteArray();
        // For example, address "ab", name "cd" and id 3 take 4 + 4 + 2 = 10 bytes, sent as int 10
        // and then those bytes.
        output.writeInt(buf.length);
        output.write(buf);
        output.flush();
    }
}
