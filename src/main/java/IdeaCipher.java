// IDEA block cipher (64-bit blocks, 128-bit key, 8 rounds), used to
// decrypt hex-encoded strings.
public final class IdeaCipher {

    private byte[] d_Key; // key bytes staged by setKey()

    // Stage a 16-byte key from the caller (truncating or padding the
    // string with '0'), returning the resulting byte[].
    public final byte[] setKey(String ideaKey) {
        int  len;

        // Short keys are padded with the character '0', not with zero bytes. Longer keys are cut
        // to 16 characters.
        if ((len = ideaKey.length()) < 16) {
            for (int i = 0; i < 16 - len; i++) {
                 ideaKey = ideaKey.concat("0");
            }
        } else {
            ideaKey = ideaKey.substring(0, 16);
        }

        // The byte count follows the platform default encoding, so only ASCII keys are sure to
        // give exactly 16 bytes.
        this.d_Key = ideaKey.getBytes();
        return this.d_Key;
    }

    // decrypt() -- hex-decode `s`, run the cipher with the staged key and
    // return the result as a string without its last 6 characters; returns
    // "" on any error.
    public final String decrypt(String s) {
        String result = "";
        try {
            // Any exception yields "", including an unset key, an odd hex length or a bad hex
            // digit.
            String plain = new String(processBlock(this.d_Key, fromHex(s.getBytes()), false));
            return plain.substring(0, plain.length() - 6);
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    // encrypt() -- run `s`, padded to whole blocks, through the cipher
    // with the staged key and return the result hex-encoded.
    public final String encrypt(String s) {
        byte[] padded = blockPad(s.getBytes(), 8);
        StringBuffer hex = new StringBuffer();
        for (int blk = 0; blk < padded.length; blk += 8) {
            byte[] dataBlock = new byte[8];
            System.arraycopy(padded, blk, dataBlock, 0, 8);
            byte[] outBlock = cipherInit(this.d_Key, dataBlock, true);
            for (int i = 0; i < 8; i++) {
                // OR-ing with 0x100 and dropping the first digit keeps the leading zero. Example:
                // 0x0a becomes "10a", then "0a".
                hex.append(Integer.toHexString(0x100 | (outBlock[i] & 0xff)).substring(1));
            }
        }
        return hex.toString();
    }

    // Read 2 bytes from `b` as big-endian uint16.
    private static int com_bytesToWord(byte[] b, int offset) {
        // The mask removes the sign extension of a negative byte.
        int result = (b[offset] << 8) & '\uff00';
        result |= b[offset + 1] & 255;
        return result;
    }

    // Write a 16-bit word in big-endian order.
    private static void com_wordToBytes(int i, byte[] b, int offset) {
        b[offset] = (byte)(i >>> 8);
        b[offset + 1] = (byte)i;
    }

    // Multiplication modulo (2^16 + 1). `a` and `b` are uint16; 0 stands
    // for 65536 (the IDEA convention).
    private static int com_mul(int a, int b) {
        int result;
        if (a == 0) {
            // 0 stands for 65536, which is -1 mod 65537, so the product is 65537 - b. When both
            // are 0, the mask turns 65537 into 1.
            result = 65537 - b;
        } else if (b == 0) {
            result = 65537 - a;
        } else {
            int product = a * b;
            int low = product & 0xffff;
            int high = product >>> 16;
            // Since 2^16 is -1 mod 65537, high * 2^16 + low reduces to low - high. When that is
            // negative, adding 1 under the final mask equals adding 65537. Example: 0x8000 * 4 =
            // 0x20000 gives 0 - 2 + 1, which masks to 65535.
            result = low - high + (low < high ? 1 : 0);
        }

        return result & 65535;
    }

    // Expand the 128-bit key into 52 16-bit subkeys by repeated 25-bit
    // rotation. Keys shorter than 16 bytes are right-aligned in 16 bytes.
    private static int[] expandKey1(byte[] key) {
        int[] z = new int[52];
        if (key.length < 16) {
            byte[] longKey = new byte[16];
            System.arraycopy(key, 0, longKey, longKey.length - key.length, key.length);
            key = longKey;
        }

        int i;
        for (i = 0; i < 8; ++i) {
            z[i] = com_bytesToWord(key, i << 1);
        }

        // Each group of 8 subkeys is the previous 128 bits rotated left by 25. The three branches
        // pick the two source words across the group boundary.
        for (i = 8; i < 52; ++i) {
            if ((i & 7) < 6) {
                z[i] = ((z[i - 7] & 127) << 9 | z[i - 6] >> 7) & '\uffff';
            } else if ((i & 7) == 6) {
                z[i] = ((z[i - 7] & 127) << 9 | z[i - 14] >> 7) & '\uffff';
            } else {
                z[i] = ((z[i - 15] & 127) << 9 | z[i - 14] >> 7) & '\uffff';
            }
        }

        return z;
    }

    // Multiplicative inverse mod (2^16 + 1). Used to derive the
    // decryption subkey schedule from the encryption subkeys.
    private static int mulInv(int x) {
        // 0 (standing for 65536, i.e. -1) and 1 are their own inverses. Example: mulInv(2) returns
        // 32769, since 2 * 32769 = 65538, which is 1 mod 65537.
        if (x < 2) {
            return x;
        }
        int t0 = 1;
        int t1 = 65537 / x;
        int y = 65537 % x;
        while (y != 1) {
            int q = x / y;
            x %= y;
            t0 = t0 + t1 * q & '\uffff';
            if (x == 1) {
                return t0;
            }
            q = y / x;
            y %= x;
            t1 = t1 + t0 * q & '\uffff';
        }

        return 1 - t1 & '\uffff';
    }

    // Pad `in` to the next multiple of `blockSize` (a full extra block if
    // `in` is already aligned); every pad byte holds the pad length.
    private static byte[] blockPad(byte[] in, int blockSize) {
        int length = in.length;
        // Example: 13 bytes get 3 pad bytes of value 3, while 16 bytes get 8 pad bytes of value 8.
        int padLen = blockSize - length % blockSize;
        int total;
        byte[] out = new byte[total = length + padLen];
        System.arraycopy(in, 0, out, 0, length);

        for (int i = length; i < total; ++i) {
            out[i] = (byte) padLen;
        }
        return out;
    }

    // Run every 8-byte block of the padded data through the cipher with
    // the decryption subkeys; the `enc` flag is not consulted.
    private byte[] processBlock(byte[] keyIn, byte[] data, boolean enc) {
        // A 16-byte key gains a whole extra pad block here. Only its first 16 bytes are copied
        // below.
        byte[] key = blockPad(keyIn, 16);
        byte[] padded = blockPad(data, 8);
        int length = padded.length;
        int blocks = length / 8;
        byte[] out = new byte[length];

        for (int blk = 0; blk < blocks; ++blk) {
            byte[] keyBlock = new byte[16];
            byte[] dataBlock = new byte[8];
            System.arraycopy(key, 0, keyBlock, 0, 16);
            System.arraycopy(padded, blk << 3, dataBlock, 0, 8);
            byte[] outBlock = cipherInit(keyBlock, dataBlock, false);
            System.arraycopy(outBlock, 0, out, blk << 3, 8);
        }

        return out;
    }

    // Decode a hex-encoded byte[] back into raw bytes.
    private static byte[] fromHex(byte[] hex) {
        if (hex.length % 2 != 0) {
            throw new IllegalArgumentException("Length Not Double Num");
        } else {
            byte[] out = new byte[hex.length / 2];

            for (int i = 0; i < hex.length; i += 2) {
                String pair = new String(hex, i, 2);
                // Pairs above 7f wrap to negative byte values that hold the same bit pattern.
                out[i / 2] = (byte)Integer.parseInt(pair, 16);
            }

            return out;
        }
    }

    // Build the subkeys for one block (inverted into the decryption
    // schedule unless `encrypt` is set) and run the block through the
    // cipher.
    private static byte[] cipherInit(byte[] key, byte[] input, boolean encrypt) {
        int[] subKeys;
        if (!encrypt) {
            int[] encKey = expandKey1(key);
            int decKeyOff = 52;
            int encKeyOff = 0;
            int[] decKey = new int[52];

            // The schedule is filled backwards from index 51, so the inverse of the output step
            // comes first.
            int k1 = mulInv(encKey[encKeyOff++]);
            int k2 = 0 - encKey[encKeyOff++] & '\uffff';
            int k3 = 0 - encKey[encKeyOff++] & '\uffff';
            int k4 = mulInv(encKey[encKeyOff++]);
            decKey[--decKeyOff] = k4;
            decKey[--decKeyOff] = k3;
            decKey[--decKeyOff] = k2;
            decKey[--decKeyOff] = k1;

            for (int round = 1; round < 8; round++) {
                k1 = encKey[encKeyOff++];
                k2 = encKey[encKeyOff++];
                decKey[--decKeyOff] = k2;
                decKey[--decKeyOff] = k1;
                k1 = mulInv(encKey[encKeyOff++]);
                k2 = 0 - encKey[encKeyOff++] & '\uffff';
                k3 = 0 - encKey[encKeyOff++] & '\uffff';
                k4 = mulInv(encKey[encKeyOff++]);
                // the two additive subkeys swap places in the inner rounds
                decKey[--decKeyOff] = k4;
                decKey[--decKeyOff] = k2;
                decKey[--decKeyOff] = k3;
                decKey[--decKeyOff] = k1;
            }

            k1 = encKey[encKeyOff++];
            k2 = encKey[encKeyOff++];
            decKey[--decKeyOff] = k2;
            decKey[--decKeyOff] = k1;
            k1 = mulInv(encKey[encKeyOff++]);
            k2 = 0 - encKey[encKeyOff++] & '\uffff';
            k3 = 0 - encKey[encKeyOff++] & '\uffff';
            // Index 51 is the last subkey, so there is no further increment.
            k4 = mulInv(encKey[encKeyOff]);
            decKey[--decKeyOff] = k4;
            decKey[--decKeyOff] = k3;
            decKey[--decKeyOff] = k2;
            decKey[--decKeyOff] = k1;
            subKeys = decKey;
        } else {
            subKeys = expandKey1(key);
        }

        byte[] out = new byte[8];
        ideaFunc(subKeys, input, out);
        return out;
    }

    // The 8-round IDEA core. Four 16-bit input words go through 8 full
    // rounds and a half-round output transformation.
    private static void ideaFunc(int[] subKeys, byte[] in, byte[] out) {
        int keyOff = 0;
        int x1 = com_bytesToWord(in, 0);
        int x2 = com_bytesToWord(in, 2);
        int x3 = com_bytesToWord(in, 4);
        int x4 = com_bytesToWord(in, 6);

        // Each round uses 6 subkeys: 8 rounds take 48 and the output step takes 4, making 52 in
        // all.
        for (int round = 0; round < 8; round++) {
            int a = com_mul(x1, subKeys[keyOff++]);
            int b = x2 + subKeys[keyOff++] & '\uffff';
            int c = x3 + subKeys[keyOff++] & '\uffff';
            int d = com_mul(x4, subKeys[keyOff++]);
            int t0 = com_mul(c ^ a, subKeys[keyOff++]);
            int t1 = com_mul((b ^ d) + t0 & '\uffff', subKeys[keyOff++]);
            int t2 = t0 + t1 & '\uffff';
            x1 = a ^ t1;
            x4 = d ^ t2;
            // The middle words leave each round swapped. The output step reads x3 before x2 to
            // undo the last swap.
            x2 = t1 ^ c;
            x3 = t2 ^ b;
        }

        com_wordToBytes(com_mul(x1, subKeys[keyOff++]), out, 0);
        // These sums are not masked, but com_wordToBytes writes only the low 16 bits.
        com_wordToBytes(x3 + subKeys[keyOff++], out, 2);
        com_wordToBytes(x2 + subKeys[keyOff++], out, 4);
        com_wordToBytes(com_mul(x4, subKeys[keyOff]), out, 6);
    }
}
