package dpdl.dpdlDpdlEngine;

import dpdl.dpdlDpdlEngine.extensions.custom.DpdlEmbeddedInterfaceCustom;
import dpdl.dpdlEncDec.DataObj;
import dpdl.dpdlEncDec.PacketEncoder;
import dpdl.dpdlEncDec.mslsDataBuilder;
import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlUI.Display;
import dpdl.dpdlVisualizer.mslsVisualizer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import unnamed.BluetoothConnector;
import unnamed.BluetoothScanner;
import unnamed.ConnectionListener;
import unnamed.DeviceFinder;
import unnamed.ImageUploader;
import unnamed.MessageConnection;
import unnamed.ObexFileSender;
import unnamed.ObexServer;
import unnamed.PacketInstaller;
import unnamed.XmlTextExtractor;

/**
 * The Dpdl engine: the runtime (storage, packets, state machine) that the interpreters call back
 * through their DPDLAPI_* builtins, and the program's entry point.
 */
public class DpdlEngine extends DpdlRuntime
{
    /** text returned by failed file-system reads */
    public static String placeholder = "null";

    /** value returned by file-system calls on success */
    public static int successCode = 1;

    /** when true, DpdlEmbeddedInterfaceJs does not load the native JS library (DPDL_JS_LIB) */
    public static boolean jsLibWarning = false;

    /** restricted (unlicensed) mode; cleared only by a licence check that passes */
    private static boolean restricted = true;

    private static byte[] unlicensedNoticeBytes = "This feature needs a Dpdl licence; the engine runs in restricted mode".getBytes();

    private static final String engineVersion = "1.0";

    /** the interpreter that runs the main script */
    private static DpdlInterpreter dpdlScripting = null;

    private Display display = null;
    private Displayable displayable = null;

    /** interpreter threads made by createThread, by id */
    private DpdlInterpreter[] instances = new DpdlInterpreter[DpdlSettings.MAX_THREADS];

    private String stdOut = "";

    private XmlTextExtractor xpath = new XmlTextExtractor();

    // packet services: the name of each opened packet and its decoder, the handle is index + 1
    private Vector serviceNames = new Vector();
    private Vector packets = new Vector();
    private mslsVisualizer visualizer = null;
    private int nrResults = 0;

    // Bluetooth and OBEX
    private BluetoothScanner scanner = null;
    private Vector clients = new Vector();
    private BTLink server = null;
    private DeviceFinder deviceFinder = null;
    private ObexServer obexServer = null;

    public DpdlEngine()
    {
        initRuntime();
        new ActivationStore();
        display = new Display();
        displayable = new Displayable();
        setBaseDpdlEngine(this);

        // Without a valid key the check throws, and the engine goes on in restricted mode.
        try {
            if (new LicenseVerifier(this).verifyLicense())
                restricted = false;
        }
        catch (Exception e) { }
    }

    public static void main(String[] args)
    {
        if (args.length == 0 || (args[0].equals("-gen") && args.length < 2) || (args[0].equals("-packet") && args.length < 3)) {
            System.out.println("usage: DpdlEngine <script> [instance] | DpdlEngine -gen <script> | DpdlEngine -packet <script> <name>");
            return;
        }

        if (args[0].equals("-packet")) { // compiles <script> and its data into DPDL_STORAGE_PATH + name + ".dpdl"
            DpdlRuntime rt = new DpdlRuntime();
            unnamed.ScriptParser sp = new unnamed.ScriptParser(false, null, rt);
            sp.parse(rt.readDpdlScript(args[1]));
            System.exit(new PacketEncoder(sp.model.getProperties(), sp).writePacket(args[1], args[2]) ? 0 : 1);
        }

        DpdlEngine engine = new DpdlEngine();
        Runtime.getRuntime().addShutdownHook(new ShutdownThread(engine));

        if (args[0].equals("-gen")) {
            new DpdlInterpreter(engine).generateAiCode(args[1], DpdlInterpreter.genKey);
            return;
        }

        dpdlScripting = new DpdlInterpreter(engine);
        dpdlScripting.loadScript(args[0], args.length > 1 ? args[1] : null);
        dpdlScripting.executeAll();
    }

    /** true in restricted (unlicensed) mode, from the start until a licence check passes */
    public static boolean isStorageUp()
    {
        return restricted;
    }

