package com.zallalin.yuliao.codec;

import java.io.IOException;

/**
 * Exception thrown when end of stream is immediately found, thus there are no more data
 */
public class EndOfStreamException
    extends IOException
{
    /**
     * ChunkCodec.decode catches this type to end its loop. It must stay an IOException so
     * writeBlock can throw it.
     */
    static final long serialVersionUID = -5889118049525891904L;
    
}
