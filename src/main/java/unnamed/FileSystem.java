package unnamed;

public final class FileSystem
{
    //Private constructor, use the open or create class method
    private FileSystem(String storeName, boolean firstTime)
    throws FileSystemException
    {
        // Names must be non-null and at most 32 characters long, otherwise code 6.
        if ((storeName != null) && (storeName.length () <= 32))
            ;
        else throw new FileSystemException(6);
        //Open underlying store
        this.recordStore = openStore(storeName, firstTime);
        //Create the root of name and length zero
        this.root = Directory.createRoot(this);

        //First-time initialization
        if (firstTime)
            //Create the root data record
            store (Directory.newDirectoryData());
        //rms record #1 is the turtle under the root ;)
        else this.root.load();
    }

//Public methods
    public final Directory getRoot()
    {
        return this.root;
    }

    /**
     * Paths must be absolute, such as "/stats/cnt.bin".
     */
    public final FileNode getFile(String pathName)
    throws FileSystemException
    {
        return (FileNode)resolve(pathName, false);
    }

    public final Directory getDirectory(String pathName)
    throws FileSystemException
    {
        return (Directory)resolve(pathName, true);
    }

    /**
     * Throws code 2 if already unmounted. After this, isMounted is false and the nodes are
     * released.
     */
    public final void unmount()
    throws FileSystemException
    {
        ensureMounted();
        //close store
        try {
            this.recordStore.close();
        }
        catch (RecordStoreException rx) {
            throw new FileSystemException(rx);
        }
        //remove/free all inner objects
        this.root.destroy();
        this.root = null;

        this.recordStore = null;
    }

//Workers to tailor the differences between my filesystem and RecordStore:

    protected final int store (byte[] content)
    throws FileSystemException
    {
        try {
            // Returns the new record id, which becomes the node's block.
            return this.recordStore.addRecord (content, content.length);
        }
        catch (RecordStoreFullException sx) {
            throw new FileSystemException(4);
        }
        catch (RecordStoreException rx) {
            throw new FileSystemException(rx);
        }
    }

    protected final void replace (int recordId, byte[] content)
    throws FileSystemException
    {
        try {
            this.recordStore.setRecord (recordId, content, 0, content.length);
        }
        catch (RecordStoreFullException sx) {
            throw new FileSystemException(4);
        }
        catch (InvalidRecordIdException ix) {
            throw new FileSystemException(5);
        }
        catch (RecordStoreException rx) {
            throw new FileSystemException(rx);
        }
    }

    protected final byte[] load (int recordId)
    throws FileSystemException
    {
        try {
            byte[] data = this.recordStore.getRecord (recordId);
            // A null record means an empty file, so callers always get an array.
            if (data == null) data = new byte[0];
            //Empty file
            return data;
        }
        catch (Exception ix) {
            throw new FileSystemException(5);
        }
    }

    protected final boolean isMounted()
    {
        if (this.recordStore != null) //RecordStore is open
            return true;        //We are in the right state, for example has not been closed
        else return false;      //We are not in a valid state, for example store has been closed
    }

//Private methods

    private void ensureMounted()
    throws FileSystemException
    {
        if (this.recordStore == null) throw new FileSystemException(2);
    }

    /**
     * For "/a/b/c", parts[0] is the root, a and b must be directories, and c is looked up as the
     * requested kind. "/" alone is valid only as a directory.
     */
    private Node resolve(String path, boolean isDirectory)
    throws FileSystemException
    {
        Node result;
        //i am on the root!
        // check if we are mounted
        ensureMounted();
        //sanity check
        if (isAbsolute(path)) ; else throw new FileSystemException(7);
        //parse
        String[] parts = PathSplitter.split(path);
        int length = parts.length;
        result = this.root;
        // "/" splits into two empty parts
        if (length == 1 || (length == 2 && parts[1].length() == 0)) //root
            if (isDirectory)
                result = this.root; //edge case
            else throw new FileSystemException(10); //file not found
        else {
            Directory dir = this.root; //starting point
            //walk directories leading down the last one
            for(int i = 1; i < length - 1; i++) {
                //gets exception if not found or not a Directory
                Directory d = (Directory) (dir.findChild(parts[i], true));
                dir = d;
            }
            //get last item
            String last = parts[length - 1];
            result = dir.findChild(last, isDirectory);
        }
        return result;
    }

    private static RecordStore openStore(String name, boolean create)
    throws FileSystemException {
        // Refuses to create over an existing store (code 3). Any open failure is reported as not
        // found (code 1).
        if (create && isFileSystem(name))   //can't create a filesystem here due to name clash
            throw new FileSystemException(3); //already exists
        try {
            //regular openness
            return new RecordStore().open(name, create);
        }
        catch (Exception rx) {
            throw new FileSystemException(1); // not found
        }
    }

//Static methods
    public static boolean isFileSystem(String storeName)
    {
        try {
            openStore(storeName, false).close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static FileSystem open(String storeName)
    throws FileSystemException
    {
        return new FileSystem(storeName, false);
    }

    public static FileSystem create(String storeName)
    throws FileSystemException
    {
        return new FileSystem(storeName, true);
    }

    public static boolean isSimpleName(String pathPart)
    {
        boolean result =
            (pathPart != null) && //if not null string
            (pathPart.indexOf('/', 0) < 0); //does it not contain slash
        return result;
    }

    private static boolean isAbsolute(String path)
    {
        boolean result =
            (path != null) && //if not null string
            (path.charAt(0) == '/'); //if it starts with slash
        return result;
    }

    private Directory root = null;
    private RecordStore recordStore = null;
}
