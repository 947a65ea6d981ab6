package dpdl.dpdlDpdlEngine;

import dpdl.dpdlLibs.NetEndpoint;
import dpdl.dpdlUI.Display;

import java.util.Vector;

import unnamed.FileManager;
import unnamed.RecordEnumerator;
import unnamed.RecordStore;

/**
 * Bridges script-level DPDLLIB_* calls onto record stores, network endpoints and file systems.
 * Each resource is held in a fixed-size array, and its index is the integer ID handed back to the
 * script.
 */
public final class DpdlLibBridge extends DpdlSettings
{
   /**
    * The list of RecordStores, indexed by ID.
    */
   private RecordStore[] recordStores;

   /**
    * The list of RecordEnumerators, indexed by RecordStore ID.
    */
   private RecordEnumerator[] recordEnums;

   /**
    * The list of NetEndpoints (servers)
    */
   private NetEndpoint[] servers;

   /**
    * The list of NetEndpoints (clients)
    */
   private NetEndpoint[] clients;

   /**
    * The next empty slot in the RecordStore list.
    */
   private static int nextStoreSlot = 0;

   /**
    * The list of FileSystems
    */
   private FileManager[] fileSystems;

   /**
    * The next empty slot in the file system list.
    */
   private static int nextFsSlot = 0;

   /**
    * The Display object for the engine.
    */
   private Display display = null;

   /**
    * The Displayable object for the engine.
    */
   private Displayable displayable = null;

   /**
    * The DpdlEngine for this Bridge to communicate with.
    */
   private DpdlEngine host = null;

   /**
    * The selected data resource, -1 if none.
    */
   private int selected = -1;

   /**
    * The ApiInfo for this Bridge.
    */
   private ApiInfo dispatcher;

   /**
    * Creates an instance of DpdlLibBridge.
    *
    * @param host
    * The DpdlEngine for this interpreter.
    * @param display
    * The Display object for this interpreter.
    * @param displayable
    * The Displayable object for this interpreter.
    */
   public DpdlLibBridge(DpdlEngine host, Display display, Displayable displayable)
   {
      this.recordStores = new RecordStore[MAX_RS];
      this.recordEnums = new RecordEnumerator[MAX_RS];
      this.servers = new NetEndpoint[MAX_NET_SERVER];
      this.clients = new NetEndpoint[MAX_NET_CLIENTS];
      this.fileSystems = new FileManager[MAX_FS];
      this.display = display;
      this.displayable = displayable;
      this.host = host;
   }

   /**
    * Opens a RecordStore using an automatically chosen ID for the RecordStore.
    *
    * @param rsname
    * The name of the RecordStore.
    * @param mode
    * The access mode of the RecordStore.
    * @param write
    * 1 to open in writable mode, 0 to open in readonly mode.
    * @param create
    * 1 to create the RecordStore if it doesn't exist, 0 otherwise.
    *
    * @return
    * The ID of the opened RecordStore, or -1 if there is an error.
    */
   private int openRecordStore(String rsname, int mode, int write, int create)
   {
      int id = nextStoreSlot % MAX_RS;

      // The slot is the first free one from nextStoreSlot on, taken modulo MAX_RS; a slot that
      // holds a store, also one opened by ID, is skipped. With all MAX_RS slots held, -1.
      for(int n = 1; n < MAX_RS && this.recordStores[id] != null; n++)
         id = (nextStoreSlot + n) % MAX_RS;

      if(this.recordStores[id] == null)
      {
         try
         {
            /*
             * Try to create the record store if it doesnt exist:
             */
            if(create == 1)
            {
               // The new store is placed in its slot before open is called. If open throws, the
               // slot is freed again, and -1 is returned.
               this.recordStores[id] = new RecordStore();
               this.recordStores[id].open(rsname, true);
            }
            else
            {
               this.recordStores[id] = new RecordStore();
               this.recordStores[id].open(rsname, false);
            }


            /*
             * If the writable flag is set, open in writable mode.
             */
            if(write == 1)
            {
               this.recordStores[id].setMode(rsname, mode, true);
            }

            /*
             * If the writable flag isn't set, open in readonly mode.
             */
            else
            {
               this.recordStores[id].setMode(rsname, mode, false);
            }

            /*
             * Increment the nextStoreSlot value:
             */
            DpdlLibBridge.nextStoreSlot++;

            return id;
         }

         /*
          * If there is an error, return -1.
          */
         catch(Exception e)
         {
            this.recordStores[id] = null;
            return -1;
         }
      }

      return -1;
   }

