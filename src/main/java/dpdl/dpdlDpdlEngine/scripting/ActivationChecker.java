/*
 * Decides whether this installation is activated by reading a key line from a license file and
 * recomputing a hash over the running jar, several script and library files, a machine value and a
 * class-loading fingerprint. verifyActivation drives the whole check. It reads the key and uses
 * the date to choose which two-character prefix applies. It then applies an optional MAC or IP
 * binding stored in ActivationStore. Finally it joins hex digests in a fixed order and compares
 * Checksum.compute() of that string with the rest of the key. buildFingerprint supplies the last
 * part of the string from ScriptCipher, and several failures surface as exceptions instead of a
 * false return.
 */
package dpdl.dpdlDpdlEngine.scripting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import dpdl.dpdlDpdlEngine.ActivationValidator;
import dpdl.dpdlDpdlEngine.DpdlEngine;
import dpdl.dpdlDpdlEngine.DpdlSettings;
import unnamed.CalendarReader;
import unnamed.Checksum;
import unnamed.ExpiryMarker;
import unnamed.NetworkInfo;

final class ActivationChecker {

    /**
     * Turned into a String and opened as a path relative to the working directory; the first line
     * of that file is the activation key.
     */
    private final byte[] licenseFileName = {76, 105, 99, 101, 110, 115, 101, 75, 101, 121, 68, 112, 100, 108};
    private final byte[] libsDirPrefix = {108, 105, 98, 115, 47};
    /**
     * Two possible key prefixes: prefixChars is used by default, and altPrefixChars replaces it
     * once the date threshold below has been passed.
     */
    private final char[] prefixChars = {'6', 'e'};
    private final char[] altPrefixChars = {'6', 'd'};
    /**
     * Date threshold checked in verifyActivation; the year and month comparisons must both hold,
     * so year 2025 with month 3 does not pass it.
     */
    private final int minYear = 2024;
    private final int minMonth = 6;
    private int stateLevel = 2;
    private int retryCount = 3;
    private Object pendingObjectA = null;
    private Object pendingObjectB = null;
    private Object pendingObjectC = null;
    private DpdlEngine engineSettings = null;
    private String keyPathA = "";
    private String keyPathB = "";
    private String keyPathC = "";
    private char[] currentPrefix = null;
    private CalendarReader clock = null;
    private ActivationValidator engineDecoder = null;
    private ScriptCipher stringDecoder = null;

