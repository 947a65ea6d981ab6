package dpdl.dpdlDpdlEngine.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import dpdl.ProgramRun;
import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlInterpreter;

/**
 * Embedded code blocks on their hosts: C (libtcc stand-in), JavaScript (Duktape stand-in), OCaml
 * (JSR-223 stand-in over the ocaml toplevel) and a custom key that the test maps to a library it
 * builds itself. Runs behind the activation test go through main below in a JVM of their own.
 */
public class EmbeddedBlockTest
{
	private static final String NATIVE = Paths.get("target", "native").toAbsolutePath() + "/";
	private static Path customLib;

	/** the user's side of the custom extension point: a minimal library for the three natives */
	private static final String CUSTOM_C =
		"#include <jni.h>\n#include <stdio.h>\n"
		+ "#define F(n) JNIEXPORT JNICALL Java_dpdl_dpdlDpdlEngine_extensions_custom_DpdlEmbeddedInterfaceCustom_DPDLEXT_1##n\n"
		+ "jint F(init)(JNIEnv *e, jobject o) { return 0; }\n"
		+ "jint F(execCustom)(JNIEnv *e, jobject o, jstring code, jobjectArray args, jint mode) {\n"
		+ "  const char *c = (*e)->GetStringUTFChars(e, code, 0);\n"
		+ "  const char *a = (*e)->GetStringUTFChars(e, (jstring) (*e)->GetObjectArrayElement(e, args, 0), 0);\n"
		+ "  printf(\"custom got %s with %s\", a, c); fflush(stdout);\n"
		+ "  return (*e)->GetArrayLength(e, args) + 30; }\n"
		+ "jbyteArray F(execCustomBuf)(JNIEnv *e, jobject o, jstring c, jobjectArray a, jstring p, jint m) { return (*e)->NewByteArray(e, 0); }\n";

