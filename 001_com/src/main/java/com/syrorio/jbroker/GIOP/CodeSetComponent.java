/*
 * Encodes and decodes a tagged component with tag 1 holding a native char set and a native wide
 * char set, each followed by a count-prefixed list of conversion sets. The four-argument
 * constructor encodes into an encapsulation and passes the bytes to the byte-array constructor,
 * which reads the same layout back in the same order, so the two must stay in step.
 */
package com.syrorio.jbroker.GIOP;

public class CodeSetComponent extends TaggedComponent
{

    final int _nativeCharSet;
    final int _nativeWCharSet;
    final int[] _convCharSet;
    final int[] _convWCharSet;

    /**
     * Shared by each instance that decodes a zero count, so no empty array is made per component.
     */
    private final static int[] EMPTY_LIST = new int[0];

    public final static int UTF_16       = 0x00010109;
    public final static int ISO_8859_1   = 0x00010001;


    /**
     * Default component: ISO_8859_1 as native char set, UTF_16 as native wide char set, and no
     * conversion sets.
     */
    public final static CodeSetComponent JBROKER_CODESET_COMPONENT =
        new CodeSetComponent(ISO_8859_1, EMPTY_LIST, UTF_16, EMPTY_LIST);

    public CodeSetComponent(int nativeCharSet, int[] convCharSet,
                            int nativeWCharSet, int[] convWCharSet)
    {
        this(createCodeSetData(nativeCharSet, convCharSet,
                                  nativeWCharSet, convWCharSet));
    }

    public CodeSetComponent(byte[] bytes)
    {
        super(1, bytes);
        InputStreamImpl inputStream = new InputEncapsulation(null, bytes);

        _nativeCharSet = inputStream.read_long();

        int size = inputStream.read_long();

        // A count of 0 reuses EMPTY_LIST; a count of 2 makes a two-element array filled by the
        // next two reads.
        _convCharSet = size == 0 ? EMPTY_LIST : new int[size];
        for(int i = 0; i < size; i++)
        {
            _convCharSet[i] = inputStream.read_long();
        }

        _nativeWCharSet = inputStream.read_long();

        size = inputStream.read_long();

        _convWCharSet = size == 0 ? EMPTY_LIST : new int[size];
        for(int i = 0; i < size; i++)
        {
            _convWCharSet[i] = inputStream.read_long();
        }
    }

    public int getNativeCharSet()
    {
        return _nativeCharSet;
    }

    public int getNativeWCharSet()
    {
        return _nativeWCharSet;
    }

    private static final byte[] createCodeSetData(int nativeCharSet, int[] convCharSet,
                                                  int nativeWCharSet, int[] convWCharSet)
    {
        // Layout is native set, count, sets, then the same for wide chars; with no conversion sets
        // that is four longs.
        OutputStreamImpl outputStream = new OutputEncapsulation(null);

        // the native char set
        outputStream.write_long( nativeCharSet );

        // the converted char sets
        outputStream.write_long(  convCharSet.length );
        for ( int i = 0; i < convCharSet.length ; i++ )
        {
            outputStream.write_long( convCharSet[i] );
        }

        // the native wide char set
        outputStream.write_long( nativeWCharSet );

        // the converted char sets for w
        outputStream.write_long(  convWCharSet.length );
        for ( int i = 0; i < convWCharSet.length ; i++ )
        {
            outputStream.write_long( convWCharSet[i] );
        }

        return outputStream.getBytes();
    }

}
