package unnamed;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * The input stream of a script file; a missing file throws FileNotFoundException.
 */
public class FileSource extends FileInputStream
{
	public FileSource(String path) throws FileNotFoundException { super(path); }
}
