package com.syrorio.jbroker.activation;

import com.syrorio.jbroker.GIOP.GiopUtil;
import com.syrorio.jbroker.api.activation.ActivationException;
import com.syrorio.jbroker.api.activation.ServerDesc;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.StringUtil;
import com.syrorio.jbroker.util.SystemProperties;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * The ServerLauncher class is used to launch server processes. The ServerLauncher class is used
 * by the ActivationSystem. It is not used directly by user code.
 *
 */
public class ServerLauncher {
    // fields
    ORB _orb; // local orb instance
    int _serverId; // server id
    ActivationContext _context; // activation context
    ServerDesc _serverDesc; // ServerDesc object

    // static fields
    static String _javaHome; // java home
    static String _javaClasspath; // java classpath
    static String _fileSeparator = File.separator;
    static String _pathSeparator = File.pathSeparator;
    static String _javaBin; // full path to java executable
    static String _debugFile; // full path to debug file
    static Properties _sysProps = SystemProperties.getSysProps();
    static PrintWriter _debugPW;

    // constants
    private static final boolean _debug = false;
    private static final boolean _debug2 = false;
    //
    static final int SERVER_IS_VALID = 0;
    static final int UNABLE_TO_EXEC = 1;
    static final int CLASS_NAME_FOUND = 2;
    static final int MAIN_METHOD_FOUND = 3;
    static final int SERVER_NOT_VALID = 4;

    //
    static String _activCtx = "-DORBActivationContext=";

    // static initializer
    static {
        // java-home
        _javaHome = _sysProps.getProperty("java.home");
        _javaClasspath = _sysProps.getProperty("java.class.path");
        // Builds <java.home>/bin/java, for example "/usr/jdk/bin/java" on Unix.
        _javaBin = new StringBuffer().append(_javaHome).append(_fileSeparator).append("bin")
                .append(_fileSeparator).append("java").toString();
        _debugFile = new StringBuffer().append(_fileSeparator).append("tmp").append(
                _fileSeparator).append("debug").toString();
    }

    // constructors
    private ServerLauncher(ActivationContext context) {
        _context = context;
        _serverDesc = _context._serverDesc;
        _serverId = _context._serverId;
    }

    /**
     * creates a ServerLauncher object
     * @param orb ORB object ref
     * @param serverDesc server description
     * @param serverId server id
     * @param monitor activation monitor object ref
     * @param activatorPort activator port
     *
     */
    public ServerLauncher(ORB orb, ServerDesc serverDesc, int serverId,
            ActivationMonitor monitor, int activatorPort)
    {
        _orb = orb;
        _serverDesc = serverDesc;
        _serverId = serverId;
        _context = new ActivationContext(_serverId, _serverDesc, orb
                .object_to_string(orb.getStubForRemote(monitor)), activatorPort, orb
                .get_properties().getProperties());
    }

    /**
     * verifies the server description
     *
     * @return int return code
     * @throws ActivationException
     */
    public int verify() throws ActivationException {
        int rc = SERVER_IS_VALID;

        try {
            // Set before exec because exec serializes the context, and the child reads this flag
            // to decide between checking the description and running it.
            _context._verifyDesc = true;
            // Waits for the child, whose exit code comes from verifyServerDesc. An exception in
            // the child's main exits with 1, which reads the same as UNABLE_TO_EXEC.
            rc = exec(true);
        } catch (IOException ioe) {
            rc = UNABLE_TO_EXEC;
        }

        /* convert the return code to an error message */
        String err = null;
        // The codes record the furthest check the child passed. CLASS_NAME_FOUND means the class
        // loaded but getMethod failed, and MAIN_METHOD_FOUND means main exists but has the wrong
        // modifiers or return type.
        switch (rc) {
        case SERVER_IS_VALID:
            return SERVER_IS_VALID;

        case UNABLE_TO_EXEC:
            err = "unable to exec process";
            break;

        case CLASS_NAME_FOUND:
            err = "main method not found on the specified class";
            break;

        case MAIN_METHOD_FOUND:
            err = "main method not public, static, with void return type";
            break;

        case SERVER_NOT_VALID:
            err = "specified main class not found on the class path";
            break;
        }

        throw new ActivationException(err);
    }

    /**
     * starts a server process by executing a java process
     *
     * @return int return code
     * @throws ActivationException
     */
    public int start() throws ActivationException {
        try {
            _context._verifyDesc = false;
            return exec(false);
        } catch (Exception e) {
            throw new ActivationException("unable to exec process");
        }
    }

