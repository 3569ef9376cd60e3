/*
 * Turns a stringified IOR, a file name or a URL into an IOR string through the ORB, parses it and
 * prints its repository id, profiles and tagged components as indented text. handleCommand
 * normalizes the input, then print(ORB, String, PrintStream) reads the IOR and sends each profile,
 * by its id, to a printProfile overload. Those call printComponents, which names each component
 * tag and either hex-dumps its data or hands it to a decoder for alternate-address, SSL, CSIv2 or
 * cluster-scheme components. All output goes through one Formatter whose indentation depends on
 * paired startBlock/endBlock calls, so every helper must close each block it opens.
 */
package com.syrorio.jbroker.tools;

import com.syrorio.jbroker.GIOP.AltIIOPAddressComponent;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.MultiComponentProfile;
import com.syrorio.jbroker.GIOP.SSLTaggedComponent;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.GIOP.TaggedComponentList;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.multicast.MOPProfile;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.Profile;
import com.syrorio.jbroker.security.CSIv2.AS_ContextSec;
import com.syrorio.jbroker.security.CSIv2.CSIv2TaggedComponent;
import com.syrorio.jbroker.security.CSIv2.CompoundSecurityMech;
import com.syrorio.jbroker.security.CSIv2.SAS_ContextSec;
import com.syrorio.jbroker.security.CSIv2.TLSTaggedComponent;
import com.syrorio.jbroker.util.BytesUtil;
import com.syrorio.jbroker.util.CommandArg;
import com.syrorio.jbroker.util.CommandHandler;
import com.syrorio.jbroker.util.CommandLine;
import com.syrorio.jbroker.util.Copyright;
import com.syrorio.jbroker.util.Formatter;
import com.syrorio.jbroker.util.URL;
import com.syrorio.jbroker.util.security.ObjectIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * Command handler named parseIOR; it can run from main or be driven by another CommandHandler host
 * through handleCommand, and its static print methods can also be called directly on a stub or an
 * IOR.
 */
public class PrintIOR extends CommandHandler {

    /**
     * ORB used by handleCommand to resolve URLs and files and to stringify the result; the private
     * constructor leaves it null.
     */
    private ORB _orb;
    private CommandLine _cl;

    private static final String _usage =
    "Usage: parseIOR <ior>\n\n" +
    "where ior can be:\n" +
    "    <IOR string>     stringified IOR\n" +
    "    < file name>      file containing stringified IOR\n" +
    "    <URL string>     corbaname/corbaloc/http, etc. URL formats\n\n" +
    Copyright._copyright + "\n";

    private static final String _locURLPrefix = "iioploc://";
    private static final String _nameURLPrefix = "iiopname://";
    private static final int _nameURLPrefixLen = _nameURLPrefix.length();
    private static final String _bootURLPrefix = "iiopboot://";
    private static final int _bootURLPrefixLen = _bootURLPrefix.length();

    /**
     * Builds the handler with no ORB, so only the static print methods take an ORB of their own.
     */
    private PrintIOR() {
        this(null);
    }

    public PrintIOR(ORB orb) {
        super("parseIOR", "print the contents of an IOR", _usage);

        _orb = orb;
        // The parser is given no named options, so everything after the command name arrives as
        // trailing arguments.
        _cl = new CommandLine(_name, new CommandArg[] {}, _usage, "-", true);
    }

    /**
     * Runs parseIOR on a client-only ORBLite.
     */
    public static void main(String[] args) throws Exception {
        // Configures a client-only ORBLite so the tool can resolve references without starting a
        // server side.
        java.util.Properties props = new java.util.Properties();
        props.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        props.put("ORBClientOnly", "true");
        // The cast to the jbroker ORB depends on the ORBClass property above naming a jbroker ORB
        // subclass.
        ORB orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
        // The process exit status is handleCommand's result: 0 after printing, 1 when the
        // arguments do not parse.
        System.exit(new PrintIOR(orb).handleCommand(args));
    }

