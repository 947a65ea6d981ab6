/*
 * Provides thirteen constant message strings. Each String field is built from the private byte
 * array declared just above it by new String(byte[]), which uses the platform default charset. The
 * arrays are never exposed, so the Strings are the only way to read the texts. Because they are
 * static final, the conversion runs once per class loader. All but messageThirteen are protected,
 * and the class is final, so in practice they are readable only inside this package.
 */
package dpdl.dpdlDpdlEngine.scripting;

// Message texts are kept as byte arrays and decoded when the class is loaded.
public final class DpdlMessages {

    /**
     * Each data array holds the bytes of one text. To change a message, edit the numbers here and
     * keep the matching String field below pointing at the right array.
     */
    private final static byte[] messageDataOne = {87,97,114,110,105,110,103,58,32,84,104,101,32,99,111,109,112,105,108,101,114,32,111,112,
    116,105,111,110,32,39,100,112,100,108,58,45,70,39,32,99,97,110,32,111,110,108,121,32,98,101,32,117,115,101,100,32,
    111,110,99,101,32,105,110,32,116,104,101,32,100,101,109,111,32,114,101,108,101,97,115,101,46,32,
    80,108,101,97,115,101,32,97,100,106,117,115,116,32,116,104,101,32,115,
    101,116,116,105,110,103,115,32,111,114,32,114,101,113,117,101,115,116,32,97,32,102,117,108,108,32,108,105,99,101,110,115,101};

    /**
     * Static fields initialize in declaration order, so the array above is already filled when
     * this String is made. Moving a String above its array would make it see null.
     */
    protected final static String messageOne = new String(messageDataOne);

    private final static byte[] messageDataTwo = {87,97,114,110,105,110,103,58,32,
    39,97,105,39,32,103,101,110,101,114,97,116,101,100,32,99,111,100,101,32,99,111,117,108,100,32,110,111,116,
    32,98,101,32,103,101,110,101,114,97,116,101,100,32,115,117,99,99,
    101,115,115,102,117,108,108,121,44,32,97,98,111,114,116,105,110,103,
    46,46,46};

    protected final static String messageTwo = new String(messageDataTwo);

    private final static byte[] messageDataThree = {78,111,32,68,112,100,108,32,108,105,98,114,97,114,121,32,39};

    protected final static String messageThree = new String(messageDataThree);

    private final static byte[] messageDataFour = {
    39,32,97,118,97,105,108,97,98,108,101,32,105,110,32,116,104,105,115,32,114,101,108,101,97,115,101,44,32,121,
    111,117,32,109,97,121,32,110,101,101,100,32,116,111,32,100,111,119,110,108,111,97,100,32,97,110,100,32,100,
    101,112,108,111,121,32,116,104,101,32,108,105,98,114,97,114,121,32,116,111,32,116,104,101,32,97,112,112,114,111,
    112,114,105,97,116,101,32,39,46,47,108,105,98,39,32,102,111,108,100,101,114};

    protected final static String messageFour = new String(messageDataFour);

    private final static byte[] messageDataFive = {
    87,97,114,110,105,110,103,58,32,78,111,32,68,112,100,
    108,32,108,105,98,114,97,114,121,32,97,118,97,105,108,97,98,108,101,32,102,111,114,32,101,
    109,98,101,100,100,101,100,32,99,111,100,101,32,39};

    protected final static String messageFive = new String(messageDataFive);

    /**
     * A single byte, so messageSix converts to a one-character string.
     */
    private final static byte[] messageDataSix = {39};

    protected final static String messageSix = new String(messageDataSix);

    private final static byte[] messageDataSeven = {69,114,114,111,114,58,32,
    117,110,97,98,108,101,32,116,111,32,108,111,97,100,32,99,117,115,116,111,109,32,
    101,120,116,101,110,115,105,111,110,32,108,105,98,114,97,114,121};

    protected final static String messageSeven = new String(messageDataSeven);

    private final static byte[] messageDataEight = {
    84,104,101,32,68,112,100,108,32,39,106,115,39,32,
    110,97,115,104,111,114,110,32,106,97,118,97,115,99,114,105,112,116,32,101,110,103,
    105,110,101,32,105,115,32,110,111,116,32,97,118,97,105,108,97,98,108,
    101,32,111,110,32,116,104,101,32,105,110,115,116,97,108,
    108,101,100,32,74,97,118,97,32,74,82,69,47,74,68,75,32,118,
    101,114,115,105,111,110,46,32,89,111,117,32,109,97,121,32,110,
    101,101,100,32,116,111,32,105,110,115,116,97,108,108,32,
    97,32,115,117,105,116,97,98,108,101,32,74,82,69,47,
    74,68,75,32,118,101,114,115,105,111,110,32,97,99,
    99,111,114,100,105,110,103,32,116,111,32,116,104,
    101,32,68,112,100,108,32,100,111,99,117,109,101,110,116,97,116,105,111,110,46};

    protected final static String messageEight = new String(messageDataEight);

    private final static byte[] messageDataNine = {72,73,78,84,58,32,
    85,115,101,32,116,104,101,32,39,113,106,115,39,32,106,97,118,
    97,115,99,114,105,112,116,32,68,112,100,108,32,108,97,110,103,117,97,103,101,32,
    112,108,117,103,45,105,110,32,105,110,115,116,101,97,100};

    protected final static String messageNine = new String(messageDataNine);

    private final static byte[] messageDataTen = {78,111,116,101,58,
    32,101,109,98,101,100,100,101,100,32,99,111,100,101,32,108,105,
    109,105,116,32,101,120,99,101,101,100,101,100,44,32,97,32,
    102,117,108,108,32,68,112,100,108,32,108,105,99,101,110,115,101,32,105,115,32,
    114,101,113,117,105,114,101,100};

    protected final static String messageTen = new String(messageDataTen);

    private final static byte[] messageDataEleven = {
    69,114,114,111,114,58,32,78,111,
    116,32,118,97,108,105,100,32,99,
    104,101,99,107,115,117,109};

    protected final static String messageEleven = new String(messageDataEleven);

    /**
     * The array is private like the others, so errorPrefix is its only reader.
     */
    private final static byte[] errorPrefixData = {
    69,114,114,111,114,58,32};

    protected final static String errorPrefix = new String(errorPrefixData);

    private final static byte[] messageDataThirteen = {
    78,111,116,105,99,101,58,32,70,101,97,116,117,114,101,32,97,
    118,97,105,108,97,98,108,101,32,111,
    110,108,121,32,105,110,32,116,
    104,101,32,102,117,108,108,32,114,101,103,
    105,115,116,101,114,101,100,32,118,101,114,
    115,105,111,110,32,111,102,32,68,112,100,108};

    /**
     * The only public member, so code outside this package can read this one text while the others
     * stay restricted.
     */
    public final static String messageThirteen = new String(messageDataThirteen);
}