    public static byte[] getUnlicensedNotice()
    {
        return unlicensedNoticeBytes;
    }

    public static DpdlInterpreter DPDLAPI_getDpdlScripting()
    {
        return dpdlScripting;
    }

    /** runs the lines of code embedded in a packet chunk */
    public static Object DPDLAPI_execDpdlCode(Vector lines)
    {
        DpdlInterpreter code = new DpdlInterpreter(DpdlInterpreter.getEngineHost());

        for (int i = 0; i < lines.size(); i++)
            code.addLine((String)lines.elementAt(i));

        return code.executeAll();
    }

    public Display getDisplay()
    {
        return display;
    }

    public Displayable getDisplayable()
    {
        return displayable;
    }

    // --- interpreter threads and execution

    public int createThread(int prio, String name, int sleepMs, int runs)
    {
        return startInstance(prio, name, sleepMs, runs, null);
    }

    /** like createThread, running only the instance section "#@<offset>" of the script */
    public int createThreadWithOffset(int prio, String name, int sleepMs, int runs, int offset)
    {
        return startInstance(prio, name, sleepMs, runs, "@" + offset);
    }

    private synchronized int startInstance(int prio, String name, int sleepMs, int runs, String instanceId)
    {
        for (int id = 0; id < instances.length; id++) {
            if (instances[id] == null || !instances[id].running) {
                DpdlInterpreter instance = new DpdlInterpreter(this, id, prio, sleepMs, runs);
                if (instance.loadScript(name, instanceId) != 1)
                    return -1;
                instances[id] = instance;
                instance.startThread();
                return id;
            }
        }
        return -1;
    }

    public int threadRunning(int id)
    {
        if (id >= 0 && id < instances.length && instances[id] != null && instances[id].running)
            return 1;
        return 0;
    }

    public Object callThread(int id, String fn, Vector args)
    {
        if (id < 0 || id >= instances.length || instances[id] == null)
            return new Integer(-1);
        try {
            return instances[id].callMember(fn, new ArrayList(args));
        }
        catch (Exception e) {
            DpdlLogger.log("Error in calling " + fn + " of thread " + id + ": " + e.getMessage());
            return new Integer(-1);
        }
    }

    public Object execScript(String file)
    {
        DpdlInterpreter script = new DpdlInterpreter(this);
        if (script.loadScript(file, null) != 1)
            return new Integer(0);
        return script.executeAll();
    }

    public Object execCode(String code)
    {
        DpdlInterpreter script = new DpdlInterpreter(this);
        script.addLine(code);
        return script.executeAll();
    }

    public int printDpdlScript(String line, int no)
    {
        DpdlLogger.log(no + ": " + line);
        return 1;
    }

    /** runs a native extension that the settings map name to; args holds name and arguments */
    public int callExtension(String name, Vector args)
    {
        Hashtable extensions = DpdlSettings.getCustomExtensions();
        String lib = (String)extensions.get(name);

        if (lib == null || lib.equals("null")) {
            DpdlLogger.log("extension not configured: " + name);
            return -1;
        }

        String[] extArgs = new String[args.size() - 1];
        for (int i = 0; i < extArgs.length; i++)
            extArgs[i] = String.valueOf(args.elementAt(i + 1));

        return new DpdlEmbeddedInterfaceCustom(lib).execCodeC(name, extArgs);
    }

    /** keeps the output of the last systemExec */
    public void setStdOut(String out)
    {
        this.stdOut = out;
    }

    public String DPDLAPI_getVersion()
    {
        return engineVersion;
    }

    public String DPDLAPI_getEngineVersion()
    {
        return getScriptVersion();
    }

    // --- packet services

    /**
     * Opens the packet service named contract, installing the packet file
     * DPDL_STORAGE_PATH + contract + ".dpdl" first if it is not installed. Returns its handle,
     * or 0 on failure. A packet already open keeps its handle.
     */
    public synchronized int mallocDpdlService(String contract)
    {
        int index = serviceNames.indexOf(contract);
        if (index != -1)
            return index + 1;

        try {
            if (findDpdlService(contract) == null)
                new PacketInstaller().install(contract);

            int headerLength = loadScript(contract);
            PacketEncoder packet = new PacketEncoder(false, this, this);
            DpdlRuntime.setActiveModule("NULL"); // a select before malloc must not stop the parse
            DpdlRuntime.flushRuntime();
            if (headerLength == 0 || !packet.loadPacket(getScript()))
                return 0;
            setRuntimeHeaderLength(headerLength);

            serviceNames.addElement(contract);
            packets.addElement(packet);
            return packets.size();
        }
        catch (Exception e) {
            DpdlLogger.log("unable to allocate Dpdl service " + contract + ": " + e);
            return 0;
        }
    }