    /**
     * execs a java process
     *
     * @param waitForExit pass true to wait for process to exit on this call
     * @return int exit code of the process if waited for, otherwise 0
     * @exception IOException
     */
    int exec(boolean waitForExit) throws IOException {
        int rc = 0; // return code

        // create command array
        List cmd = new ArrayList();
        // The child JVM runs this class's own main. The context travels as the
        // ORBActivationContext system property, which main reads back.
        cmd.add(_javaBin);
        // + activation context property
        cmd.add(new StringBuffer().append(_activCtx).append(getContextString(_context))
                .toString());
        // + vm args
        String[] vmFlags = _serverDesc.getVmFlags();
        if (vmFlags != null) {
            for (int i = 0; i < vmFlags.length; ++i) {
                // Null and empty flags are skipped, so they never reach the child as empty
                // arguments.
                if (vmFlags[i] != null && vmFlags[i].length() > 0) {
                    cmd.add(vmFlags[i]);
                }
            }
        }
        // + classpath args
        cmd.add("-classpath");
        // cls path arg
        cmd.add(classPathAsString());
        // + "main" class
        cmd.add(getClass().getName());

        String sh[] = (String[]) cmd.toArray(new String[cmd.size()]);

        Process p = Runtime.getRuntime().exec(sh);

        try {
            // When not waiting, rc stays 0 and the child keeps running on its own.
            if (waitForExit) {
                rc = p.waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            rc = UNABLE_TO_EXEC;
        } finally {
            p.getOutputStream().close();
            p.getInputStream().close();
            p.getErrorStream().close();
        }

        return rc;
    }

    /**
     * writes an activation context as a hex string to the specified OutputStream.
     * @param ctx ActivationContext object ref
     * @param out OutputStream ref
     * @throws IOException
     */
    private static void writeActivationContext(ActivationContext ctx, OutputStream out)
            throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        oos.writeObject(ctx);
        byte ba[] = GiopUtil.toHexBytes(baos.toByteArray());
        // Closing the PrintWriter also closes the caller's stream.
        PrintWriter pw = new PrintWriter(out);
        pw.println(new String(ba));
        pw.flush();
        pw.close();
    }

