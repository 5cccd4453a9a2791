/*
 * An IOException subtype that carries only a message, so code catching IOException also catches
 * it.
 */
package com.zallalin.yuliao.codec;

import java.io.IOException;

public class CodecException
    extends IOException
{
    static final long serialVersionUID = -7139121221067081482L;
    
    public CodecException(String message)
    {
        super(message);
        
    }
    
}
