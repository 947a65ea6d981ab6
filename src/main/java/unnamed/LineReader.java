package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a source line by line; readLine() gives null at the end.
 */
public class LineReader extends BufferedReader
{
	public LineReader(InputStream in) { super(new InputStreamReader(in)); }
}
