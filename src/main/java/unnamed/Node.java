/*
 * Base for file and directory entries: each records its owning file system, parent, next sibling
 * in the parent's child list, name and record id.
 */
package unnamed;

class Node
{
    protected Node(FileSystem fs, Directory parent, Node next,
    String name, int block)
    {
        this.fs = fs;
        this.parent = parent;
        this.next = next;
        this.name = name;
        this.block = block;
    }

    public String getName() {
        return this.name;
    }

    protected final void checkMounted()
    throws FileSystemException
    {
        // A released node has no file system, and a closed file system has no store, so both cases
        // throw code 2.
        if ((this.fs != null) && this.fs.isMounted()) return;
        else throw new FileSystemException(2);
    }

    protected final void release()
    {
        this.fs = null;
        this.parent = null;
        this.next = null;
        this.name = null;
        this.block = 0;
    }

    protected FileSystem fs;  //Owner Filesystem
    protected Directory parent; //Parent directory
    protected Node next; //Allows to make single-linked list
    protected String name;
    protected int block; //Underlying rms record Id

}
