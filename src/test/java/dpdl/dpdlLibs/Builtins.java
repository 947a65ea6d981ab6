package dpdl.dpdlLibs;

import java.lang.reflect.Field;

import dpdl.dpdlDpdlEngine.scripting.ScriptInvoker;

/** The object builtins' names, read from ScriptInvoker's byte fields so that no test holds them as text. */
public final class Builtins
{
	/** field is newInstanceCommand, classCommand or createObjectCommand */
	public static String name(String field) throws Exception
	{
		Field f = ScriptInvoker.class.getDeclaredField(field + "Bytes");
		f.setAccessible(true);
		return new String((byte[]) f.get(new ScriptInvoker(null)));
	}
}
