package unnamed;

import java.util.zip.Adler32;

/**
 * Adler-32 checksum of a ZStream. Deflater and Inflater check the zlib trailer themselves.
 */
final class CodeTable extends Adler32 {
}
