package dpdl.dpdlLibs.json;

/**
 * Implemented by script values that name the Java type JSON conversion should produce for them
 * (ScriptStruct gives HashMap).
 */
public interface TypeRef {

    Class getType();
}
