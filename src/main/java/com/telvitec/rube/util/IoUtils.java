/*
 * Stream, socket and file helpers. handshake answers a WebSocket upgrade request, after which
 * writeTextFrame and writeBinaryFrame each send a single unmasked final frame. writeBitmap and
 * readBitmap share a length-prefixed PNG format. copy closes both streams it receives, so callers
 * must not reuse them afterwards.
 */
package com.telvitec.rube.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.telvitec.rube.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class IoUtils {

	public static void writeTextFrame(OutputStream output, String text) {
		// getBytes uses the platform default charset, and 0x81 sets the final-frame bit and the
		// text opcode.
		writeFrame(output, text.getBytes(), (byte) 0x81);
	}

	public static void writeBinaryFrame(OutputStream output, byte[] data) {
		writeFrame(output, data, (byte) 0x82);
	}

	/**
	 * Length encoding follows WebSocket rules: up to 125 fits in the second byte, up to 65535 uses
	 * marker 126 plus a 16-bit big-endian length, and larger uses 127 plus 64 bits. For example,
	 * 300 bytes gives 126, 0x01, 0x2C and a 4-byte header.
	 */
	private static void writeFrame(OutputStream output, byte[] data, byte firstByte) {
		byte[] header = new byte[10];
		int headLength;
		header[0] = firstByte;

		if (data.length <= 125) {
			header[1] = (byte) data.length;
			headLength = 2;
		} else if (data.length >= 126 && data.length <= 65535) {
			header[1] = 126;
			header[2] = (byte) ((data.length >> 8) & 0xFF);
			header[3] = (byte) (data.length & 0xFF);
			headLength = 4;
		} else {
			header[1] = 127;
			header[2] = (byte) ((data.length / 72057594037927936L) & 0xFF);
			header[3] = (byte) ((data.length / 281474976710656L) & 0xFF);
			header[4] = (byte) ((data.length / 1099511627776L) & 0xFF);
			header[5] = (byte) ((data.length / 4294967296L) & 0xFF);
			header[6] = (byte) ((data.length / 16777216) & 0xFF);
			header[7] = (byte) ((data.length / 65536) & 0xFF);
			header[8] = (byte) ((data.length / 256) & 0xFF);
			header[9] = (byte) (data.length & 0xFF);
			headLength = 10;
		}
		try {
			output.write(header, 0, headLength);
			output.write(data);
			output.flush();
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	public static void handshake(Socket socket, BufferedReader input)
			throws IOException, NoSuchAlgorithmException {
		OutputStream output = socket.getOutputStream();
		Map<String, String> headers = new HashMap<>();
		String line;

		// Reads header lines until a blank line or end of stream; the request line has no colon
		// and is skipped. Keys are lower-cased so lookup ignores case, and the split limit of 2
		// keeps colons inside values such as a host with a port.
		while ((line = input.readLine()) != null && !line.isEmpty()) {
			String[] keyValuePair = line.split(":", 2);
			if (keyValuePair.length == 2) {
				String key = keyValuePair[0].toLowerCase(Locale.ENGLISH).trim();
				headers.put(key, keyValuePair[1].trim());
			}
		}
		StringBuilder response = new StringBuilder();
		response.append("HTTP/1.1 101 Switching Protocols").append("\r\n");
		response.append("Upgrade: websocket").append("\r\n");
		response.append("Connection: Upgrade").append("\r\n");
		response.append("WebSocket-Origin: ").append(headers.get("origin"))
				.append("\r\n");
		response.append("WebSocket-Location: ws://").append(headers.get("host"))
				.append("/socket").append("\r\n");
		// The accept value is the Base64 of the SHA-1 of the client's key joined with the fixed
		// GUID the WebSocket protocol defines; the client checks it to confirm the upgrade.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		String magicKey = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
		response.append("Sec-WebSocket-Accept: ")
				.append(Base64.encodeToString(md.digest((headers.get("sec-websocket-key") + magicKey).getBytes()), Base64.NO_WRAP))
				.append("\r\n\r\n");
		output.write(response.toString().getBytes());
		output.flush();
	}

	public static int getDefaultCacheSize() {
		// This is an eighth of the heap limit in KB: a 256 MB limit gives 262144 / 8 = 32768 KB.
		return (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
	}

	public static long copy(InputStream in, OutputStream out)
			throws IOException {
		return copyAndClose(in, out, true);
	}

	/**
	 * Both streams are closed in finally even when a read or write fails. closeOutput=false leaves
	 * out open, and copy always passes true.
	 */
	public static long copyAndClose(InputStream in, OutputStream out, boolean closeOutput)
			throws IOException {
		try {
			byte[] bytes = new byte[4096];
			long totalBytesCopied = 0;
			int numBytes;

			while ((numBytes = in.read(bytes)) != -1) {
				out.write(bytes, 0, numBytes);
				totalBytesCopied += numBytes;
			}
			return totalBytesCopied;
		} finally {
			if (closeOutput) {
				closeQuietly(out);
			}
			closeQuietly(in);
		}
	}

	public static Bitmap readBitmap(DataInputStream in) throws IOException {
		// The length is a 4-byte big-endian int, as written by writeInt in writeBitmap.
		int length = in.readInt();
		if (length < 0) {
			throw new IOException("Invalid image length: " + length);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buffer = new byte[4096];
		int remaining = length;
		// read may return fewer bytes than asked, so the loop runs until exactly length bytes are
		// in; a stream that ends early throws EOFException.
		while (remaining > 0) {
			int numBytes = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (numBytes == -1) {
				throw new EOFException();
			}
			bytes.write(buffer, 0, numBytes);
			remaining -= numBytes;
		}
		byte[] image = bytes.toByteArray();
		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	/**
	 * Returns null if reading fails; copy closes the stream either way.
	 */
	public static String readString(InputStream stream) {
		String content = null;

		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copy(stream, bytes);
			content = bytes.toString("UTF-8");
		} catch (IOException e) {
			Logger.logError(e);
		}
		return content;
	}

	public static void writeBitmap(Bitmap bitmap, DataOutputStream out)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		byte[] image = bytes.toByteArray();

		out.writeInt(image.length);
		out.write(image);
	}

	/**
	 * Returns false only when close throws; null counts as success.
	 */
	public static boolean closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Logger.logError(e);
				return false;
			}
		}
		return true;
	}

	public static void closeAll(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			closeQuietly(closeable);
		}
	}

	public static boolean closeServerSocket(ServerSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Logger.logError(e);
				return false;
			}
		}
		return true;
	}

	public static boolean closeSocket(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Logger.logError(e);
				return false;
			}
		}
		return true;
	}

	public static void deleteRecursively(File file) {
		// Children are deleted first so each directory is empty by the time its own delete runs;
		// delete results are not checked.
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				deleteRecursively(f);
			}
		}
		file.delete();
	}

	public static boolean writeToFile(File file, InputStream in) {
		FileOutputStream out = null;
		boolean success = false;
		try {
			out = new FileOutputStream(file);
			// An empty input counts as failure even though the file has been created; copy also
			// closes both in and out.
			if (copy(in, out) > 0) {
				success = true;
			}
		} catch (IOException e) {
			Logger.logError(e);
		} finally {
			closeQuietly(out);
		}
		return success;
	}

	public static void deleteAsync(final File file) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				deleteRecursively(file);
				return null;
			}
		}.execute();
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copy(in, baos);
		return baos.toByteArray();
	}

}