    public int handleCommand(String[] args) throws Exception {
        // parse the command line arguments
        if (_cl.parse(args, null)) {
            // Only the first trailing argument is used; any further ones are ignored.
            String iorStr = _cl.getTralingArguments()[0];

            // if url was entered, then resolve it into an object and print its IOR
            if (!iorStr.startsWith("IOR:")) {
               // An argument with no colon cannot be a URL or an "IOR:" string, so it is tried as
               // a file name; for example "server.ior" goes to the file check, while
               // "corbaloc:iiop:host:2809/Name" skips it.
               if (iorStr.indexOf(":") == -1) {
                  // this is not an URL, so it should be a filename
                  File file = new File(iorStr);
                  if (file.exists()) {
                      // An existing file is converted to a file URL so string_to_object can read
                      // the IOR from it; if the file does not exist the raw string is passed on
                      // unchanged.
                      iorStr = URL.toURL(file).toString();
                  }
               }
               // Resolving and then stringifying again yields an "IOR:" string, which is the form
               // print expects, and it is echoed before the decoded listing.
               org.omg.CORBA.Object obj = _orb.string_to_object(iorStr);
               iorStr = _orb.object_to_string(obj);
               System.out.println();
               System.out.println(iorStr);
            }

            // now print the IOR that corresponds to the URL (or file)
            PrintIOR.print(_orb, iorStr, System.out);
            return 0;
        }
        // A failed parse of the arguments returns 1 without printing an IOR.
        return 1;
    }
    
    private static final boolean isNameURL(String s) {
      return s.startsWith(_nameURLPrefix); 
    }

    private static final boolean isLocURL(String s) {
      return s.startsWith(_locURLPrefix);
    }

    private static final boolean isBootURL(String s) {
      return s.startsWith(_bootURLPrefix);
    }

    /**
     * Takes both the ORB and the IOR from the stub; the cast requires the stub's delegate to be
     * the jbroker Delegate.
     */
    public static void print(ObjectImpl op) {
        ORB orb = (ORB) op._orb();
        IOR ior = ((Delegate) op._get_delegate()).getIOR();
        print(orb, ior, System.out);
    }

    /**
     * Goes through the string form so that every print path parses the IOR the same way.
     */
    public static void print(ORB orb, IOR ior, PrintStream out) {
        print(orb, ior.toString(), out);
    }

    /**
     * Any exception from reading or formatting is caught and its stack trace printed, so a
     * malformed IOR produces a trace instead of propagating to the caller.
     */
    public static void print(ORB orb, String iorStr, PrintStream out) {
        Formatter fp = new Formatter("    ", out);
        try {
            IOR ior = IOR.read(orb, iorStr);
            fp.println();
            fp.println("Type Id  = " + ior.repositoryId());

            Profile[] profiles = ior.getProfiles();
            fp.println("Profiles = " + profiles.length);
            // Indents the profile listing; closed by the endBlock after the loop.
            fp.startBlock();
            for (int i = 0; i < profiles.length; i++) {
                Profile p = profiles[i];

                fp.println();
                // Each case casts to the profile class that matches its tag and relies on IOR.read
                // having produced that class.
                switch (p.profileId()) {
                    case 0: // TAG_INTERNET_IOP
                        printProfile(orb, (IOPProfile) p, fp);
                        break;
                    case 1: // TAG_MULTIPLE_COMPONENTS
                        printProfile(orb, (MultiComponentProfile) p, fp);
                        break;
                    case 1330856704: // multicast (MOP) profile
                        printProfile(orb, (MOPProfile) p, fp);
                        break;
                    default:
                        // An unrecognized profile shows its id as eight hex digits, then the raw
                        // profile bytes dumped inside a nested block.
                        fp.println("Vendor specific Profile (id = " +
                                   getHexString(p.profileId()) + ")\n");
                        fp.startBlock();
                        BytesUtil.dump(fp, p.profileData());
                        fp.endBlock();
                        break;
                }
            }
            fp.endBlock();
            fp.println();
            fp.flush();
        } catch (Exception ex) {
            ex.printStackTrace();;
        }
    }

