/*
 * FileInputStream that undoes the XorCipher pattern on the fly, so callers get plain bytes as they
 * read. The key comes from the file's name alone, and the cipher's position counts bytes returned
 * so far. All three read methods advance that same counter, so single-byte and array reads can be
 * mixed, but position assumes every byte since the start went through one of them.
 */
package app.storage.cipher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CipherInputStream extends FileInputStream {
    public XorCipher cipher;

    public CipherInputStream(File file) throws FileNotFoundException {
        super(file);
        // The cipher needs the total length to know where the trailing 128-byte region starts.
        int len = (int) file.length();
        int[] keys = XorCipher.keyFromFile(file);
        cipher = new XorCipher(keys, len);
    }

    @Override
    public int read() throws IOException {
        XorCipher c = this.cipher;
        int i = super.read();
        if (i == -1) return i;

        // Same four regions as XorCipher.decrypt, one byte at a time: head, tail, plain gap, then
        // a 4-byte xor block whose end moves limit on to the next block.
        if (c.position < 128) {
            i = ((i ^ c.key[c.position & 0x03]) & 0xFF);
            ++c.position;
        } else if (c.position >= c.length - 128) {
            i = ((i ^ c.key[(c.position - (c.length - 128)) & 0x03]) & 0xFF);
            ++c.position;
        } else if (c.position < c.limit) {
            ++c.position;
        } else {
            i = ((i ^ c.key[c.position - c.limit]) & 0xFF);
            ++c.position;

            if (c.position >= c.limit + 4) {
                int previousStep = c.step;
                c.step += c.blockCount;
                c.blockCount = previousStep;
                c.limit += c.step * 4;
            }
        }

        return i;
    }

    @Override
    public int read(byte b[]) throws IOException {
        int result = super.read(b, 0, b.length);
        // At end of stream result is -1, which makes decrypt's loop run zero times, so the buffer
        // and position stay untouched.
        cipher.decrypt(b, 0, result);
        return result;
    }

    @Override
    public int read(byte b[], int offset, int length) throws IOException {
        int result = super.read(b, offset, length);
        cipher.decrypt(b, offset, result);
        return result;
    }
}
