/*
 * Stand-in for OCaml-Java's JSR-223 engine factory, which OcamlScriptHost finds through
 * ServiceLoader by its last name; OCaml-Java is not served by Maven Central. Its engine hands the
 * code to Debian's OCaml toplevel (package ocaml-nox, command "ocaml") in a child process, after
 * one line "let name = \"value\";;" for each engine-scope binding whose name is an OCaml
 * identifier. The child's output goes to the context's writer; a non-zero exit raises
 * ScriptException. Registered in META-INF/services/javax.script.ScriptEngineFactory.
 */
package org.ocamljava.runtime.support.scripting;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.script.AbstractScriptEngine;
import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

public class OCamlScriptEngineFactory implements ScriptEngineFactory
{
	public String getEngineName() { return "OCaml-Java"; }
	public String getEngineVersion() { return "stand-in"; }
	public List<String> getExtensions() { return List.of("ml"); }
	public List<String> getMimeTypes() { return List.of(); }
	public List<String> getNames() { return List.of("OCaml", "ocaml"); }
	public String getLanguageName() { return "OCaml"; }
	public String getLanguageVersion() { return "ocaml-nox"; }
	public Object getParameter(String key) { return key.equals(ScriptEngine.NAME) ? "ocaml" : null; }
	public String getMethodCallSyntax(String obj, String m, String... args) { return m + " " + obj + " " + String.join(" ", args); }
	public String getOutputStatement(String toDisplay) { return "print_string \"" + toDisplay + "\""; }
	public String getProgram(String... statements) { return String.join(";;\n", statements) + ";;\n"; }
	public ScriptEngine getScriptEngine() { return new Engine(this); }

	static class Engine extends AbstractScriptEngine
	{
		private final ScriptEngineFactory factory;

		Engine(ScriptEngineFactory factory) { this.factory = factory; }

		public Object eval(String code, ScriptContext context) throws ScriptException
		{
			StringBuilder program = new StringBuilder();
			Bindings b = context.getBindings(ScriptContext.ENGINE_SCOPE);
			if (b != null)
				for (Map.Entry<String, Object> e : b.entrySet())
					if (e.getKey().matches("[a-z_][A-Za-z0-9_']*"))
						program.append("let ").append(e.getKey()).append(" = \"")
							.append(String.valueOf(e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"))
							.append("\";;\n");
			program.append(code).append('\n');
			File f = null;
			try {
				f = File.createTempFile("dpdl", ".ml");
				Files.writeString(f.toPath(), program);
				Process p = new ProcessBuilder("ocaml", f.getPath()).redirectErrorStream(true).start();
				String out = new String(p.getInputStream().readAllBytes());
				int exit = p.waitFor();
				context.getWriter().write(out);
				context.getWriter().flush();
				if (exit != 0)
					throw new ScriptException("ocaml exited with " + exit);
				return null;
			} catch (IOException | InterruptedException e) {
				throw new ScriptException(e.toString());
			} finally {
				if (f != null)
					f.delete();
			}
		}

		public Object eval(Reader reader, ScriptContext context) throws ScriptException
		{
			try {
				StringBuilder s = new StringBuilder();
				char[] buf = new char[4096];
				for (int n; (n = reader.read(buf)) > 0;)
					s.append(buf, 0, n);
				return eval(s.toString(), context);
			} catch (IOException e) {
				throw new ScriptException(e.toString());
			}
		}

		public Bindings createBindings() { return new SimpleBindings(); }

		public ScriptEngineFactory getFactory() { return factory; }
	}
}
