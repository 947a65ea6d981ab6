package dpdl.dpdlDpdlEngine;

/**
 * The header, chunk and block keywords of data-description scripts, and the classification of a
 * section's first token.
 */
public class DpdlRuntimeSettings extends DpdlKeywords
{
	public static String moduleKeyword = "module";
	public static String moduleIdKeyword = "moduleId";
	public static String modeKeyword = "mode";
	public static String secondaryModeKeyword = "secondary";
	public static String defaultModeKeyword = "default";
	public static String versionKeyword = "version";

	public static String dataSourceKeyword = "source";
	public static String optionKeyword = "option";
	public static String optimizeKeyword = "optimize";
	public static String sizeKeyword = "size";
	public static String assignKeyword = "=";
	public static String contentKeyword = "content";
	public static String openKeyword = "{";
	public static String closeKeyword = "}";
	public static String nameKeyword = "name";
	public static String enableKeyword = "on";
	public static String noneKeyword = "none";

	public static String interfaceKeyword = "interface";
	public static String namedScopeKeyword = "named";
	public static String anonymousScopeKeyword = "anonymous";
	public static String selectKeyword = "select";
	public static String entryKeyword = "entry";

	/** section keywords, by the classify() value they give */
	public static String dataKeyword = "data";
	public static String chunkKeyword = "chunk";
	public static String metadataKeyword = "metadata";
	public static String defineKeyword = "define";
	public static String scriptKeyword = "script";

	public DpdlRuntimeSettings() { }

	/** 0 data structure, 2 chunk, 3 metadata block, 4 interface block, 5 embedded code block, -1 other */
	public int classify(String token)
	{
		if (token.equals(dataKeyword)) return 0;
		if (token.equals(chunkKeyword)) return 2;
		if (token.equals(metadataKeyword)) return 3;
		if (token.equals(defineKeyword)) return 4;
		if (token.equals(scriptKeyword)) return 5;
		return -1;
	}

	/** the index of op among the metadata flags, in DpdlDataStore.logMetadata's order; -1 otherwise */
	public int classifyItem(String op)
	{
		String[] flags = {checksumFlag, targetFlag, zipFlag, encryptionFlag, signatureFlag, kvmFlag};
		for (int i = 0; i < flags.length; i++)
			if (flags[i].equals(op)) return i;
		return -1;
	}

	public static void LogDpdlMsg(String msg, int level)
	{
		DpdlErrorReporter.LogDpdlMsg(msg, level);
	}
}
