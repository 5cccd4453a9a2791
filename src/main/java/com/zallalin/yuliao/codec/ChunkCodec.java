/*
 * Base for stream decoders that feed input to subclasses line by line in block-sized pieces.
 * decode wraps the input in a pushback stream, calls the start hook, then repeatedly takes a line
 * length and hands that line to writeBlock in pieces, calling the block-end hook after each line.
 * The loop stops only when a hook throws EndOfStreamException, which runs onStreamEnd; any other
 * IOException leaves decode. decodeString runs the same path over a string and returns the
 * collected output.
 */
package com.zallalin.yuliao.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public abstract class ChunkCodec {

    protected void onStreamStart(PushbackInputStream in,OutputStream out)
    {
        
    }
    
    protected void onStreamEnd(PushbackInputStream in,OutputStream out)
    {
        
    }
    
    /**
     * Returns the fixed per-line count from getBlockCount unless a subclass reads the length from
     * the stream itself.
     */
    protected int readBlockCount(PushbackInputStream in,OutputStream out)
    {
        return getBlockCount();
    }
    
    /**
     * Hook called after each block; does nothing by default
     * 
     * @param in
     * @param out
     */
    protected void onBlockEnd(PushbackInputStream in,OutputStream out)
    {
        
    }
    
    /**
     * Throws EndOfStreamException by default, which ends decoding
     */
    protected void writeBlock(PushbackInputStream in,OutputStream out,int blockSize) throws IOException
    {
        throw new EndOfStreamException();
    }
    
    /**
     * Reads up to length bytes into buffer at offset
     * 
     * @param in
     * @param buffer
     * @param offset
     * @param length
     * @return the number of bytes read, or -1 if the stream was already at its end
     * @throws IOException
     */
    protected int readBlock(InputStream in, byte[] buffer, int offset, int length)
            throws IOException
    {
        // r stays -1 so that reaching end of stream before any byte reports -1, while a partial
        // read reports its count: asking for 4 with 2 bytes left returns 2.
        int r = -1;
        int currentOffset = 0;
        
        while (currentOffset < length)
        {
            final int nextByte = in.read();
            switch (nextByte)
            {
                case -1:
                    if (currentOffset != 0)
                    {
                        r = currentOffset;
                    }
                    return r;
                default:
                    buffer[currentOffset + offset] = (byte) nextByte;
                    currentOffset++;
            }
        }
        return length;
    }
    
    /**
     * Decodes the whole input stream into the output stream
     * 
     * @param in
     * @param out
     */
    public void decode(InputStream in,OutputStream out) throws IOException
    {
        PushbackInputStream pin = new PushbackInputStream(in);
        onStreamStart(pin,out);
        while(true) {
            try
            {
                int position = 0;
                int lineLength = readBlockCount(pin,out);

                // Writes full blocks while a whole block still leaves bytes in the line: with
                // block size 3 and line length 8 this writes 3 and 3, then the else branch writes
                // the last 2. A length of exactly 6 takes the equal branch for its second block,
                // and a length of 0 reaches writeBlock with size 0.
                while (position + getBlockSize() < lineLength)
                {
                    writeBlock(pin,out,getBlockSize());
                    position += getBlockSize();
                    
                }
                if(position + getBlockSize() == lineLength)
                {
                    writeBlock(pin,out,getBlockSize());
                    position += getBlockSize();
                }
                else
                {
                    writeBlock(pin,out,lineLength-position);
                    position += lineLength-position;
                }

                onBlockEnd(pin,out);
            }
            catch(EndOfStreamException ex)
            {
                onStreamEnd(pin,out);
                break;
            }
        }
    }
    
    public byte[] decodeString(String string) throws IOException
    {
        final byte[] array = new byte[string.length()];

        // Copies the low eight bits of each char, so one char becomes one byte and any char above
        // 255 loses its high bits.
        string.getBytes(0, string.length(), array, 0);
        ByteArrayInputStream bis = new ByteArrayInputStream(array);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        this.decode(bis,bos);
        return bos.toByteArray();
    }

    protected abstract int getBlockCount();

    protected abstract int getBlockSize();

}
