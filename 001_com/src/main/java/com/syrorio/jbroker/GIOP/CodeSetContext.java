/*
 * Service context with id 1 whose data is an encapsulation of two longs, the native char set and
 * then the native wide char set; the default instance uses ISO_8859_1 and UTF_16.
 */
package com.syrorio.jbroker.GIOP;

public class CodeSetContext extends ServiceContext
{

    public final static CodeSetContext       JBROKER_CODESET_CONTEXT =
        new CodeSetContext(CodeSetComponent.ISO_8859_1, CodeSetComponent.UTF_16);

    public CodeSetContext(int nativeCharSet, int nativeWCharSet)
    {
        this(createContextData(nativeCharSet, nativeWCharSet));
    }

    public CodeSetContext(byte[] bytes)
    {
        super(1, bytes);
    }

    private static byte[] createContextData(int nativeCharSet, int nativeWCharSet)
    {
        OutputStreamImpl outputStream = new OutputEncapsulation(null);

        // the native char set
        outputStream.write_long( nativeCharSet );

        // the native wide char set
        outputStream.write_long( nativeWCharSet );

        return outputStream.getBytes();
    }

}
