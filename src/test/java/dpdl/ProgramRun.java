package dpdl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the program the README way (java ... DpdlEngine args) in a fresh working folder that
 * holds the shipped settings and class-reference file, and collects its output and exit code.
 */
public class ProgramRun
{
	public final Path dir;
	/** options for the program's JVM, such as system properties */
	public final List<String> jvmArgs = new ArrayList<>();
	public String out;
	public int exit;

	public ProgramRun() throws IOException
	{
		dir = Files.createTempDirectory("dpdl");
		Files.copy(Paths.get("dpdl.properties"), dir.resolve("dpdl.properties"));
		Path lib = Paths.get("libs");
		if (Files.isDirectory(lib)) {
			Files.createDirectories(dir.resolve("libs"));
			for (File f : lib.toFile().listFiles())
				Files.copy(f.toPath(), dir.resolve("libs").resolve(f.getName()));
		}
	}

	public Path copy(String file) throws IOException
	{
		Path p = dir.resolve(file);
		Files.createDirectories(p.getParent());
		return Files.copy(Paths.get(file), p);
	}

	public Path write(String name, String text) throws IOException
	{
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		Files.write(p, text.getBytes());
		return p;
	}

	public ProgramRun run(String stdin, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(jvmArgs);
		cmd.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"dpdl.dpdlDpdlEngine.DpdlEngine"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		try (OutputStream in = p.getOutputStream()) {
			if (stdin != null)
				in.write(stdin.getBytes());
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (InputStream is = p.getInputStream()) {
				is.transferTo(buf);
			} catch (IOException e) { }
		});
		reader.start();
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
		reader.join(5000);
		out = buf.toString();
		exit = p.isAlive() ? -1 : p.exitValue();
		return this;
	}

	/** the output after the engine's boot lines: what the script printed */
	public String scriptOut()
	{
		int i = out.indexOf("Dpdl-Runtime [OK]");
		return i < 0 ? out : out.substring(out.indexOf('\n', i) + 1);
	}
}
