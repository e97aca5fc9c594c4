/*
 * Position-dependent XOR over a file's bytes with a 4-byte key: the first and last 128 bytes are
 * fully XORed, and in between only 4-byte blocks are, separated by plain gaps that widen along a
 * Fibonacci series. The mutable fields carry progress between decrypt calls, so data can be
 * processed in chunks of any size as long as they arrive in order from the start.
 */
package app.storage.cipher;


import java.io.File;

public class XorCipher {
    /**
     * When built from a hash, four values from 0 to 255 taken from its bytes, lowest byte first.
     */
    public int[] key;

    public int limit = 128;//start of the next xor block
    public int position = 0;
    public int blockCount = 0;
    /**
     * step and blockCount are the two latest Fibonacci terms; limit moves by step * 4 after each
     * block, so the gaps are 0, 4, 8, 16, 28 bytes and so on.
     */
    public int step = 1;
    /**
     * Total byte count of the data, used to locate the trailing 128-byte region; it differs from
     * the length parameter of decrypt, which is the chunk size.
     */
    public int length;

    /**
     * Depends only on the name, not the directory, so moving a file keeps its key while renaming
     * it changes it.
     */
    public static int[] keyFromFile(File file) {
        final int firstDigits = file.getName().hashCode();
        return new int[] {firstDigits &   0xFF, firstDigits >>> 8 & 0xFF,
                            firstDigits >>> 16 & 0xFF, firstDigits >>> 24 & 0xFF };
    }

    /**
     * Derives the key from the String's hashCode the same way keyFromFile does for a file name.
     */
    public XorCipher(String firstDigits, int length) {
        this(keyFromHash(firstDigits.hashCode()), length);
    }

    private static int[] keyFromHash(int hash) {
        return new int[] {hash   & 0xFF, hash >>> 8 & 0xFF,
                        hash >>> 16 & 0xFF, hash >>> 24 & 0xFF };
    }

    public XorCipher(int[] key, int length) {
        this.key = key;
        this.length = length;
    }

    /**
     * After each pass of the loop, b[i] is the byte at stream offset position. Skipping a gap
     * moves i and position together, and if the jump lands past length - 128 both are pulled back
     * to the tail start. Example with length 290: at position 156, limit 172 and 10 bytes left,
     * position becomes 166, then it is pulled back to 162 and i moves back by 4.
     */
    public void decrypt(byte[] b, int offset, int length) {
        int limitAfter =  offset + length;
        int i = offset;
        while (i < limitAfter) {
            if (position < 128) {
                b[i] = ((byte)((b[i] ^ key[position & 0x03]) & 0xFF));//encrypt overwriting
                ++position;
            } else if (position >= this.length - 128) {
                b[i] = ((byte)((b[i] ^ key[(position - (this.length - 128)) & 0x03]) & 0xFF));//encrypt overwriting
                ++position;
            } else if (position < limit) {
                // skip the plain bytes up to the next xor block
                if (position + limitAfter - i <= limit) {
                    position += limitAfter - i;
                    i = limitAfter - 1;
                } else {
                    i += limit - position - 1;
                    position = limit;
                }


                if (position > this.length - 128) {
                    i -= position - (this.length - 128);
                    position = this.length - 128;
                }
            } else {
                b[i] = ((byte)((b[i] ^ key[position - limit]) & 0xFF));//encrypt overwriting
                ++position;

                if (position >= limit + 4) {
                    // the gaps between xor blocks grow like a fibonacci sequence
                    int previousStep = step;
                    step += blockCount;
                    blockCount = previousStep;
                    // Limit moves past the 4-byte block just done plus the new gap: starting from
                    // 128, the blocks begin at 128, 132, 140, 152 and 172.
                    limit += step * 4;
                }
            }
            ++i;
        }
    }
}
