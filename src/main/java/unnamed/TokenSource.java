package unnamed;

import java.util.StringTokenizer;

/**
 * A StringTokenizer that also answers next() for nextToken().
 */
public class TokenSource extends StringTokenizer
{
	public TokenSource(String str) { super(str); }

	public TokenSource(String str, String delim) { super(str, delim); }

	public String next() { return nextToken(); }
}
