/*
 * Encodes bytes block by block into a growable byte buffer and hands the result back through
 * drain. Subclasses implement encodeChunk, which should call ensureBufferSpace and then append at
 * writePos. processAll calls reset, then encodeChunk once over the whole input, then a second time
 * with length -1, and finally drains every written byte into an array of exactly that size.
 * estimateEncodedLength predicts the output size from the block and unit sizes, plus one separator
 * per line chunk.
 */
package elvetia.gamebox;

public abstract class ChunkedCoder {
    protected byte[] buffer;
    protected int writePos;
    protected int lineCount;
    protected final int chunkSize;
    protected int cursor;
    protected boolean eof;
    private int readPos;
    private final int blockSize;
    private final int unitSize;
    private final int separatorSize;

    protected ChunkedCoder(int inputSize, int outputSize, int lineLength, int separatorSize) {
        this.blockSize = inputSize;
        this.unitSize = outputSize;
        if (lineLength > 0 && separatorSize > 0) {
            // Rounds lineLength down to a whole number of output units: lineLength 76 with
            // outputSize 4 stays 76, while 75 becomes 72. A zero chunkSize means no separators are
            // counted.
            this.chunkSize = lineLength / outputSize * outputSize;
        } else {
            this.chunkSize = 0;
        }
        this.separatorSize = separatorSize;
    }


    private void growBuffer() {
        if (this.buffer == null) {
            this.buffer = new byte[defaultBufferSize()];
            this.writePos = 0;
            this.readPos = 0;
        } else {
            // Doubles the capacity and copies every old byte to the same index, so readPos and
            // writePos stay valid.
            byte[] newBuf = new byte[this.buffer.length * 2];
            System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
            this.buffer = newBuf;
        }
    }

    private void reset() {
        this.buffer = null;
        this.writePos = 0;
        this.readPos = 0;
        this.lineCount = 0;
        this.cursor = 0;
        this.eof = false;
    }

    int available() {
        if (this.buffer != null) {
            return this.writePos - this.readPos;
        }
        return 0;
    }


    protected int defaultBufferSize() {
        return 8192;
    }


    protected void ensureBufferSpace(int required) {
        if (this.buffer == null || this.buffer.length < this.writePos + required) {
            growBuffer();
        }
    }

    int drain(byte[] out, int offset, int maxBytes) {
        if (this.buffer != null) {
            int n = Math.min(available(), maxBytes);
            System.arraycopy(this.buffer, this.readPos, out, offset, n);
            this.readPos += n;
            if (this.readPos >= this.writePos) {
                // Drops the buffer once it is fully read, so the next growBuffer allocates a fresh
                // buffer and resets both positions.
                this.buffer = null;
            }
            return n;
        }

        // With no buffer left, -1 is returned only after eof has been set; otherwise 0 means
        // nothing is waiting yet.
        return this.eof ? -1 : 0;
    }


    public byte[] processAll(byte[] in) {
        reset();
        if (in == null || in.length == 0) {
            // Null input returns null, and an empty array is returned as the same array, without
            // encoding.
            return in;
        }
        encodeChunk(in, 0, in.length);
        encodeChunk(in, 0, -1);
        int len = this.writePos - this.readPos;
        byte[] out = new byte[len];
        drain(out, 0, len);
        return out;
    }


    abstract void encodeChunk(byte[] data, int offset, int length);

    protected abstract boolean isAlphabetByte(byte value);

    // true if the input holds a padding byte ('=') or any alphabet byte
    protected boolean hasValidData(byte[] input) {
        if (input == null) {
            return false;
        }
        for (int i = 0; i < input.length; i++) {
            if (61 == input[i] || isAlphabetByte(input[i])) {
                return true;
            }
        }
        return false;
    }


    public long estimateEncodedLength(byte[] in) {
        // Ceiling division counts partial blocks. For example, 10 bytes with blockSize 3 and
        // unitSize 4 give (10+2)/3 = 4 blocks, which is 16 bytes. With chunkSize 76 and
        // separatorSize 2, that adds (16+75)/76 = 1 separator, for 18.
        long estimated = (long) ((in.length + this.blockSize - 1) / this.blockSize) * this.unitSize;
        if (this.chunkSize > 0) {
            estimated += (estimated + this.chunkSize - 1L) / this.chunkSize * this.separatorSize;
        }

        return estimated;
    }
}
