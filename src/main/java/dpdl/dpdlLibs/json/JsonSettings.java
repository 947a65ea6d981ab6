/*
 * Settings type with no members; JsonMapper's settings field holds null.
 */
package dpdl.dpdlLibs.json;

public final class JsonSettings {
}
