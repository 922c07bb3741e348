/*
 * Nano-protobuf message classes that parse a three-level tree. A Page holds Frames and an int
 * list, a Frame holds Strokes, and a Stroke holds two float arrays, flags, a weight and nested
 * child Strokes. Each class only reads: clear resets it to defaults, and mergeFrom reads
 * wire-format tags until tag 0 or until an unknown field ends parsing. Tags follow the protobuf
 * rule tag = (field number << 3) | wire type. Merging appends to repeated fields and overwrites
 * scalar ones, so calling mergeFrom twice concatenates the lists.
 */
package com.telvitec.rube;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.InternalNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

public interface Messages {
    /**
     * Top-level message. Field 1 is repeated Frame items, and field 2 is repeated int32 indices,
     * accepted in both unpacked and packed form.
     */
    final class Page extends MessageNano {
        public int[] indices;
        public Frame[] items;

        public Page() {
            clear();
        }

        /**
         * Arrays are reset to zero-length instances rather than null, so the append code can
         * always read their length. A cachedSize of -1 tells MessageNano that the serialized size
         * must be recomputed.
         */
        public Page clear() {
            this.items = Frame.emptyArray();
            this.indices = WireFormatNano.EMPTY_INT_ARRAY;
            this.cachedSize = -1;
            return this;
        }

        /**
         * Reads until tag 0, which ends the message. Any tag not listed goes to parseUnknownField, and
         * parsing stops early when that returns false.
         */
        @Override
        public Page mergeFrom(CodedInputByteBufferNano inputStream) throws java.io.IOException {
            int tag;

            do {
                tag = inputStream.readTag();

                switch (tag) {
                    case 0x00:
                        return this;
                    // Field 1, wire type 2, is an embedded Frame. getRepeatedFieldArrayLength
                    // counts how many identical tags follow back to back, this one included, and
                    // rewinds. That lets the whole run be read in one batch.
                    case 0x0a:
                        int expectedFramesCount;

                        expectedFramesCount = WireFormatNano.getRepeatedFieldArrayLength(inputStream, 0x0a);

                        {
                            int i;
                            Frame[] copy;

                            if (this.items == null) {
                                i = 0;
                            } else {
                                i = this.items.length;
                            }

                            // The new array keeps the earlier items and appends the batch. For
                            // example, 2 existing frames and a run of 3 give length 5, filled at
                            // indices 2 to 4.
                            copy = new Frame[i + expectedFramesCount];
                            if (i != 0) {
                                System.arraycopy(this.items, 0, copy, 0, i);
                            }

                            // The repeated tag is consumed with readTag between elements. The last
                            // element is read without it, so the next readTag in the do-loop sees
                            // the following field.
                            for (; i < copy.length - 1; i += 1) {
                                copy[i] = new Frame();
                                inputStream.readMessage(copy[i]);
                                inputStream.readTag();
                            }

                            copy[i] = new Frame();
                            inputStream.readMessage(copy[i]);

                            this.items = copy;
                            break;
                        }
                    // Field 2 as one unpacked varint per tag, batched and appended like items.
                    case 0x10:
                        int length;

                        length = WireFormatNano.getRepeatedFieldArrayLength(inputStream, 16);

                        {
                            int i;
                            int[] copy;

                            if (this.indices == null) {
                                i = 0;
                            } else {
                                i = this.indices.length;
                            }

                            copy = new int[i + length];
                            if (i != 0) {
                                System.arraycopy(this.indices, 0, copy, 0, i);
                            }

                            for (; i < copy.length - 1; i += 1) {
                                copy[i] = inputStream.readInt32();
                                inputStream.readTag();
                            }

                            copy[i] = inputStream.readInt32();
                            this.indices = copy;
                            break;
                        }
                    // Field 2 in packed form: one byte-length prefix, then varints back to back.
                    // Varints vary in width, so the byte length alone does not give the count.
                    // pushLimit keeps reads inside this field, and popLimit restores the outer
                    // limit afterwards.
                    case 0x12:

                        {
                            int byteLength;
                            int limit;
                            int count;
                            int index;
                            int[] copy;

                            byteLength = inputStream.readRawVarint32();
                            limit = inputStream.pushLimit(byteLength);
                            // The start offset is saved for rewindToPosition. The variable is then
                            // reused as the write index, starting at the old array length.
                            index = inputStream.getPosition();
                            count = 0;
                            // First pass counts the packed values, then rewinds to read them.
                            while (inputStream.getBytesUntilLimit() > 0) {
                                inputStream.readInt32();
                                count += 1;
                            }

                            inputStream.rewindToPosition(index);
                            if (this.indices == null) {
                                index = 0;
                            } else {
                                index = this.indices.length;
                            }

                            copy = new int[index + count];
                            if (index != 0) {
                                System.arraycopy(this.indices, 0, copy, 0, index);
                            }

                            for (; index < copy.length; index += 1) {
                                copy[index] = inputStream.readInt32();
                            }

                            this.indices = copy;
                            inputStream.popLimit(limit);
                            break;
                        }
                    default:
                        if (!WireFormatNano.parseUnknownField(inputStream, tag)) {
                            return this;
                        }
                }
            } while (true);
        }
    }

