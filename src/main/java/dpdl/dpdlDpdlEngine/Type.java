package dpdl.dpdlDpdlEngine;

/**
 * The type of a value: the type names are the script's type keywords.
 */
public class Type
{
	public static String OBJECT = "object";
	public static String STRING = "string";
	public static String INT = "int";
	public static String FLOAT = "float";
	public static String DOUBLE = "double";
	public static String LONG = "long";
	public static String BYTE = "byte";
	public static String BOOL = "bool";
	public static String DPDLOBJ = "dpdlobject";
	public static String STRUCT = "struct";
	public static String ENUM = "enum";
	public static String VAR = "var";
	public static String CHAR = "char";
	public static String IMAGE = "image";
	public static String XML = "xml";

	public static int dpdlTrue = 1;
	public static int dpdlFalse = 0;

	public String type_;

	public Type() { }

	public Type(String type) { type_ = type; }

	public static boolean isInt(String t) { return INT.equals(t); }
	public static boolean isString(String t) { return STRING.equals(t); }
	public static boolean isChar(String t) { return CHAR.equals(t); }
	public static boolean isLong(String t) { return LONG.equals(t); }
	public static boolean isByte(String t) { return BYTE.equals(t); }
	public static boolean isFloat(String t) { return FLOAT.equals(t); }
	public static boolean isDouble(String t) { return DOUBLE.equals(t); }
	public static boolean isImage(String t) { return IMAGE.equals(t); }
	public static boolean isXml(String t) { return XML.equals(t); }
}