	@BeforeClass
	public static void buildCustomLibrary() throws Exception
	{
		Path dir = Files.createTempDirectory("dpdlcustom");
		Files.writeString(dir.resolve("custom.c"), CUSTOM_C);
		customLib = dir.resolve("libcustom.so");
		String jdk = System.getProperty("java.home");
		File log = dir.resolve("gcc.out").toFile();
		Process p = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + jdk + "/include", "-I" + jdk + "/include/linux",
				"custom.c", "-o", customLib.toString()).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("gcc did not finish in 60 s:\n" + Files.readString(log.toPath()));
		}
		assertEquals(Files.readString(log.toPath()), 0, p.exitValue());
	}

	/** the test's interpreter: each block line goes straight to the part after the activation test */
	static class Behind extends DpdlInterpreter
	{
		Behind(DpdlEngine engine) { super(engine); }

		@Override
		void print(Object value) throws ScriptException { runBlock("@" + value); }
	}

	/** JVM of a run behind the checks: runs the script args[0] with the settings of its folder */
	public static void main(String[] args)
	{
		DpdlEngine engine = new DpdlEngine();
		DpdlEngine.checksumMismatch = false;
		Behind script = new Behind(engine);
		script.loadScript(args[0], null);
		script.executeAll();
	}

	private static String field(String name) throws Exception
	{
		Field f = DpdlInterpreter.class.getDeclaredField(name);
		f.setAccessible(true);
		return new String((byte[]) f.get(new DpdlInterpreter()));
	}

	/** an embedded block of the given key */
	private static String block(String key, String... lines) throws Exception
	{
		return field("codeEndBytes") + key + "\n" + String.join("\n", lines) + "\n" + field("startTagBytes") + "\n";
	}

	/** a C block that prints its first argument in quotes and returns argc + 40 */
	private static final String[] C_LINES = { "#include <stdio.h>", "int main(int argc, char **argv) {",
			"printf(\"c got \\\"%s\\\"\\n\", argv[1]);", "return argc + 40;", "}" };

	/** one block per host, each with an argument pushed before it and its result printed after it */
	private static String hostsScript() throws Exception
	{
		return "dpdl_stack_push(\"alpha\")\n"
			+ block(DpdlInterpreter.trimmedLanguageKey, C_LINES)
			+ "println(\"c: \" + dpdl_exit_code())\n"
			+ "dpdl_stack_push(\"beta\")\n"
			+ block(DpdlInterpreter.languageKey5, "print(\"js got \" + scriptArgs[1]);", "scriptArgs.length + 50")
			+ "println(\"js: \" + dpdl_exit_code())\n"
			+ "dpdl_stack_push(\"gamma\")\n"
			+ block(DpdlInterpreter.languageKey1, "print_endline (\"ocaml got \" ^ arg0);;")
			+ "println(\"ocaml: \" + dpdl_exit_code())\n"
			+ "dpdl_stack_push(\"delta\")\n"
			+ block(DpdlInterpreter.languageKey2, "hello custom")
			+ "println(\"custom: \" + dpdl_exit_code())\n"
			+ "println(\"execCode: \" + DPDLEXT_execCode(\"int main(int c, char **v) { return c * 10; }\", \"x\", \"y\"))\n"
			+ "DPDLEXT_execCodeBuf(\"int main(int c, char **v) { return puts(v[1]); }\", \"buf\", \"zeta\")\n"
			+ "println(\"buf: \" + dpdl_stack_buf_get(\"buf\"))\n"
			+ "println(\"end\")\n";
	}

	/** a run folder whose settings name the stand-in libraries and map the custom key */
	private static ProgramRun withLibraries() throws Exception
	{
		ProgramRun r = new ProgramRun();
		settings(r, "DPDL_NATIVE_LIB=" + NATIVE + "libdpdlnative.so\nDPDL_JS_LIB=" + NATIVE + "libdpdlqjs.so\n"
				+ "ext." + DpdlInterpreter.languageKey2 + "=" + customLib + "\n");
		return r;
	}

	private static void settings(ProgramRun r, String lines) throws Exception
	{
		Files.writeString(r.dir.resolve("dpdl.properties"), "\n" + lines, StandardOpenOption.APPEND);
	}

	/** runs t.h behind the activation test (main above) in the run's folder */
	private static String runBehind(ProgramRun r, String script) throws Exception
	{
		r.write("t.h", script);
		File out = r.dir.resolve("out.txt").toFile();
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				EmbeddedBlockTest.class.getName(), "t.h").directory(r.dir.toFile()).redirectErrorStream(true)
				.redirectOutput(out).start();
		if (!p.waitFor(60, TimeUnit.SECONDS))
			p.destroyForcibly();
		return Files.readString(out.toPath());
	}

	@Test
	public void eachHostRunsItsBlockWithThePushedArguments() throws Exception
	{
		String out = runBehind(withLibraries(), hostsScript());
		assertTrue(out, out.contains("c got \"alpha\"\n"));
		assertTrue(out, out.contains("c: 42\n"));
		assertTrue(out, out.contains("js got beta\n"));
		assertTrue(out, out.contains("js: 52\n"));
		assertTrue(out, out.contains("ocaml got gamma\n"));
		assertTrue(out, out.contains("ocaml: 1\n"));
		assertTrue(out, out.contains("custom got delta with hello custom\n"));
		assertTrue(out, out.contains("custom: 31\n"));
		assertTrue(out, out.contains("execCode: 30\n"));
		assertTrue(out, out.contains("buf: zeta\n\nend\n"));
	}

	@Test
	public void blocksWithoutHostOrLibraryGiveTheFailureAnswerAndTheScriptGoesOn() throws Exception
	{
		ProgramRun r = new ProgramRun();
		settings(r, "ext." + DpdlInterpreter.languageKey4 + "=" + r.dir.resolve("libnothere.so") + "\n"
				+ "ext." + DpdlInterpreter.languageKey6 + "=null\n");
		String out = runBehind(r, block(DpdlInterpreter.trimmedLanguageKey, "int main() { return 5; }")
				+ "println(\"c: \" + dpdl_exit_code())\n"
				+ block(DpdlInterpreter.languageKey5, "5")
				+ "println(\"js: \" + dpdl_exit_code())\n"
				+ block(DpdlInterpreter.languageKey4, "y")
				+ "println(\"missing: \" + dpdl_exit_code())\n"
				+ block(DpdlInterpreter.languageKey3, "x")
				+ "println(\"nohost: \" + dpdl_exit_code())\n"
				+ block(DpdlInterpreter.languageKey6, "z")
				+ "println(\"disabled: \" + dpdl_exit_code())\n"
				+ "println(\"end\")\n");
		assertTrue(out, out.contains("c: -23\n") && out.contains("js: -23\n"));
		assertTrue(out, out.contains("missing: -23\n"));
		assertTrue(out, out.contains("nohost: -1\n"));
		assertTrue(out, out.contains("disabled: -1\nend\n"));
	}

	@Test
	public void compressedBlocksRunAsWritten() throws Exception
	{
		ProgramRun r = withLibraries();
		settings(r, "DPDL_OPTIMIZE_CODE_SIZE=true\n");
		String out = runBehind(r, "dpdl_stack_push(\"alpha\")\n"
				+ block(DpdlInterpreter.trimmedLanguageKey, C_LINES)
				+ "println(\"c: \" + dpdl_exit_code())\n");
		assertTrue(out, out.contains("c got \"alpha\"\nc: 42\n"));
	}

	@Test
	public void normalStartRefusesEveryBlockAndGoesOn() throws Exception
	{
		ProgramRun r = withLibraries();
		r.write("t.h", hostsScript());
		r.run(null, "t.h");
		String out = r.scriptOut();
		assertFalse(out, out.contains(" got "));
		assertTrue(out, out.contains("c: -1\n") && out.contains("js: -1\n") && out.contains("ocaml: -1\n") && out.contains("custom: -1\n"));
		assertEquals(out, 4, out.split("not activated", -1).length - 1);
		assertTrue(out, out.contains("execCode: -23\nbuf: N/A\nend\n"));
	}
}
