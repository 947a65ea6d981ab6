/*
 * Wraps one record-store file system for the script engine and keeps a small table of open files
 * addressed by slot number. The constructor builds the store on first run, then counts sessions in
 * /stats/cnt.bin. openFile fills a slot, and writeFile and readFile then use it. The other methods
 * return the engine's success code or -1, and readFile returns a placeholder, instead of throwing.
 */
package unnamed;

import dpdl.dpdlLogging.DpdlLogger;

public final class FileManager {

    private FileSystem fs = null;
	private int sessionCount = 0;
	
	/**
	 * Slots are reused round-robin, so a slot index stays valid only until MAX_FILES_FS later
	 * openFile calls come back to it.
	 */
	private FileNode[] openFiles = new FileNode[dpdl.dpdlDpdlEngine.DpdlSettings.MAX_FILES_FS];
	private int nextSlot = 0;
	
	public FileManager (String fsName) {

	    //Create the file system on first use, with the startup
	    //counter and the access log, then open it.
	    try {
		    // A first run creates /stats/cnt.bin holding 1 and /stats/log/access.txt holding a
		    // column header.
		    if (! FileSystem.isFileSystem(fsName)) {

                //This is the first time ..
                fs = FileSystem.create (fsName);

                //Create some directories .. 
                Directory root = fs.getRoot();

                Directory statsDir;

                // getDirectory and getFile create the entry and fail if the name already exists.
                statsDir = root.getDirectory ("stats");
                statsDir.getFile("cnt.bin").writeInt(1);

                statsDir = statsDir.getDirectory("log");

                statsDir.getFile ("access.txt").writeText ("\tdate          time     user\n" +
                        "\t------------------------------------------------\n");
            }

            //Record this session .. 
            //Increment startup count
            fs = FileSystem.open (fsName);
            fs.getRoot();
            FileNode countFile = fs.getFile ("/stats/cnt.bin");

            // sessionCount gets the count before this run is added: on the first run the file
            // holds 1, sessionCount becomes 1 and 2 is written back.
            int startupCount = countFile.readInt ();
            this.sessionCount = startupCount;
            startupCount ++;

            countFile.writeInt (startupCount);

		}	
		catch (Exception ef) {
		    DpdlLogger.log ("Error in initializing FS");
		    ef.printStackTrace ();
		    throw new IllegalStateException ("Error in initializing FS", ef);
		}
	}

	public final int unmount () {
	    try {
	       fs.unmount ();
	       // Success returns the engine's success code, and any failure returns -1.
	       return dpdl.dpdlDpdlEngine.DpdlEngine.successCode;
	    }
	    catch (Exception fe) {
	        return -1;
	    }
	}

	public final int makeDirectory (String path) {
		try {
			// getDirectory creates a child of the root and needs a name without '/'. "logs" works,
			// but "/logs", "a/b" or an existing name return -1.
			this.fs.getRoot().getDirectory (path);
			return dpdl.dpdlDpdlEngine.DpdlEngine.successCode;
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	public final int openFile (String path, String fname) {
		try {
			// Opens the file of that name, or creates it (getFile) when there is none; a directory
			// of that name fails with -1.
			Directory d = this.fs.getDirectory (path);
			FileNode f;
			try { f = (FileNode) d.findChild (fname, false); }
			catch (FileSystemException nf) { f = d.getFile (fname); }
			// Past the last index the slot wraps to 0; with MAX_FILES_FS of 4, successive opens
			// get slots 0, 1, 2, 3, 0.
			if (this.nextSlot > dpdl.dpdlDpdlEngine.DpdlSettings.MAX_FILES_FS - 1)
				this.nextSlot = 0;
			openFiles [this.nextSlot] = f;
			int returnSlot = this.nextSlot;
			this.nextSlot ++;
			return returnSlot;
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	public final int writeFile (int slot, String content) {
		try {
			if (slot < 0 || slot >= dpdl.dpdlDpdlEngine.DpdlSettings.MAX_FILES_FS)
				return -1;
			if (openFiles [slot] == null)
				return -1;
			// Replaces the file's whole record with the content's bytes in the platform default
			// charset; nothing is appended.
			openFiles [slot].writeBytes (content.getBytes ());
			return dpdl.dpdlDpdlEngine.DpdlEngine.successCode;
		}
		catch (Exception e) {
			return -1;
		}
	}
	
	public final String readFile (int slot) {
		try {
			if (slot < 0 || slot >= dpdl.dpdlDpdlEngine.DpdlSettings.MAX_FILES_FS) 
				return dpdl.dpdlDpdlEngine.DpdlEngine.placeholder;
			if (openFiles [slot] == null)
				return dpdl.dpdlDpdlEngine.DpdlEngine.placeholder;
			return openFiles [slot].readText ();
		}
		catch (Exception e) {
			return dpdl.dpdlDpdlEngine.DpdlEngine.placeholder;
		}
	}
	
	/**
	 * Prints the whole tree from the root and always returns 0.
	 */
	public final int listTree() {
		printTree (this.fs.getRoot(), 0);
		return 0;
	}
	private void printTree (Directory dir, int x) {
        if (dir == null) {
            DpdlLogger.log ("null dir");
            return;
        }
        printIndent(x);
        String name = dir.getName();
        Directory[] dirs = dir.getDirectories();
        FileNode[] files = dir.getFiles();
        if (name == null)
            DpdlLogger.log ("directory not mounted");
        else DpdlLogger.log (name + "/");
        // Children indent by the parent's indent plus its name length plus one: the root "" puts
        // stats at 1, cnt.bin and log at 7, and access.txt at 11.
        int delta = name.length() + 1;
        int y = x + delta;
        if (dirs != null)
            for(int i = 0; i < dirs.length; i++) {
                Directory sub = dirs[i];
                printTree(sub, y);
            }
        if (files != null)
            for(int i = 0; i < files.length; i++) {
                printIndent(y);
                System.out.println(files[i].getName());
            }
    }
    private static void printIndent(int count) {
        for(int i = 0; i < count; i++) System.out.print(" ");
    }
}
