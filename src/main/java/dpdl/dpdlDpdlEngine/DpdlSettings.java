package dpdl.dpdlDpdlEngine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import dpdl.dpdlLogging.DpdlLogger;
import unnamed.Checksum;

/**
 * The engine settings. Each field holds its default; reloadConfig() overwrites the fields named
 * in the config file (NAME=value lines). Keys "ext.<key>" map an embedded-code key to a native
 * library (getCustomExtensions).
 */
public class DpdlSettings
{
	public static int MAX_DATA_STRUCTURES = 100;
	public static int MAX_RESULT_SET = 20;
	public static int MAX_CONSTRAINTS = 100;
	public static int MAX_RS = 10;
	public static int MAX_FS = 10;
	public static int MAX_NET_SERVER = 10;
	public static int MAX_NET_CLIENTS = 10;
	public static int MAX_FORMS = 10;
	public static int MAX_CANVAS = 10;
	public static int MAX_FILES_FS = 10;
	public static int MAX_CACHE = 100;
	public static int MAX_NODES = 1000;
	public static int NODE_SIZE = 1024;
	public static int BTREE_NODE_SIZE = 8;
	public static int MAX_DATA_SIZE = 65536;
	public static int PRELOAD_CACHE_PAGER = 65536;
	public static boolean IS_PAGER_CACHE_ACTIVE = true;
	public static boolean IS_BTREE_CACHE_ACTIVE = true;
	public static int RS_BLOCK_SIZE = 1024;
	public static int GC_THREAD_EXEC = 10;
	public static boolean DPDL_ALLOW_VAR_REDEFINITION = true;
	public static boolean DPDL_VAR_REDEFINITION_WARNING = false;
	public static int MAX_THREADS = 10;
	public static boolean DPDL_OPTIMIZE_CODE_SIZE = false;
	public static String DAN_ENGINE = "DpdlAINerd";

	public static String DPDL_LIBRARY_PATH = "./";
	public static String DPDL_STORAGE_PATH = "./";
	public static String DPDL_CONFIG = "./dpdl.properties";
	public static String double_check_config = "";
	public static String DPDL_JAR = "dpdl.jar";
	public static String dpdl_startup = "dpdl_startup.h";
	public static String dpdl_class_ref = "dpdl_class_ref.txt";
	public static String dpdl_demo_validator = "dpdl_demo_validator";
	public static String activationkey = "activation.key";
	public static String DPDL_NATIVE_LIB = "dpdlnative";
	public static String DPDL_JS_LIB = "dpdlqjs";

	/** true until the config file's digest matches double_check_config */
	public static boolean checksumMismatch = true;

	private static Hashtable customExtensions = new Hashtable();

	public static Hashtable getCustomExtensions()
	{
		return customExtensions;
	}

	public static void reloadConfig()
	{
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(DPDL_CONFIG)) {
			props.load(in);
		} catch (Exception e) {
			DpdlLogger.log("config not readable: " + DPDL_CONFIG);
			return;
		}
		Hashtable ext = new Hashtable();
		for (Enumeration en = props.propertyNames(); en.hasMoreElements();) {
			String key = (String) en.nextElement();
			String value = props.getProperty(key).trim();
			if (key.startsWith("ext.")) {
				ext.put(key.substring(4), value);
				continue;
			}
			try {
				Field f = DpdlSettings.class.getField(key);
				if (!Modifier.isStatic(f.getModifiers()) || key.equals("DPDL_CONFIG") || key.equals("checksumMismatch"))
					continue;
				if (f.getType() == int.class)
					f.setInt(null, Integer.parseInt(value));
				else if (f.getType() == boolean.class)
					f.setBoolean(null, Boolean.parseBoolean(value));
				else
					f.set(null, value);
			} catch (NoSuchFieldException e) {
				DpdlLogger.log("unknown config entry: " + key);
			} catch (Exception e) {
				DpdlLogger.log("wrong config value: " + key + "=" + value);
			}
		}
		customExtensions = ext;
	}

	public static void reloadConfigWithChecksum()
	{
		reloadConfig();
		try {
			String digest = Checksum.toHex(Checksum.digest(new java.io.File(DPDL_CONFIG)));
			checksumMismatch = !digest.equals(double_check_config);
		} catch (Exception e) {
			checksumMismatch = true;
		}
	}
}
