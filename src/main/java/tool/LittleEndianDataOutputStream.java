/*
 * Byte-order writer for the agent's messages; plain writes pass through FilterOutputStream.
 */
package tool;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes shorts and ints in little-endian order, the byte order of the agent's messages.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream
{
    public LittleEndianDataOutputStream(OutputStream out)
    {
        super(out);
    }

    public void writeShort(int v) throws IOException
    {
        // OutputStream.write keeps only the low 8 bits, so 0x1234 goes out as 34 12.
        out.write(v);
        out.write(v >> 8);
    }

    public void writeInt(int v) throws IOException
    {
        // Writes the low half first: 0x11223344 goes out as 44 33 22 11.
        writeShort(v);
        writeShort(v >> 16);
    }
}