    /**
     * Prints a multicast profile; unlike the IIOP form, its components are printed whenever
     * present, whatever its version.
     */
    static void printProfile(ORB orb, MOPProfile p, Formatter fp) {
        fp.println("Multicast Object Protocol (MOP) Profile:\n");
        fp.startBlock();
        fp.println("version    = " + p.majorVersion() + "." +
                                     p.minorVersion());
        fp.println("IP address = " + p.ipAddr());
        fp.println("port       = " + p.port());
        fp.println("obj key    = ");
        fp.startBlock();
        BytesUtil.dump(fp, p.objectKey());
        fp.endBlock();
        if (p.components() != null)
           printComponents(orb, p.components(), fp);
        fp.endBlock();
    }

    /**
     * A multi-component profile carries only components, so nothing but the component list is
     * printed.
     */
    static void printProfile(ORB orb, MultiComponentProfile p, Formatter fp) {
        fp.println("Multi-Component Profile:\n");
        fp.startBlock();
        printComponents(orb, p.components(), fp);
        fp.endBlock();
    }

    /**
     * Prints an IIOP profile's version, host, port and object key, followed by its tagged
     * components when the version allows them.
     */
    static void printProfile(ORB orb, IOPProfile p, Formatter fp) {
        fp.println("Internet Inter-ORB Protocol (IIOP) Profile:\n");
        fp.startBlock();
        fp.println("version    = " + p.majorVersion() + "." +
                   p.minorVersion());
        fp.println("host       = " + p.host());
        fp.println("port       = " + p.port());

        // A host containing no dot prints a notice on System.out and the current stack on
        // System.err, outside the formatter, and the listing then continues.
        if (p.host().indexOf(".") == -1) {
            System.out.println("host is not an IP");
            Thread.dumpStack();
        }

        fp.println("obj key    = ");
        fp.startBlock();
        BytesUtil.dump(fp, p.objectKey());
        fp.endBlock();
        // IIOP 1.0 profiles carry no tagged components, so components are only printed for minor
        // version 1 or later.
        if (p.minorVersion() > 0 && p.components() != null)
           printComponents(orb, p.components(), fp);
        fp.endBlock();
    }

    /**
     * Formats an int as "0x" plus eight uppercase hex digits; for example 255 gives "FF", padded
     * with six zeros to "0x000000FF", and -1 gives "0xFFFFFFFF" with no padding.
     */
    static String getHexString(int val) {
        String s = Integer.toHexString(val).toUpperCase();

        int pad = 8 - s.length();
        for (int i = 0; i < pad; i++)
             s = "0" + s;
        s = "0x" + s;
        return s;
    }