    /**
     * Each byte array in this group becomes a String through the platform default charset when the
     * instance is created; buildFingerprint passes these strings to ScriptCipher.loadClassBytes in
     * field order.
     */
    private final byte[] enginePackageBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105,
        110, 101, 46, 46};
    private final String enginePackage = new String(enginePackageBytes);
    private final byte[] scriptingPackageBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105,
        110, 101, 46, 115, 99, 114, 105, 112, 116, 105, 110, 103, 46, 46};
    private final String scriptingPackage = new String(scriptingPackageBytes);
    private final byte[] engineRootPackageBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105,
        110, 101, 46, 46};
    private final String engineRootPackage = new String(engineRootPackageBytes);
    private final byte[] engineClassEBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105,
        110, 101, 46, 69};
    private final String engineClassE = new String(engineClassEBytes);
    private final byte[] keyBytesAa = {97, 97};
    private final String keyAa = new String(keyBytesAa);
    private final byte[] runClientBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 82, 117, 110, 46, 68, 112, 100, 108, 67,
        108, 105, 101, 110, 110};
    private final String runClientClass = new String(runClientBytes);
    private final byte[] scriptingPackageBytes2 = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105,
        110, 101, 46, 115, 99, 114, 105, 112, 116, 105, 110, 103, 46, 46};
    private final String scriptingPackage2 = new String(scriptingPackageBytes2);
    private final byte[] utilPackageBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 85, 116, 105, 108, 46, 46};
    private final String utilPackage = new String(utilPackageBytes);
    private final byte[] enginePackageBytes2 = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105,
        110, 101, 46, 46};
    private final String enginePackage2 = new String(enginePackageBytes2);
    private final byte[] scriptingPackageBytes3 = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105,
        110, 101, 46, 115, 99, 114, 105, 112, 116, 105, 110, 103, 46, 46};
    private final String scriptingPackage3 = new String(scriptingPackageBytes3);
    private final byte[] enginePackageBytes3 = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105,
        110, 101, 46, 46};
    private final String enginePackage3 = new String(enginePackageBytes3);
    private final byte[] enginePackageBytes4 = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105,
        110, 101, 46, 46};
    private final String enginePackage4 = new String(enginePackageBytes4);
    private final byte[] embeddedInterfaceBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103,
        105, 110, 101, 46, 101, 120, 116, 101, 110, 115, 105, 111, 110, 115, 46, 101, 109, 98, 101, 100, 100, 101, 100, 99, 46, 68,
        112, 100, 108, 69, 109, 98, 101, 100, 100, 101, 100, 73, 110, 116, 101, 114, 102, 97, 99, 99};
    private final String embeddedInterfaceName = new String(embeddedInterfaceBytes);
    private final byte[] customInterfaceBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103,
        105, 110, 101, 46, 101, 120, 116, 101, 110, 115, 105, 111, 110, 115, 46, 99, 117, 115, 116, 111, 109, 46, 68, 112,
        100, 108, 69, 109, 98, 101, 100, 100, 101, 100, 73, 110, 116, 101, 114, 102, 97, 99, 101, 67, 117, 115, 116, 111, 111};
    private final String customInterfaceName = new String(customInterfaceBytes);
    private final byte[] qjsInterfaceBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 68, 112, 100, 108, 69, 110, 103, 105, 110,
        101, 46, 101, 120, 116, 101, 110, 115, 105, 111, 110, 115, 46, 113, 106, 115, 46, 68, 112, 100, 108, 69, 109, 98, 101, 100,
        100, 101, 100, 73, 110, 116, 101, 114, 102, 97, 99, 101, 74, 74};
    private final String qjsInterfaceName = new String(qjsInterfaceBytes);
    private final byte[] libsPackageBytes = {100, 112, 100, 108, 46, 100, 112, 100, 108, 76, 105, 98, 115, 46, 46};
    private final String libsPackage = new String(libsPackageBytes);
    /**
     * The three jar paths below are relative to the working directory and are digested as files
     * near the end of the hash input.
     */
    private final byte[] pluginJarBytes = {108, 105, 98, 47, 68, 112, 100, 108, 80, 108, 117, 103, 105, 110, 115, 95, 118, 49, 46, 48,
        95, 114, 101, 108, 46, 106, 97, 114};
    private final String pluginJarPath = new String(pluginJarBytes);
    private final byte[] commonJarBytes = {46, 47, 108, 105, 98, 47, 106, 97, 118, 97, 108, 105, 116, 101, 45, 99, 111, 109, 109, 111,
        110, 45, 51, 46, 49, 46, 106, 97, 114};
    private final String commonJarPath = new String(commonJarBytes);
    private final byte[] janinoJarBytes = {46, 47, 108, 105, 98, 47, 106, 97, 110, 105, 110, 111, 45, 51, 46, 49, 46, 57, 46,
        106, 97, 114};
    private final String janinoJarPath = new String(janinoJarBytes);

    /**
     * Starts with the default prefix; verifyActivation may switch it and never switches it back,
     * so the same instance keeps the alternate prefix on later calls.
     */
    public ActivationChecker() {
        this.currentPrefix = this.prefixChars;
        this.clock = new CalendarReader();
        this.stringDecoder = new ScriptCipher();
    }

    /**
     * Digests only the jar fingerprint. The class lookups on the package names run first, so any
     * exception they throw leaves the result empty.
     */
    private String buildFingerprint() {
        String result = "";
        try {
            String pkg1 = new String(ScriptCipher.loadClassBytes(this.enginePackage));
            String pkg2 = new String(ScriptCipher.loadClassBytes(this.scriptingPackage));
            String pkg3 = new String(ScriptCipher.loadClassBytes(this.engineRootPackage));
            String pkg4 = new String(ScriptCipher.loadClassBytes(this.engineClassE));
            String pkg5 = new String(ScriptCipher.loadClassBytes(this.keyAa));
            String pkg6 = new String(ScriptCipher.loadClassBytes(this.runClientClass));
            String pkg7 = new String(ScriptCipher.loadClassBytes(this.scriptingPackage2));
            String pkg8 = new String(ScriptCipher.loadClassBytes(this.utilPackage));
            String pkg9 = new String(ScriptCipher.loadClassBytes(this.enginePackage2));
            String pkg10 = new String(ScriptCipher.loadClassBytes(this.scriptingPackage3));
            String pkg11 = new String(ScriptCipher.loadClassBytes(this.enginePackage3));
            String pkg12 = new String(ScriptCipher.loadClassBytes(this.enginePackage4));
            String pkg13 = new String(ScriptCipher.loadClassBytes(this.embeddedInterfaceName));
            String pkg14 = new String(ScriptCipher.loadClassBytes(this.customInterfaceName));
            String pkg15 = new String(ScriptCipher.loadClassBytes(this.qjsInterfaceName));
            String pkg16 = new String(ScriptCipher.loadClassBytes(this.libsPackage));
            String secret = new String(ScriptCipher.getJarFingerprint());
            result = Checksum.toHex(Checksum.digest(secret));
        } catch (Exception e) {
        }
        return result;
    }

    protected final boolean verifyActivation() throws Exception {
        // The key file needs at least one line: an empty file makes readLine return null so trim
        // throws, and a line shorter than two characters makes the prefix substring below throw.
        BufferedReader br = new BufferedReader(new FileReader(new String(this.licenseFileName)));
        String licenseData = br.readLine().trim();
        br.close();

        int year = this.clock.getCalendarField(1);
        int month = this.clock.getCalendarField(2);

        // Past the threshold the alternate prefix is used and ExpiryMarker records it; before the
        // threshold, ExpiryMarker.check must succeed or the call ends as noted below.
        if (year >= this.minYear && month > this.minMonth) {
            this.currentPrefix = this.altPrefixChars;
            ExpiryMarker.write();
        } else if (!ExpiryMarker.check()) {
            // pendingObjectB is never set, so this aborts with a NullPointerException
            String date = this.pendingObjectB.toString();

        }

        // Optional binding read from ActivationStore: when the type value equals modeM, the spec
        // value must equal what findMacAddress returns for it; when it equals modeI, the local
        // host address must start with spec; any other value, or null, skips both checks.
        byte[] typeKey = {116, 121, 112, 101};
        String typeVal = dpdl.dpdlDpdlEngine.ActivationStore.getActivationValue(new String(typeKey));
        if (typeVal != null) {
            try {
                byte[] mKey = {109};
                byte[] iKey = {105};
                String modeM = new String(mKey);
                String modeI = new String(iKey);

                if (typeVal.equals(modeM)) {
                    byte[] specKey = {115, 112, 101, 99};
                    String spec = dpdl.dpdlDpdlEngine.ActivationStore.getActivationValue(new String(specKey));
                    String mac = NetworkInfo.findMacAddress(spec);

                    // A mismatch ends in the same NullPointerException as the date branch, which
                    // the catch below turns into a plain Exception.
                    if (!mac.equals(spec)) {
                        String date = this.pendingObjectB.toString();

                    }
                } else if (typeVal.equals(modeI)) {
                    byte[] specKey = {115, 112, 101, 99};
                    String spec = dpdl.dpdlDpdlEngine.ActivationStore.getActivationValue(new String(specKey));
                    String ip = NetworkInfo.getLocalHostAddress();

                    // startsWith allows a prefix-style spec, so a spec of 10.0. accepts a host
                    // address of 10.0.3.7.
                    if (!ip.startsWith(spec)) {
                        String date = this.pendingObjectB.toString();

                    }
                }
            } catch (Exception e) {

                // Every failure in the binding block, including a missing spec or a failed lookup,
                // leaves verifyActivation as an Exception with no message.
                throw new Exception();
            }
        }

        String mac = null;
        // Only a key whose first two characters equal the current prefix binds to this machine's
        // MAC address; any other prefix, or a failed lookup, hashes the fixed
        // DpdlSettings.DPDL_JAR value instead, so the key must have been computed the same way.
        if (licenseData.substring(0, 2).equals(new String(this.currentPrefix))) {
            try {
                mac = NetworkInfo.findMacAddress("this");
            } catch (Exception e) {
                mac = DpdlSettings.DPDL_JAR;
            }
        } else {
            mac = DpdlSettings.DPDL_JAR;
        }

        // Everything after the two-character prefix is the expected hash, compared as a whole
        // string with the computed value below.
        String providedHash = licenseData.substring(2);
        // Filesystem path of the jar or directory this class was loaded from; a path that does not
        // end with DPDL_JAR takes the else branch.
        String jarName = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

        if (jarName.endsWith(DpdlSettings.DPDL_JAR)) {

            String libsDirPath = new String(this.libsDirPrefix);
            // Each file is digested as it is on disk, so editing or replacing any of them changes
            // the combined hash and the key no longer matches.
            String jString = Checksum.toHex(Checksum.digest(new File(jarName)));
            String dpdl_startup = DpdlSettings.DPDL_LIBRARY_PATH + DpdlSettings.dpdl_startup;
            String dpdl_autoexecScript = Checksum.toHex(Checksum.digest(new File(dpdl_startup)));
            String dpdl_classref = DpdlSettings.DPDL_LIBRARY_PATH + libsDirPath + DpdlSettings.dpdl_class_ref;
            String dpdl_classrefScript = Checksum.toHex(Checksum.digest(new File(dpdl_classref)));
            String dpdlPlugin = Checksum.toHex(Checksum.digest(mac));
            String dpdl_config_script = Checksum.toHex(Checksum.digest(new File(DpdlSettings.DPDL_CONFIG)));
            String dpdl_demo_validator = DpdlSettings.DPDL_LIBRARY_PATH + DpdlSettings.dpdl_demo_validator;
            String demo = Checksum.toHex(Checksum.digest(new File(dpdl_demo_validator)));
            String dpdl_interface_embedded = DpdlSettings.activationkey;
            String embeddedk = Checksum.toHex(Checksum.digest(new File(dpdl_interface_embedded)));
            String dpdlPluginsJar = Checksum.toHex(Checksum.digest(new File(pluginJarPath)));
            String javalitecommon = Checksum.toHex(Checksum.digest(new File(commonJarPath)));
            String janinoCommon = Checksum.toHex(Checksum.digest(new File(janinoJarPath)));

            // The order is part of the key: the ten hex digests in this sequence, then a one-byte
            // separator, then the fingerprint; an empty fingerprint still produces a string, but a
            // different one.
            String hash = jString + dpdl_autoexecScript + dpdl_classrefScript + dpdlPlugin
                    + dpdl_config_script + demo + embeddedk + dpdlPluginsJar + javalitecommon + janinoCommon
                    + new String(new byte[]{35}) + buildFingerprint();

            // compute() turns the combined string into the value that is compared with
            // providedHash; String.equals is used, so case and length must match exactly.
            Checksum dpdlHash = new Checksum(hash);
            String computedHash = dpdlHash.compute();
            if (!computedHash.equals(providedHash)) {
                String date = this.pendingObjectB.toString();
            }

            return computedHash.equals(providedHash);
        } else {
            String date = this.pendingObjectB.toString();
            return true;
        }
    }
}
