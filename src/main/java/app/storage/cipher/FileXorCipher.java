/*
 * Applies the XorCipher byte pattern to a whole file in place through a RandomAccessFile; since
 * XOR with the same key undoes itself, one pass turns plain into coded bytes and another restores
 * them. Only the head, the tail and the 4-byte blocks are read and rewritten, while the plain gaps
 * are seeked over.
 */
package app.storage.cipher;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileXorCipher extends XorCipher {
    public File file;
    /**
     * Holds the most recent byte written back to the file.
     */
    public int lastByte;

    public FileXorCipher(File file, int[] key) {
        // The length is captured here, so the file must not change size before decryptFile runs.
        super(key, (int) file.length());
        this.file = file;
    }

    public void decryptFile(RandomAccessFile raf) throws IOException {
        // Resets the inherited cipher state so the pass starts from the file's beginning, whatever
        // this object did before.
        limit = 128;
        position = 0;
        blockCount = 0;
        step = 1;
        raf.seek(0);
        while (position < length) {
            if (position < 128) {
                lastByte = (raf.read() ^ key[position & 0x03]) & 0xFF;//encrypt overwriting
                // The read moved the file pointer one byte on, so it seeks back before
                // overwriting; after the write the pointer sits at position + 1, ready for the
                // next read without another seek.
                raf.seek(position);
                raf.write(lastByte);
                ++position;
            } else if (position >= this.length - 128) {
                lastByte = (raf.read() ^ key[(position - (this.length - 128)) & 0x03]) & 0xFF;//encrypt overwriting
                raf.seek(position);
                raf.write(lastByte);
                ++position;
            } else {
                lastByte = (raf.read() ^ key[position - limit]) & 0xFF;//encrypt overwriting
                raf.seek(position);
                raf.write(lastByte);
                ++position;
                if (position >= limit + 4) {
                    int previousStep = step;
                    step += blockCount;
                    blockCount = previousStep;
                    limit += step * 4;
                    // Jumps over the plain gap, and min keeps the tail region from being skipped.
                    // Example with length 290: after the block at 152..155, limit becomes 172 and
                    // position becomes min(172, 162) = 162, where the tail starts.
                    position = Math.min(limit, this.length - 128);
                    raf.seek(position);
                }
            }
        }
    }
}