    /**
     * returns the hex string representation for an ActivationContext object
     * @param ctx ActivationContext object ref
     * @return String ActivationContext string as a hex string
     * @throws IOException
     */
    private static String getContextString(ActivationContext ctx) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);

        oos.writeObject(ctx);
        // The hex form doubles the serialized size and uses only characters that can be carried in
        // a command-line property.
        byte ba[] = GiopUtil.toHexBytes(baos.toByteArray());

        return new String(ba);
    }

    /**
     * reads an activation context as a hex-encoded string
     * @param ctxStr ActivationContext as a hex string
     * @return activation context object
     * @throws Exception
     */
    private static ActivationContext readActivationContext(String ctxStr) throws Exception {
        // Every two hex characters make one byte, so a 10-character string yields 5 bytes, and an
        // odd trailing character is ignored.
        byte[] hexCtx = ctxStr.getBytes();
        byte[] binCtx = new byte[hexCtx.length / 2];
        int i = 0;
        for (int j = 0; j < binCtx.length; ++j) {
            // The first character of each pair fills the high nibble. For example, "4f" gives 0x40
            // | 0x0F = 0x4F.
            binCtx[j] = nibble(hexCtx[i++], true);
            binCtx[j] |= nibble(hexCtx[i++], false);
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(binCtx);
        ObjectInputStream ois = new ObjectInputStream(bais);

        return (ActivationContext) ois.readObject();
    }

    /**
     * reads a hex-encoded activation context line from the specified InputStream
     * @param in InputStream ref
     * @return activation context object
     * @throws Exception
     */
    private static ActivationContext readActivationContext(InputStream in) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // An empty stream makes readLine return null, so getBytes throws.
        String ctxStr = br.readLine();
        byte[] hexCtx = ctxStr.getBytes();
        byte[] binCtx = new byte[hexCtx.length / 2];
        int i = 0;
        for (int j = 0; j < binCtx.length; ++j) {
            binCtx[j] = nibble(hexCtx[i++], true);
            binCtx[j] |= nibble(hexCtx[i++], false);
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(binCtx);
        ObjectInputStream ois = new ObjectInputStream(bais);

        return (ActivationContext) ois.readObject();
    }

    /**
     * converts a hex digit to its value, shifted to the high nibble if first is true
     */
    private static final byte nibble(byte nibble, boolean first) {
        // Masking treats the byte as unsigned, so non-ASCII bytes are not sign-extended.
        int i = ((int) nibble) & 0xFF;
        if (i >= '0' && i <= '9') {
            i -= '0';
        } else {
            if (i >= 'a' && i <= 'f') {
                i -= 'a';
                i += 10;
            } else {
                if (i >= 'A' && i <= 'F') {
                    i -= 'A';
                    i += 10;
                }
            }
        }

        // Masking keeps only four bits, so a first digit moves into bits 4-7 and a second stays in
        // bits 0-3.
        if (first) {
            i <<= 4;
            return ((byte) (i & 0xF0));
        } else {
            return ((byte) (i & 0xF));
        }
    }

    /**
     * main class called through java.exec()
     */
    public static void main(String[] args) {
        try {
            // create a ServerLauncher obj from property args
            ActivationContext ctx = readActivationContext(_sysProps
                    .getProperty("ORBActivationContext"));

            // create our ServerLauncher obj to save context
            ServerLauncher sl = new ServerLauncher(ctx);

            if (sl._context._verifyDesc) {
                int rc = verifyServerDesc(sl._context._serverDesc); // verify
                System.exit(rc); // exit
            } else {
                // set impl props
                Properties props = System.getProperties();
                // These are set before the user's main runs so that an ORB or RMI-IIOP
                // initialisation inside it picks the jBroker implementations.
                props.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORB");
                props.put("org.omg.CORBA.ORBSingletonClass",
                        "com.syrorio.jbroker.orb.SingletonORB");
                props.put("javax.rmi.CORBA.StubClass",
                        "com.syrorio.jbroker.rmi.StubDelegate");
                props.put("javax.rmi.CORBA.UtilClass",
                        "com.syrorio.jbroker.rmi.UtilDelegate");
                props.put("javax.rmi.CORBA.PortableRemoteObjectClass",
                        "com.syrorio.jbroker.rmi.PortableRemoteObjectDelegate");

                // callUserMain catches everything itself, so a failing user server does not reach
                // the exit(1) below.
                callUserMain(sl._context); // call user's main method
            }
        } catch (Exception e) {
            System.exit(1);
        }
    }

    /**
     * constructs a String from the server classpath
     */
    String classPathAsString() {
        // The server's entries are appended after the inherited path. For example, "/a.jar" plus
        // {"/b"} gives "/a.jar:/b" on Unix.
        String cp = _javaClasspath;
        String paths[] = _serverDesc.getClassPath();
        if (paths != null) {
            for (int i = 0; i < paths.length; ++i) {
                cp = new StringBuffer().append(cp).append(_pathSeparator).append(paths[i])
                        .toString();
            }
        }

        return cp;
    }

    /**
     * calls the user's main method for this server
     */
    static void callUserMain(ActivationContext ctx) {

        try {
            ServerDesc servdesc = ctx._serverDesc;

            // Published as properties before the user's main runs, so the server can find its
            // monitor, id, alias, activator port and database directory.
            _sysProps.put("ORBActivationMonitor", ctx._monitorIOR);
            _sysProps.put("ORBServerId", new StringBuffer().append("").append(ctx._serverId)
                    .toString());
            _sysProps.put("ORBServerAlias", servdesc.getAlias());
            _sysProps
                    .put("ORBActivatorPort", new StringBuffer().append("").append(
                            ctx._orbdPort).toString());
            // ORBDBDirectory comes from the activator's ORB properties, which the launching
            // constructor copied into the context.
            _sysProps.put("ORBDBDirectory", ctx._orbProps.get("ORBDBDirectory"));

            // redirect stdout & stderr to log files
            Logger.redirectStreams(servdesc.getLogDir(), servdesc.getAlias());

            Date d = new Date();
            System.out.println(new StringBuffer().append("< ").append(d.toString()).append(
                    " >\n").toString()); // note: for viewing separation
            System.err.println(new StringBuffer().append("< ").append(d.toString()).append(
                    " >\n").toString());

            // ClassUtil.forName can return null. That case is turned into an exception so it takes
            // the same path as a missing class.
            Class cls = ClassUtil.forName(servdesc.getClassName());
            if (cls == null) {
                throw new ClassNotFoundException(servdesc.getClassName());
            }
            Method mm = cls
                    .getMethod(
                            "main",
                            stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;"))
                                    : stringArrayClass);
            // args is wrapped in an Object[] so that invoke passes it as the single String[]
            // parameter rather than spreading it.
            mm.invoke(null, new Object[] { servdesc.getArgs() });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * verifies the server description
     */
    static int verifyServerDesc(ServerDesc desc) {
        // rc is raised as each check passes, so an exception at any step returns the last stage
        // reached. A class that cannot be loaded keeps SERVER_NOT_VALID.
        int rc = SERVER_NOT_VALID;

        try {
            Class cls = ClassUtil.forName(desc.getClassName());
            if (cls == null) {
                throw new ClassNotFoundException(desc.getClassName());
            }

            rc = CLASS_NAME_FOUND;
            /* set rc to main method not found */
            Method mm = cls
                    .getMethod(
                            "main",
                            stringArrayClass == null ? (stringArrayClass = classForName("[Ljava.lang.String;"))
                                    : stringArrayClass);
            rc = MAIN_METHOD_FOUND; /* set rc to main method found type not valid */
            int mi = mm.getModifiers();
            if ((Modifier.isPublic(mi) && Modifier.isStatic(mi) && mm.getReturnType()
                    .equals(void.class)))
            {
                rc = SERVER_IS_VALID;
            } else {
                // Throwing only skips to the shared catch, leaving rc at MAIN_METHOD_FOUND.
                throw new Exception();
            }
        } catch (Exception e) {}

        return rc;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the inline lookups need no
     * handler.
     */
    static Class classForName(String n) {
        try {
            return Class.forName(n);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class stringArrayClass; // [Ljava.lang.String;
}
