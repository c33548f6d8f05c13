/*
 * Static helpers over raw message arrays; offsets and lengths are in bytes and are not
 * range-checked.
 */
package tool;

import java.util.Arrays;

/**
 * Reads and writes little-endian numbers in the agent's byte messages.
 */
public class Tool
{
    public static int getInt(byte[] b, int offset, int length)
    {
        // Truncates to the low 32 bits, so a length above 4 loses the high bytes.
        return (int)getLong(b, offset, length);
    }

    public static long getLong(byte[] b, int offset, int length)
    {
        long value = 0;
        // Walks from the last byte down, so b[offset] ends up least significant: bytes 34 12 give
        // 0x1234.
        for (int i = length - 1; i >= 0; i--)
            value = (value << 8) | (b[offset + i] & 0xff);
        return value;
    }

    public static void setValue(byte[] b, long value, int offset, int length)
    {
        // Writes the low byte first and drops bits beyond 8*length: 0xFDFA0000L over 4 bytes gives
        // 00 00 FA FD.
        for (int i = 0; i < length; i++)
            b[offset + i] = (byte)(value >> (8 * i));
    }

    public static byte[] getByte(byte[] b, int offset, int length)
    {
        return Arrays.copyOfRange(b, offset, offset + length);
    }
}