    /** selects module action with id, or with action "uninstall" uninstalls the packet service id */
    public int selectDpdlService(String action, String id)
    {
        try {
            if (action.equals("uninstall")) {
                if (serviceNames.indexOf(id) != -1)
                    serviceNames.setElementAt(null, serviceNames.indexOf(id)); // a later malloc installs anew
                return new PacketInstaller().uninstall(id);
            }
            DpdlRuntime.setActiveModule(action);
            DpdlRuntime.setModuleID(id);
            storeSwapRuntimeInfo();
            return 1;
        }
        catch (Exception e) {
            DpdlLogger.log("unable to select Dpdl service " + action + ": " + e);
            return 0;
        }
    }

    /** swaps in and decodes the chunk of an opened packet service; chunk is "<data>[:<key>]" */
    public synchronized void swapDpdlChunk(String contract, String chunk)
    {
        int index = serviceNames.indexOf(contract);
        if (index == -1)
            return;

        String key = chunk.indexOf(':') == -1 ? null : chunk.substring(chunk.indexOf(':') + 1);
        chunk = key == null ? chunk : chunk.substring(0, chunk.indexOf(':'));
        PacketEncoder packet = (PacketEncoder)packets.elementAt(index);
        setRuntimeHeaderLength(loadScript(contract)); // the chunk lengths of this packet's header
        int[] addresses = allocateCurrentService(contract, packet.getProperties(), chunk, getRuntimeChunkOffsets());

        if (addresses != null) {
            packet.executeAll(addresses, new String[] { chunk }, new String[] { key });
            storeSwapRuntimeInfo(chunk);
        }
        else DpdlLogger.log("unable to swap chunk " + chunk);
    }

    /**
     * Returns the records of the data structure named query from the packet with handle doc,
     * each as name=value pairs joined by "," and followed by ";", or "null".
     */
    public synchronized String getResultSet(int doc, String query)
    {
        nrResults = 0;
        if (doc < 1 || doc > packets.size())
            return "null";

        try {
            PacketEncoder packet = (PacketEncoder)packets.elementAt(doc - 1);
            visualizer = new mslsVisualizer();
            visualizer.createDataBuilder(new mslsDataBuilder(packet.runner.store,
                packet.decoder.handler.getEntries(), packet.decoder.handler));
            visualizer.projectData(query, null);

            StringBuffer result = new StringBuffer();
            nrResults = Math.min(visualizer.getDataLength(), packet.runner.store.dataLength); // rows of the last swap
            for (int i = 0; i < nrResults; i++) {
                DataObj record = visualizer.d_b.records[i];
                String[] names = record.getVarNames();
                for (int j = 0; j < names.length; j++)
                    result.append((j > 0 ? "," : "") + names[j] + "=" + record.get(names[j]));
                result.append(";");
            }
            return result.toString();
        }
        catch (Exception e) {
            DpdlLogger.log("unable to read result set " + query + ": " + e);
            return "null";
        }
    }

    /** the number of records of the last getResultSet */
    public int getNrResults()
    {
        return nrResults;
    }

    public int clearCache(String loc)
    {
        return clearDpdlChunkCACHE(new String[] { loc }) ? 1 : 0;
    }

    // --- XPath

    public String processXPath(String xmlFile, String xpath)
    {
        try {
            return this.xpath.evaluate(new InputStreamReader(new FileInputStream(xmlFile)), xpath);
        }
        catch (IOException e) {
            DpdlLogger.log("unable to read XML file " + xmlFile);
            return "null";
        }
    }

    /**
     * Evaluates xpath over the XML text held in var or, when var holds none ("null" or empty),
     * over the file xmlFile. Returns the number of results (read them with getXPathResult), or
     * -1 on failure. sqlF is not used.
     */
    public int processXPathVar(String xmlFile, String xpath, String var, String sqlF)
    {
        String result;

        if (var != null && !var.equals("null") && var.trim().length() > 0)
            result = this.xpath.evaluate(new InputStreamReader(new ByteArrayInputStream(var.getBytes())), xpath);
        else
            result = processXPath(xmlFile, xpath);

        if (result.equals("Error") || result.equals("null"))
            return -1;
        return this.xpath.getCount();
    }

