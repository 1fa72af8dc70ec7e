package lib.codec.binary.text;

/**
 * Turns a collation key into text for SQL GLOB searches. Each byte becomes two letters, the high
 * half from 'a'..'p' and the low half from 'A'..'P', so no GLOB special character appears and a
 * match can only start on a byte boundary.
 */
public final class KeyEncoder {

    private KeyEncoder() {
    }

    /**
     * With trimTerminator, trailing zero bytes (the key terminator) are left out, so the key of a
     * part of a name is found inside the key of the whole name.
     */
    public static String encode(byte[] key, boolean trimTerminator) {
        int length = key.length;
        if (trimTerminator) {
            while (length > 0 && key[length - 1] == 0)
                length--;
        }
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            sb.append((char) ('a' + ((key[i] >> 4) & 0xF)));
            sb.append((char) ('A' + (key[i] & 0xF)));
        }
        return sb.toString();
    }
}