    // print tagged components
    //
    static void printComponents(ORB orb, TaggedComponentList complist,
                                Formatter fp)
    {
        // The blank line is printed before the null check, so a null list produces only that blank
        // line.
        fp.println();

        if (complist == null)  return;

        fp.println("components = " + complist.size());

        fp.startBlock();

        for (int i = 0; i < complist.size(); i++) {
            fp.println();
            TaggedComponent mc = complist.getComponent(i);
            // Tags without a decoder print their name with print and fall through to the shared
            // tail that appends " :" and dumps the bytes; decoded tags use println, call their
            // decoder and continue so the raw dump is skipped.
            switch (mc.id()) {
                case 0:
                    fp.print("TAG_ORB_TYPE");
                    break;
                case 1:
                    fp.print("TAG_CODE_SETS");
                    break;
                case 2:
                    fp.print("TAG_POLICIES");
                    break;
                case 3:
                    fp.println("TAG_ALTERNATE_IIOP_ADDRESS");
                    // The helper casts the component, so this tag must have been read as an
                    // AltIIOPAddressComponent.
                    writeAltAddressComponent(mc, fp);
                    continue;
                case 5:
                    fp.print("TAG_COMPLETE_OBJECT_KEY");
                    break;
                case 6:
                    fp.print("TAG_ENDPOINT_ID_POSITION");
                    break;
                case 12:
                    fp.print("TAG_LOCATION_POLICY");
                    break;
                case 13:
                    fp.print("TAG_ASSOCIATION_OPTIONS");
                    break;
                case 14:
                    fp.print("TAG_SEC_NAME");
                    break;
                case 15:
                    fp.print("TAG_SPKM_1_SEC_MECH");
                    break;
                case 16:
                    fp.print("TAG_SPKM_2_SEC_MECH");
                    break;
                case 17:
                    fp.print("TAG_KerberosV5_SEC_MECH");
                    break;
                case 18:
                    fp.print("TAG_CSI_ECMA_Secret_SEC_MECH");
                    break;
                case 19:
                    fp.print("TAG_CSI_ECMA_Hybrid_SEC_MECH");
                    break;
                case 20:
                    fp.println("TAG_SSL_SEC_TRANS :");
                    printSSLComponent(orb, mc, fp);
                    continue;
                case 21:
                    fp.print("TAG_CSI_ECMA_Public_SEC_MECH");
                    break;
                case 22:
                    fp.print("TAG_GENERIC_SEC_MECH");
                    break;
                case 25:
                    fp.print("TAG_JAVA_CODEBASE");
                    break;
                case 31:
                    fp.print("TAG_OTS_POLICY");
                    break;
                case 32:
                    fp.print("TAG_INV_POLICY");
                    break;
                case 33:
                    fp.println("TAG_CSI_SEC_MECH_LIST :");
                    printCSIv2Component(orb, mc, fp);
                    continue;
                case 100:
                    fp.print("TAG_DCE_STRING_BINDING");
                    break;
                case 101:
                    fp.print("TAG_DCE_BINDING_NAME");
                    break;
                case 102:
                    fp.print("TAG_DCE_NO_PIPES");
                    break;
                case 103:
                    fp.print("TAG_DCE_SEC_MECH");
                    break;
                case 1330856704:
                    fp.print("TAG_JBROKER_MULTICAST_TTL");
                    break;
                case 1330856705:
                    fp.println("TAG_JBROKER_CLUSTER_SCHEME");
                    writeClusterScheme(orb, mc, fp);
                    continue;
                default:
                    // Unknown tags show their id as eight hex digits and still get their raw bytes
                    // dumped below.
                    fp.print("TAG_UNKNOWN (id = " +
                             getHexString(mc.id()) + ")");
                    break;
            }
            // Shared tail for every case that ends with break: completes the tag line and
            // hex-dumps the component data one block deeper.
            fp.println(" :");
            fp.startBlock();
            BytesUtil.dump(fp, mc.data());
            fp.endBlock();
        }
        fp.endBlock();
    }

    static void writeAltAddressComponent(TaggedComponent mc, Formatter fp) {
        // Prints the host and port of an alternate IIOP address one block deeper than the tag
        // name.
        AltIIOPAddressComponent tc = (AltIIOPAddressComponent) mc;
        fp.startBlock();
        fp.println("host = " + tc.getHost());
        fp.println("port = " + tc.getPort());
        fp.endBlock();
    }

    static void writeClusterScheme(ORB orb, TaggedComponent mc, Formatter fp) {
        fp.startBlock();
        String scheme = null;
        // Reads the component as a short through the ORB; a value outside 1 to 5 leaves scheme
        // null, so the line reads "scheme = null".
        switch (mc.getShortValue(orb)) {
            case 1: scheme = "Round Robin";
                    break;
            case 2: scheme = "Read/Only Round Robin";
                    break;
            case 3: scheme = "Fail Over";
                    break;
            case 4: scheme = "Read/Only Fail Over";
                    break;
            case 5: scheme = "Custom";
                    break;
        }
        fp.println("scheme = " + scheme);
        fp.endBlock();
    }

    static void printCSIv2Component(ORB orb, TaggedComponent mc, Formatter fp){
        // Prints the stateful flag and then, for each compound mechanism, its required options,
        // transport mechanism and the AS and SAS context layers.
        CSIv2TaggedComponent v2comp= (CSIv2TaggedComponent)mc;
        fp.println();
        fp.startBlock();
        fp.println("stateful: " + v2comp.stateful());

        fp.println();
        CompoundSecurityMech[] csm = v2comp.getMechanismList();
        fp.println("compound security mechanisms = " + csm.length);
        fp.println();
        
        for (int i = 0; i < csm.length; i++) {
            CompoundSecurityMech cs = csm[i];
            fp.startBlock();
            
            fp.print("requires: ");
            printAssociationOptions(fp, cs.requires());
            
            fp.println();
            printTransportMech(cs.getTaggedComponent(), fp);
            printAS_ContextSec(cs.getAS_ContextSec(), fp);
            printSAS_ContextSec(cs.getSAS_ContextSec(), fp);
           
            fp.endBlock();

            // Separates mechanisms with a blank line, with none after the last.
            if (i < csm.length - 1) fp.println();
        }
     
        fp.endBlock();        
    }