    public int getXPathNrResults()
    {
        return xpath.getCount();
    }

    public String getXPathResult(int i)
    {
        if (i < 0 || i >= xpath.getCount())
            return "null";
        return xpath.getResult(i);
    }

    // --- Bluetooth

    /**
     * One Bluetooth link and the listener of its connections. A client link offers its service
     * through a BluetoothConnector; the server link finds the clients with a BluetoothScanner and
     * connects to them. Lines sent before a connection is open wait in tx; received messages
     * wait in rx.
     */
    private final class BTLink implements ConnectionListener
    {
        final Vector connections = new Vector();
        final Vector tx = new Vector();
        final Vector rx = new Vector();
        BluetoothConnector connector = null;
        BluetoothScanner scanner = null;
        private int messageKey = 0;

        synchronized int send(String line)
        {
            tx.addElement(line.getBytes());
            flush();
            return 1;
        }

        private void flush()
        {
            if (connections.isEmpty())
                return;
            for (int i = 0; i < tx.size(); i++)
                for (int j = 0; j < connections.size(); j++)
                    ((MessageConnection)connections.elementAt(j)).queueMessage(new Integer(messageKey++), (byte[])tx.elementAt(i));
            tx.removeAllElements();
        }

        String read()
        {
            synchronized (rx) {
                if (rx.isEmpty())
                    return "null";
                String message = (String)rx.elementAt(0);
                rx.removeElementAt(0);
                return message;
            }
        }

        synchronized void close()
        {
            if (connector != null)
                connector.close();
            for (int i = 0; i < connections.size(); i++)
                ((MessageConnection)connections.elementAt(i)).close();
            connections.removeAllElements();
        }

        public synchronized void onOpened(MessageConnection connection)
        {
            connections.addElement(connection);
            flush();
        }

        public void onError(String messageError)
        {
            DpdlLogger.log("Bluetooth connection error: " + messageError);
        }

        public void onData(byte[] message)
        {
            synchronized (rx) {
                rx.addElement(new String(message));
            }
        }

        public void onSent()
        {
            // a sent message leaves nothing to keep
        }

        public synchronized void onFailed(MessageConnection connection, String error)
        {
            DpdlLogger.log("Bluetooth connection failed: " + error);
            connections.removeElement(connection);
        }

        public synchronized void onClosed(MessageConnection connection)
        {
            connections.removeElement(connection);
        }
    }

    /** false, after logging why, when there is no Bluetooth adapter */
    private static boolean hasAdapter()
    {
        try {
            LocalDevice.getLocalDevice();
            return true;
        }
        catch (Exception e) {
            DpdlLogger.log("Can't initialize bluetooth: " + e);
            return false;
        }
    }

    private BTLink client(int h)
    {
        if (h < 0 || h >= clients.size())
            return null;
        return (BTLink)clients.elementAt(h);
    }

    public Object discoverBTDevices()
    {
        scanner = new BluetoothScanner();
        new Thread(scanner).start();
        return new Integer(1);
    }

    public int discoverBTFinished()
    {
        return (scanner != null && scanner.isFinished()) ? 1 : 0;
    }

    /** prepares the server link; searchClientsOnServer starts its search for clients */
    public synchronized int createBTServer(int p0, int p1, int p2, int p3)
    {
        if (!hasAdapter())
            return -1;
        if (server != null)
            server.close();
        server = new BTLink();
        return 1;
    }

    /** starts a client link, which offers its service to the server; returns its handle */
    public synchronized int createBTClient(int p0, int p1, int p2, int p3, int p4)
    {
        if (!hasAdapter())
            return -1;
        BTLink link = new BTLink();
        link.connector = new BluetoothConnector(link);
        new Thread(link.connector).start();
        clients.addElement(link);
        return clients.size() - 1;
    }

    public int createObexServer(int port)
    {
        try {
            ObexServer obex = new ObexServer(port);
            obex.start();
            if (obexServer != null)
                obexServer.close();
            obexServer = obex;
            return 1;
        }
        catch (IOException e) {
            DpdlLogger.log("unable to start OBEX server on port " + port + ": " + e.getMessage());
            return 0;
        }
    }

