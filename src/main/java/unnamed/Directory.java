package unnamed;

//A directory of the file system; its children form a singly linked list.
public final class Directory
extends Node
{
    //Private constructor
    private Directory(FileSystem fs, Directory parent, Node next, String name, int block)
    {
        // Children are kept newest first, because each new node is linked in front of firstChild.
        super(fs, parent, next, name, block);
    }

    //Creates the root directory, which is its own parent
    protected static Directory createRoot(FileSystem fs) {
        // The root has an empty name and lives in record 1, the first record the store creates.
        Directory r = new Directory(fs, null, null, "", 1);
        // Making the root its own parent means walking up from any directory never reaches null.
        r.parent = r; //create loop
        return r;
    }

    public final FileNode[] getFiles()
    {
        // The arrays come from childrenOf, which allocates the exact subtype, so these casts hold.
        return (FileNode[])childrenOf(false);
    }

    public final Directory[] getDirectories()
    {
        return (Directory[])childrenOf(true);
    }

    /**
     * Creates a new file. It throws if the name is already taken by a file or a directory, and
     * never returns an existing one.
     */
    public final FileNode getFile(String name)
    throws FileSystemException
    {
        return (FileNode)createChild(name, false);
    }

    public final Directory getDirectory(String name)
    throws FileSystemException
    {
        return (Directory)createChild(name, true);
    }

    //Workers

    protected final Node findChild(String name, boolean directory)
    throws FileSystemException
    {
        // Scans for the first node with the name. A name match of the wrong kind stops the search
        // as not found, since names are unique within a directory.
        Node c = this.firstChild;
        while(c != null) {
            if (c.name.equals(name)) //match
                if ((c instanceof Directory) == directory)
                    return c;
                else break;
            c = c.next;
        }
        if (directory) throw new FileSystemException(9); //path not found
        else throw new FileSystemException(10);          //file not found
    }

    //Loads the tree below this directory, right after the fs mount
    protected final void load()
    throws FileSystemException
    {
        ByteReader rd = new ByteReader(this.fs.load(this.block)); //Load my data
        int count; boolean isDir;
        String childName; int childBlock;
        //Dirs
        checkNonNegative(count = rd.readInt());
        for(int i = 0; i < count; i++) {
            checkName(childName = rd.readUTF());
            checkNonNegative(childBlock = rd.readInt());
            isDir = true;
            addChild(childName, childBlock, isDir);
            // addChild puts the new node at the head of the list, so firstChild is the directory
            // just added.
            Directory dir = (Directory)this.firstChild;
            // Recurses depth first, so the whole tree is in memory after mounting.
            dir.load();
        }
        //Files
        checkNonNegative(count = rd.readInt());
        for(int i = 0; i < count; i++) {
            checkName(childName = rd.readUTF());
            checkNonNegative(childBlock = rd.readInt());
            isDir = false;
            addChild(childName, childBlock, isDir);
        }
    }

    //Save the directory contents into the corresponding record
    private void save()
    throws FileSystemException
    {
        ByteWriter w = new ByteWriter();

        //Directories
        Directory[] dirs = (Directory[]) childrenOf(true);
        int count = dirs.length;
        w.writeInt(count);
        for(int i = 0; i < count; i++) {
            w.writeUTF(dirs[i].name);
            w.writeInt(dirs[i].block);
        }
        //Files
        FileNode[] files = (FileNode[]) childrenOf(false);
        count = files.length;
        w.writeInt(count);
        for(int i = 0; i < count; i++) {
            w.writeUTF(files[i].name);
            w.writeInt(files[i].block);
        }
        this.fs.replace(this.block, w.toByteArray());
    }

    //Static functions
    protected static byte[] newDirectoryData() {
        // Four zero bytes for a directory count of 0, then four for a file count of 0, as readInt
        // expects.
        byte[] data = new byte[8]; //two zero counts: directories and files
        for(int i = 0; i < data.length; i++) data[i] = 0; //fill with zeroes
        return data;
    }

    /**
     * Releases the subtree bottom-up. The next node is saved first because release clears c.next.
     */
    protected final void destroy()
    {
        Node c = this.firstChild;
        while(c != null) { //for all children
            Node next = c.next;
            if (c instanceof Directory) //dir
                ((Directory)c).destroy();
            else c.release(); //file
            c = next;
        }
        release();
    }

    //Utilities
    private int countChildren(boolean directories) {
        int result = 0;
        Node c = this.firstChild;
        while(c != null) {
            if ((c instanceof Directory) == directories) result++;
            c = c.next;
        }
        return result;
    }
    private Node[] childrenOf(boolean directories) {
        int size = countChildren(directories);
        // An array of the exact subtype, so callers can cast the result to Directory[] or FileNode[].
        Node[] result = directories ? new Directory[size] : new FileNode[size];

        Node c = this.firstChild;
        int i = 0;
        while(c != null) {
            if ((c instanceof Directory) == directories) {
                if (directories)
                    result[i] = (Directory)c;
                else result[i] = (FileNode)c;
                i++;
            }
            c = c.next;
        }
        return result;
    }
    private Node createChild(String name, boolean directory)
    throws FileSystemException
    {
        // check if we are mounted
        checkMounted();
        // check name
        if (! FileSystem.isSimpleName(name)) throw new FileSystemException(8);
        //check for conflict
        if (! this.isNameFree(name)) throw new FileSystemException(11);
        //create
        byte[] data = directory ? Directory.newDirectoryData() : new byte[0];
        int block = this.fs.store(data);
        //add
        addChild(name, block, directory);
        //save myself
        save();
        // The new child sits at the head of the list.
        return this.firstChild;
    }
    //create new child and link it
    private void addChild(String name, int block, boolean directory) {
        Node c;
        if (directory)
            c = new Directory(this.fs, this, this.firstChild, name, block); //this one is first now
        else
            c = new FileNode(this.fs, this, this.firstChild, name, block);
        this.firstChild = c;
    }

    private static void checkNonNegative(int number) throws FileSystemException {
        if (number < 0) throw new FileSystemException(5);
    }
    private static void checkName(String name) throws FileSystemException {
        if ((name == null) || (name.length() <= 0)) throw new FileSystemException(5);
    }
    private boolean isNameFree(String name) {
        Node c = this.firstChild;
        while(c != null) {
            if (name.equals(c.name)) return false;
            c = c.next;
        }
        return true;
    }

    private Node firstChild;
}