    static void printTransportMech(TaggedComponent mc, Formatter fp) {
        Object obj = null;
        
        // TAG_NULL_TAG and TAG_TLS_SEC_TRANS are decoded; any other transport tag prints its
        // numeric id and its raw bytes.
        switch (mc.id()) {
            
            case 34: // TAG_NULL_TAG
                fp.println("transport mech: TAG_NULL_TAG");
                break;
           
            case 36: // TAG_TLS_SEC_TRANS
                // The cast relies on a TLS tag having been read as a TLSTaggedComponent.
                TLSTaggedComponent tls = (TLSTaggedComponent) mc;
                fp.println("transport mech: TAG_TLS_SEC_TRANS");

                fp.println();
                fp.startBlock();

                int supports = tls.supports();
                int requires = tls.requires();

                fp.print("supports: ");
                printAssociationOptions(fp, supports);

                fp.print("requires: ");
                printAssociationOptions(fp, requires);

                fp.print("addresses: ");
                TCPAddress[] addrs = tls.addresses();
                // Joins the TLS addresses as host:port with ", " between them; an empty array
                // leaves the line blank after the label.
                for (int i= 0; i < addrs.length; i++) {
                    fp.print(addrs[i].getHost() + ":" + addrs[i].getPort());
                    if (i != addrs.length - 1) fp.print(", ");
                }
                fp.println();

                fp.endBlock();
                break;
            
            default:
                fp.println("transport mech: " + mc.id());
                fp.println();
                fp.startBlock();
                BytesUtil.dump(fp, mc.data());
                fp.endBlock();
                break;
        }
    }
    
    /**
     * Names only three known OIDs; any other OID prints nothing, and a parse failure prints a
     * stack trace and writes nothing to the formatter.
     */
    private static void printObjectIdentifier(Formatter fp, byte[] oid) {
        try {
            ObjectIdentifier o = ObjectIdentifier.getOID(oid);
            String str = o.toString();
        
            if (str.equals("2.23.130.1.2.1"))
                fp.print("GSS Scoped Name (" + str + ")");
            else if (str.equals("1.3.6.1.5.6.4"))
                fp.print("GSS Exported Name (" + str + ")");
            else if (str.equals("2.23.130.1.1.1"))
                fp.print("GSSUP (" + str + ")");
        }
        
        catch (Exception ex) { ex.printStackTrace(); };
        
    }

    static void printSAS_ContextSec(SAS_ContextSec cs, Formatter fp) {

        // A supports mask of zero is treated as an absent layer: the header is marked EMPTY and
        // the details are skipped.
        boolean empty = (cs.supports() == 0) ? true : false;

        fp.println();
        fp.println("SAS_ContextSec:" + (empty ? " EMPTY" : ""));

        if (empty) return;

        fp.println();
        fp.startBlock();

        fp.print("supports: "); 
        printAssociationOptions(fp, cs.supports());

        fp.print("requires: "); 
        printAssociationOptions(fp, cs.requires());

        fp.print("naming mechanisms: ");
        byte[][] oidarray = cs.getNamingMechanisms();
        int size = oidarray.length;
        // Each naming mechanism is an encoded OID, printed by name and separated by ", ".
        for (int i = 0; i < size; i++) {
            printObjectIdentifier(fp, oidarray[i]); 
            if (i != size - 1) fp.print(", ");
        }
        fp.println();

        fp.print("supported identity types: "); 
        printIdentityTokenTypes(fp, cs.identityTokenTypes());

        fp.endBlock();
    }

