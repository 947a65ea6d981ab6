package dpdl.dpdlDpdlEngine;

import dpdl.dpdlDpdlEngine.extensions.embeddedc.DpdlEmbeddedInterface;
import dpdl.dpdlDpdlEngine.scripting.DpdlObject;
import dpdl.dpdlDpdlEngine.scripting.ErrorLog;
import dpdl.dpdlDpdlEngine.scripting.EnumValue;
import dpdl.dpdlDpdlEngine.scripting.ScriptArray;
import dpdl.dpdlDpdlEngine.scripting.ScriptException;
import dpdl.dpdlDpdlEngine.scripting.ScriptStruct;
import dpdl.dpdlDpdlEngine.scripting.ScriptThread;
import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlPlugins.ai.DpdlAINerd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.CodeCompressor;
import unnamed.FileSource;
import unnamed.LineReader;

/**
 * Statements are queued with the inherited addStatement and run with super.execute, and the errors
 * of a failed run are read back through getErrors. The threaded constructors pass the instance to
 * new Thread, so run() below is that thread's body.
 */
public class DpdlInterpreter extends ErrorLog implements EngineTask {

    // script line put in front of the code lines when DpdlEngine.isStorageUp() holds
    private byte[] leadingLineBytes = {112, 114, 105, 110, 116, 108, 110, 40, 34, 39, 68, 112, 100, 108, 69, 110, 103, 105, 110, 101,
            32, 108, 105, 116, 101, 39, 32, 85, 110, 114, 101, 103, 105, 115, 116, 101, 114, 101, 100, 32, 118, 101,
            114, 115, 105, 111, 110, 34, 41};
    /**
     * Built from the byte table with the platform's default charset; loadScript puts it first in
     * codeLines when DpdlEngine.isStorageUp() returns true, so it is queued ahead of the script's
     * own lines.
     */
    private String leadingLine = new String(leadingLineBytes);

    // file handles 0 to 24
    private Object[] fileHandles;
    /**
     * Size of fileHandles. open hands out slot indexes 0 to 24 as handles, and read, write,
     * writeStream, eof and close index the array with them directly, so any other number throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int maxFileHandles = 25;

    /**
     * Static although the constructors assign it per instance: each interpreter built with an
     * engine overwrites it, so all instances and getEngineHost see the engine passed last. It is
     * null until an engine constructor runs, which is what the null checks in dispatchApi test
     * for.
     */
    private static DpdlEngine engineHost = null;

    /**
     * Script lines in file order, plus the hash names that take the place of extracted code
     * blocks; executeAll and startThread queue them after libraryLines.
     */
    private Vector codeLines = null;
    /**
     * Lines of the companion file that loadStaticFile reads (the script name with _static
     * appended); runPendingLibraries queues them after includeLines, runs them and then drops
     * them.
     */
    private Vector staticLines = null;
    /**
     * Lines that collectStatic gathers from the files a companion file includes or imports;
     * runPendingLibraries queues these first.
     */
    private Vector includeLines = null;
    /**
     * Lines from imported and included files, together with the hash names of their code blocks;
     * they are queued before codeLines so their definitions exist when the script's own lines run.
     */
    private Vector libraryLines = null;
    /**
     * Parsed-file cache: each entry is a Vector of the file name, then a library list, then a code
     * list, as built by cacheFile and searched by findCached.
     */
    private Vector cachedFiles = null;

    /**
     * Thirty slots of script-visible arrays; the constructors fill every slot with an empty
     * Vector, so elementAt and setElementAt in the helpers always find an element.
     */
    private Vector memoryArrays = null;
    /**
     * Maps the index a script passes to a slot of memoryArrays. It starts all zero, so before
     * allocMemArray(5, n) a call putMemArrayInt(5, 7) lands in slot 0; after that allocation entry
     * 5 holds 5 and the call reaches slot 5.
     */
    private int[] memoryArrayIndex = null;

    private int threadId = 0;
    /**
     * Milliseconds run() sleeps between passes.
     */
    private long sleepInterval = 0;
    /**
     * Worker thread created by the threaded constructors; it stays null with the engine-only
     * constructor, which turns startThread and stopThread into calls that do nothing.
     */
    private Thread thread = null;

    /**
     * Loop condition of run(): set by startThread, cleared by stopThread or once maxRuns passes
     * have been made.
     */
    boolean running = false;

    /**
     * Receives every call whose name begins with DPDLLIB.
     */
    private DpdlLibBridge dpdlLibrary = null;
    /**
     * Receives every call whose name begins with MIDPLIB.
     */
    private MidpCallDispatcher midpLibrary = null;

    private int memoryArraySize = 30;
    /**
     * Set by the setStartTime builtin and read by getEndTime, which reports -1 while this is still
     * 0.
     */
    private long startTime = 0; // for perf measurements
    private long endTime    = 0;

    /**
     * Source of the randInt builtin.
     */
    private Random random = new Random();
    /**
     * Per-instance counter behind the nextInt builtin, starting at 1.
     */
    private int counter = 1;

    private String rootDir = ".";

    /**
     * Names from the last listFiles call, read by getFile by index; replaced by the result of
     * File.list, which can be null.
     */
    private String[] fileList = { "null"};

    /**
     * True when scripts run on the caller's thread (engine-only constructor); the sleep builtin
     * then uses Thread.sleep instead of the thread field.
     */
    private boolean threadless = false;

    /**
     * Passes run() makes before stopping; -1 keeps it looping until stopThread.
     */
    private int maxRuns = -1;
    /**
     * Pass counter of run(): set to 1 by startThread and compared with maxRuns after each pass.
     */
    private int runCount = 0;

    private final byte[] reservedTagBytes = {111, 117, 116, 112, 117, 116, 58};

    // printed before and after each run of the thread loop
    private final byte[] dividerBytes = {45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45,
            45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45,
            45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45};

    /**
     * Directory name that importFile and collectStatic put between the library path and the file
     * name; includeFile and loadScript read straight from the library path.
     */
    private final byte[] libraryDirBytes = {108, 105, 98, 115, 47};
    /**
     * Seven bytes long, so the parsers cut an included name with substring(9, length - 2): the
     * keyword plus two characters come off the front and two characters off the end. generateFile
     * and generateAiCode cut with length - 3 because their lines carry an added newline.
     */
    private final byte[] includeKeywordBytes = {105, 110, 99, 108, 117, 100, 101};
    /**
     * Six bytes long, so the import parsers start the name at index 8, past the keyword and two
     * more characters.
     */
    private final byte[] importKeywordBytes = {105, 109, 112, 111, 114, 116};

    private final byte[] endMarkerBytes = {62, 62};
    /**
     * Used only by countTabs, to cut the opener line before its tabs are counted.
     */
    private final String endMarker = new String(endMarkerBytes);

    private final byte[] startMarkerBytes = {60, 60};
    /**
     * Written on its own line by appendAiCode to close a generated block.
     */
    private final String startMarker = new String(startMarkerBytes);

    private final byte[] endTagBytes = {62, 62, 99};

    private final byte[] startTagBytes = {60, 60};

    /**
     * In includeFile, loadScript and the generators, a trimmed line equal to endTag or
     * endTagPlain, or starting with codeMarker, opens an embedded code block.
     */
    private final String endTag = new String(endTagBytes);
    /**
     * A trimmed line equal to startTag closes the open block; it holds the same two bytes as
     * startMarker.
     */
    private final String startTag = new String(startTagBytes);

    private final byte[] endTagPlainBytes = {62, 62, 111, 99, 97, 109, 108};
    private final String endTagPlain = new String(endTagPlainBytes);

    private final byte[] limitNoticeBytes = {78, 111, 116, 101, 58, 32, 101, 109, 98, 101, 100, 100, 101, 100, 32, 99, 111, 100, 101, 32, 108,
            105, 109, 105, 116, 32, 101, 120, 99, 101, 101, 100, 101, 100, 44, 32, 97, 32, 102, 117, 108, 108, 32,
            68, 112, 100, 108, 32, 108, 105, 99, 101, 110, 115, 101, 32, 105, 115, 32, 114, 101, 113, 117, 105, 114,
            101, 100};

    /**
     * Printed once per block, and written into the output during generation, when a block line
     * pushes the running line count past lineLimit.
     */
    private final String limitNotice = new String(limitNoticeBytes);
    /**
     * Number of block lines counted before the parsers stop keeping block text.
     */
    private final int lineLimit = 100;

    private final static byte[] genKeyBytes = {64, 103, 101, 110};
    /**
     * Public so other classes can compare with it; the generators create their output list only
     * when their section id equals this value.
     */
    public final static String genKey = new String(genKeyBytes);

    private final static byte[] trimmedLanguageKeyBytes = {99};
    /**
     * Tested first when an opener is classified with endsWith, so an opener ending in this single
     * character takes the ccode path before any longer key is tried.
     */
    public final static String trimmedLanguageKey = new String(trimmedLanguageKeyBytes);

    private final static byte[] languageKeyBytes1 = {111, 99, 97, 109, 108};
    /**
     * Each key is matched against the end of a trimmed opener line; the parsers test
     * trimmedLanguageKey, languageKey1, languageKey5 and languageKey8 in that order, and the
     * generators add languageKey10 after them.
     */
    public final static String languageKey1 = new String(languageKeyBytes1);

    private final static byte[] languageKeyBytes2 = {112, 121, 116, 104, 111, 110};
    /**
     * An opener ending with this key sets ccode_tag, which keeps each body line's indentation
     * relative to the opener instead of using the trimmed line.
     */
    public final static String languageKey2 = new String(languageKeyBytes2);

    private final static byte[] languageKeyBytes3 = {114, 111, 111, 116};
    public final static String languageKey3 = new String(languageKeyBytes3);

    private final static byte[] languageKeyBytes4 = {106, 115};
    public final static String languageKey4 = new String(languageKeyBytes4);

    private final static byte[] languageKeyBytes5 = {113, 106, 115};
    public final static String languageKey5 = new String(languageKeyBytes5);

    private final static byte[] languageKeyBytes6 = {106, 117, 108, 105, 97};
    public final static String languageKey6 = new String(languageKeyBytes6);

    private final static byte[] languageKeyBytes7 = {108, 117, 97};
    public final static String languageKey7 = new String(languageKeyBytes7);

    private final static byte[] languageKeyBytes8 = {106, 97, 118, 97};
    public final static String languageKey8 = new String(languageKeyBytes8);

    private final static byte[] languageKeyBytes9 = {99, 108, 106};
    public final static String languageKey9 = new String(languageKeyBytes9);

    private final static byte[] languageKeyBytes10 = {97, 105};
    /**
     * Marks blocks whose body is a prompt: the generators send such a block to DpdlAINerd and
     * write the returned code in its place, and generateAiCode also looks this key up among the
     * custom extensions.
     */
    public final static String languageKey10 = new String(languageKeyBytes10);

    private final static byte[] languageKeyBytes11 = {115, 113, 108};
    public final static String languageKey11 = new String(languageKeyBytes11);

    private final byte[] codeEndBytes = {62, 62};
    /**
     * Same two bytes as endMarker; an opener may start with it, and an untyped block's code type
     * is its opener with every occurrence of it removed.
     */
    private final String codeMarker = new String(codeEndBytes);

    // error strings
    private final byte[] fileMissingBytes = {68, 112, 100, 108, 32, 115, 99, 114, 105, 112, 116, 32, 102, 105, 108, 101, 32, 110, 111, 116,
            32, 102, 111, 117, 110, 100, 58, 32};

    /**
     * Logged ahead of the entries from getErrors whenever execute throws.
     */
    private final byte[] scriptErrorBytes = {69, 114, 114, 111, 114, 32, 105, 110, 32, 101, 120, 101, 99, 117, 116, 105, 110, 103, 32, 68,
            112, 100, 108, 32, 83, 99, 114, 105, 112, 116, 58, 32};

    // maps function names to the files they are defined in
    private Hashtable functionFiles = null;

    /**
     * Created on the first DPDLEXT_execCode call and reused afterwards.
     */
    private DpdlEmbeddedInterface embeddedInterface = null;

    /**
     * Capacity of the threads ring used by the Thread builtin.
     */
    private int maxThreads = DpdlSettings.MAX_THREADS;
    /**
     * Slots for the ScriptThreads the Thread builtin starts; nextThreadSlot wraps around, so a new
     * thread can take the slot of an older one.
     */
    private ScriptThread[] threads = null;
    private int threadCursor = 0;
    /**
     * Shared by all interpreters in the JVM; registerThread adds each started ScriptThread and
     * nothing in this class removes one.
     */
    private static Vector threadList = new Vector();

    /**
     * Directory part of the loaded script with a trailing slash, or empty when the name has no
     * slash; includes met in the script resolve against it.
     */
    private String currentDir = "";

    private HashMap objectCache = null;

    // one reader for all readln calls: a reader per call would lose the input it buffered
    private static BufferedReader consoleReader = new BufferedReader(new InputStreamReader(System.in));

    private final byte[] sourceSuffixBytes = {46, 104};
    /**
     * Replaced by generatedSuffix when writeFile names its output and when generation rewrites
     * include lines.
     */
    private final String sourceSuffix = new String(sourceSuffixBytes);

    private final byte[] generatedSuffixBytes = {95, 103, 101, 110, 46, 104};
    /**
     * Suffix of the files the generators write, and of the names put into rewritten include lines.
     */
    private String generatedSuffix = new String(generatedSuffixBytes);
    /**
     * Passed with every prompt to DpdlAINerd.generateCode.
     */
    private final int generationSeed = 16042024;


    /**
     * Only functionFiles is created; resetLists, which loadScript calls first, makes the line
     * lists, while the cache, file handles, memory arrays and thread slots stay null.
     */
    public DpdlInterpreter() {

        functionFiles = new Hashtable();

    }

    /**
     * Runs scripts on the caller's thread: no Thread object is made, so startThread and stopThread
     * return true without doing anything and scripts run through executeAll.
     */
    public DpdlInterpreter(DpdlEngine engine) {
        this.fileHandles = new Object[this.maxFileHandles];
        this.engineHost = engine;
        this.codeLines = new Vector();
        this.staticLines = new Vector();
        this.libraryLines = new Vector();
        this.includeLines = new Vector();

        this.cachedFiles = new Vector();

        this.memoryArrays = new Vector(this.memoryArraySize);
        this.memoryArrayIndex = new int[this.memoryArraySize];

        for (int i = 0; i < this.memoryArraySize; i++)
            this.memoryArrays.addElement(new Vector());

        // Both libraries are built from the engine's display and displayable, so the engine must
        // not be null here; a null engine throws NullPointerException during construction.
        this.midpLibrary = new MidpCallDispatcher(
                this.engineHost, this.engineHost.getDisplay(),
                this.engineHost.getDisplayable());

        this.dpdlLibrary = new DpdlLibBridge(
            this.engineHost, this.engineHost.getDisplay(),
            this.engineHost.getDisplayable());

        threadless = true; // no own thread, the caller's thread is used

        this.functionFiles = new Hashtable();

        this.threads = new ScriptThread[this.maxThreads];
        this.threadCursor = 0;

        this.objectCache = new HashMap();
    }