   /**
    * Opens a RecordStore, but allows the user to select the ID of the RecordStore.
    *
    * @param id
    * The ID to use for the RecordStore (must be /less than/ MAX_RS)
    * @param rsname
    * The name of the RecordStore.
    * @param mode
    * The access mode of the RecordStore.
    * @param write
    * 1 to open in writable mode, 0 to open in readonly mode.
    * @param create
    * 1 to create the RecordStore if it doesn't exist, 0 otherwise.
    *
    * @return
    * The ID of the opened RecordStore, or -1 if there is an error.
    */
   private int openRecordStoreById(int id, String rsname, int mode, int write, int create)
   {
      if(id >= 0 && id < MAX_RS)
      {
         try
         {
            /*
             * Try to create the record store if it doesnt exist:
             */
            if(create == 1)
            {
               this.recordStores[id] = new RecordStore();
               this.recordStores[id].open(rsname, true);
            }
            else
            {
               this.recordStores[id] = new RecordStore();
               this.recordStores[id].open(rsname, false);
            }


            /*
             * If the writable flag is set, open in writable mode.
             */
            if(write == 1)
            {
               this.recordStores[id].setMode(rsname, mode, true);
            }

            /*
             * If the writable flag isn't set, open in readonly mode.
             */
            else
            {
               this.recordStores[id].setMode(rsname, mode, false);
            }

            // Opening by an explicit ID still advances the shared counter; a later openRecordStore
            // skips this slot while it is held.
            DpdlLibBridge.nextStoreSlot++;

            return id;
         }
         catch(Exception e)
         {
            this.recordStores[id] = null;
            return -1;
         }
      }

      return -1;
   }

   /**
    * Closes the RecordStores that has the specified ID.
    *
    * @param id
    * The ID of the RecordStore to close.
    *
    * @return
    * 1 if the RecordStore was closed, 0 otherwise.
    */
   private int closeRecordStore(int id)
   {
      // There is no bounds check on id here. An out-of-range ID throws, the exception is caught,
      // and the method returns 0, the same result as an empty slot.
      try
      {
         if(this.recordStores[id] != null)
         {
            this.recordStores[id].close();
            this.recordStores[id] = null;
            // The enumerator is cleared with its store, so a later store opened in this slot can
            // call enumerateRecords again instead of getting 0 back.
            this.recordEnums[id] = null;

            return 1;
         }
         else
         {
            return 0;
         }
      }
      catch(Exception e)
      {
         return 0;
      }
   }

   /**
    * Deletes a RecordStore.
    *
    * @param rsname
    * The RecordStore to delete.
    *
    * @return
    * Type.dpdlTrue if the RecordStore has been deleted, Type.dpdlFalse otherwise.
    */
   private static int deleteRecordStore(String rsname)
   {
      try
      {
         RecordStore.delete(rsname);

         return Type.dpdlTrue;
      }
      catch(Exception e)
      {
         return Type.dpdlFalse;
      }
   }

   /**
    * Gets the number of records in a RecordStore.
    *
    * @param id
    * The ID of the RecordStore to count records in.
    *
    * @return
    * The number of records in the RecordStore or -1 if there is an error.
    */
   private int getNumRecords(int id)
   {
      try
      {
         if(this.recordStores[id] != null)
         {
            return this.recordStores[id].getNumRecords();
         }
         else
         {
            return -1;
         }
      }
      catch(Exception e)
      {
         return -1;
      }
   }

