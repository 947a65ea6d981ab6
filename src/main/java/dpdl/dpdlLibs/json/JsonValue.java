package dpdl.dpdlLibs.json;

/**
 * Common type for parsed nodes. convert switches on getKind.
 */
public interface JsonValue {
    // 0 object, 1 array, 2 string, 3 primitive, 4 struct
    int getKind();

}
