/*
 * Plugs Base64 into ChunkCodec: the base class is told the block size is 4 and the block count is
 * 72, and each writeBlock call decodes exactly one block from the pushback stream. Running out of
 * input before a block starts is signalled with EndOfStreamException, which is distinct from the
 * CodecException used for malformed data.
 */
package com.zallalin.yuliao.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Base64 decoder: each block of 4 characters gives up to 3 bytes, '=' pads the last block,
 * line breaks are skipped
 */
public class DefaultChunkCodec extends ChunkCodec
{
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    @Override
    protected int getBlockCount()
    {
        return 72;
    }

    @Override
    protected int getBlockSize()
    {
        return 4;
    }

    @Override
    protected void writeBlock(PushbackInputStream in, OutputStream out, int blockSize) throws IOException
    {
        final char[] chars = new char[blockSize];
        int count = 0;
        // Carriage returns and line feeds are dropped and do not count toward the block's
        // characters.
        while (count < blockSize)
        {
            final int next = in.read();
            if (next == -1)
            {
                if (count == 0)
                {
                    throw new EndOfStreamException();
                }
                throw new CodecException("Base64: incomplete block");
            }
            if (next != '\r' && next != '\n')
            {
                chars[count++] = (char) next;
            }
        }

        int length = blockSize;
        // Example: "TWE=" keeps 3 characters, while "T===" keeps 1 and is rejected below.
        while (length > 0 && chars[length - 1] == '=')
        {
            length--;
        }
        if (length < 2)
        {
            throw new CodecException("Base64: not enough characters in a block");
        }

        int bits = 0;
        for (int i = 0; i < length; i++)
        {
            final int value = ALPHABET.indexOf(chars[i]);
            if (value < 0)
            {
                throw new CodecException("Base64: illegal character " + chars[i]);
            }
            // Each character adds 6 bits; for "TWE" the values 19, 22 and 4 give 79236.
            bits = (bits << 6) | value;
        }
        // Left-aligns the bits into 24 as if the padded characters were zero: 79236 << 6 =
        // 5071104.
        bits <<= 6 * (4 - length);
        // length characters carry length − 1 whole bytes: 5071104 yields 77 and 97, which is "Ma".
        for (int i = 0; i < length - 1; i++)
        {
            out.write((bits >> (16 - 8 * i)) & 0xff);
        }
    }
}