   /**
    * Creates a RecordEnumerator from the specified RecordStore.
    *
    * @param id
    * The ID of the RecordStore to use.
    * @param inverse
    * 1 to use an Inverse enumerator, 0 to use a non-inverse
    * enumerator.
    *
    * @return
    * 1 if the RecordEnumerator was created, 0 if one already exists, -1 if there is an error.
    */
   private int enumerateRecords(int id, int inverse)
   {
      try
      {
         // An existing enumerator is kept, and 0 is returned. To enumerate in the other direction,
         // the store has to be closed and reopened first.
         if(this.recordEnums[id] == null)
         {
            // If the store slot is empty, this throws a NullPointerException, which the catch
            // turns into -1.
            this.recordEnums[id] = this.recordStores[id].enumerate(inverse == 1);

            return 1;
         }
         else
         {
            return 0;
         }
      }
      catch(Exception e)
      {
         return -1;
      }
   }

   /**
    * Gets the next record ID in the RecordStore/RecordEnumerator.
    *
    * @param id
    * The ID of the RecordStore.
    *
    * @return
    * The ID of the next Record, or -1 if there is an error.
    */
   private int getNextRecordId(int id)
   {
      try
      {
         if(this.recordEnums[id] != null)
         {
            return this.recordEnums[id].nextRecordId();
         }
         else
         {
            return -1;
         }
      }
      catch(Exception e)
      {
         return -1;
      }
   }

   /**
    * Gets the size of a Record in the RecordStore.
    *
    * @param id
    * The ID of the RecordStore.
    * @param recordId
    * The ID of the Record in the RecordStore to measure.
    *
    * @return
    * The size of the Record, or -1 if there is an error.
    */
   private int getRecordSize(int id, int recordId)
   {
      try
      {
         if(this.recordStores[id] != null)
         {
            return this.recordStores[id].getRecordSize(recordId);
         }
         else
         {
            return -1;
         }
      }
      catch(Exception e)
      {
         return -1;
      }
   }

   /**
    * Adds data to a Record in a RecordStore.
    *
    * @param id
    * The ID of the RecordStore.
    * @param data
    * The data to add to the RecordStore.
    *
    * @return
    * The ID of the added record in the RecordStore or -1 if there is an error.
    */
   private int addRecordData(int id, String data)
   {
      if(id >= 0 && id < MAX_RS)
      {
         try
         {
            if(this.recordStores[id] != null)
            {
               // getBytes with no argument uses the platform default charset, so the stored byte
               // count can differ from data.length(). readRecordData decodes with the same
               // default.
               byte[] values = data.getBytes();

               return this.recordStores[id].addRecord(values, values.length);
            }
            else
            {
               return -1;
            }
         }
         catch(Exception e)
         {
            return -1;
         }
      }

      return -1;
   }

   /**
    * Sets the data in a Record in a RecordStore.
    *
    * @param id
    * The ID of the RecordStore.
    * @param recordId
    * The ID of the Record in the RecordStore.
    * @param offset
    * The offset in the Record.
    * @param data
    * The data to write the Record.
    *
    * @return
    * 1 if the data was set in the RecordStore, -1 otherwise.
    */
   private int setRecordData(int id, int recordId, int offset, String data)
   {
      if(id >= 0 && id < MAX_RS)
      {
         try
         {
            if(this.recordStores[id] != null)
            {
               byte[] values = data.getBytes();

               this.recordStores[id].setRecord(recordId, values, offset, values.length);

               return 1;
            }
            else
            {
               return -1;
            }
         }
         catch(Exception e)
         {
            return -1;
         }
      }

      return -1;
   }

