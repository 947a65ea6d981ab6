package dpdl.dpdlDpdlEngine;

/**
 * The keywords of data-description scripts: metadata flags and interface keywords.
 */
public class DpdlKeywords extends DpdlSettings
{
	public static String checksumFlag = "checksum";
	public static String targetFlag = "target";
	public static String zipFlag = "zip";
	public static String encryptionFlag = "encryption";
	public static String signatureFlag = "signature";
	public static String kvmFlag = "kvm";
	public static String sourceKeyword = "source";

	public static int MAX_VAR = 100;
	public static String usingKeyword = "using";
	public static String externKeyword = "extern";
	public static String constKeyword = "const";
	public static String defineGuiKeyword = "gui";
	public static String defaultName = "default";
	public static String catchKeyword = "catch";
	public static String scriptName = "DPDL_Script";
	public static String closeBrace = "}";
}