    static void printAS_ContextSec(AS_ContextSec cs, Formatter fp) {

        // As for the SAS layer, zero supports marks the AS layer EMPTY and skips the details.
        boolean empty = (cs.supports() == 0) ? true : false;

        fp.println();
        fp.println("AS_ContextSec:" + (empty ? " EMPTY" : ""));

        if (empty) return;

        fp.println();
        fp.startBlock();

        fp.print("supports: "); 
        printAssociationOptions(fp, cs.supports());

        fp.print("requires: "); 
        printAssociationOptions(fp, cs.requires());

        fp.print("client auth mechanism: ");
        printObjectIdentifier(fp, cs.mechanismOID());
        fp.println();

        // The realm is printed under the label "target name".
        fp.println("target name: " + cs.realm());

        fp.endBlock();
    }

    // print a SSL tagged component from the multicomponent profile
    //
    static void printSSLComponent(ORB orb, TaggedComponent mc, Formatter fp) {

        // The cast relies on this tag having been read as an SSLTaggedComponent.
        SSLTaggedComponent ssl = (SSLTaggedComponent) mc;

        fp.startBlock();

        int supports = ssl.supports();
        int requires = ssl.requires();
        
        // Zero masks are left out entirely, so a component with neither mask set shows only its
        // SSL port.
        if (supports != 0) { 
            fp.print("supports: ");
            printAssociationOptions(fp, supports);
        }

        if (requires != 0) { 
            fp.print("requires: ");
            printAssociationOptions(fp, requires);
        }
        fp.println("SSL port: " + ssl.sslPort());

        fp.endBlock();
    }

    // print the identity token type bits
    //
    static void printIdentityTokenTypes(Formatter fp, int types) {

        // Each set bit appends its token-type name; for example types = 5 sets bits 1 and 4 and
        // prints "ITTAnonymous, ITTX509CertChain, ". Bits above 8 are ignored.
        if ((1 & types) != 0)
            fp.print("ITTAnonymous, ");
        if ((2 & types) != 0)
            fp.print("ITTPrincipalName, ");
        if ((4 & types) != 0)
            fp.print("ITTX509CertChain, ");
        if ((8 & types) != 0)
            fp.print("ITTDistinguishedName ");

        fp.println();
    }

    // print the association option bits
    //
    static void printAssociationOptions(Formatter fp, int types) {

        // Each recognized bit appends an option name; for example 0x66 sets 0x2, 0x4, 0x20 and
        // 0x40 and prints "Integrity, Confidentiality, AuthTarget, AuthClient, ". Unlisted bits
        // are ignored, and the line always ends with a newline even when no name is printed.
        if ((1 & types) != 0)
            fp.print("NoProtection, ");
        if ((2 & types) != 0)   
            fp.print("Integrity, ");
        if ((4 & types) != 0)
            fp.print("Confidentiality, ");
        if ((0x20 & types) != 0)
            fp.print("AuthTarget, ");
        if ((0x40 & types) != 0)
            fp.print("AuthClient, ");
        if ((0x400 & types) != 0)
            fp.print("IdentityAssertion");

        fp.println();
    }

    /**
     * Reads a stringified IOR from a file with a single read into a 5000-byte buffer, so at most
     * 5000 bytes are kept and a short read keeps fewer.
     */
    static String readIOR(String filename) {

        byte[] buf = new byte [5000];
        int ior_size;

        File ior_file = null;

        try {
            ior_file = new File(filename);
            // A missing file ends the whole process with status 1 instead of returning to the
            // caller.
            if (! ior_file.exists()) {
                System.err.println("\n    unable to read file \"" +
                                   filename + "\"" + "\n");
                System.exit(1);
            }
            FileInputStream fin = new FileInputStream(ior_file);

            // After the read, trailing carriage returns and newlines are stripped by shrinking the
            // length, so a file ending in "\r\n" yields just the IOR text.
            ior_size = fin.read(buf);

            // discard trailing newline characters
            while ((char) buf[ior_size - 1] == '\r' ||
                   (char) buf[ior_size - 1] == '\n')
                ior_size--;

            fin.close();
        } catch (Exception ex) {
            // Any I/O or other exception returns null instead of a string.
            return null;
        }
        // The bytes are decoded with the platform default charset.
        return (new String(buf, 0, ior_size));
    }

}
