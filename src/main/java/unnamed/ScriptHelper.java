package unnamed;

/**
 * Helper object held by OcamlScriptHost; the host calls none of its members.
 */
public class ScriptHelper {
}