   /**
    * Gets data from a Record in a RecordStore.
    *
    * @param id
    * The ID of the RecordStore.
    * @param recID
    * The ID of the Record in the RecordStore.
    *
    * @return
    * The data in the Record.
    */
   private String readRecordData(int id, int recID)
   {
      if(id >= 0 && id < MAX_RS)
      {
         try
         {
            if(this.recordStores[id] != null)
            {
               int size = 0;

               // If the size cannot be read, a buffer of 32768 bytes is used instead. getRecord is
               // still called with that length, and it throws if the record does not exist, which
               // returns "null".
               try
               {
                  size = this.recordStores[id].getRecordSize(recID);
               }
               catch(Exception excep)
               {
                  size = 32768;
               }

               byte[] buffer = new byte[size];

               this.recordStores[id].getRecord(recID, buffer, 0, size);

               // If the 32768 fallback buffer is used, its unused bytes are zero and end up in the
               // string as NUL characters.
               return new String(buffer);
            }
            else
            {
               // Every failure here returns the four-character text "null", not a Java null
               // reference. A record whose contents are exactly "null" looks the same as a
               // failure.
               return "null";
            }
         }
         catch(Exception e)
         {
            return "null";
         }
      }

      return "null";
   }

   /**
    * Deletes a Record rom a RecordStore.
    *
    * @param id
    * The ID of the RecordStore.
    * @param recID
    * The ID of the Record in the RecordStore.
    *
    * @return
    * 1 if the Record was deleted, 0 if not, -1 if there is an error.
    */
   private int deleteRecordData(int id, int recID)
   {
      if(id >= 0 && id < MAX_RS)
      {
         try
         {
            if(this.recordStores[id] != null)
            {
               this.recordStores[id].deleteRecord(recID);

               return 1;
            }
            else
            {
               return 0;
            }
         }
         catch(Exception e)
         {
            return -1;
         }
      }

      // An out-of-range ID returns 0, as an empty slot does. -1 is returned only when deleteRecord
      // throws.
      return 0;
   }

   /**
    * Creates a NetServer
    *
    * @param id
    * The ID of the NetServer.
    * @param port
    * The Port of the NetServer.
    *
    * @return
    * 1 if the Server was created, 0 if not, -1 if there is an error.
    */
   private int createServer(int id, int port)
   {
      if(id >= 0 && id < MAX_NET_SERVER)
      {
         try
         {
            // The new endpoint replaces any server already in this slot without closing it. It
            // stays in the slot even when listen fails.
            this.servers[id] = new NetEndpoint();

            if(this.servers[id].startServer(port))
            {
               return 1;
            }
            else
            {
               return 0;
            }
         }
         catch(Exception e)
         {
            return -1;
         }
      }

      return 0;
   }

   /**
    * Creates a NetClient
    *
    * @param id
    * The ID of the NetClient.
    * @param address
    * The address of the NetClient.
    * @param port
    * The Port of the NetClient.
    *
    * @return
    * 1 if the Client was created, 0 if not, -1 if there is an error.
    */
   private int createClient(int id, String address, int port)
   {
      if(id >= 0 && id < MAX_NET_CLIENTS)
      {
         try
         {
            // Any client already in this slot is replaced without closing it. A client whose
            // connect failed stays in the slot, so sendClientData sees it as non-null and calls
            // send on it.
            this.clients[id] = new NetEndpoint();

            if(this.clients[id].connectClient(address, port))
            {
               return 1;
            }
            else
            {
               return 0;
            }
         }
         catch(Exception e)
         {
            return -1;
         }
      }

      return 0;
   }

   /**
    * Sends data to the server.
    *
    * @param id
    * The id of the NetClient to send data to.
    *
    * @param data
    * The data to send to the server.
    *
    * @return
    * 1 if data was sent to the server successfully, 0 if not, -1 if there is an error.
    */
   private int sendClientData(int id, String data)
   {
      if(id >= 0 && id < MAX_NET_CLIENTS)
      {
         try
         {
            if(this.clients[id] != null)
            {
               if(this.clients[id].sendMessage(data))
               {
                  return 1;
               }
               else
               {
                  return 0;
               }
            }
            else
            {
               return 0;
            }
         }
         catch(Exception excep)
         {
            return -1;
         }
      }

      return 0;
   }

