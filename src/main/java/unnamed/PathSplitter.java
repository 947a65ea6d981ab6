package unnamed;

public abstract class PathSplitter {

    /**
     * Split the passed-in string at every "/" and return its tokens.
     * 
     * @param string
     *            the string to split
     * @return an array of substrings containing the split values, or
     *         {@code null} if the string is {@code null}
     */
    public static String[] split(String string) {
        String delim = "/";
        if (string == null)
            return null;
        int length = string.length();
        int dlength = delim.length();
        int i = 0;
        // First pass counts the delimiters so the array has exactly count + 1 slots.
        for (int index = string.indexOf(delim, 0); index >= 0; index = string
                .indexOf(delim, index + dlength))
            i++;
        String[] stokens = new String[i + 1];
        int n = 0;
        // Starting at -dlength makes the first token begin at index 0.
        int first = -dlength;
        for (int index = string.indexOf(delim, 0); index >= 0; index = string
                .indexOf(delim, index + dlength)) {
            stokens[n] = string.substring(first + dlength, index);
            n++;
            first = index;
        }
        // Leading or trailing "/" yield empty tokens: "/a/" gives "", "a", "", and "" gives one
        // empty token.
        stokens[n] = string.substring(first + dlength, length);
        return stokens;
    }

}