    /**
     * Gives the interpreter its own worker thread, created but not started: startThread queues the
     * script and starts it, and with maxRuns left at -1 it repeats until stopThread.
     */
    public DpdlInterpreter(DpdlEngine engine, int threadId, int priority, int sleepMs) {

        this.fileHandles = new Object[this.maxFileHandles];
        this.engineHost = engine;
        this.codeLines = new Vector();
        this.staticLines = new Vector();
        this.libraryLines = new Vector();
        this.includeLines = new Vector();

        this.cachedFiles = new Vector();

        this.memoryArrays = new Vector(this.memoryArraySize);
        this.memoryArrayIndex = new int[this.memoryArraySize];

        for (int i = 0; i < this.memoryArraySize; i++)
            this.memoryArrays.addElement(new Vector());

        this.threadId = threadId;
        this.sleepInterval = sleepMs;

        this.midpLibrary = new MidpCallDispatcher(
                this.engineHost, this.engineHost.getDisplay(),
                this.engineHost.getDisplayable());

        this.dpdlLibrary = new DpdlLibBridge(
            this.engineHost, this.engineHost.getDisplay(),
            this.engineHost.getDisplayable());

        threadless = false;
        // The interpreter itself is the Runnable, so the thread executes run() and sleeps sleepMs
        // between passes.
        thread = new Thread(this);
        thread.setPriority(priority);

        this.functionFiles = new Hashtable();

        this.threads = new ScriptThread[this.maxThreads];
        this.threadCursor = 0;

        this.objectCache = new HashMap();
    }

    /**
     * Same as the threaded constructor except that run() stops after runs passes; runs = 1, for
     * example, executes the script once and lets the thread end.
     */
    public DpdlInterpreter(DpdlEngine engine, int threadId, int priority, int sleepMs,
        int runs) {

        this.maxRuns = runs;

        this.fileHandles = new Object[this.maxFileHandles];
        this.engineHost = engine;
        this.codeLines = new Vector();
        this.staticLines = new Vector();
        this.libraryLines = new Vector();
        this.includeLines = new Vector();

        this.cachedFiles = new Vector();

        this.memoryArrays = new Vector(this.memoryArraySize);
        this.memoryArrayIndex = new int[this.memoryArraySize];

        for (int i = 0; i < this.memoryArraySize; i++)
            this.memoryArrays.addElement(new Vector());

        this.threadId = threadId;
        this.sleepInterval = sleepMs;

        this.midpLibrary = new MidpCallDispatcher(
                this.engineHost, this.engineHost.getDisplay(),
                this.engineHost.getDisplayable());

        this.dpdlLibrary = new DpdlLibBridge(
            this.engineHost, this.engineHost.getDisplay(),
            this.engineHost.getDisplayable());

        threadless = false;
        thread = new Thread(this);
        thread.setPriority(priority);

        this.functionFiles = new Hashtable();

        this.threads = new ScriptThread[this.maxThreads];
        this.threadCursor = 0;

        this.objectCache = new HashMap();
    }

    /**
     * Returns the static engine, which is the one given to the most recently constructed
     * interpreter.
     */
    public static DpdlEngine getEngineHost() {
        return DpdlInterpreter.engineHost;
    }

    /**
     * Replaces the four line lists with empty ones so lines of a previous script are not queued
     * again, calls the inherited reset, then reloads activation data. cachedFiles is kept, and its
     * entries still hold the lists built by earlier loads.
     */
    final void resetLists()
    {
		this.codeLines = new Vector();
		this.libraryLines = new Vector();
		this.staticLines = new Vector();
		this.includeLines = new Vector();

		this.reset();

        ActivationStore.loadActivationData();
    }

    /**
     * Statements are queued only here, once, before the thread starts; each pass of run() then
     * calls execute on what was queued. Thread.start throws IllegalThreadStateException if this is
     * called a second time on the same instance.
     */
    public final boolean startThread()
    {
		if (this.thread != null)
		{
		// first the library lines
		for (int i = 0; i < this.libraryLines.size(); i++)
		    this.addStatement((String)this.libraryLines.elementAt(i));

		// then all code lines
		for (int i = 0; i < this.codeLines.size(); i++)
		    this.addStatement((String)this.codeLines.elementAt(i));

		this.running = true;
		// The first pass counts as run 1, which the maxRuns test at the end of each pass relies
		// on.
		this.runCount = 1;
		this.thread.start();

		return true;
		}
		else return true;
    }

    public final boolean stopThread()
    {
		if (this.thread != null)
		{
		// Clearing the flag ends the loop at its next test; the interrupt wakes a thread sleeping
		// between passes, so it stops without waiting out sleepInterval.
		this.running = false;
		this.thread.interrupt();
		return true;
		}
		else return true;
    }

    /**
     * One pass executes the queued statements between two divider lines, logs the errors if
     * execute throws, sleeps, then checks the run limit; a failed pass does not stop the loop.
     */
    @Override
    public void run() {
        while (this.running) {

            try {
                System.out.println(new String(this.dividerBytes));
                super.execute();
                System.out.println(new String(this.dividerBytes));
            }
            catch (Exception e) {
				DpdlLogger.log(new String(scriptErrorBytes));
				String[] errors = this.getErrors();

				for (int i = 0; i < errors.length; i++)
					DpdlLogger.log(errors[i]);
            }

            try {
                // Thread.sleep is static, so this sleeps the running thread, which here is the
                // worker; an interrupt from stopThread lands in the catch, is logged, and the loop
                // then sees running false and ends.
                if (this.thread != null)
                    thread.sleep(this.sleepInterval);
            } catch (Exception e) {
                DpdlLogger.log("Error in thread interval");
            }

            // stop after the given number of runs, if one is set
            if (this.maxRuns != -1 && this.runCount >= this.maxRuns)
                this.running = false;

            // Counting after the test means that with maxRuns 3 the passes run with runCount 1, 2
            // and 3, and the third one sets running false, so exactly three passes execute.
            this.runCount++;

        }
    }

    /**
     * Linear search of cachedFiles by exact name. On a hit it returns a new two-element Vector of
     * the stored library list and code list; those lists are the stored objects themselves, so
     * changing them changes the cache too. A miss gives null.
     */
    private Vector findCached(String file) {

        for (int i = 0; i < this.cachedFiles.size(); i++) {
            Vector cached = (Vector)this.cachedFiles.elementAt(i);
            if (file.equals(cached.elementAt(0))) {

                Vector entry = new Vector();
                entry.addElement(cached.elementAt(1));
                entry.addElement(cached.elementAt(2));

                return entry;
            }
        }

        return null;
    }

    /**
     * Appends without looking for an existing entry, so a file cached twice has two entries and
     * findCached returns the first.
     */
    private void cacheFile(String file, Vector lib, Vector core) {
        Vector entry = new Vector();
        entry.addElement(file);
        entry.addElement(lib);
        entry.addElement(core);

        this.cachedFiles.addElement(entry);
    }

    // Files ending with .h are read from the library directory,
    // anything else is loaded as an extension
    public final int importFile(String fileName)
    {
		// Names ending in .h are parsed as library sources from the library directory; any other
		// name goes to the inherited loadExtension, giving 1 on success and 0 otherwise.
		if (fileName.endsWith(".h")) {

	    LineReader lr = null;
	    String myfile = DpdlSettings.DPDL_LIBRARY_PATH + new String(this.libraryDirBytes) + fileName;

	    // A missing file is only logged here; lr stays null, the first readLine below throws, and
	    // the outer catch prints the message and returns 0.
	    try {
            FileSource fi = new FileSource(myfile);
            lr = new LineReader(fi);
		}
		catch (Exception e)
		{
		    DpdlLogger.log(new String(fileMissingBytes) + myfile);
		}

	    String line = "null";

	    try {
        // Reads to the end of the file. A line beginning with the import keyword is imported
        // recursively at once, so its lines land in libraryLines ahead of the rest of this file;
        // every other line is trimmed and appended.
        while (line != null && this.libraryLines != null)
        {
            line = lr.readLine();
            String origline = line;

            if (line != null)
            {
            line = line.trim();

            // The untrimmed line is tested, so an import written with leading whitespace is kept
            // as an ordinary line instead of being imported.
            if (origline.startsWith(new String(this.importKeywordBytes)))
            {
			    // Example: a 20-character line gives substring(8, 18), a ten-character name
			    // between the keyword part and the last two characters.
			    String toImport = origline.substring(8, line.length()-2);
				this.importFile(toImport);
            } else
                this.libraryLines.addElement(line);
            }
        }

		// Caches under the full path, pairing the library list with the current code list.
		this.cacheFile(myfile, this.libraryLines, this.codeLines);

        if (lr != null)
            lr.close();

        return 1;
	    }
	    catch (Exception e)
	    {
	        System.out.println("Error: " + e.getMessage());
	        return 0;
	    }
		}
		else
    	{
			if (this.loadExtension(fileName))
				return 1;
			else return 0;
    	}
    }

    public final int includeFile(String fileName, String callerDir)
    {
        // resolve fileName relative to the directory of callerDir
        int idx = -1;

        // Keeps callerDir up to and including its last slash: callerDir "demo/main.h" becomes
        // "demo/", and with fileName "lib/x.h" the file read is the library path plus
        // "demo/lib/x.h". A callerDir without a slash, such as the empty string, is used as it is.
        if ((idx = callerDir.lastIndexOf('/')) != -1)
        {
            callerDir = callerDir.substring (0, idx) + "/";

            if ((idx = fileName.lastIndexOf('/')) != -1)
                fileName.substring(0, idx);
        }

        fileName = callerDir + fileName;

		Vector entry = null;

		// On a cached name nothing is read; the cached library and code lists are swapped in (the
		// else branch), so the file's static part is not executed again.
		if ((entry = this.findCached(fileName)) == null) // if file not yet accessed
		{
		// The file's static part is read and executed before its main lines are parsed, so
		// whatever it sets up is already live while the rest loads.
		this.loadStaticFile(fileName);

		this.runPendingLibraries();

	    LineReader lr = null;
	    // Unlike importFile, no library subdirectory is inserted: the path is the library path
	    // followed by the resolved name.
	    String myfile = DpdlSettings.DPDL_LIBRARY_PATH + fileName;

	    try {
            FileSource fi = new FileSource(myfile);
            lr = new LineReader(fi);
		}
		catch (Exception e)
		{
		    DpdlLogger.log(new String(fileMissingBytes) + myfile);
		    return 0;
		}

	    String line = "null";
	    String result = "";

	    // State for one embedded block: coreCode is true between opener and closer, one language
	    // flag is set per block, tabcnt is the opener's tab count and code_name keeps the opener
	    // for untyped blocks.
	    boolean coreCode = false;
	    // Lets the limit notice print once per block.
	    boolean protectLimit = false;
	    boolean ccode = false;
	    boolean ecode = false;
	    boolean ytag = false;
	    boolean scode = false;
	    boolean ncode = false;
	    boolean ccode_tag = false;
	    int tabcnt = 0;
	    String code_name = "null";

	    try {
        while (line != null && this.libraryLines != null) {

            if ((line = lr.readLine()) == null)
                break;
            String inc_line = line.trim();
            String inc_line_orig = line;

            // The opener test uses the trimmed line and runs only outside a block, so an
            // opener-like line inside a block is kept as block text.
            if ( (inc_line.equals(this.endTag) ||
                    inc_line.equals(this.endTagPlain) ||
                    inc_line.startsWith(this.codeMarker) ) && !coreCode) {

                // The first endsWith match wins; an opener matching none of the keys is treated as
                // a named block, and its whole trimmed text is kept in code_name for the code
                // type.
                if (inc_line.endsWith(this.trimmedLanguageKey)) { ccode = true; ecode = false; ytag = false; scode = false; ncode = false;}
                else if (inc_line.endsWith(this.languageKey1)) { ecode = true; ccode = false; ytag = false; scode = false; ncode = false;}
                else if (inc_line.endsWith(this.languageKey5)) { scode = true; ecode = false; ccode = false; ytag = false; ncode = false;}
                else if (inc_line.endsWith(this.languageKey8)) { ncode = true; scode = false; ecode = false; ccode = false; ytag = false;}
                else { ytag = true; code_name = inc_line; ecode = false; ccode = false; scode = false; ncode = false;}

                coreCode  = true;
                // Counted on the raw opener line, before the marker, so stripTabs can remove the
                // same indentation from each body line.
                tabcnt = this.countTabs(line);
                // Clearing line keeps the opener out of the block text and out of libraryLines
                // below.
                line = ""; // start of code block
                if (inc_line.endsWith(this.languageKey2))
                    ccode_tag = true;
            }

            // Body line: with ccode_tag the raw line loses up to tabcnt leading tabs, otherwise
            // the trimmed line is used and indentation inside the block is lost.
            if (line != "" && coreCode && !inc_line.equals(this.startTag))
            {
                if (ccode)
                    line = line.trim();

                if (!ccode_tag)
                    line = inc_line;
                else
                    line = this.stripTabs(line, tabcnt);

                result = result + line + "\n";
                this.codeLineCount++;
                if (this.codeLineCount > this.lineLimit)
                {
                    result = "";
                    if (!protectLimit)
                    {
                    System.out.println("");
                    System.out.println(this.limitNotice);
                    System.out.println("");
                    protectLimit = true;
                    }
                }
            }

            // end of an embedded code block: store the block under its hash name
            if (line != null && inc_line.equals(this.startTag))
            {
                // Double quotes are escaped before storing, and the optional compression under
                // DPDL_OPTIMIZE_CODE_SIZE works on the escaped text.
                result = result.replace("\"", "\\\"");

                if (DpdlSettings.DPDL_OPTIMIZE_CODE_SIZE)
                    result = CodeCompressor.encodeLzw(result);

                // The name is "@" plus the absolute hash of the final text, so two blocks with
                // identical text get the same name and the later putCode stores under it again.
                int hashCode = Math.abs(result.hashCode());

                String resName = "@" + hashCode;

                // The text goes into the inherited code store and its language is recorded with
                // setCodeType; a named block's type is its opener with every codeMarker occurrence
                // removed.
                this.putCode(resName, result);

                 if (ccode)     this.setCodeType(resName, trimmedLanguageKey);
                 else if (ecode) this.setCodeType(resName, languageKey1);
                 else if (scode) this.setCodeType(resName, languageKey5);
                 else if (ncode) this.setCodeType(resName, languageKey8);
                 else if (ytag) {
                     code_name = code_name.replace(this.codeMarker, "");
                     this.setCodeType(resName, code_name);
                 }
                 else this.setCodeType(resName, "c");

                // Only the name goes into the line list, at the block's position, so execution
                // meets the name where the block stood.
                this.libraryLines.addElement(resName);

                // Every flag is cleared for the next opener; line becomes "" so the closer's own
                // text is not queued, and an empty line takes its place in the list below.
                result = "";
                coreCode = false;
                ccode = false;
                ecode = false;
                ytag = false;
                scode = false;
                ncode = false;
                ccode_tag = false;
                tabcnt = 0;
                line = "";
                protectLimit = false;
            }

            // Outside blocks the raw, untrimmed line is kept, unless it is an include, which
            // recurses relative to this file's directory, or an import.
            if (line != null && !coreCode)
            {
				if (inc_line_orig.startsWith(new String(this.includeKeywordBytes))) {
				    String toImport = inc_line_orig.substring(9, line.length()-2);

					this.includeFile(toImport, fileName.substring(0, fileName.lastIndexOf('/') + 1));
				}
				else if (inc_line_orig.startsWith(new String(this.importKeywordBytes))) {
				    String toImport = inc_line_orig.substring(8, line.length()-2);

					this.importFile(toImport);
				} else
	        	this.libraryLines.addElement(line);
            }

	    // register functions defined in this file
	    int funcIdx = -1;

	    // A line starting with func registers its name against the file path. Example: "func
	    // add(a)" has "(" at index 8, so substring(4, 8) stores " add", leading space included.
	    if (line.startsWith("func"))
	        if ((funcIdx = line.trim().indexOf("(")) != -1)
	        {
				String funcName = line.substring(4, funcIdx);
				this.functionFiles.put(funcName, myfile);
	        }
        }

		this.cacheFile(myfile, this.libraryLines, this.codeLines);

        lr.close();

        return 1;
	    }
	    catch (Exception e)
	    {
	        // Any exception while parsing ends the load with 0, leaving the lines added so far in
	        // the lists.
	        return 0;
	    }
		}
		else
		{
			this.libraryLines = (Vector)entry.elementAt(0);
			this.codeLines = (Vector)entry.elementAt(1);
		}

        return 1;
    }