    /** sends a text message (or a file, see ObexFileSender) to device dev; auth 1 authenticates */
    public int sendObex(String dev, int auth, String text)
    {
        return sendObexFile(dev, auth, text);
    }

    public synchronized int sendObexFile(String dev, int auth, String file)
    {
        try {
            if (deviceFinder == null)
                deviceFinder = new DeviceFinder();
            return new ObexFileSender(deviceFinder).sendFile(dev, auth, file);
        }
        catch (Exception e) {
            DpdlLogger.log("OBEX send failed: " + e);
            return 0;
        }
    }

    public int sendObexImage(String file)
    {
        ImageUploader uploader = new ImageUploader();
        uploader.setImageName(file);
        new Thread(uploader).start();
        return 1;
    }

    /** 1 once client h offers its service */
    public int discoveryClientFinished(int h)
    {
        BTLink link = client(h);
        return link == null ? -1 : (link.connector.isReady() ? 1 : 0);
    }

    /** 1 once the server has connected to client h */
    public int serviceDiscoveryClientFinished(int h)
    {
        BTLink link = client(h);
        return link == null ? -1 : (link.connections.isEmpty() ? 0 : 1);
    }

    /** the address of device h of the latest discovery (discoverBTDevices or searchClientsOnServer) */
    public String getClientBTAddr(int h)
    {
        Vector devices = scanner == null ? new Vector() : scanner.getDevices();
        return (h < 0 || h >= devices.size()) ? "null" : ((RemoteDevice)devices.elementAt(h)).getBluetoothAddress();
    }

    public String getServerBTAddr()
    {
        try {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
        }
        catch (Exception e) {
            return "null";
        }
    }

    /** makes this device discoverable and returns its address */
    public String getServerVisibleBTAddr()
    {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            return local.getBluetoothAddress();
        }
        catch (Exception e) {
            return "null";
        }
    }

    public int sendClientData(int h, String line)
    {
        BTLink link = client(h);
        return link == null ? -1 : link.send(line);
    }

    public String readClientData(int h)
    {
        BTLink link = client(h);
        return link == null ? "null" : link.read();
    }

    /** drops the lines still waiting for a connection */
    public void clearClientTX(int h)
    {
        BTLink link = client(h);
        if (link != null)
            synchronized (link) { link.tx.removeAllElements(); }
    }

    public void clearClientRX(int h)
    {
        BTLink link = client(h);
        if (link != null)
            synchronized (link.rx) { link.rx.removeAllElements(); }
    }

    public synchronized int searchClientsOnServer()
    {
        if (server == null)
            return -1;
        scanner = server.scanner = new BluetoothScanner();
        new Thread(server.scanner).start();
        return 1;
    }

    public int discoveryServerFinished()
    {
        if (server == null || server.scanner == null)
            return -1;
        return server.scanner.isInquiryFinished() ? 1 : 0;
    }

    public int serviceDiscoveryServerFinished()
    {
        if (server == null || server.scanner == null)
            return -1;
        return server.scanner.isFinished() ? 1 : 0;
    }

    /** opens a connection to each client the search found; returns their number */
    public synchronized int connectServerToClients()
    {
        if (server == null || server.scanner == null)
            return -1;
        Vector records = server.scanner.getRecords();
        for (int i = 0; i < records.size(); i++)
            new MessageConnection(server, (ServiceRecord)records.elementAt(i), ServiceRecord.NOAUTHENTICATE_NOENCRYPT).start();
        return records.size();
    }

    public int sendServerData(String line)
    {
        return server == null ? -1 : server.send(line);
    }

    public String readServerData()
    {
        return server == null ? "null" : server.read();
    }

    public int disconnectServerToClients()
    {
        if (server == null)
            return -1;
        server.close();
        return 1;
    }

    // --- stop

    /** stops the interpreter threads and closes the Bluetooth and OBEX links */
    public synchronized void stopAllInstances()
    {
        for (int i = 0; i < instances.length; i++)
            if (instances[i] != null)
                instances[i].stopThread();

        for (int i = 0; i < clients.size(); i++)
            ((BTLink)clients.elementAt(i)).close();
        if (server != null)
            server.close();
        if (obexServer != null)
            obexServer.close();
    }

    public void shutdown()
    {
        deallocate();
        DpdlRuntime.flush();
        DpdlLogger.log("DpdlEngine stopped");
    }
}