    /**
     * Middle message. Field 1 is kind (int32), field 2 is count (uint32), and field 3 is repeated
     * Stroke items.
     */
    final class Frame extends MessageNano {
        /**
         * A zero-length array created lazily and shared by every empty Frame list. volatile, plus
         * the second null check under InternalNano.LAZY_INIT_LOCK, makes every thread see one
         * fully built instance.
         */
        private static volatile Frame[] EMPTY_ARRAY;
        public int kind;
        public int count;
        public Stroke[] items;

        public Frame() {
            clear();
        }

        public static Frame[] emptyArray() {

            if (EMPTY_ARRAY == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (EMPTY_ARRAY == null) {
                        EMPTY_ARRAY = new Frame[0];
                    }
                }
            }
            return EMPTY_ARRAY;
        }

        public Frame clear() {
            this.kind = 0x0;
            this.count = 0x0;
            this.items = Stroke.emptyArray();
            this.cachedSize = -1;
            return this;
        }

        @Override
        public Frame mergeFrom(CodedInputByteBufferNano inputStream) throws java.io.IOException {
            int tag;

            do {
                tag = inputStream.readTag();

                switch (tag) {
                    case 0x00:
                        return this;
                    case 0x08:
                        this.kind = inputStream.readInt32();
                        break;
                    case 0x10:
                        // readUInt32 decodes the varint as unsigned, but it is stored in a Java
                        // int, so values above Integer.MAX_VALUE appear negative.
                        this.count = inputStream.readUInt32();
                        break;
                    // Field 3 holds embedded Strokes, batched and appended exactly as Page reads
                    // its Frames.
                    case 0x1a:
                        int length;

                        length = WireFormatNano.getRepeatedFieldArrayLength(inputStream, 26);

                        {
                            int i;
                            Stroke[] copy;

                            if (this.items == null) {
                                i = 0;
                            } else {
                                i = this.items.length;
                            }

                            copy = new Stroke[i + length];
                            if (i != 0) {
                                System.arraycopy(this.items, 0, copy, 0, i);
                            }

                            for (; i < copy.length - 1; i += 1) {
                                copy[i] = new Stroke();
                                inputStream.readMessage(copy[i]);
                                inputStream.readTag();
                            }

                            copy[i] = new Stroke();
                            inputStream.readMessage(copy[i]);

                            this.items = copy;
                            break;
                        }
                    default:
                        if (!WireFormatNano.parseUnknownField(inputStream, tag)) {
                            return this;
                        }
                }
            } while (true);
        }
    }

    /**
     * A recursive message. Field 1 is closed, fields 2 and 3 are xs and ys (each accepted packed
     * or unpacked), field 4 is child Strokes, field 5 is kind, field 6 is visible and field 7 is
     * weight.
     */
    final class Stroke extends MessageNano {

        private static volatile Stroke[] EMPTY_ARRAY;
        public Stroke[] children;
        public boolean closed;
        public boolean visible;
        public float weight;
        public int kind;

        public float[] xs;
        public float[] ys;

        public Stroke() {
            clear();
        }

        public static Stroke[] emptyArray() {

            if (Stroke.EMPTY_ARRAY == null) {
                synchronized (InternalNano.LAZY_INIT_LOCK) {
                    if (Stroke.EMPTY_ARRAY == null) {
                        Stroke.EMPTY_ARRAY = new Stroke[0];
                    }
                }
            }
            return Stroke.EMPTY_ARRAY;
        }

        /**
         * Booleans reset to false, numbers to zero and arrays to empty instances. children uses
         * Stroke's own shared emptyArray.
         */
        public Stroke clear() {
            this.closed = false;
            this.xs = WireFormatNano.EMPTY_FLOAT_ARRAY;
            this.ys = WireFormatNano.EMPTY_FLOAT_ARRAY;
            this.children = emptyArray();
            this.kind = 0;
            this.visible = false;
            this.weight = 0.0F;
            this.cachedSize = -1;
            return this;
        }

        @Override
        public Stroke mergeFrom(CodedInputByteBufferNano inputStream) throws java.io.IOException {
            int tag;

            do {
                tag = inputStream.readTag();

                switch (tag) {
                    case 0x00:
                        return this;
                    case 0x08:
                        this.closed = inputStream.readBool();
                        break;
                    // Field 2 in packed form. Floats are fixed 4-byte values, so the count is
                    // byteLength / 4 and no counting pass is needed. For example, a 12-byte
                    // payload appends 3 values after any existing xs.
                    case 0x12:
                        int length;

                        length = inputStream.readRawVarint32();

                        {
                            int expectedLimit;

                            expectedLimit = inputStream.pushLimit(length);
                            {
                                int i;
                                float[] copy;

                                if (this.xs == null) {
                                    i = 0x0;
                                } else {
                                    i = this.xs.length;
                                }

                                copy = new float[length / 4 + i];
                                if (i != 0) {
                                    System.arraycopy(this.xs, 0, copy, 0x0, i);
                                }

                                // Reads stop at copy.length, and popLimit then drops the bound set
                                // by pushLimit.
                                for (; i < copy.length; i += 1) {
                                    copy[i] = inputStream.readFloat();
                                }

                                this.xs = copy;
                                inputStream.popLimit(expectedLimit);
                                break;
                            }
                        }
                    // Field 2 unpacked, wire type 5 (fixed32): one float per tag, batched like the
                    // repeated messages.
                    case 0x15:
                        int length2;

                        length2 = WireFormatNano.getRepeatedFieldArrayLength(inputStream, 21);

                        {
                            int i;
                            float[] copy;

                            if (this.xs == null) {
                                i = 0x0;
                            } else {
                                i = this.xs.length;
                            }

                            copy = new float[i + length2];
                            if (i != 0) {
                                System.arraycopy(this.xs, 0, copy, 0x0, i);
                            }

                            for (; i < copy.length - 1; i += 1) {
                                copy[i] = inputStream.readFloat();
                                inputStream.readTag();
                            }

                            copy[i] = inputStream.readFloat();
                            this.xs = copy;
                            break;
                        }
                    // Field 3 is the packed ys, handled the same way as the packed xs.
                    case 0x1a:
                        int byteLength;

                        byteLength = inputStream.readRawVarint32();
                        {
                            int expectedLimit;

                            expectedLimit = inputStream.pushLimit(byteLength);

                            {
                                int i;
                                float[] copy;

                                if (this.ys == null) {
                                    i = 0x0;
                                } else {
                                    i = this.ys.length;
                                }

                                copy = new float[byteLength / 4 + i];
                                if (i != 0) {
                                    System.arraycopy(this.ys, 0, copy, 0x0, i);
                                }

                                for (; i < copy.length; i += 1) {
                                    copy[i] = inputStream.readFloat();
                                }

                                this.ys = copy;
                                inputStream.popLimit(expectedLimit);
                                break;
                            }
                        }
                    // Field 3 unpacked, mirroring the unpacked xs case with tag 0x1d.
                    case 0x1d:
                        int ysCount;

                        ysCount = WireFormatNano.getRepeatedFieldArrayLength(inputStream, 29);

                        {
                            int i;
                            float[] copy;

                            if (this.ys == null) {
                                i = 0x0;
                            } else {
                                i = this.ys.length;
                            }

                            copy = new float[i + ysCount];
                            if (i != 0) {
                                System.arraycopy(this.ys, 0, copy, 0x0, i);
                            }

                            for (; i < copy.length - 1; i += 1) {
                                copy[i] = inputStream.readFloat();
                                inputStream.readTag();
                            }

                            copy[i] = inputStream.readFloat();
                            this.ys = copy;
                            break;
                        }
                    // Field 4 nests Strokes inside a Stroke. readMessage parses each child with
                    // its own mergeFrom, within a limit set to the child's length prefix.
                    case 0x22:
                        int childCount;

                        childCount = WireFormatNano.getRepeatedFieldArrayLength(inputStream, 34);

                        {
                            int i;
                            Stroke[] copy;

                            if (this.children == null) {
                                i = 0x0;
                            } else {
                                i = this.children.length;
                            }

                            copy = new Stroke[i + childCount];
                            if (i != 0) {
                                System.arraycopy(this.children, 0, copy, 0x0, i);
                            }

                            for (; i < copy.length - 1; i += 1) {
                                copy[i] = new Stroke();
                                inputStream.readMessage(copy[i]);
                                inputStream.readTag();
                            }

                            copy[i] = new Stroke();
                            inputStream.readMessage(copy[i]);

                            this.children = copy;
                            break;
                        }
                    case 0x28:
                        this.kind = inputStream.readInt32();
                        break;
                    case 0x30:
                        this.visible = inputStream.readBool();
                        break;
                    // Field 7 uses wire type 5, so weight is read as a fixed 4-byte float rather
                    // than a varint.
                    case 0x3d:
                        this.weight = inputStream.readFloat();
                        break;
                    // Unknown fields are skipped. A false result from parseUnknownField ends
                    // parsing and returns this Stroke as filled so far.
                    default:
                        if (!WireFormatNano.parseUnknownField(inputStream, tag)) {
                            return this;
                        }
                }
            } while (true);
        }
    }
}