    /**
     * Reads a library-directory file for a static part, pulling the files it includes or imports
     * in recursively and flattening all of it, trimmed, into includeLines; code blocks get no
     * special handling. Returns 1, or 0 when reading fails, which includes a missing file: it is
     * logged and then fails on the null reader.
     */
    private int collectStatic(String fileName) {

        LineReader lr = null;
        String myfile = DpdlSettings.DPDL_LIBRARY_PATH + new String(this.libraryDirBytes) + fileName;

        try {
            FileSource fi = new FileSource(myfile);
            lr = new LineReader(fi);
        }
        catch (Exception e)
        {
            DpdlLogger.log(new String(fileMissingBytes) + myfile);
        }

        String line = "null";

        try {
        while (line != null && this.includeLines != null)
        {
            if ((line = lr.readLine()) == null)
                break;
            line = line.trim();
            String origline = line;

            if (line != null)
            {
                if (origline.startsWith(new String(this.includeKeywordBytes)))
            	{
            		String toInclude = origline.substring(9, line.length()-2);

            		this.collectStatic(toInclude);
            	} else
            	if (origline.startsWith(new String(this.importKeywordBytes)))
            	{
            		String toImport = origline.substring(8, line.length()-2);

            		this.collectStatic(toImport);
            	} else
            	this.includeLines.addElement(line);
            }
        }

        // Cached under the full path with includeLines and staticLines as its two lists.
        this.cacheFile(myfile, this.includeLines, this.staticLines);

        if (lr != null)
            lr.close();

        return 1;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Reads fileName with "_static" appended from the library path; a script without such a file
     * returns 0 with nothing logged. Include and import lines are expanded through collectStatic
     * into includeLines, and every other trimmed line goes to staticLines for runPendingLibraries.
     */
    private int loadStaticFile(String fileName) {

		Vector entry = null;

		if ((entry = this.findCached(fileName)) == null) // if file not yet accessed
		{
	    String myfile = DpdlSettings.DPDL_LIBRARY_PATH + fileName + "_static";
	    LineReader lr = null;

	    try {
            FileSource fi = new FileSource(myfile);
            lr = new LineReader(fi);
		}
		catch (Exception e)
		{
		    return 0;
		}

	    String line = "null";

	    try {
    	while (line != null && this.staticLines != null)
    	{
         if ((line = lr.readLine()) == null)
             break;
         line = line.trim();
         String origline = line;

         if (line != null)
         {
	     // The trimmed line is tested here, so indented include lines are still recognised; the
	     // import branch tests origline, which holds the same trimmed text.
	     if (line.startsWith(new String(this.includeKeywordBytes)))
	     {
	 	    String toInclude = origline.substring(9, line.length()-2);

	 	    this.collectStatic(toInclude);
	     } else
         	if (origline.startsWith(new String(this.importKeywordBytes)))
         	{
         		String toImport = origline.substring(8, line.length()-2);

         		this.collectStatic(toImport);
         	} else
        	this.staticLines.addElement(line);
         }
    	}

    	this.cacheFile(myfile, this.includeLines, this.staticLines);

        lr.close();

        return 1;
	    }
	    catch (Exception e)
	    {
	        return 0;
	    }
		}
		else
		{
			// On a cache hit the entry's lists replace libraryLines and codeLines, not the static
			// lists.
			this.libraryLines = (Vector)entry.elementAt(0);
			this.codeLines = (Vector)entry.elementAt(1);
		}

        return 1;
    }

    // counts the tabs in the part of the line before the end marker
    private int countTabs(String line) {
        // Example: two tabs followed by the marker and a name give 2. Only the part before the
        // first endMarker is scanned, a marker at index 0 or no marker leaves the whole line in,
        // and tabs anywhere in that part count, not only leading ones.
        int tabcnt = 0;
        StringTokenizer st = null;
        int idx = line.indexOf(this.endMarker);

        if (idx > 0)
            line = line.substring(0, idx);

        // With returnDelims set, each tab comes back as its own one-character token, so counting
        // tokens that begin with a tab counts tabs.
        st = new StringTokenizer(line, "\t", true);

        while (st.hasMoreElements()) {
            Object token = st.nextToken();
            if (token.toString().charAt(0) == '\t')
                    tabcnt++;
        }

        return tabcnt;
    }

    /**
     * Removes at most tabcnt leading tabs and returns the rest of the line. Example: "\t\t\tx"
     * with tabcnt 2 gives "\tx", and "\ty" with tabcnt 2 gives "y"; an empty line, or one of at
     * most tabcnt tabs, gives "".
     */
    private static String stripTabs(String line, int tabcnt) {
        String result = "";
        int c = 0;

        for (int i = 0; i < line.length(); i++)
        {
            // At the first non-tab character, or once tabcnt tabs have passed, the remainder is
            // copied and i jumps to the end to leave the loop.
            if (line.charAt(i) != '\t' || c >= tabcnt)
            {
                result = result + line.substring(i, line.length());
                i = line.length();
            }

            c++;
        }

        return result;
    }


    // instanceId selects the '#'-prefixed section of the script to load
    public final int loadScript(String fileName, String instanceId)
    {
		// Starts from empty lists, so a load replaces whatever was loaded before.
		resetLists();

		// the directory of the script is used for resolving includes
		this.currentDir = fileName;
		// Example: "demo/test.h" gives currentDir "demo/", and includes met in the script are then
		// read from the library path plus "demo/" plus their name.
		int idx = -1;

		if ((idx = this.currentDir.lastIndexOf("/")) != -1)
		{
			this.currentDir = this.currentDir.substring(0, idx);
			this.currentDir = this.currentDir + "/";
		}
		else this.currentDir = ""; // a script without a directory part includes from the working directory

		Vector entry = null;

		if ((entry = this.findCached(fileName)) == null) // if file not yet accessed
		{
		// Static part first, executed at once, as in includeFile.
		this.loadStaticFile(fileName);
		this.runPendingLibraries();

	    LineReader lr = null;
	    String myfile = DpdlSettings.DPDL_LIBRARY_PATH + fileName;

	    try {
            FileSource fi = new FileSource(myfile);
            lr = new LineReader(fi);
	    }
    	catch (Exception e)
    	{
	    	DpdlLogger.log(new String(fileMissingBytes) + myfile);
	    	return 0;
    	}

	    String line = "null";
	    // flag decides whether lines outside blocks are kept; it starts true when the whole file
	    // is wanted.
	    boolean flag = true;
	    boolean coreCode = false;

	    if (instanceId != null)
	    {
	     flag = false; // lines are skipped until the matching instance section
	     // Section lines in the file are compared with "#" plus the id, using the untrimmed line.
	     instanceId = "#" + instanceId;
	    }

	    try {
	    String result = "";
	    boolean protectLimit = false;
	    boolean ccode = false;
	    boolean ecode = false;
	    boolean ytag = false;
	    boolean scode = false;
	    boolean ncode = false;
	    String code_name = "null";
	    boolean ccode_tag = false;

	    if (DpdlEngine.isStorageUp())
	        this.codeLines.addElement(this.leadingLine);

	    int tabcnt = 0;

        while (line != null && this.codeLines != null) {

			if ((line = lr.readLine()) == null)
				break;
            String dpdl_line = line.trim();
            String dpdl_line_orig = line;

            if (instanceId != null)
            {
              // In section mode the matching section line and any include or import line switch
              // keeping on, and a different line starting with "#@" switches it off; the section
              // line itself is then kept as an ordinary line.
              if (line.equals(instanceId) ||
                  line.startsWith(new String(this.includeKeywordBytes)) ||
                  line.startsWith(new String(this.importKeywordBytes)))
                  flag = true;
              if (!line.equals(instanceId) && line.startsWith("#@"))
                  flag = false; // another instance section starts
            }

            // Block handling matches includeFile, except that block names go into codeLines
            // instead of libraryLines.
            if ( (dpdl_line.equals(this.endTag) ||
                    dpdl_line.equals(this.endTagPlain) ||
                    dpdl_line.startsWith(this.codeMarker) ) && !coreCode) {

                if (dpdl_line.endsWith(this.trimmedLanguageKey))      { ccode = true; ecode = false; ytag = false; scode = false; ncode = false;}
                else if (dpdl_line.endsWith(this.languageKey1)) { ecode = true; ccode = false; ytag = false; scode = false; ncode = false;}
                else if (dpdl_line.endsWith(this.languageKey5)) { scode = true; ecode = false; ccode = false; ytag = false; ncode = false;}
                else if (dpdl_line.endsWith(this.languageKey8)) { ncode = true; scode = false; ecode = false; ccode = false; ytag = false;}
                else { ytag = true; code_name = dpdl_line; ecode = false; ccode = false; scode = false; ncode = false;}

                coreCode  = true;
                tabcnt = this.countTabs(line);
                line = ""; // start of code block
                if (dpdl_line.endsWith(this.languageKey2))
            		ccode_tag = true;
            }


            if (line != "" && coreCode && !dpdl_line.equals(this.startTag))
            {
                if (ccode)
                    line = line.trim();

                if (!ccode_tag)
                    line = dpdl_line;
                else
                    line = DpdlInterpreter.stripTabs(line, tabcnt);

                result = result + line + "\n";

                this.codeLineCount++;
                if (this.codeLineCount > this.lineLimit)
                {
                    result = "";
                    if (!protectLimit)
                    {
                    System.out.println("");
                    System.out.println(this.limitNotice);
                    System.out.println("");
                    protectLimit = true;
                    }
                }
            }


            // end of an embedded code block: store the block under its hash name
            if (line != null && dpdl_line.equals(this.startTag))
            {
                result = result.replace("\"", "\\\"");

                if (DpdlSettings.DPDL_OPTIMIZE_CODE_SIZE)
                	result = CodeCompressor.encodeLzw(result);

                int hashCode = Math.abs(result.hashCode());

                String resName = "@" + hashCode;

                this.putCode(resName, result);

                 if (ccode)     this.setCodeType(resName, trimmedLanguageKey);
                 else if (ecode) this.setCodeType(resName, languageKey1);
                 else if (scode) this.setCodeType(resName, languageKey5);
                 else if (ncode) this.setCodeType(resName, languageKey8);
                 else if (ytag) {
                     code_name = code_name.replace(this.codeMarker, "");
                     this.setCodeType(resName, code_name);
                 }
                 else this.setCodeType(resName, "c");

                this.codeLines.addElement(resName);

                result = "";

                coreCode = false;
                ccode = false;
                ecode = false;
                ytag = false;
                scode = false;
                ncode = false;
                ccode_tag = false;
                tabcnt = 0;
                line = "";
                protectLimit = false;
            }


            // Lines outside blocks are kept only while flag is on; blocks are extracted and their
            // names stored whatever flag says.
            if (line != null && (flag == true) && !coreCode)
            {
			if (dpdl_line_orig.startsWith(new String(this.includeKeywordBytes))) {
			    String toImport = dpdl_line_orig.substring(9, line.length()-2);

				// Includes resolve against the script's own directory. After an include or import
				// in section mode keeping switches off, so the following lines are dropped until
				// the section line or another include or import turns it back on.
				includeFile(toImport, this.currentDir);

				if (instanceId != null)
				flag = false;
				else flag = true;
			}
			else if (dpdl_line_orig.startsWith(new String(this.importKeywordBytes))) {
			    String toImport = dpdl_line_orig.substring(8, line.length()-2);

				importFile(toImport);

				if (instanceId != null)
				flag = false;
				else flag = true;
			}
            else
        		this.codeLines.addElement(line);
            }

	    // register functions defined in this file
	    int funcIdx = -1;

	    // Function names are registered as in includeFile, here against the script path.
	    if (line.startsWith("func"))
	    if ((funcIdx = line.trim().indexOf("(")) != -1)
	    {
	    String funcName = line.substring(4, funcIdx);
	    this.functionFiles.put(funcName, myfile);
	    }

        }

		// Caches the script under its full path with the library and code lists it produced.
		this.cacheFile(myfile, this.libraryLines, this.codeLines);

        lr.close();

        return 1;
	    }
	    catch (Exception e)
	    {
	        return 0;
	    }
		}
		else
		{
			this.libraryLines = (Vector)entry.elementAt(0);
			this.codeLines = (Vector)entry.elementAt(1);
		}

        return 1;
    }

    /**
     * Appends one statement after the loaded code; it is queued on the next executeAll or
     * startThread.
     */
    public final void addLine(String code) {
        this.codeLines.addElement(code);
    }

    /**
     * Queues includeLines then staticLines, replaces both with empty lists so a later include does
     * not queue them again, executes them at once and calls reset after a successful run. Returns
     * the value of execute, or null after logging the errors when it throws.
     */
    private Object runPendingLibraries() {

        for (int i = 0; i < this.includeLines.size(); i++)
        {
            this.addStatement((String)this.includeLines.elementAt(i));
        }

        for (int i = 0; i < this.staticLines.size(); i++)
        {
            this.addStatement((String)this.staticLines.elementAt(i));
        }

        // queued once: a later include must not run them again
        this.includeLines = new Vector();
        this.staticLines = new Vector();

		Object res = null;

        try {
            res = super.execute();
            this.reset();
        }
        catch (Exception e) {
			DpdlLogger.log(new String(scriptErrorBytes));
			String[] errors = this.getErrors();

			for (int i = 0; i < errors.length; i++)
    			DpdlLogger.log(errors[i]);
        }

		return res;
    }

    public final Object executeAll() {

        // Calls the inherited reset before anything is queued, then queues library lines ahead of
        // code lines so the definitions they make exist when the script's own lines run.
        this.reset();

        // first all library statements
        for (int i = 0; i < this.libraryLines.size(); i++)
            this.addStatement((String)this.libraryLines.elementAt(i));

        // then all code lines
        for (int i = 0; i < this.codeLines.size(); i++)
            this.addStatement((String)this.codeLines.elementAt(i));

        Object res = null;

        try {

            // Returns the value of execute, or null when it throws; the errors go to the log, not
            // to the caller.
            res = super.execute();

        }
        catch (Exception e)
        {
            DpdlLogger.log(new String(scriptErrorBytes));
            String[] errors = this.getErrors();

            for (int i = 0; i < errors.length; i++)
                DpdlLogger.log(errors[i]);
        }

        return res;

    }


    ////////////////////////////////////
    // Methods for implementing builtin API functions in the interpreter

    private synchronized int createMemoryArray(int idx, int size)
    {
        // Valid indexes are 0 to 29. The slot gets a fresh Vector whose size argument is only an
        // initial capacity, so the array starts empty and grows on append, and earlier contents of
        // the slot are dropped. Returns idx, or -1 when it is out of range.
        if (idx >= 0 && idx < this.memoryArraySize)
        {
            this.memoryArrays.setElementAt(new Vector(size), idx);
            this.memoryArrayIndex[idx] = idx;
            return idx;
        }

        return -1;
    }

    /**
     * Appends to the slot that memoryArrayIndex maps idx to and returns the new element's
     * position, 0 for the first value. An idx outside 0 to 29 throws
     * ArrayIndexOutOfBoundsException at the first array access.
     */
    private synchronized int appendInt(int idx, int data)
    {
        Vector arr = null;

        if (this.memoryArrayIndex[idx] >= 0 &&
            this.memoryArrayIndex[idx] < this.memoryArraySize)
            if ((arr = (Vector)this.memoryArrays.elementAt(this.memoryArrayIndex[idx])) != null)
        {
            arr.addElement(new Integer(data));
            return arr.size()-1;
        }

        return -1;
    }

    /**
     * Reads position pos as an Integer; a position past the end throws, and a String stored there
     * throws ClassCastException. 0 comes back only when the slot test fails.
     */
    private synchronized int getInt(int idx, int pos)
    {
        Vector arr = null;

        if (this.memoryArrayIndex[idx] >= 0 &&
            this.memoryArrayIndex[idx] < this.memoryArraySize)
            if ((arr = (Vector)this.memoryArrays.elementAt(this.memoryArrayIndex[idx])) != null)
        {
            return ((Integer)arr.elementAt(pos)).intValue();
        }

        return 0;
    }

    /**
     * Same as appendInt for Strings, which getString and isInArr read back.
     */
    private synchronized int appendString(int idx, String data)
    {
        Vector arr = null;

        if (this.memoryArrayIndex[idx] >= 0 &&
            this.memoryArrayIndex[idx] < this.memoryArraySize)
            if ((arr = (Vector)this.memoryArrays.elementAt(this.memoryArrayIndex[idx])) != null)
        {
            arr.addElement(new String(data));
            return arr.size()-1;
        }

        return -1;
    }

    /**
     * Gives "null" when the slot test fails; a non-String element throws ClassCastException.
     */
    private synchronized String getString(int idx, int pos)
    {
        Vector arr = null;

        if (this.memoryArrayIndex[idx] >= 0 &&
            this.memoryArrayIndex[idx] < this.memoryArraySize)
            if ((arr = (Vector)this.memoryArrays.elementAt(this.memoryArrayIndex[idx])) != null)
        {
            return (String)arr.elementAt(pos);
        }

        return "null";
    }

    /**
     * Compares every element with data as Strings and gives 1 on any match, 0 on none, -1 when the
     * slot test fails. With an empty slot nothing is cast and the answer is 0; otherwise an
     * Integer element or Integer data throws ClassCastException.
     */
    private synchronized int containsValue(int idx, Object data)
    {
        Vector arr = null;

        if (this.memoryArrayIndex[idx] >= 0 &&
            this.memoryArrayIndex[idx] < this.memoryArraySize)
            if ((arr = (Vector)this.memoryArrays.elementAt(this.memoryArrayIndex[idx])) != null)
        {
            boolean isIn = false;

            for (int i = 0; i < arr.size(); i++)
                if (((String)arr.elementAt(i)).equals((String)data))
                    isIn = true;

            if (isIn)
                return 1;
            else return 0;

        }

        return -1;
    }

    /**
     * Element count of the mapped slot, or -1 when the slot test fails.
     */
    private synchronized int sizeOf(int idx)
    {
        Vector arr = null;

        if (this.memoryArrayIndex[idx] >= 0 &&
            this.memoryArrayIndex[idx] < this.memoryArraySize)
            if ((arr = (Vector)this.memoryArrays.elementAt(this.memoryArrayIndex[idx])) != null)
        {
            return arr.size();
        }

        return -1;
    }

    // Main API dispatch method
	@Override
	public synchronized final Object callFunction(
		String fname, ArrayList params)
		throws ScriptException
	{
		// Copies the parameter list into a Vector for dispatchApi. The method is synchronized on
		// the interpreter, so calls from several threads into one interpreter run one at a time,
		// on the same monitor as the memory array helpers.
		Object[] paramArray = params.toArray();

        Vector xparam = new Vector();

        for(int i = 0; i < paramArray.length; i++)
        xparam.add(paramArray[i]);

      return this.dispatchApi(fname, xparam);
	}

	private synchronized Object dispatchApi(String fname, Vector params)
	throws ScriptException
    {
	String prefix = "";

	// The first seven characters pick the group; a name shorter than seven keeps the empty prefix
	// and goes straight to the general builtins further down.
	if (fname.length() >= 7)
        prefix = fname.substring(0, 7);

    // Engine-host API: each name is compared in full, most branches give 0 or -1 (or "null" for
    // string results) when no engine is set, and an unknown DPDLAPI name gives -1.
    if (prefix.equals("DPDLAPI")) {

        if (fname.equals("DPDLAPI_createThread"))  // priority, name, interval, runs[, offset]
        {
            int priority = ((Integer)params.elementAt(0)).intValue();
            String name = (String)params.elementAt(1);
            int sleep = ((Integer)params.elementAt(2)).intValue();
            int maxRuns = ((Integer)params.elementAt(3)).intValue();
            int offset = -1;

            // The fifth parameter is optional: when it is absent elementAt throws, the catch
            // leaves offset at -1, and the thread is created without an offset.
            try {
            	offset = ((Integer)params.elementAt(4)).intValue();
            }
            catch (Exception e) { }

            if (this.engineHost != null)
            {
                int result = 0;

                if (offset == -1)
                	result = this.engineHost.createThread(priority, name, sleep, maxRuns);
                else result = this.engineHost.createThreadWithOffset(priority, name, sleep, maxRuns, offset);
                return new Integer(result);
            }
            else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_threadRunning")) // threadId
        {
            int threadId = ((Integer)params.elementAt(0)).intValue();
            int result = this.engineHost.threadRunning(threadId);
            return new Integer(result);
        }

        if (fname.equals("DPDLAPI_callThread"))  // threadId, name, parameters
        {
            int threadId = ((Integer)params.elementAt(0)).intValue();
            String method = ((String)params.elementAt(1));
            Vector parameters = new Vector();

            if (params.size() > 2)
            {
                // The first two parameters are the thread id and the method name, and the copy
                // drops them so only the rest are forwarded. Example: [3, "tick", 5, "x"] forwards
                // [5, "x"]; with exactly two parameters an empty Vector is sent.
                parameters = (Vector)params.clone();

                // the first two parameters are not forwarded
                parameters.remove(0);
                parameters.remove(0);
            }

            if (engineHost != null)
                return engineHost.callThread(threadId, method, parameters);
            else return new Integer(-1);
        }

        if (fname.equals("DPDLAPI_execScript"))
        {
            String dpdl_file = (String)params.elementAt(0);
            if (this.engineHost != null)
                return this.engineHost.execScript(dpdl_file);
            else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_execCode"))
        {
            String code = (String)params.elementAt(0);
            if (this.engineHost != null)
                return this.engineHost.execCode(code);
            else return new Integer(0);
        }

        // All four parameters are read and cast, so wrong types still throw; the result is -1 with
        // an engine and 0 without one.
        if (fname.equals("DPDLAPI_createDevice"))
        {
                        String protocol = (String)params.elementAt(0);
                        String hostname = (String)params.elementAt(1);
                        int port = ((Integer)params.elementAt(2)).intValue();
                        String sysHandle = (String)params.elementAt(3);

			if (this.engineHost != null) {
                DpdlLogger.log("DPDLAPI_createDevice: Not implemented in this release");
                return new Integer(-1);
            }
            else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_discoverBTDevices"))  // no args
        {
            if (this.engineHost != null)
                return this.engineHost.discoverBTDevices();
            else return new Integer(0);
        }

        // Not available: -1 with an engine, -999 without one.
        if (fname.equals("DPDLAPI_discoverBTDevicesA"))  // no args
        {
            if (this.engineHost != null)
            {
                DpdlLogger.log("DPDLAPI_discoverBTDevicesA: Not implemented in this release");
                return new Integer(-1);
            }
            else return new Integer(-999);
        }

        if (fname.equals("DPDLAPI_discoverBTFinished"))  // no args
        {
            if (this.engineHost != null)
                return new Integer(this.engineHost.discoverBTFinished());
            else return new Integer(1);
        }

        // Four int parameters, read in order and passed straight through.
        if (fname.equals("DPDLAPI_createBTServer"))
        {
            if (this.engineHost != null)
            {
                int btParams[] = new int[4];

                btParams[0] = ((Integer)params.elementAt(0)).intValue();
                btParams[1] = ((Integer)params.elementAt(1)).intValue();
                btParams[2] = ((Integer)params.elementAt(2)).intValue();
                btParams[3] = ((Integer)params.elementAt(3)).intValue();

                return new Integer(this.engineHost.createBTServer(btParams[0],
                    btParams[1], btParams[2], btParams[3]));
            }
            else return new Integer(0);

        }

        // Five int parameters, passed through in order.
        if (fname.equals("DPDLAPI_createBTClient"))
        {
            if (this.engineHost != null)
            {
                int btParams[] = new int[5];

                btParams[0] = ((Integer)params.elementAt(0)).intValue();
                btParams[1] = ((Integer)params.elementAt(1)).intValue();
                btParams[2] = ((Integer)params.elementAt(2)).intValue();
                btParams[3] = ((Integer)params.elementAt(3)).intValue();
                btParams[4] = ((Integer)params.elementAt(4)).intValue();

                return new Integer(this.engineHost.createBTClient(
                    btParams[0],
                    btParams[1],
                    btParams[2],
                    btParams[3],
                    btParams[4]));

            }
            else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_createObexServer"))
        {
            if (this.engineHost != null)
            {
                int port = ((Integer)params.elementAt(0)).intValue();
                return new Integer(this.engineHost.createObexServer(port));
            }
            else return new Integer(0);
        }

        // Sends one line to serverUrl on the given port and returns the engine's int result.
        if (fname.equals("DPDLAPI_sendObex")) // server, port, line
        {
			if (this.engineHost != null)
			{
				String serverUrl = (String)params.elementAt(0);
				int port = ((Integer)params.elementAt(1)).intValue();
				String line = (String)params.elementAt(2);

				return new Integer(this.engineHost.sendObex(serverUrl, port, line));
			}
			else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_sendObexFile")) // server, port, filename
        {
			if (this.engineHost != null)
			{
				String serverUrl = (String)params.elementAt(0);
				int port = ((Integer)params.elementAt(1)).intValue();
				String fileName = (String)params.elementAt(2);

				return new Integer(this.engineHost.sendObexFile(serverUrl, port, fileName));
			}
			else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_sendObexA"))
        {
			if (this.engineHost != null)
			{
				DpdlLogger.log("DPDLAPI_sendObexA: Not implemented in this release");
				return new Integer(-1);
			}
			else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_sendObexFileA"))
        {
			if (this.engineHost != null)
			{
				DpdlLogger.log("DPDLAPI_sendObexFileA: Not implemented in this release");
				return new Integer(-1);
			}
			else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_sendObexImage")) // filename
        {
			if (this.engineHost != null)
			{
				String fileName = (String)params.elementAt(0);
				return new Integer(engineHost.sendObexImage(fileName));
			}
			else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_pairBTDeviceA"))
        {
            if (this.engineHost != null)
            {
                DpdlLogger.log("DPDLAPI_pairBTDeviceA: Not implemented in this release");
                return new Integer(-1);
            }
            else return new Integer(0);

        }

        if (fname.equals("DPDLAPI_pairBTDeviceAWait"))
        {
            if (this.engineHost != null)
            {
                DpdlLogger.log("DPDLAPI_pairBTDeviceAWait: Not implemented in this release");
                return new Integer(-1);
            }
            else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_pairBTDeviceAPassive"))
        {
            if (this.engineHost != null)
            {
                DpdlLogger.log("DPDLAPI_pairBTDeviceAPassive: Not implemented in this release");
                return new Integer(-1);
            }
            else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_discoveryClientFinished"))
        {
            if (this.engineHost != null)
            {
                int systemHandle = ((Integer)params.elementAt(0)).intValue();
                return new Integer(this.engineHost.discoveryClientFinished(systemHandle));
            }
            else return new Integer(-1);

        }

          if (fname.equals("DPDLAPI_serviceDiscoveryClientFinished"))
        {
            if (this.engineHost != null)
            {
                int systemHandle = ((Integer)params.elementAt(0)).intValue();
                return new Integer(this.engineHost.serviceDiscoveryClientFinished(systemHandle));
            }
            else return new Integer(-1);
        }

        if (fname.equals("DPDLAPI_getClientBTAddr"))
        {
            if (this.engineHost != null)
            {
                int systemHandle = ((Integer)params.elementAt(0)).intValue();
                return new String(this.engineHost.getClientBTAddr(systemHandle));
            }
            else return new String("null");
        }

        if (fname.equals("DPDLAPI_getServerBTAddr"))
        {
            if (this.engineHost != null)
                return new String(this.engineHost.getServerBTAddr());
            else return new String("null");
        }

        if (fname.equals("DPDLAPI_getServerVisibleBTAddr"))
        {
            if (this.engineHost != null)
                return new String(this.engineHost.getServerVisibleBTAddr());
            else return new String("null");
        }

        if (fname.equals("DPDLAPI_getServerVisibleBTAddrA"))
        {
            if (this.engineHost != null)
            {
                DpdlLogger.log("DPDLAPI_getServerVisibleBTAddrA: Not implemented in this release");
                return new String("null");
            }
            else return new String("null");
        }

        if (fname.equals("DPDLAPI_sendClientData"))
        {
            if (this.engineHost != null)
            {
                int systemHandle = ((Integer)params.elementAt(0)).intValue();
                String line = (String)params.elementAt(1);
                return new Integer(this.engineHost.sendClientData(systemHandle, line));
            }
            else new Integer(0);
        }

        if (fname.equals("DPDLAPI_readClientData")) // systemHandle
        {
            if (this.engineHost != null)
            {
                int systemHandle = ((Integer)params.elementAt(0)).intValue();
                return new String(this.engineHost.readClientData(systemHandle));
            }
            else new String("null");
        }

        if (fname.equals("DPDLAPI_clearClientTX")) // systemHandle
        {
            if (this.engineHost != null)
            {
                int systemHandle = ((Integer)params.elementAt(0)).intValue();
                this.engineHost.clearClientTX(systemHandle);
            }
        }

        if (fname.equals("DPDLAPI_clearClientRX"))
        {
            if (this.engineHost != null)
            {
                int systemHandle = ((Integer)params.elementAt(0)).intValue();
                this.engineHost.clearClientRX(systemHandle);
            }
        }

        if (fname.equals("DPDLAPI_searchClientsOnServer"))
        {
            if (this.engineHost != null)
                return new Integer(this.engineHost.searchClientsOnServer());
            else new Integer(-1);
        }

        if (fname.equals("DPDLAPI_discoveryServerFinished"))
        {
            if (this.engineHost != null)
                return new Integer(this.engineHost.discoveryServerFinished());
            else return new Integer(-1);
        }

        if (fname.equals("DPDLAPI_serviceDiscoveryServerFinished"))
        {
            if (this.engineHost != null)
                return new Integer(this.engineHost.serviceDiscoveryServerFinished());
            else return new Integer(-1);
        }

        if (fname.equals("DPDLAPI_connectServerToClients"))
        {
            if (this.engineHost != null)
            {
                return new Integer(this.engineHost.connectServerToClients());
            }
            else new Integer(-1);
        }

        if (fname.equals("DPDLAPI_sendServerData"))
        {
            if (this.engineHost != null)
            {
                String line = (String)params.elementAt(0);
                return new Integer(this.engineHost.sendServerData(line));
            }
            else new Integer(-1);
        }

        if (fname.equals("DPDLAPI_readServerData"))
        {
            if (this.engineHost != null)
            {
                return new String(this.engineHost.readServerData());
            }
            else new String("null");
        }

        if (fname.equals("DPDLAPI_disconnectServerToClients"))
        {
            if (this.engineHost != null)
            {
                return new Integer(this.engineHost.disconnectServerToClients());
            }
            else new Integer(-1);
        }

        // Falls back to a fixed text when no engine is set.
        if (fname.equals("DPDLAPI_getVersion"))
        {
            String result = "";

            if (engineHost != null)
            result = this.engineHost.DPDLAPI_getVersion();
            else result = "version not available";

            return new String(result);
        }

        if (fname.equals("DPDLAPI_getEngineVersion"))
        {
            String result = "";

            if (engineHost != null)
            result = this.engineHost.DPDLAPI_getEngineVersion();
            else result = "Script version not available";

            return new String(result);
        }

        // Forwards the line text and its number to the engine and returns its int result.
        if (fname.equals("DPDLAPI_printDpdlScript")) // line, line_no, file
        {
            String line = (String)params.elementAt(0);
            int line_no = ((Integer)params.elementAt(1)).intValue();
            String file_name = (String)params.elementAt(2);

            if (this.engineHost != null)
            {
                return new Integer(this.engineHost.printDpdlScript(line, line_no));
            }
            else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_mallocDpdlService"))
        {
        if (this.engineHost != null)
        {
            String dpdlContract = (String)params.elementAt(0);
            return new Integer(this.engineHost.mallocDpdlService(dpdlContract));
        }
        else return new Integer(0);
        }

        // Forwards the second and third parameters, the action and the service id, to the engine.
        if (fname.equals("DPDLAPI_selectDpdlService"))
        {
        if (this.engineHost != null)
        {
            String dpdlContract = (String)params.elementAt(0);
            String dpdlAction = (String)params.elementAt(1);
            String dpdlServiceId = (String)params.elementAt(2);

            return new Integer(this.engineHost.selectDpdlService(dpdlAction, dpdlServiceId));
        }
        else return new Integer(0);
        }

        // The contract is allocated first and that handle is the return value; the chunk is then
        // swapped in for the same contract.
        if (fname.equals("DPDLAPI_swapDpdlChunk"))
        {
        String dpdlContract = (String)params.elementAt(0);
        String dpdlChunk = (String)params.elementAt(1);

        if (this.engineHost != null)
        {
            int previousDpdlHandle = this.engineHost.mallocDpdlService(dpdlContract);
            this.engineHost.swapDpdlChunk(dpdlContract, dpdlChunk);

            return previousDpdlHandle;
        }
        else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_getResultSet"))
        {
            if (this.engineHost != null)
            {
                int docId = ((Integer)params.elementAt(0)).intValue();
                String query = (String)params.elementAt(1);
                return new String(this.engineHost.getResultSet(docId, query));
            }
            else return new String("null");
        }

        if (fname.equals("DPDLAPI_getNrResults"))
        {
            if (this.engineHost != null)
                return new Integer(this.engineHost.getNrResults());
            else return new Integer(0);
        }

        if (fname.equals("DPDLAPI_clearCache"))
        {
            if (this.engineHost != null)
            {
                String location = (String)params.elementAt(0);
                return new Integer(this.engineHost.clearCache(location));
            }
            else return new Integer(0);
        }

        // The query result comes back as a string; with no engine the text "null" is returned.
        if (fname.equals("DPDLAPI_processXPath"))
        {
             String xmlFile = (String)params.elementAt(0);
             String xpath = (String)params.elementAt(1);
             String xpath_res = "null";

             if (this.engineHost != null)
             {
                 xpath_res = this.engineHost.processXPath(xmlFile, xpath);
                 return new String(xpath_res);
             }
             else return xpath_res;
        }

        if (fname.equals("DPDLAPI_getXPathNrResults"))
        {
            int res = -1;

            if (this.engineHost != null)
                return this.engineHost.getXPathNrResults();
            else return res;
        }

        if (fname.equals("DPDLAPI_getXPathResult"))
        {
            int idx = ((Integer)params.elementAt(0)).intValue();

            String res = "null";

            if (this.engineHost != null)
            {
                res = this.engineHost.getXPathResult(idx);
                return new String(res);
            }
            else return new String(res);
        }

        // Forwards the file, the query, a script variable name and a fourth string unchanged and
        // returns the engine's int result.
        if (fname.equals("DPDLAPI_processXPathVar"))
        {
             String xmlFile = (String)params.elementAt(0);
             String xpath = (String)params.elementAt(1);
             String dpdlVar = (String)params.elementAt(2);
             String sqlF = (String)params.elementAt(3);
             int res = 0;

             if (this.engineHost != null)
                 return new Integer(this.engineHost.processXPathVar(xmlFile, xpath, dpdlVar, sqlF));
            else return new Integer(res);
        }

        // The whole parameter Vector, with the extension name still at index 0, goes to the
        // engine, and 1 is returned whatever the extension does.
        if (fname.equals("DPDLAPI_callExtension"))
        {
            if (this.engineHost != null)
            {
                String extensionName = (String)params.elementAt(0);
                this.engineHost.callExtension(extensionName, params);
                return new Integer(1);
            }
            else return new Integer(-1);
        }

        return new Integer(-1);
    }
    // MIDPLIB calls go to the MidpCallDispatcher
    else if (prefix.equals("MIDPLIB")) {

        // The full name, prefix included, and the parameters go to the dispatcher, whose result is
        // returned.
        if (this.midpLibrary != null)
            return this.midpLibrary.dispatchCall(fname, params);
        else return new Integer(-1);

    }
    // DPDLLIB calls go to the DpdlLibBridge
    else if (prefix.equals("DPDLLIB")) {
        // Same pattern as MIDPLIB: the whole name and the parameters go to invoke, whose result is
        // returned.
        if (this.dpdlLibrary != null)
            return this.dpdlLibrary.invoke(fname, params);
        else return new Integer(-1);
    }
    // DPDLEXT calls run embedded code or go to the superclass
    else if (prefix.equals("DPDLEXT")) {
        if (fname.equals("DPDLEXT_execCode"))
        {
        // The first parameter is the file to run and the rest become its String arguments: ["f",
        // "a", "b"] gives fArgs ["a", "b"]. Any exception inside execCodeC becomes -1.
        String fileName = (String)params.elementAt(0);
        String[] fArgs = new String[params.size()-1];

        for (int i = 0; i < fArgs.length; i++)
            fArgs[i] = (String)params.elementAt(i+1);

        if (embeddedInterface == null)
            embeddedInterface = new DpdlEmbeddedInterface();

        int ret = -1;

        try {
        ret = embeddedInterface.execCodeC(fileName, fArgs);
        }
        catch (Exception e) { ret = -1; }

        return new Integer(ret);

        }
        else {
            // Other DPDLEXT names go to the superclass handler, and this branch then returns 0
            // rather than that handler's result.
            super.callFunction(fname, new ArrayList(params));
        }

        return new Integer(0);
    }
        else if (fname.equals("currentTimeMillis")) {
        // Reached only after the four prefixes fail to match; the time comes back boxed as a Long.
        long time = java.lang.System.currentTimeMillis();
        return new Long(time);
    }
    // Joins all parameters with no separator, so ("x=", 5) logs "x=5"; print below does the same
    // to standard output without a line break.
    if (fname.equals("println"))
    {
        String line = "";

        for (int i = 0; i < params.size(); i++)
        line = line + params.elementAt(i);

        DpdlLogger.log(line);
        return new Integer(1);
    }
    if (fname.equals("print"))
    {
        String line = "";

        for (int i = 0; i < params.size(); i++)
        line = line + params.elementAt(i);

        System.out.print(line);
        return new Integer(1);
    }
    // Dpdl Objects
    if (fname.equals("cast"))
    {
        // Wraps any value, null included, in a DpdlObject.
        Object obj =  params.elementAt(0);
        return new DpdlObject(obj);
    }
    if (fname.equals("typeof"))
    {
        // A DpdlObject is unwrapped first and its identifier kept for struct and enum results,
        // which come back as the type constant, a colon and the identifier. Unknown classes give
        // their simple name, so a java.util.Vector gives "Vector"; a null value throws
        // NullPointerException at getClass.
        String type = Type.OBJECT;
        String idf = "";
        Object obj =  params.elementAt(0);

        if (obj instanceof DpdlObject)
        {
            idf = ((DpdlObject)params.elementAt(0)).getIdentifier();
            obj = ((DpdlObject)obj).getObject();
        }

        if (obj instanceof String)
            type = Type.STRING;
        else if (obj instanceof Integer)
            type = Type.INT;
        else if (obj instanceof Float)
            type = Type.FLOAT;
        else if (obj instanceof Double)
            type = Type.DOUBLE;
        else if (obj instanceof Long)
            type = Type.LONG;
        else if (obj instanceof Byte)
            type = Type.BYTE;
        else if (obj instanceof Boolean)
            type = Type.BOOL;
        else if (obj instanceof DpdlObject)
            type = Type.DPDLOBJ;
        else if (obj instanceof ScriptStruct)
            type = Type.STRUCT + ":" + idf;
        else if (obj instanceof EnumValue)
            type = Type.ENUM + ":" + idf;
        else if (obj instanceof ScriptArray)
            type = Type.VAR;
        else if (obj instanceof Character)
            type = Type.CHAR;
        else  {
            String oType = obj.getClass().getName();
            int lastDot = oType.lastIndexOf(".") + 1;
            type = oType.substring(lastDot);
        }

        return new String(type);
    }
    if (fname.equals("convert"))
    {
        // Target type comes first, value second. Strings are parsed and Floats and Doubles
        // narrowed or widened; an unparsable string throws NumberFormatException out of the call.
        // A source type the target does not take gives null, and an unknown target gives -1.
        String type = (String)params.elementAt(0);
        Object obj =  params.elementAt(1);

        if (type.equals(Type.STRING))
            return new String(obj.toString());
        else if (type.equals(Type.INT))
        {
            if (obj instanceof String)
                return Integer.parseInt((String)obj);
            else if (obj instanceof Float)
                return new Integer(((Float)obj).intValue());
            else if (obj instanceof Double)
                return new Integer(((Double)obj).intValue());
            return null;
        }
        else if (type.equals(Type.FLOAT))
        {
            if (obj instanceof String)
                return new Float(Float.parseFloat((String)obj));
            else if (obj instanceof Integer)
                return new Float(((Integer)obj).floatValue());
            else if (obj instanceof Double)
                return new Float(((Double)obj).floatValue());
            return null;
        }
        else if (type.equals(Type.DOUBLE))
        {
            if (obj instanceof String)
                return new Double(Double.parseDouble((String)obj));
            else if (obj instanceof Integer)
                return new Double(((Integer)obj).doubleValue());
            else if (obj instanceof Float)
                return new Double(((Float)obj).doubleValue());
            return null;
        }

        new String(this.typeInfo);
        return new Integer(-1);
    }
    if (fname.equals("to_int"))
    {
        int intval = -1;
        Object obj =  params.elementAt(0);

        // Only Float, Double and Byte are converted, floats truncating toward zero, so to_int(3.9)
        // gives 3; any other value, Integer included, gives -1.
        if (obj instanceof Float)
            intval = ((Float)params.elementAt(0)).intValue();
        else if (obj instanceof Double)
            intval = ((Double)params.elementAt(0)).intValue();
        else if (obj instanceof Byte)
            intval = ((Byte)params.elementAt(0)).intValue();

        return new Integer(intval);
    }
    if (fname.equals("to_float"))
    {
        // Integer, Double and Byte convert; anything else gives NaN.
        float floatval = Float.NaN;
        Object obj =  params.elementAt(0);

        if (obj instanceof Integer)
            floatval = ((Integer)params.elementAt(0)).floatValue();
        else if (obj instanceof Double)
            floatval = ((Double)params.elementAt(0)).floatValue();
        else if (obj instanceof Byte)
            floatval = ((Byte)params.elementAt(0)).floatValue();

        return new Float(floatval);
    }
    if (fname.equals("to_double"))
    {
        // Same rule: Integer, Float and Byte convert, other values give NaN.
        double doublev = Double.NaN;
        Object obj =  params.elementAt(0);

        if (obj instanceof Integer)
            doublev = ((Integer)params.elementAt(0)).doubleValue();
        else if (obj instanceof Float)
            doublev = ((Float)params.elementAt(0)).doubleValue();
        else if (obj instanceof Byte)
            doublev = ((Byte)params.elementAt(0)).doubleValue();

        return new Double(doublev);
    }
    if (fname.equals("systemExec"))
    {
        // Parameters are the command line, a wait flag and a print flag, where only the value 1
        // counts as set. The command runs only while DpdlEngine.isStorageUp() is false; otherwise
        // the engine's notice is printed and -1 returned.
        String cmdLine = (String)params.elementAt(0);
        int wait = ((Integer)params.elementAt(1)).intValue();
        int printoutNeeded = ((Integer)params.elementAt(2)).intValue();
        Process callProc = null;
        Runtime engine = Runtime.getRuntime();


        if (engine != null && !DpdlEngine.isStorageUp())
        {
            try {
                callProc = engine.exec(cmdLine);
                InputStream readFromShell = callProc.getInputStream();

                // Without waiting, exitValue below throws if the process is still running, and the
                // catch turns that into -1.
                if (wait == 1)
                    callProc.waitFor();

                if (printoutNeeded == 1)
                {
                    StringBuffer out = new StringBuffer();

                    if (readFromShell != null)
                    try {
                    System.out.println("----------------------------------");

                        // Collects only the bytes available at this moment, each cast to a char;
                        // the text goes to the engine's standard output holder and, when printing
                        // was asked for, to the log between two divider lines.
                        while (readFromShell.available() > 0)
                            out.append((char)readFromShell.read());

                        if (engineHost != null)
                            engineHost.setStdOut(out.toString());

                        DpdlLogger.log(out.toString());

                        System.out.println("----------------------------------");
                    }
                    catch (Exception re ) {
                        System.out.println("error in reading from command stream");
                    }
                } else {
                    StringBuffer out = new StringBuffer();

                    if (readFromShell != null)
                    try {
                        while (readFromShell.available() > 0)
                            out.append((char)readFromShell.read());

                        if (engineHost != null)
                            engineHost.setStdOut(out.toString());
                    }
                    catch (Exception re ) {
                        System.out.println("error in reading from command stream");
                    }
                }

                return new Integer(callProc.exitValue());
            } catch (Exception e) {
                return new Integer(-1);
            }
        } else
        {
            System.out.println(new String(DpdlEngine.getUnlicensedNotice()));
            return new Integer(-1);
        }
    }
    if (fname.equals("hash"))
    {
        // String.hashCode, so equal strings give equal values and the result can be negative.
        String line = (String)params.elementAt(0);
        return new Integer(line.hashCode());
    }

    if (fname.equals("exit")) {
        // Ends the whole JVM with the given status; nothing after it runs.
        int exitCode = ((Integer)params.elementAt(0)).intValue();
        System.exit(exitCode);
    }

    if (fname.equals("mod")) {
        // Java remainder: the sign follows i, so mod(-7, 3) gives -1 and mod(7, -3) gives 1, and
        // base 0 throws ArithmeticException.
        int i = ((Integer)params.elementAt(0)).intValue();
        int base = ((Integer)params.elementAt(1)).intValue();

        return new Integer(i % base);
    }

    if (fname.equals("randInt")) {
        int start = ((Integer)params.elementAt(0)).intValue();
        int end = ((Integer)params.elementAt(1)).intValue();

        // from start up to end - 1: randInt(5, 8) gives 5, 6 or 7. end <= start throws.
        return new Integer(start + this.random.nextInt(end - start));
    }

    if (fname.equals("nextInt")) {
        // Returns the current counter, then advances it and wraps after end: with end 3 the calls
        // give 1, 2, 3, 1, 2 and so on. With end 1 or less every call gives 1.
        int end = ((Integer)params.elementAt(0)).intValue();

        Integer result = new Integer(this.counter);

        if (this.counter < end)
            this.counter++;
        else this.counter = 1;

        return result;
    }

    if (fname.equals("abs")) {
        int i = ((Integer)params.elementAt(0)).intValue();

        return new Integer(Math.abs(i));
    }

     if (fname.equals("sqrt")) {
        // value can be Float or Double
        Object obj =  params.elementAt(0);

        // Float and Double are accepted and the root comes back as a Double; an Integer or any
        // other type prints an error and gives null.
        if (obj instanceof Float)
            return new Double(Math.sqrt(((Float)params.elementAt(0)).doubleValue()));
        else if (obj instanceof Double)
            return new Double(Math.sqrt(((Double)params.elementAt(0)).doubleValue()));

        System.out.println("Wrong type");
        System.out.println(this.typeInfo);
        return null;
    }

    if (fname.equals("substring"))
    {
        // Java substring rules: end is exclusive, so substring("hello", 1, 3) gives "el", and an
        // index out of range throws StringIndexOutOfBoundsException.
        String line = (String)params.elementAt(0);
        int start = ((Integer)params.elementAt(1)).intValue();
        int end = ((Integer)params.elementAt(2)).intValue();

        String sub = line.substring(start, end);

        return new String(sub);
    }

    if (fname.equals("replace"))
    {
        // The first parameter is the text and every literal occurrence of the second is replaced:
        // replace("a-b-c", "-", "+") gives "a+b+c".
        String pattern = (String)params.elementAt(0);
        String toReplace = (String)params.elementAt(1);
        String replacement = (String)params.elementAt(2);

        String sub = pattern.replace(toReplace, replacement);

        return new String(sub);
    }

    if (fname.equals("strlen"))
    {
        // A null text throws inside the try and gives -1.
        String text = (String)params.elementAt(0);

        try {
            return new Integer(text.length());
        }
        catch (Exception e)
        {
            return new Integer(-1);
        }
    }

    if (fname.equals("endsWith"))
    {
        // 1 or 0, and -1 when either string is null.
        String text = (String)params.elementAt(0);
        String testStr = (String)params.elementAt(1);

        try {
            if (text.endsWith(testStr))
                return new Integer(1);
            else return new Integer(0);

        }
        catch (Exception e)
        {
            return new Integer(-1);
        }
    }

    if (fname.equals("parseInt"))
    {
        // Whitespace around the number is trimmed, so " 42 " gives 42; unparsable text gives
        // Integer.MAX_VALUE as a marker, which a script cannot tell apart from a real 2147483647.
        String text = (String)params.elementAt(0);

        try {
            return new Integer(Integer.parseInt(text.trim()));
        }
        catch (Exception e)
        {
            return new Integer(Integer.MAX_VALUE);
        }
    }

    if (fname.equals("getDateStamp"))
    {
        Calendar calendar = Calendar.getInstance();

        // Day, month and year joined by slashes without zero padding; the month gets 1 added
        // because Calendar counts months from 0.
        String stamp = "" + calendar.get(Calendar.DATE)  + "/"
            + (calendar.get(Calendar.MONTH) + 1) + "/"
            + calendar.get(Calendar.YEAR);

        return new String(stamp);
    }

    if (fname.equals("getDateField"))
    {
        // The parameter is a Calendar field number, read from the current local time.
        int fieldType = ((Integer)params.elementAt(0)).intValue();

        Calendar calendar = Calendar.getInstance();

        return calendar.get(fieldType);
    }

    if (fname.equals("getTime"))
    {
        Calendar calendar = Calendar.getInstance();

        // Date.toString text for the current moment.
        String stamp = calendar.getTime().toString();

        return new String(stamp);
    }

    if (fname.equals("setStartTime"))
    {
        startTime = java.lang.System.currentTimeMillis();

        return 0;
    }

    if (fname.equals("getEndTime"))
    {
        // Milliseconds since setStartTime, cut to an int; -1 when setStartTime was never called.
        endTime = java.lang.System.currentTimeMillis();

        if (startTime != 0)
            return (int)(endTime - startTime);

        else return -1;
    }

    if (fname.equals("readln"))
    {
        try {
            // Reads from the shared console reader; gives null at the end of input and "null" on
            // an I/O error.
            return consoleReader.readLine();
        }
        catch (IOException e)
        {
            return new String("null");
        }
    }

    if (fname.equals("api"))
    {
        ApiInfo.printApi();
        return 0;
    }

    if (fname.equals("getApi"))
    {
        return new String(ApiInfo.getApi());
    }

    if (fname.equals("sleep"))
    {
        int sleepTime = ((Integer)params.elementAt(0)).intValue();

        try {
            // Thread.sleep is static, so both branches pause the thread running the script; 1
            // after the pause, 0 if interrupted.
            if (this.threadless)
            Thread.sleep(sleepTime);
            else this.thread.sleep(sleepTime);

            return 1;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    if (fname.equals("putMemArrayInt"))
    {
        // The memory array builtins below pass their ints straight to the synchronized helpers,
        // and the helpers' return codes come back boxed.
        int index = ((Integer)params.elementAt(0)).intValue();
        int data = ((Integer)params.elementAt(1)).intValue();

        return new Integer(this.appendInt(index, data));
    }

    if (fname.equals("getMemArrayInt"))
    {
        int idx = ((Integer)params.elementAt(0)).intValue();
        int pos = ((Integer)params.elementAt(1)).intValue();

        return new Integer(this.getInt(idx, pos));
    }

    if (fname.equals("putMemArrayStr"))
    {
        int index = ((Integer)params.elementAt(0)).intValue();
        String data = (String)params.elementAt(1);

        return new Integer(this.appendString(index, data));
    }

    if (fname.equals("getMemArrayStr"))
    {
        int idx = ((Integer)params.elementAt(0)).intValue();
        int pos = ((Integer)params.elementAt(1)).intValue();

        return new String(this.getString(idx, pos));
    }

    if (fname.equals("allocMemArray"))
    {
        int idx = ((Integer)params.elementAt(0)).intValue();
        int size = ((Integer)params.elementAt(1)).intValue();

        return new Integer(this.createMemoryArray(idx, size));
    }

    if (fname.equals("getMemArraySize"))
    {
        int idx = ((Integer)params.elementAt(0)).intValue();
        return new Integer(this.sizeOf(idx));
    }

    if (fname.equals("isInArr"))
    {
        int idx = ((Integer)params.elementAt(0)).intValue();
        Object data = params.elementAt(1);

        return new Integer(this.containsValue(idx, data));
    }

    if (fname.equals("include"))
    {
        String fileName = (String)params.elementAt(0);

        // An empty callerDir means the name is taken relative to the library path itself.
        return new Integer(this.includeFile(fileName, ""));
    }

    if (fname.equals("import"))
    {
        String fileName = (String)params.elementAt(0);

        // Any name ending in h goes through importFile, which itself sends names not ending in
        // ".h" on to loadExtension; other names load as extensions directly.
        if (fileName.endsWith("h"))
        return new Integer(this.importFile(fileName));
        else
        if (this.loadExtension(fileName))
            return new Integer(1);
        else return new Integer(0);
    }

    if (fname.equals("close"))
    {
            int sysHandle = ((Integer)params.elementAt(0)).intValue();

            // Handles are indexes from open. An empty slot throws a ScriptException; writers and
            // append streams are closed and the slot freed, giving 1, or -1 if closing fails.
            if (this.fileHandles[sysHandle] != null)
        {
            try {
                if (this.fileHandles[sysHandle] instanceof BufferedWriter)
                 ((BufferedWriter)this.fileHandles[sysHandle]).close();
                else if (this.fileHandles[sysHandle] instanceof FileOutputStream)
                 ((FileOutputStream)this.fileHandles[sysHandle]).close();

                this.fileHandles[sysHandle] = null;
            }
            catch (IOException e)
            { return new Integer(-1); }
                return new Integer(1);
        } else throw new ScriptException("Invalid file handle");
    }

    if (fname.equals("open"))
    {
        try {

            // Takes the lowest free slot, so with slots 0 and 1 in use the new handle is 2. Mode
            // "r" opens a BufferedReader, "w" a BufferedWriter that truncates, "a" an appending
            // FileOutputStream; any other mode gives -1 and leaves the slot free.
            for (int i = 0; i < this.maxFileHandles; i++)
            if (this.fileHandles[i] == null)
            {
            if    (((String)params.elementAt(1)).equals("r"))
            this.fileHandles[i] =
                new BufferedReader(new FileReader((String)params.elementAt(0)));
            else if (((String)params.elementAt(1)).equals("w"))
                this.fileHandles[i] =
                    new BufferedWriter(new FileWriter((String)params.elementAt(0)));
            else if (((String)params.elementAt(1)).equals("a"))
             this.fileHandles[i] = new FileOutputStream((String)params.elementAt(0), true);

            else return new Integer(-1); // invalid mode

            if (i < this.maxFileHandles)
                return new Integer(i);
            else return new Integer(-1);
            }
        }
        catch (IOException e)
        {
            // A file that cannot be opened is logged and gives -1.
            DpdlLogger.log("Error in opening filestream I/O");
            return new Integer(-1);
        }
    }

    if (fname.equals("write"))
    {
            // Parameters after the handle are joined without separators into one line, written
            // with a line break. Only "w" handles accept it, others give -1, and since the writer
            // buffers, the text reaches the file on close.
            String line = "";

            for (int i = 1; i < params.size(); i++)
            line = line + params.elementAt(i);

            int sysHandle = ((Integer)params.elementAt(0)).intValue();

            if (this.fileHandles[sysHandle] == null)
            return new Integer(-1);

            if (!(this.fileHandles[sysHandle] instanceof BufferedWriter))
            return new Integer(-1);

            try {
            if (this.fileHandles[sysHandle] instanceof BufferedWriter)
            {
                ((BufferedWriter)this.fileHandles[sysHandle]).append(line, 0, line.length());
                ((BufferedWriter)this.fileHandles[sysHandle]).newLine();
            }
            }
            catch (IOException e)
        {
        return new Integer(-1);
        }

        return new Integer(1);
    }

    if (fname.equals("writeStream"))
    {
            // For "a" handles: the joined text is written as bytes in the default charset, with no
            // line break added.
            String line = "";

            for (int i = 1; i < params.size(); i++)
            line = line + params.elementAt(i);

            int sysHandle = ((Integer)params.elementAt(0)).intValue();

            if (this.fileHandles[sysHandle] == null)
            return new Integer(-1);

            if (!(this.fileHandles[sysHandle] instanceof FileOutputStream))
            return new Integer(-1);

            try {
            if (this.fileHandles[sysHandle] instanceof FileOutputStream)
            {
                ((FileOutputStream)this.fileHandles[sysHandle]).write(line.getBytes());
            }
            }
            catch (IOException e)
        {
        return new Integer(-1);
        }

        return new Integer(1);
    }

    if (fname.equals("read"))
    {
            // Next line of an "r" handle. End of file, an I/O error and a wrong handle all give
            // "null", the same as a line holding that text, so eof is the way to tell them apart.
            int sysHandle = ((Integer)params.elementAt(0)).intValue();

            if (this.fileHandles[sysHandle] == null)
            return new String("null");

            if (!(this.fileHandles[sysHandle] instanceof BufferedReader))
            return new String("null");

            String ret = "";

            try {
            if ((ret = ((BufferedReader)this.fileHandles[sysHandle]).readLine()) == null)
            ret = "null";
            } catch (IOException e)
        {
        return new String("null");
        }

        return ret;
    }

    if (fname.equals("eof"))
    {
        // Peeks one line with mark, readLine and reset: a null read means end of file (1),
        // otherwise the reader is put back (0). reset can fail once more than 1024 characters were
        // read, giving -1, and a handle that is not a reader throws ClassCastException.
        int sysHandle = ((Integer)params.elementAt(0)).intValue();

        if (this.fileHandles[sysHandle] == null)
        return new Integer(-1);

        BufferedReader reader = (BufferedReader)this.fileHandles[sysHandle];

            try {
            reader.mark(1024);

            if (reader.readLine() == null)
                return new Integer(1);
            else {
                reader.reset();
                return new Integer(0);
            }
            }
            catch (IOException e)
        {
        return new Integer(-1);
        }
    }

    if (fname.equals("listFiles"))
    {
        // Each name is added after ", ", so a directory holding a and b gives ", a, b" and an
        // empty one gives "". A missing path, or one File.list cannot list, gives "null". The
        // names stay in fileList for getFile.
        String line = (String)params.elementAt(0);
        File f = null;
        String list = "";

        f = new File(line);

        if (f.exists())
        {
        this.fileList = f.list();

        if (this.fileList != null)
            for (int i = 0; i < this.fileList.length; i++)
            list = list + ", " + this.fileList[i];
        else return new String("null");
        }
        else return new String("null");

        return new String(list);
    }

    if (fname.equals("exist"))
    {
        // 1 if the path exists, else 0.
        String line = (String)params.elementAt(0);
        File f = null;

        try {
        f = new File(line);
        if  (f.exists()) return new Integer(1);
        else return new Integer(0);
        } catch (Exception e)
        {
        return new Integer(0);
        }
    }

    if (fname.equals("gc"))
    {
         try {
        System.gc();
        return new Integer(1);
        } catch (Exception e)
        {
        return new Integer(0);
        }
    }

    if (fname.equals("Thread"))
    {
        // Parameters: function name, then an optional interval in milliseconds (default 1000) and
        // run limit (default -1), then arguments for the function. Example: ["tick", 500, 3, "x"]
        // runs tick every 500 ms for 3 runs with ["x"]; extra arguments need both optional values
        // in front of them.
        String funcName = (String)params.elementAt(0);
        int callbackInterval = 1000; // default interval
        int maxRuns = -1;

        ArrayList p = new ArrayList(params);
        p.remove(0);

        synchronized (this)
        {
        if (params.size() >= 2)
        {
          callbackInterval = ((Integer)params.elementAt(1)).intValue();
          p.remove(0);
        }

        if (params.size() >= 3)
        {
          maxRuns = ((Integer)params.elementAt(2)).intValue();
          p.remove(0);
        }

        // The slot index is also the return value; a started thread is added to the shared
        // threadList, while a failed start gives -1.
        int tId = this.nextThreadSlot();
        this.threads[tId] = new ScriptThread(this, funcName, p, callbackInterval, maxRuns);

        this.threads[tId].setId(tId);

        if (this.threads[tId].start())
        {
            DpdlInterpreter.registerThread(this.threads[tId]);
            return new Integer(tId);
        }
        else return new Integer(-1);
        }

    }

    if (fname.equals("getFile"))
    {
    try {

    // Index into the names from the last listFiles. An index equal to the length passes the test
    // but throws on access, and the catch gives "null", as it does for a negative index.
    int index = ((Integer)params.elementAt(0)).intValue();

    if (this.fileList != null)
    if (this.fileList.length > 0)
    if (index <= this.fileList.length)
        return new String(this.fileList[index]);
    } catch (Exception e) {}

    return new String("null");
    }

    if (fname.equals("dpdl_stack_push")) {
        this.pushStack(params);
    }

    if (fname.equals("dpdl_stack_buf_put")) {
        // Stores the string's bytes under name in the inherited buffer store; dpdl_stack_buf_get
        // turns them back into a String.
        String name = (String)params.elementAt(0);
        String line = (String)params.elementAt(1);

        this.putBuffer(name, line.getBytes());
        return new Integer(1);
    }

    if (fname.equals("dpdl_stack_buf_get")) {
        String name = (String)params.elementAt(0);
        byte[] line = this.getBuffer(name);

        return new String(line);
    }

    if (fname.equals("dpdl_stack_var_put")) {
        // Named String variables in the inherited store; the glob variants below use the inherited
        // global store instead.
        String name = (String)params.elementAt(0);
        String line = (String)params.elementAt(1);

        this.putVar(name, line);
        return new Integer(1);
    }

    if (fname.equals("dpdl_stack_var_get")) {
        String name = (String)params.elementAt(0);
        String line = this.getVar(name);

        return new String(line);
    }


    if (fname.equals("dpdl_stack_var_glob_put")) {
        String name = (String)params.elementAt(0);
        String line = (String)params.elementAt(1);

        this.putGlobalVar(name, line);
        return new Integer(1);
    }

    if (fname.equals("dpdl_stack_var_glob_get")) {
        String name = (String)params.elementAt(0);
        String line = this.getGlobalVar(name);

        return new String(line);
    }

    if (fname.equals("dpdl_stack_obj_put")) {
        // Stores the value as an Object, so non-string values keep their type, unlike the var
        // variants.
        String name = (String)params.elementAt(0);
        Object val = params.elementAt(1);

        putObject(name, val);
        return new Integer(1);
    }

    if (fname.equals("dpdl_stack_obj_get")) {
        String name = (String)params.elementAt(0);
        Object val = getObject(name);

        return val;
    }

    if (fname.equals("dpdl_stack_var_print")) {
    printVars();
    return new Integer(1);
    }

    if (fname.equals("dpdl_exit_code"))
    {
    return new Integer(getExitCode());
    }

    if (fname.equals("dpdl_print_exception_table")) {
    printExceptionTable();
    return new Integer(1);
    }

    if (fname.equals("raise"))
    {
        // Parameters: a value, an optional message (default "Dpdl error: ") and an optional
        // Boolean error level passed to the ScriptException. It throws for null, for any value
        // whose text is "null", for Integer -1 and for Boolean false, so raise(-1, "bad") throws
        // and raise(0) returns 1.
        Object returnVal = params.elementAt(0);

        // by default, raise triggers a script error
        String errMsg = "Dpdl error: ";
        boolean errorLevel = false;

        if (params.size() >= 2)
        {
            errMsg = (String)params.elementAt(1);

            if (params.size() >= 3)
            {
                errorLevel = ((Boolean)params.elementAt(2)).booleanValue();
            }
        }

        if (returnVal == null)
            throw new ScriptException(errMsg, errorLevel);

        if (returnVal.toString().equals("null"))
            throw new ScriptException(errMsg, errorLevel);

        if (returnVal instanceof Integer)
        {
            if (((Integer)returnVal).intValue() == -1)
                throw new ScriptException(errMsg, errorLevel);
        }
        else if (returnVal instanceof String)
        {
            if (((String)returnVal).equals("null"))
                throw new ScriptException(errMsg, errorLevel);
        }
        else if (returnVal instanceof Boolean)
        {
            if (((Boolean)returnVal).booleanValue() == false)
                throw new ScriptException(errMsg, errorLevel);
        }

        // none of the checks failed, so the value is taken as valid
        return new Integer(1);
    }

    // Any name not matched above gives -1.
    return new Integer(-1);
    }

    /**
     * Round robin over maxThreads slots: with maxThreads 4, successive calls give 0, 1, 2, 3, 0.
     * It is called only inside the synchronized block of the Thread builtin.
     */
    private int nextThreadSlot() {
    int idx = this.threadCursor % this.maxThreads;
    this.threadCursor++;

    return idx;
    }

    /**
     * Vector.add is synchronized, so adds from different interpreters do not interleave.
     */
    private static void registerThread(ScriptThread thread)
    {
    threadList.add(thread);
    }

    /**
     * Returns the shared list itself, not a copy, so callers see later additions.
     */
    protected static synchronized Vector getThreads() {
    return DpdlInterpreter.threadList;
    }

	/**
	 * Generation pass for an included file, run by the generators for each include line they keep.
	 * It uses the fixed section id in instanceId, handles blocks as generateAiCode does, and
	 * writes its output through writeFile under the generated name.
	 */
	private int generateFile(String fileName, String callerDir)
	{
		Vector genLines = null;

		// resolve fileName relative to the directory of callerDir
		int idx = -1;

		if ((idx = callerDir.lastIndexOf('/')) != -1)
		{
			callerDir = callerDir.substring (0, idx) + "/";

			if ((idx = fileName.lastIndexOf('/')) != -1)
				fileName.substring(0, idx);
		}

		fileName = callerDir + fileName;
		String instanceId = "@gen";
		String myfile = DpdlSettings.DPDL_LIBRARY_PATH + fileName;
		LineReader lr = null;

		try {
		FileSource fi = new FileSource(myfile);
		lr = new LineReader(fi);
		}
		catch (Exception e)
		{
			DpdlLogger.log(new String(fileMissingBytes) + myfile);

			return 0;
		}

		String line = "null";
		boolean flag = true;
		boolean coreCode = false;

		// instanceId is compared with genKey, and the Vector for the output lines is created
		// only when they are equal. If genLines stays null, the read loop below never runs.
		if (!instanceId.equals(this.genKey))
		{
			flag = false;
			instanceId = "#" + instanceId;
		}
		else if (instanceId.equals(this.genKey))
			genLines = new Vector();

		try {
		String result = "";
		boolean protectLimit = false;
		boolean ccode = false;
		boolean ecode = false;
		boolean ytag = false;
		boolean scode = false;
		boolean ncode = false;
		boolean aicode = false;
		String code_name = "null";
		boolean ccode_tag = false;
		int tabcnt = 0;
		String block_name = "null";
		String opener = "null";
		String nextLine;

        while (line != null &&
            genLines != null &&
            (nextLine = lr.readLine()) != null)
        {
			// The newline is put back so lines can be written out unchanged, which is why include
			// and import names here are cut with length - 3.
			line = nextLine + "\n";

			String dpdl_line = line.trim();
            String dpdl_line_orig = line;

			if (instanceId != null)
            {
              if (line.equals(instanceId) ||
                  line.startsWith(new String(includeKeywordBytes)) ||
                  line.startsWith(new String(importKeywordBytes)))
             flag = true;
              if (!line.equals(instanceId) && line.startsWith("#@"))
              flag = false;
            }

			if ( (dpdl_line.equals(this.endTag) ||
                    dpdl_line.equals(this.endTagPlain) ||
                    dpdl_line.startsWith(this.codeMarker) ) && !coreCode) {

                if (dpdl_line.endsWith(this.trimmedLanguageKey))      { ccode = true; ecode = false; ytag = false; scode = false; ncode = false; aicode = false;}
                else if (dpdl_line.endsWith(this.languageKey1)) { ecode = true; ccode = false; ytag = false; scode = false; ncode = false; aicode = false;}
                else if (dpdl_line.endsWith(this.languageKey5)) { scode = true; ecode = false; ccode = false; ytag = false; ncode = false; aicode = false;}
                else if (dpdl_line.endsWith(this.languageKey8)) { ncode = true; scode = false; ecode = false; ccode = false; ytag = false; aicode = false;}
                else if (dpdl_line.endsWith(this.languageKey10)) { aicode = true; ncode = false; scode = false; ecode = false; ccode = false; ytag = false;}
                else { ytag = true; code_name = dpdl_line; ecode = false; ccode = false; scode = false; ncode = false;}

                coreCode  = true;
                tabcnt = this.countTabs(line);
                line = ""; // start of code block
                if (dpdl_line.endsWith(this.languageKey2))
                    ccode_tag = true;
                // Both start as the opener; a body line holding codeMarker renames block_name to
                // that line without the marker, and the ai branch uses the difference to decide
                // whether to wrap the result as a named block.
                block_name = dpdl_line;
                opener = dpdl_line;
            }

            if (line != "" && coreCode && !dpdl_line.equals(this.startTag))
            {
                if (ccode)
                    line = line.trim();

                if (!ccode_tag)
                    line = dpdl_line;
                else
                    line = this.stripTabs(line, tabcnt);

                if (line.contains(this.codeMarker))
                    block_name = line.trim().replace(this.codeMarker, "");

                result = result + line + "\n";

                this.generatedLineCount++;
                if (this.generatedLineCount > this.lineLimit)
                {
                    result = "";

                    if (!protectLimit)
                    {
                    System.out.println("");
                    System.out.println(this.limitNotice);
                    // The notice is written into the generated output as well as printed.
                    genLines.addElement(this.limitNotice);

                    System.out.println("");
                    protectLimit = true;
                    }
                }
            }

            // end of an embedded code block
            if (line != null && dpdl_line.equals(this.startTag))
            {
                // Unescaped copy kept for writing the block back; the escaped text is what gets
                // stored and sent to the generator.
                String blockText = result;
                result = result.replace("\"", "\\\"");

                String resName = "@" + Math.abs(result.hashCode());

                // 'ai' blocks are replaced by generated code
                if (aicode && !protectLimit)
                {
                    // With no engine configured ("null") generation stops here with 0.
                    if (DpdlSettings.DAN_ENGINE.equals("null"))
                    {
                        System.out.println("Warning: DpdlAINerd engine not defined, please configure it accordingly");
                        return 0;
                    }

                    DpdlAINerd nerd = new DpdlAINerd(true);
                    System.out.println("Code type 'ai', executing DpdlAINerd prompt....");
                    String generated;

                    // The escaped block text is the prompt, and a null result aborts the whole
                    // generation with -1 before anything is written.
                    if ((generated = nerd.generateCode(result, this.generationSeed)) == null)
                    {
                        System.out.println("Warning: AI generated code not generated successfully, aborting...");
                        return -1;
                    }
                    result = generated;

                    // The stored name follows the generated text, not the prompt.
                    resName = "@" + Math.abs(result.hashCode());

                    // The ai block is written out as generated code under its block name, indented
                    // with the opener's tabs. Without a block name line the code is script code
                    // and takes the block's place as plain lines.
                    if (block_name.equals(opener))
                        genLines.addElement(result.endsWith("\n") ? result : result + "\n");
                    else
                        genLines = appendAiCode(block_name, result, tabcnt, genLines);
                }
                // any other block is written back as it was read
                else if (!aicode)
                    genLines = appendAiCode(opener.substring(this.codeMarker.length()), blockText, tabcnt, genLines);

                 // Every block, generated or not, is also stored in the inherited code store with
                 // its type, as in loadScript.
                 this.putCode(resName, result);

                 if (ccode)     this.setCodeType(resName, trimmedLanguageKey);
                 else if (ecode) this.setCodeType(resName, languageKey1);
                 else if (scode) this.setCodeType(resName, languageKey5);
                 else if (ncode) this.setCodeType(resName, languageKey8);
                 else if (ytag) {
                     code_name = code_name.replace(this.codeMarker, "");
                     this.setCodeType(resName, code_name);
                 }
                 else this.setCodeType(resName, "c");

                result = "";
                coreCode = false;
                ccode = false;
                ecode = false;
                ytag = false;
                scode = false;
                ncode = false;
                aicode = false;
                ccode_tag = false;
                tabcnt = 0;
                line = "";
                protectLimit = false;

                // An empty entry follows every closed block in the output.
                genLines.addElement(line);
            }

            if (line != null && flag && !coreCode)
            {
                if (dpdl_line_orig.startsWith(new String(this.includeKeywordBytes)))
                {
                    // The included file is generated first, then its include line is rewritten to
                    // name the generated file, with sourceSuffix replaced by generatedSuffix. An
                    // empty entry and then the rewritten line are written, since this branch falls
                    // through to the add at the end.
                    String toInclude = dpdl_line_orig.substring(9, line.length()-3);

                    this.generateFile(toInclude, this.currentDir);

                    String subFile = toInclude.replace(this.sourceSuffix, this.generatedSuffix);
                    line = new String(this.includeKeywordBytes) + "(\"" + subFile + "\")\n";

                    if (instanceId == null || instanceId.equals(this.genKey))
                    flag = true;
                    else flag = false;

                    genLines.addElement("");
                }
                else if (dpdl_line_orig.startsWith(new String(this.importKeywordBytes)))
                {
                    String toImport = dpdl_line_orig.substring(8, line.length()-3);

                    // Imports run now so their definitions are loaded, and the import line is
                    // copied unchanged; continue skips the add at the end so it is written once.
                    this.importFile(toImport);

                    if (instanceId == null || instanceId.equals(this.genKey))
                    flag = true;
                    else flag = false;

					genLines.addElement(line);
					continue;
                }

                genLines.addElement(line);
            }
		}

		lr.close();
		// 1 when the lines were written, -1 when writeFile refuses or fails.
		if (this.writeFile(myfile, genLines))
			return 1;

		System.out.println(
			"Error in writing generated code");
		return -1;
		}
		catch (Exception e)
		{
			// Any exception during the pass gives 0 with nothing written.
			return 0;
		}
    }

	// generates code for the 'ai' blocks of a script and writes the result to a new file
	public final int generateAiCode(String fileName, String instanceId)
	{
		// Reads a script, keeps ordinary lines, writes each non-ai block back as it was and
		// replaces each ai block with code from DpdlAINerd, then writes the result beside the
		// source under the generated suffix. Gives 1 on success, 0 on a missing file, a missing
		// generator engine or an exception, and -1 when generation or writing fails.
		Vector genLines = null;

        this.generatedLineCount = 0; // lines counted against the line limit

        // A custom extension entry for languageKey10 set to "null" turns generation off: the
        // inherited aiDisabledMessage is logged and -1 returned before any file is opened.
        Hashtable extensions = DpdlSettings.getCustomExtensions();

        if (extensions.containsKey(languageKey10))
        if (((String)extensions.get(languageKey10)).equals("null"))
        {
            DpdlLogger.log(this.aiDisabledMessage);
            return -1;
        }

        System.out.println("generating ai code for file: " + fileName);

		// currentDir is set as in loadScript, so includes met during generation are generated
		// relative to the script's directory.
		this.currentDir = fileName;
		int idx = -1;

		if ((idx = this.currentDir.lastIndexOf("/")) != -1)
		{
			this.currentDir = this.currentDir.substring(0, idx);
			this.currentDir = this.currentDir + "/";
		}
		else this.currentDir = ""; // a script without a directory part includes from the working directory

		String myfile = DpdlSettings.DPDL_LIBRARY_PATH + fileName;
		LineReader lr = null;

		try {
		FileSource fi = new FileSource(myfile);
		lr = new LineReader(fi);
		}
		catch (Exception e)
		{
			DpdlLogger.log(new String(fileMissingBytes) + myfile);

			return 0;
		}

		String line = "null";
		boolean flag = true;
		boolean coreCode = false;

        // Only an instanceId equal to genKey creates genLines; for any other id, null included,
        // genLines stays null and the read loop does not run.
        if (instanceId != null && !instanceId.equals(this.genKey))
        {
            flag = false;
            instanceId = "#" + instanceId;
        }
        else if (instanceId != null && instanceId.equals(this.genKey))
            genLines = new Vector();

		try {
		String result = "";
		boolean protectLimit = false;
		boolean ccode = false;
		boolean ecode = false;
		boolean ytag = false;
		boolean scode = false;
		boolean ncode = false;
		boolean aicode = false;
		String code_name = "null";
		boolean ccode_tag = false;
		int tabcnt = 0;
		String block_name = "null";
		String opener = "null";

        System.out.println("reading file....");
        String nextLine;

		while (line != null &&
            genLines != null &&
            (nextLine = lr.readLine()) != null)
        {
            line = nextLine + "\n";

            String dpdl_line = line.trim();
            String dpdl_line_orig = line;

            if (instanceId != null)
            {
              if (line.equals(instanceId) ||
                  line.startsWith(new String(includeKeywordBytes)) ||
                  line.startsWith(new String(importKeywordBytes)))
             flag = true;
              if (!line.equals(instanceId) && line.startsWith("#@"))
              flag = false;
            }

            if ( (dpdl_line.equals(this.endTag) ||
                    dpdl_line.equals(this.endTagPlain) ||
                    dpdl_line.startsWith(this.codeMarker) ) && !coreCode) {

                if (dpdl_line.endsWith(this.trimmedLanguageKey))      { ccode = true; ecode = false; ytag = false; scode = false; ncode = false; aicode = false;}
                else if (dpdl_line.endsWith(this.languageKey1)) { ecode = true; ccode = false; ytag = false; scode = false; ncode = false; aicode = false;}
                else if (dpdl_line.endsWith(this.languageKey5)) { scode = true; ecode = false; ccode = false; ytag = false; ncode = false; aicode = false;}
                else if (dpdl_line.endsWith(this.languageKey8)) { ncode = true; scode = false; ecode = false; ccode = false; ytag = false; aicode = false;}
                else if (dpdl_line.endsWith(this.languageKey10)) { aicode = true; ncode = false; scode = false; ecode = false; ccode = false; ytag = false;}
                else { ytag = true; code_name = dpdl_line; ecode = false; ccode = false; scode = false; ncode = false;}

                coreCode  = true;
                tabcnt = this.countTabs(line);
                line = ""; // start of code block
                if (dpdl_line.endsWith(this.languageKey2))
                    ccode_tag = true;
                block_name = dpdl_line;
                opener = dpdl_line;
            }

            if (line != "" && coreCode && !dpdl_line.equals(this.startTag))
            {
                if (ccode)
                    line = line.trim();

                if (!ccode_tag)
                    line = dpdl_line;
                else
                    line = this.stripTabs(line, tabcnt);

                // Besides renaming block_name as in generateFile, this prints progress to standard
                // output.
                if (line.contains(this.codeMarker))
                {
                    System.out.println("line contains code definition");
                    block_name = line.trim().replace(this.codeMarker, "");
                    System.out.println("CODE Type is : " + block_name);
                }

                result = result + line + "\n";
                this.generatedLineCount++;
                if (this.generatedLineCount > this.lineLimit)
                {
                    result = "";

                    if (!protectLimit)
                    {
                    System.out.println("");
                    System.out.println(this.limitNotice);
                    genLines.addElement(this.limitNotice);

                    System.out.println("");
                    protectLimit = true;
                    }
                }
            }


            // end of an embedded code block
            if (line != null && dpdl_line.equals(this.startTag))
            {
                // blockText keeps the unescaped body, so a non-ai block can be written back
                // through appendAiCode under the opener's text after the codeMarker length.
                String blockText = result;
                result = result.replace("\"", "\\\"");

                String resName = "@" + Math.abs(result.hashCode());

                // 'ai' blocks are replaced by generated code
                if (aicode && !protectLimit)
                {
                    // This has the same engine check as generateFile: "null" returns 0.
                    if (DpdlSettings.DAN_ENGINE.equals("null"))
                    {
                        System.out.println("Warning: DpdlAINerd engine not defined, please configure it accordingly");
                        return 0;
                    }

                    DpdlAINerd nerd = new DpdlAINerd(true);
                    System.out.println("Code type 'ai', executing prompt....");
                    String generated;

                    if ((generated = nerd.generateCode(result, this.generationSeed)) == null)
                    {
                        System.out.println("Warning: AI generated code could not generated successfully, aborting...");
                        return -1;
                    }

                    result = generated;

                    resName = "@" + Math.abs(result.hashCode());

                    // When no body line renamed the block, the generated code takes the block's
                    // place as plain lines; otherwise appendAiCode wraps it as a block named
                    // block_name at the opener's indentation.
                    if (block_name.equals(opener))
                        genLines.addElement(result.endsWith("\n") ? result : result + "\n");
                    else
                        genLines = appendAiCode(block_name, result, tabcnt, genLines);
                }
                // any other block is written back as it was read
                else if (!aicode)
                    genLines = appendAiCode(opener.substring(this.codeMarker.length()), blockText, tabcnt, genLines);

                 this.putCode(resName, result);

                 if (ccode)     this.setCodeType(resName, trimmedLanguageKey);
                 else if (ecode) this.setCodeType(resName, languageKey1);
                 else if (scode) this.setCodeType(resName, languageKey5);
                 else if (ncode) this.setCodeType(resName, languageKey8);
                 else if (ytag) {
                     code_name = code_name.replace(this.codeMarker, "");
                     this.setCodeType(resName, code_name);
                 }
                 else this.setCodeType(resName, "c");

                result = "";
                coreCode = false;
                ccode = false;
                ecode = false;
                ytag = false;
                scode = false;
                ncode = false;
                aicode = false;
                ccode_tag = false;
                tabcnt = 0;
                line = "";
                protectLimit = false;

                genLines.addElement(line);
            }

            if (line != null &&
                flag &&
                !coreCode)
                {
                    if (dpdl_line_orig.startsWith(new String(this.includeKeywordBytes)))
                    {
                    // Same include handling as generateFile: the included file is generated
                    // relative to currentDir and the line rewritten to the generated name.
                    String toInclude = dpdl_line_orig.substring(9, line.length()-3);
                    this.generateFile(toInclude, this.currentDir);

                    String subFile = toInclude.replace(this.sourceSuffix, this.generatedSuffix);
                    line = new String(this.includeKeywordBytes) + "(\"" + subFile + "\")\n";

                    if (instanceId == null || instanceId.equals(this.genKey))
                    flag = true;
                        else flag = false;

                        genLines.addElement("");
                    }
                        else
                            if (dpdl_line_orig.startsWith(new String(this.importKeywordBytes)))
                    {
                    String toImport = dpdl_line_orig.substring(8, line.length()-3);

                    this.importFile(toImport);

                    if (instanceId == null || instanceId.equals(this.genKey))
                    flag = true;
                        else flag = false;

                        genLines.addElement(line);
                        continue;
                    }

                    genLines.addElement(line);
            }

        }

		lr.close();
		if (this.writeFile(myfile, genLines))
			return 1;

		System.out.println(
			"Error in writing generated code");
		return -1;
		}
		catch (Exception e)
		{
			return 0;
		}

	}


	/**
	 * Writes one block into genLines: an opener of tabs, codeMarker and codeName, each code line
	 * behind the same tabs, and a closer of tabs and startMarker. Example: tabcnt 1, codeName "k"
	 * and code "a\nb" add four entries, the opener, "\ta\n", "\tb\n" and the closer. Returns the
	 * Vector it was given.
	 */
	private Vector appendAiCode(String codeName, String code, int tabcnt, Vector genLines)
	{
		String tabs = "";

		for (int i =0; i < tabcnt; i++)
			tabs = tabs + "\t";

		genLines.addElement(tabs+this.codeMarker+codeName + "\n");

		StringReader sr = new StringReader(code);
		BufferedReader br = new BufferedReader(sr);

		try {
			String line = "";

			while (line != null) {

				line = br.readLine();

				if (line != null)
				{
					line = line + "\n";
					line = tabs + line;
					genLines.addElement(line);
				}
			}

			genLines.addElement(tabs+this.startMarker+"\n");
		}
		catch (Exception e)
		{
			System.out.println("Error in generating code");
		}

		return genLines;
	}

	/**
	 * Output name: every sourceSuffix occurrence is removed from filename and generatedSuffix
	 * appended. An existing target is replaced only after a console answer of y; no console, n or
	 * any other answer leaves it and returns false.
	 */
	private boolean writeFile(String filename, Vector lines)
	{
		String target = filename.replace(this.sourceSuffix, "");

		target = target + this.generatedSuffix;

		FileOutputStream out = null;
		System.out.println("writing new file: " + target);

		if (new File(target).exists())
		{
			System.out.println("Warning: file already exists");
			// System.console() is null without an interactive console: nothing can confirm, so
			// the file is left as it is.
			if (System.console() == null)
			{
				System.out.println("no console to confirm, file left unchanged: " + target);
				return false;
			}

			System.out.println("Enter 'y' to proceed or 'n' to abort ->");

			String line = System.console().readLine().trim();

			if (line.equals("n"))
				return false;
			else if (!line.equals("y"))
				return false;

			System.out.println("replacing file...");
		}

		try {
		out = new FileOutputStream(target);

		// Each entry already carries its own line break, so entries are written back to back as
		// bytes in the default charset.
		for (int i =0; i < lines.size(); i++)
		{
			byte[] res = ((String)lines.elementAt(i)).getBytes();
			out.write(res);
		 }

		out.flush();
		out.close();

		System.out.println("");

		return true;
		}
		catch (Exception e)
		{
			// An I/O error gives false; the message names the source path rather than the target.
			System.out.println("Error in writing file: " + filename);
			return false;
		}
	}
}
