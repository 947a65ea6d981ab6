/*
 * Stand-in for OCaml-Java's script context (org.ocamljava.runtime.support.scripting.OCamlContext),
 * which OcamlScriptHost loads by name; OCaml-Java is not served by Maven Central. A plain
 * ScriptContext: its engine-scope bindings become string values of the same name in the OCaml code
 * (see OCamlScriptEngineFactory).
 */
package org.ocamljava.runtime.support.scripting;

import javax.script.SimpleScriptContext;

public class OCamlContext extends SimpleScriptContext
{
}
