package dpdl.dpdlLibs.json;

/**
 * Converts a parsed node for one target type. JsonMapper looks adapters up by exact class.
 */
abstract class TypeAdapter {
    public abstract Object adapt(JsonValue value, String valueDecl);
}
