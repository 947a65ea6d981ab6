/*
 * A hand-written lexer for the script language. reset loads a char array, and each call of next
 * scans one token. next stores the token's integer code in type and any literal or name in value,
 * then returns the code. currentChar holds the character just after the last token, already read,
 * so next starts by examining it rather than reading. Words are matched against a shared static
 * keyword table. pushBack makes the next call return the same token again, and the parser reads
 * type and value through the package fields after each call.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Hashtable;

final class Token {
    /**
     * Shared by all instances and filled once. Some words share a code: "while"/"for",
     * "endwhile"/"endfor" and "elsif"/"elseif".
     */
    private static Hashtable keywords;

    /**
     * The character under examination: 0 after reset, -1 once input is exhausted.
     */
    private int currentChar = 0;
    /**
     * Index of the character readChar returns next.
     */
    private int position = 0;
    private int sourceLength;
    private char[] source;
    int type;
    Serializable value;
    /**
     * Collects the text of the current name, number or string. Text longer than 500 chars writes
     * past the end and throws ArrayIndexOutOfBoundsException.
     */
    private char[] tokenBuffer;
    /**
     * Set by pushBack and cleared by the next call of next. Being a boolean, it holds only one
     * pending token.
     */
    private boolean tokenPending;

    static {
        keywords = new Hashtable();
        keywords.put("if",3009);
        keywords.put("then",3012);
        keywords.put("fi",3010);
        keywords.put("else",3011);
        keywords.put("elsif",3013);
        keywords.put("elseif",3013);
        keywords.put("while",3016);
        keywords.put("endwhile",3017);
        keywords.put("for",3016);
        keywords.put("endfor",3017);
        keywords.put("func",3014);
        keywords.put("end",3015);
        keywords.put("return",3022);
        keywords.put("int",3018);
        keywords.put("string",3019);
        keywords.put("char",3054);
        keywords.put("double",3020);
        keywords.put("float",3045);
        keywords.put("long",3042);
        keywords.put("object",3021);
        keywords.put("null",3008);
        keywords.put("bool",3038);
        keywords.put("byte",3040);
        keywords.put("struct",3048);
        keywords.put("}",3050);
        keywords.put("var",3051);
        keywords.put("enum",3052);
        keywords.put("]",30078);
    }

    /**
     * Looks for a public field named TT... whose int value equals type; the last match names
     * it, else the type prints as a char.
     */
    public final String toString() {
        String result;
        Class c = getClass();
        String name = "";

        Field[] fields = c.getFields();
        Field f;
        for (int i = 0; i < fields.length; i++) {
            f = fields[i];
            try {
                // Fields whose getInt fails, such as non-int fields, land in the empty catch and
                // are simply skipped.
                if (f.getName().startsWith("TT") && type == f.getInt(this)) {
                    name = f.getName();
                }
            } catch (Exception e) { }
        }

        if (!name.equals("")) {
            result = name + ":" + value;
        } else {
            // Without a match the code is cast to a char, e.g. type 59 prints ";:null".
            result = String.valueOf((char) type) + ":" + value;
        }
        return result;
    }


    Token() {
        // The buffer is allocated once per Token and reused for every token.
        tokenBuffer = new char[500];
    }


    Token(char[] source) {
        this();
        this.reset(source);
    }


    /**
     * Resets scanning; currentChar 0 counts as whitespace, so the first call of next reads the
     * first character.
     */
    final void reset(char[] source) {
        // Cached so readChar and peekChar compare against a field rather than the array length.
        this.sourceLength = source.length;
        this.source = source;

        this.position = 0;
        this.currentChar = 0;
    }


    /**
     * Consumes one character and advances, or returns -1 at the end without moving. Repeated reads
     * at the end keep giving -1.
     */
    private int readChar() {
        if (position < sourceLength)
            return source[position++];
        else
            return -1;
    }


    /**
     * Looks at the next character without consuming it, which is how two-character operators are
     * detected.
     */
    private int peekChar() {
        if (position >= sourceLength)
            return -1;
        else
            return source[position];
    }


    // Scans the next token and returns its type code; a pushed back token is returned again.
    final int next() {
        // A pushed-back token comes back unchanged. value is also left from the previous scan,
        // because it is not cleared on this path.
        if (tokenPending) {
            tokenPending = false;
            return type;
        }

        int i = 0;
        // Cleared so operator tokens carry a null value rather than the previous token's text.
        this.value = null;
        // Whitespace leaves type at 0, which keeps the loop going; no real token gets 0
        // because char 0 is whitespace.
        this.type = 0;

        while (this.type == 0) {
            boolean isnextRead = true;

            switch (this.currentChar) {
                case -1:
                    // 3004 is end of input. Since readChar keeps returning -1, every later call
                    // returns 3004 too.
                    this.type = 3004;
                    break;

                case 0:
                case '\t':
                case '\r':
                case ' ':
                case '\n':
                    break;

                case '!':
                    // For a two-character operator the second char is consumed here, so the read
                    // after the switch lands past it: "!=" gives 3031 and a lone "!" gives 3036.
                    if (peekChar() == '=') {
                        readChar();
                        this.type = 3031;
                        break;
                    }
                    this.type = 3036;
                    break;

                case '"':
                    // Skips the opening quote, then copies characters up to the closing quote or
                    // end of input.
                    this.currentChar = this.readChar();

                    // An unterminated string ends at end of input with what was collected and is
                    // still typed 3005.
                    while (this.currentChar != -1 && this.currentChar != '"') {
                        if (this.currentChar == '\\') {
                            // escape sequence; an unknown escape drops the backslash
                            switch (peekChar()) {
                                // In the default branch the backslash is not stored and the
                                // following char is copied on the next round, so "\q" yields "q".
                                case '"':
                                    this.tokenBuffer[i++] = '"';
                                    readChar();
                                    break;
                                case '\\':
                                    this.tokenBuffer[i++] = '\\';
                                    readChar();
                                    break;
                                case 'n':
                                    this.tokenBuffer[i++] = '\n';
                                    readChar();
                                    break;
                                case 'r':
                                    this.tokenBuffer[i++] = '\r';
                                    readChar();
                                    break;
                                case 't':
                                    this.tokenBuffer[i++] = '\t';
                                    readChar();
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            this.tokenBuffer[i++] = (char) this.currentChar;
                        }
                        this.currentChar = this.readChar();
                    }

                    // The loop stopped on the closing quote, which the read after the switch
                    // skips.
                    this.value = new String(this.tokenBuffer, 0, i);
                    this.type = 3005;
                    break;

                case '#':
                    // Jumping to the end makes '#' discard the whole rest of the source given to
                    // reset, not just one line, and report end of input.
                    this.position = this.sourceLength;
                    this.type = 3004;
                    break;

                case '%':
                    this.type = 3027;
                    break;

                // '&' shares the name scanner: "&&" gives 3028, while a single '&' begins a name
                // such as "&x".
                case '&':
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                case 'G':
                case 'H':
                case 'I':
                case 'J':
                case 'K':
                case 'L':
                case 'M':
                case 'N':
                case 'O':
                case 'P':
                case 'Q':
                case 'R':
                case 'S':
                case 'T':
                case 'U':
                case 'V':
                case 'W':
                case 'X':
                case 'Y':
                case 'Z':
                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                case 'g':
                case 'h':
                case 'i':
                case 'j':
                case 'k':
                case 'l':
                case 'm':
                case 'n':
                case 'o':
                case 'p':
                case 'q':
                case 'r':
                case 's':
                case 't':
                case 'u':
                case 'v':
                case 'w':
                case 'x':
                case 'y':
                case 'z': {

                    if(currentChar == '&' && peekChar() == '&') {
                        readChar();
                        this.type = 3028;
                        break;
                    }

                    // Names take letters, digits, '_', '.', '*' and '&', so "a.b" and even "a*b"
                    // scan as one name.
                    while (this.currentChar >= 'A' && this.currentChar <= 'Z' || this.currentChar >= 'a'
                            && this.currentChar <= 'z' || this.currentChar >= '0' && this.currentChar <= '9'
                            || this.currentChar == '_' || this.currentChar == '.' || this.currentChar == '*'
                            || this.currentChar == '&') {
                        this.tokenBuffer[i++] = (char) this.currentChar;
                        this.currentChar = this.readChar();
                    }

                    // The loop already left currentChar on the character after the name, so no
                    // extra read is done.
                    isnextRead = false;
                    Integer keywordType;
                    this.value = new String(this.tokenBuffer, 0, i);

                    // Keywords win over the call and index checks, so "if(" still yields the if
                    // code.
                    if ((keywordType = (Integer) keywords.get(this.value)) != null) {
                        this.type = keywordType;
                        break;
                    }

                    // Only a '(' directly after the name marks a call (3006): "f(" is a call,
                    // while "f (" is a plain name 3000. The '(' itself is not consumed and comes
                    // back on the next call with its char code.
                    if (this.currentChar == '(') {
                        this.type = 3006;
                        break;
                    }

                    if (this.currentChar == '[') {
                        this.type = 3007;
                        break;
                    }

                    if (this.value.equals("{")) {
                        this.type = 3049;
                        break;
                    }

                    // "true" and "false" become 3039, and any other name is 3000.
                    if (!this.value.equals("true") && !this.value.equals("false")) {
                        this.type = 3000;
                    } else {
                        this.type = 3039;
                    }

                    break;
                }


                case '\'':

                    // A char literal takes the one character after the quote, with no escape
                    // handling.
                    this.currentChar = this.readChar();

                    if ((char) this.currentChar != '\'') {
                        this.value = new Character((char) this.currentChar);
                        // The character after the literal char is discarded by the read after the
                        // switch, without a check that it is a closing quote.
                        this.currentChar = this.readChar();
                    } else {
                        // An empty literal '' gives char 0.
                        this.value = (char) 0;
                    }

                    this.type = 3055;
                    break;


                case '*': {
                    boolean valid = false;

                    // When this test holds, '*' starts a dereference name; otherwise it is the
                    // operator token 3025.
                    if (peekChar() >= 'A' && currentChar <= 'Z' || currentChar >= 'a' && currentChar <= 'z') valid = true;


                    if (valid == false) {
                        this.type = 3025;
                    } else {
                        // The scan starts on the '*' itself, so the name keeps its star, e.g. "*p"
                        // gives value "*p".
                        while (this.currentChar >= 'A' && this.currentChar <= 'Z' || this.currentChar >= 'a'
                                && this.currentChar <= 'z' || this.currentChar >= '0' && this.currentChar <= '9'
                                || this.currentChar == '_' || this.currentChar == '.' || this.currentChar == '*'
                                || this.currentChar == '&') {
                            this.tokenBuffer[i++] = (char) this.currentChar;
                            this.currentChar = this.readChar();
                        }

                        isnextRead = false;
                        Integer keywordType;
                        this.value = new String(this.tokenBuffer, 0, i);

                        if ((keywordType = (Integer) keywords.get(this.value)) != null) {
                            this.type = keywordType;
                            break;
                        }

                        if (this.currentChar == '(') {
                            this.type = 3006;
                            break;
                        }

                        if (this.currentChar == '[') {
                            this.type = 3007;
                            break;
                        }


                        if (!this.value.equals("true") && !this.value.equals("false")) {
                            this.type = 3000;
                            if (valid == true) {
                                this.type = 3000;
                            }
                        } else {
                            this.type = 3039;
                        }
                    }

                    // dereference id/ or multiplication
                    break;
                }

                // Single-character arithmetic operators have no compound forms, so "++" scans as
                // two 3023 tokens.
                case '+':
                    this.type = 3023;
                    break;

                case '-':
                    this.type = 3024;
                    break;

                case '/':
                    this.type = 3026;
                    break;


                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9': {
                    boolean isFloat = false;
                    boolean isDouble = false;
                    boolean isHex = false;
                    boolean isLong = false;

                    // Digits, '.', 'x' and the suffixes 'L', 'd' and 'f' are collected, and after
                    // 'x' any hex digit is accepted too.
                    while (this.currentChar >= '0' && this.currentChar <= '9' || this.currentChar == '.'
                            || this.currentChar == 'x' || this.currentChar == 'L' || this.currentChar == 'd' || this.currentChar == 'f'
                            || isHex && Character.digit((char) this.currentChar, 16) >= 0) {
                        // after "0x" every hex digit is part of the number, 'd' and 'f' included
                        if (isHex && Character.digit((char) this.currentChar, 16) >= 0) {
                            this.tokenBuffer[i++] = (char) this.currentChar;
                            this.currentChar = this.readChar();
                            continue;
                        }
                        if (this.currentChar == 'x') {
                            isHex = true;
                        }
                        if (this.currentChar == '.') {
                            isFloat = true;
                        }
                        if (this.currentChar == 'L') {
                            isLong = true;
                        }

                        // A later suffix overrides an earlier one: 'd' clears the float flag and
                        // 'f' clears the double flag.
                        if (this.currentChar == 'd') {
                            isFloat = false;
                            isDouble = true;
                        }

                        if (this.currentChar == 'f') {
                            isDouble = false;
                            isFloat = true;
                        }

                        if (this.currentChar != 'L' && this.currentChar != 'd' && this.currentChar != 'f') {
                            // Suffix letters are not stored, so the parse below sees only the
                            // digits, e.g. "2.5f" parses "2.5" as Float 2.5.
                            this.tokenBuffer[i++] = (char) this.currentChar;
                        }

                        this.currentChar = this.readChar();
                    }

                    isnextRead = false;
                    String num = new String(this.tokenBuffer, 0, i);

                    // The order decides the type: double, then float, then hex, then long, then
                    // int. "1.5d" gives Double 1.5 (3002), and "0x10L" gives Byte 16 because hex
                    // is checked before long.
                    if (isDouble == true) {
                        this.type = 3002;
                        this.value = new Double(num);
                        break;
                    }

                    if (isFloat == true) {
                        this.type = 3046;
                        this.value = new Float(num);
                        break;
                    }

                    if (isHex == true) {
                        this.type = 3041;
                        // Byte.decode accepts only -128..127, so "0xFF" throws
                        // NumberFormatException.
                        this.value = Byte.decode(num);
                        break;
                    }

                    if (isLong == true) {
                        this.type = 3043;
                        this.value = Long.decode(num);
                        break;
                    }

                    this.type = 3001;
                    // Plain digits become Integer, and a value beyond int range throws
                    // NumberFormatException.
                    this.value = new Integer(num);
                    break;
                }

                case '<':
                    // The same peek-then-consume pattern serves "<=" 3035 / "<" 3033, "==" 3030 /
                    // "=" 3037 and ">=" 3034 / ">" 3032.
                    if (peekChar() == '=') {
                        readChar();
                        this.type = 3035;
                        break;
                    }
                    this.type = 3033;
                    break;

                case '=':
                    if (peekChar() == '=') {
                        readChar();
                        this.type = 3030;
                        break;
                    }
                    this.type = 3037;
                    break;

                case '>':
                    if (peekChar() == '=') {
                        readChar();
                        this.type = 3034;
                        break;
                    }
                    this.type = 3032;
                    break;

                case '@':
                    // Reading starts with the char after '@' and accepts letters, digits, '_' and
                    // '.', so "@lib.fn" gives value "lib.fn" with type 3044.
                    while (true) {
                        this.currentChar = this.readChar();
                        if (this.currentChar >= 'A' && this.currentChar <= 'Z' || this.currentChar >= 'a'
                                && this.currentChar <= 'z' || this.currentChar >= '0' && this.currentChar <= '9'
                                || this.currentChar == '_' || this.currentChar == '.') this.tokenBuffer[i++] = (char) this.currentChar;
                        else break;
                    }

                    isnextRead = false;
                    this.value = new String(this.tokenBuffer, 0, i);
                    this.type = 3044;
                    break;

                case '[':
                    // Brackets get fixed codes, and ']' matches the keyword table's entry for "]".
                    this.type = 30077;
                    break;

                case ']':
                    this.type = 30078;
                    break;

                case '^':
                    // '^' gets 3052, the same code the keyword table gives "enum".
                    this.type = 3052;
                    break;

                case '}':
                    // '}' matches the keyword table's 3050, while '{' falls to the default and
                    // gets its char code.
                    this.type = 3050;
                    break;


                case '|':
                    // "||" gives 3029. A single '|' falls through into the default and gets its
                    // char code.
                    if(peekChar() == '|') {
                        this.readChar();
                        type = 3029;
                        break;
                    }
                default:
                    // Any other character's code is its type, e.g. '(' gives 40 and ';' gives 59.
                    this.type = this.currentChar;
                    break;
            }
            // Reads ahead for the next call, except where a scanning loop already stopped on the
            // next character.
            if (isnextRead == true) {
                this.currentChar = this.readChar();
            }
        }

        return this.type;
    }

    /**
     * One token of lookahead: the following call of next returns the same type, and value
     * is kept too.
     */
    final void pushBack() {
        // The next call of next returns the current token without rescanning.
        this.tokenPending = true;
    }


    final String sourceText() {
        // Returns the whole source, independent of how far scanning has advanced.
        return new String(this.source);
    }
}
