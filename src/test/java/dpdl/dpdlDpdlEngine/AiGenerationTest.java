package dpdl.dpdlDpdlEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

import dpdl.ProgramRun;
import dpdl.dpdlPlugins.ai.DpdlAINerd;

/**
 * The start's generation option (DpdlEngine -gen script) on a script with ai blocks, another
 * embedded block and an include.
 */
public class AiGenerationTest
{
	/** a marker the interpreter keeps as bytes */
	private static String marker(String field) throws Exception
	{
		Field f = DpdlInterpreter.class.getDeclaredField(field);
		f.setAccessible(true);
		return new String((byte[])f.get(new DpdlInterpreter()));
	}

	private static String read(ProgramRun r, String name) throws Exception
	{
		return new String(Files.readAllBytes(r.dir.resolve(name)));
	}

	@Test
	public void genReplacesAiBlocksKeepsOtherBlocksAndFollowsIncludes() throws Exception
	{
		String open = marker("codeEndBytes"), close = marker("startMarkerBytes");
		String ai = open + DpdlInterpreter.languageKey10;
		String other = open + DpdlInterpreter.trimmedLanguageKey + "\n"
			+ "int dpdl_main() { printf(\"say \\\"hi\\\"\\n\"); return 0; }\n" + close + "\n";
		String prompt = "print the \"greeting\" line", partPrompt = "say hello from the part";

		ProgramRun r = new ProgramRun();
		r.write("main.h", "println(\"before\")\n" + ai + "\n" + prompt + "\n" + close + "\n"
			+ "include(\"part.h\")\n"
			+ "println(\"after \" + partFn())\n"
			+ other);
		r.write("part.h", "func partFn() int\n  return 4\nend\n" + ai + "\n" + partPrompt + "\n" + close + "\n");
		r.run(null, "-gen", "main.h");

		DpdlAINerd model = new DpdlAINerd(false);
		String main = "println(\"before\")\n" + model.generateCode(prompt, 0)
			+ "include(\"part_gen.h\")\n"
			+ "println(\"after \" + partFn())\n"
			+ other;
		String part = "func partFn() int\n  return 4\nend\n" + model.generateCode(partPrompt, 0);
		assertEquals(r.out, main, read(r, "main_gen.h"));
		assertEquals(r.out, part, read(r, "part_gen.h"));

		// the generated script runs, with the generated file it includes
		r.run(null, "main_gen.h");
		String out = r.scriptOut();
		int greeting = out.indexOf("before\nprint the \"greeting\" line\nafter 4\n");
		assertTrue(r.out, greeting >= 0 && out.indexOf("say hello from the part\n") >= 0);

		// a second run finds the generated files and, with no console to confirm, leaves them
		r.write("main_gen.h", "# kept\n");
		r.run(null, "-gen", "main.h");
		assertTrue(r.out, r.out.contains("already exists"));
		assertTrue(r.out, r.out.contains("no console to confirm"));
		assertEquals("# kept\n", read(r, "main_gen.h"));
		assertEquals(part, read(r, "part_gen.h"));

		// with no engine configured nothing is generated
		r.write("dpdl.properties", "DAN_ENGINE=null\n");
		r.run(null, "-gen", "part.h");
		assertTrue(r.out, r.out.contains("engine not defined"));
	}
}
