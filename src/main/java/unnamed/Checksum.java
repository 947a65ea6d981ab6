package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests of files and texts, and their hex form. A missing or unreadable file throws.
 */
public class Checksum
{
	private final String text;

	public Checksum(String text) { this.text = text; }

	public String compute() throws NoSuchAlgorithmException
	{
		return toHex(digest(text));
	}

	public static byte[] digest(File f) throws IOException, NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()));
	}

	public static byte[] digest(String s) throws NoSuchAlgorithmException
	{
		return MessageDigest.getInstance("SHA-256").digest(s.getBytes());
	}

	public static String toHex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02x", b[i] & 0xff));
		return sb.toString();
	}
}