   /**
    * Reads data from the server.
    *
    * @param id
    * The id of the NetClient to read data from.
    *
    * @return
    * The data from the NetClient.
    */
   private String readClientData(int id)
   {
      if(id >= 0 && id < MAX_NET_CLIENTS)
      {
         try
         {
            if(this.clients[id] != null)
            {
               return this.clients[id].receiveMessage();
            }
            else
            {
               // As with record reads, failures return the text "null", not a null reference.
               return "null";
            }
         }
         catch(Exception e)
         {
            return "null";
         }
      }

      return "null";
   }

   /**
    * Creates a file system.
    *
    * @param physicalDev
    * The physical root of the new file system.
    *
    * @return
    * The ID of the new file system, or -1 if an error occurs.
    */
   private int createFileSystem(String physicalDev)
   {
      if(DpdlLibBridge.nextFsSlot >= 0 && DpdlLibBridge.nextFsSlot < MAX_FS)
      {
         try
         {
            this.fileSystems[DpdlLibBridge.nextFsSlot] = new FileManager(physicalDev);
            DpdlLibBridge.nextFsSlot++;

            // This returns the slot that was just filled. For example, when nextFsSlot goes from 2
            // to 3, the new file system's ID is 2.
            return (DpdlLibBridge.nextFsSlot - 1);
         }
         catch(Exception e)
         {
            return -1;
         }
      }

      return -1;
   }

   /**
    * Unmounts a file system.
    *
    * @param id
    * The ID of the file system to unmount.
    *
    * @return
    * The result of the unmount, or -1 if there is an error.
    */
   private int unmountFileSystem(int id)
   {
      if(id >= 0 && id < MAX_FS && this.fileSystems[id] != null)
      {
         try
         {
            return this.fileSystems[id].unmount();
         }
         catch(Exception e)
         {
            return -1;
         }
      }
      else
      {
         return -1;
      }
   }

   /**
    * Creates a directory in a file system.
    *
    * @param id
    * The ID of the file system to create a directory in.
    *
    * @param dirPath
    * The path of the directory to create.
    *
    * @return
    * The result of the file system, or -1 if there is an error.
    */
   private int mkdirFileSystem(int id, String dirPath)
   {
      if(id >= 0 && id < MAX_FS && this.fileSystems[id] != null)
      {
         try
         {
            return this.fileSystems[id].makeDirectory(dirPath);
         }
         catch(Exception e)
         {
            return -1;
         }
      }
      else
      {
         return -1;
      }
   }

   /**
    * Creates a file in a file system.
    *
    * @param id
    * The ID of the file system to create a file in.
    *
    * @param dirPath
    * The directory of the file to create.
    *
    * @param filePath
    * The path of the file to create.
    *
    * @return
    * The result of the file system, or -1 if there is an error.
    */
   private int mkfileFileSystem(int id, String dirPath, String filePath)
   {
      if(id >= 0 && id < MAX_FS && this.fileSystems[id] != null)
      {
         try
         {
            return this.fileSystems[id].openFile(dirPath, filePath);
         }
         catch(Exception e)
         {
            return -1;
         }
      }
      else
      {
         return -1;
      }
   }

   /**
    * Writes to a file in a file system.
    *
    * @param id
    * The ID of the file system to write to.
    *
    * @param fileHandle
    * The handle of the file to write to.
    *
    * @param data
    * The data to write to the file.
    *
    * @return
    * The result of the file system, or -1 if there is an error.
    */
   private int writeFileSystem(int id, int fileHandle, String data)
   {
      if(id >= 0 && id < MAX_FS && this.fileSystems[id] != null)
      {
         try
         {
            return this.fileSystems[id].writeFile(fileHandle, data);
         }
         catch(Exception e)
         {
            return -1;
         }
      }
      else
      {
         return -1;
      }
   }

