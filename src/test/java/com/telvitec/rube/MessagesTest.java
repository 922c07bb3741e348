/*
 * Hand-builds a gzipped Page message from raw protobuf fields, innermost first, then decodes it
 * with the generated Messages classes. The assertions pin which field number maps to which member.
 * They also check that repeated fields are accepted in both packed and unpacked form.
 */
package com.telvitec.rube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.telvitec.rube.util.IoUtils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class MessagesTest {
	interface Writer {
		void write(CodedOutputByteBufferNano out) throws IOException;
	}

	/**
	 * Writes into a 1024-byte buffer and keeps only what was used: writing 3 bytes leaves 1021
	 * free, so 3 bytes are copied.
	 */
	private static byte[] bytes(Writer writer) throws IOException {
		byte[] buffer = new byte[1024];
		CodedOutputByteBufferNano out = CodedOutputByteBufferNano.newInstance(buffer);
		writer.write(out);
		return Arrays.copyOf(buffer, buffer.length - out.spaceLeft());
	}

	/**
	 * Floats written without tags take 4 bytes each, so 7 values give 28 bytes, ready to store as
	 * one length-delimited packed field.
	 */
	private static byte[] packedFloats(float... values) throws IOException {
		return bytes(out -> {
			for (float value : values) {
				out.writeFloatNoTag(value);
			}
		});
	}

	@Test
	public void pageWithNestedStrokesAndBothRepeatedFormsDecodesAsEmojiLoaderReadsIt()
			throws IOException {
		byte[] child = bytes(out -> {
			out.writeBytes(2, packedFloats(0, 5, 5, 2, 40, 5, 1));
			// 0xFFFFCC00 is negative as an int, so it is written as a sign-extended varint and
			// must decode back unchanged.
			out.writeInt32(5, 0xFFFFCC00);
			out.writeBool(6, true);
			out.writeFloat(7, 2.5f);
		});
		byte[] group = bytes(out -> {
			out.writeBool(1, true);
			// Field 3 is written twice in unpacked form here, while the child's field 2 is packed,
			// and both forms must decode into arrays.
			out.writeFloat(3, 1f);
			out.writeFloat(3, 2f);
			out.writeBytes(4, child);
		});
		byte[] frame = bytes(out -> {
			out.writeInt32(1, 0x1F600);
			out.writeBytes(3, group);
			out.writeInt32(9, 77);
		});
		byte[] page = bytes(out -> {
			out.writeBytes(1, frame);
			out.writeBytes(1, frame);
			// Index 1 goes in once as a plain varint and once inside a packed field, so indices
			// decodes as {1, 1}.
			out.writeInt32(2, 1);
			out.writeBytes(2, bytes(p -> p.writeInt32NoTag(1)));
		});
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(page);
		}

		Messages.Page result = new Messages.Page();
		MessageNano.mergeFrom(result, IoUtils.readAll(
				new GZIPInputStream(new ByteArrayInputStream(zipped.toByteArray()))));

		assertArrayEquals(new int[]{1, 1}, result.indices);
		assertEquals(2, result.items.length);
		Messages.Frame decoded = result.items[1];
		assertEquals(0x1F600, decoded.kind);
		Messages.Stroke decodedGroup = decoded.items[0];
		assertTrue(decodedGroup.closed);
		assertArrayEquals(new float[]{1f, 2f}, decodedGroup.ys, 0f);
		Messages.Stroke shape = decodedGroup.children[0];
		assertArrayEquals(new float[]{0, 5, 5, 2, 40, 5, 1}, shape.xs, 0f);
		assertEquals(0xFFFFCC00, shape.kind);
		assertTrue(shape.visible);
		assertEquals(2.5f, shape.weight, 0f);
	}
}