   /**
    * Reads from a file in a file system.
    *
    * @param id
    * The ID of the file system to read from.
    *
    * @param fileHandle
    * The handle of the file to read from.
    *
    * @return
    * The data to read from the file.
    */
   private String readFileSystem(int id, int fileHandle)
   {
      if(id >= 0 && id < MAX_FS && this.fileSystems[id] != null)
      {
         try
         {
            return this.fileSystems[id].readFile(fileHandle);
         }
         catch(Exception e)
         {
            // On failure the engine's shared placeholder is returned instead of "null", unlike the
            // record and network readers.
            return DpdlEngine.placeholder;
         }
      }
      else
      {
         return DpdlEngine.placeholder;
      }
   }

   /**
    * Prints the contents of the directory of the file system to the screen.
    *
    * @param id
    * The ID of the file system to print the directory of.
    *
    * @return
    * 1 if the directory was printed, -1 if there is an error.
    */
   private int printdirFileSystem(int id)
   {
      if(id >= 0 && id < MAX_FS && this.fileSystems[id] != null)
      {
         try
         {
            this.fileSystems[id].listTree();

            return 1;
         }
         catch(Exception e)
         {
            return -1;
         }
      }

      return -1;
   }

   /**
    * The DPDLLib Call method.
    *
    * @param name
    * The name of the object to invoke.
    * @param parms
    * A list of args passed to this object.
    *
    * @return
    * The Object for the method to return to the DpdlEngine.
    */
   protected final Object invoke(String name, Vector parms)
   {
      // Each branch unboxes its arguments by position with direct casts. Missing or wrongly typed
      // arguments throw ArrayIndexOutOfBoundsException or ClassCastException to the caller,
      // because none of the casts is inside a try.
      if(name.equals("DPDLLIB_openRS"))
      {
         String rsName = (String)parms.elementAt(0);
         int mode = ((Integer)parms.elementAt(1)).intValue();
         int writable = ((Integer)parms.elementAt(2)).intValue();
         int create = ((Integer)parms.elementAt(3)).intValue();

         return new Integer(this.openRecordStore(rsName, mode, writable, create));
      }

      if(name.equals("DPDLLIB_openRSId"))
      {
         int index = 0;

         int id = ((Integer)parms.elementAt(index++)).intValue();
         String rsName = (String)parms.elementAt(index++);
         int mode = ((Integer)parms.elementAt(index++)).intValue();
         int writable = ((Integer)parms.elementAt(index++)).intValue();
         int create = ((Integer)parms.elementAt(index++)).intValue();

         return new Integer(this.openRecordStoreById(id, rsName, mode, writable, create));
      }

      if(name.equals("DPDLLIB_closeRS"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();

         return new Integer(this.closeRecordStore(id));
      }

      if(name.equals("DPDLLIB_deleteRS"))
      {
         String rsName = (String)parms.elementAt(0);

         return new Integer(DpdlLibBridge.deleteRecordStore(rsName));
      }

      if(name.equals("DPDLLIB_getNumRecords"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();

         return new Integer(this.getNumRecords(id));
      }

      if(name.equals("DPDLLIB_enumRecords"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         int inverse = ((Integer)parms.elementAt(1)).intValue();

         return new Integer(this.enumerateRecords(id, inverse));
      }

      if(name.equals("DPDLLIB_resetEnum"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();

         // This indexes recordEnums directly with no bounds check. An ID outside 0..MAX_RS-1
         // throws to the caller instead of returning -1.
         if(this.recordEnums[id] != null)
         {
            this.recordEnums[id].reset();

            return new Integer(1);
         }
         else
         {
            return new Integer(-1);
         }
      }

      if(name.equals("DPDLLIB_rebuildEnum"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();

         if(this.recordEnums[id] != null)
         {
            this.recordEnums[id].rebuild();

            return new Integer(1);
         }
         else
         {
            return new Integer(-1);
         }
      }

      if(name.equals("DPDLLIB_getEnumNumRecords"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();

         if(this.recordEnums[id] != null)
         {
            return new Integer(this.recordEnums[id].numRecords());
         }

         // This check is always true when reached, so the branch always returns from within. The
         // following code is reached only when name did not match.
         if(this.recordEnums[id] == null)
         {
            return new Integer(-1);
         }
      }

      if(name.equals("DPDLLIB_getNextRecordID"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();

         return new Integer(this.getNextRecordId(id));
      }

      if(name.equals("DPDLLIB_getRecordSize"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         int recordId = ((Integer)parms.elementAt(1)).intValue();

         return new Integer(this.getRecordSize(id, recordId));
      }

      if(name.equals("DPDLLIB_addRSData"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         String data = (String)parms.elementAt(1);

         return new Integer(this.addRecordData(id, data));
      }

      if(name.equals("DPDLLIB_setRSData"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         int recordId = ((Integer)parms.elementAt(1)).intValue();
         int offset = ((Integer)parms.elementAt(2)).intValue();
         String data = (String)parms.elementAt(3);

         return new Integer(this.setRecordData(id, recordId, offset, data));
      }

      if(name.equals("DPDLLIB_getRSData"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         int recordId = ((Integer)parms.elementAt(1)).intValue();

         // new String(...) here gives a copy of the helper's result. The failure text "null"
         // passes through unchanged.
         return new String(this.readRecordData(id, recordId));
      }

      if(name.equals("DPDLLIB_deleteRSData"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         int recordId = ((Integer)parms.elementAt(1)).intValue();

         return new Integer(this.deleteRecordData(id, recordId));
      }

      if(name.equals("DPDLLIB_createServer"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         int port = ((Integer)parms.elementAt(1)).intValue();

         return new Integer(this.createServer(id, port));
      }

      if(name.equals("DPDLLIB_createClient"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         String address = (String)parms.elementAt(1);
         int port = ((Integer)parms.elementAt(2)).intValue();

         return new Integer(this.createClient(id, address, port));
      }

      if(name.equals("DPDLLIB_sendClientData"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         String data = (String)parms.elementAt(1);

         return new Integer(this.sendClientData(id, data));
      }

      if(name.equals("DPDLLIB_readClientData"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();

         return new String(this.readClientData(id));
      }

      if(name.equals("DPDLLIB_createFS"))
      {
         String physicalDev = (String)parms.elementAt(0);

         return new Integer(this.createFileSystem(physicalDev));
      }

      if(name.equals("DPDLLIB_unmountFS"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();

         return new Integer(this.unmountFileSystem(id));
      }

      if(name.equals("DPDLLIB_mkdirFS"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         String dirPath = (String)parms.elementAt(1);

         return new Integer(this.mkdirFileSystem(id, dirPath));
      }

      if(name.equals("DPDLLIB_mkfileFS"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         String dirPath = (String)parms.elementAt(1);
         String filePath = (String)parms.elementAt(2);

         return new Integer(this.mkfileFileSystem(id, dirPath, filePath));
      }

      if(name.equals("DPDLLIB_writeFS"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         int fileHandle = ((Integer)parms.elementAt(1)).intValue();
         String data = (String)parms.elementAt(2);

         return new Integer(this.writeFileSystem(id, fileHandle, data));
      }

      if(name.equals("DPDLLIB_readFS"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();
         int fileHandle = ((Integer)parms.elementAt(1)).intValue();

         return new String(this.readFileSystem(id, fileHandle));
      }

      // Only this last branch has an else, so any name that matched none of the names above ends
      // here and returns -1.
      if(name.equals("DPDLLIB_printdirFS"))
      {
         int id = ((Integer)parms.elementAt(0)).intValue();

         return new Integer(this.printdirFileSystem(id));
      }

      else
      {
         // An unknown call name returns -1. That value is the same as the error code of most
         // operations, so a caller cannot tell the two apart.
         return new Integer(-1);
      }
   }
}
