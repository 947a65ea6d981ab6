package unnamed;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax0.license3j.Feature;

import javax.crypto.Cipher;

/**
 * represents a license as a collection of entries.
 * This is used to check the validity of a signature to validate the license, and to generate the human readable representation of a license from the entries.
 */
public final class License {
    /**
     * Keyed by entry name, so a license holds at most one entry per name.
     */
    private final HashMap<String, Feature> entries = new HashMap<String, Feature>();

    public final Feature findEntry(String name) {
        return (Feature) entries.get(name);
    }

    /**
     * @param licenseAsBinary the binary data holding the key to verify the signature with.
     * @return the validity of the license, {@code false} on any error.
     */
    public final boolean isLicenseValid(byte[] licenseAsBinary) {
        //Verify the signature with the public key read from the given bytes.

        try {
            // Any failure while reading the key or verifying yields false, never an exception.
            return verifySignature(javax0.license3j.crypto.LicenseKeyPair.Create.from(licenseAsBinary, java.lang.reflect.Modifier.PUBLIC).getPair().getPublic());

        } catch (final Exception e) {
            return false;
        }
    }

    private boolean verifySignature(PublicKey publicKey) {
        try {
            // A missing signatureDigest entry throws inside the try and so yields false.
            final String digestName = findEntry("signatureDigest").getString();
            final MessageDigest digest = MessageDigest.getInstance(digestName);

            final byte[][] signedBytesAsArrays;
            final int numberOfSignedBytesEntries;
            {
                final ArrayList<byte[]> signedBytesAsList = new ArrayList<byte[]>();
                int numberOfSignedBytes = 0;
                // Every entry but the signature, sorted by name, so the signed bytes do not depend
                // on insertion order.
                for (Feature signedEntry : entriesExcluding(Collections.singleton("licenseSignature"))) {
                    final byte[] bytesAsArray = signedEntry.serialized();
                    signedBytesAsList.add(bytesAsArray);
                    numberOfSignedBytes += bytesAsArray.length;
                }
                signedBytesAsArrays = signedBytesAsList.toArray(new byte[0][]);
                numberOfSignedBytesEntries = signedBytesAsArrays.length;
                // 1x int encoding of size of array + 1x int encoding of each byte array
                final int bytesPerInt = Integer.SIZE / 8;
                // Example: 3 entries need (1 + 3) * 4 = 16 bytes, one leading int plus one length
                // per entry.
                final int sizeOfIntArea = (1 + numberOfSignedBytesEntries) * bytesPerInt;
                // size of this stream is size of length area plus size of id area plus size of byte arrays 
                final ByteBuffer signedBytes = ByteBuffer.allocate(numberOfSignedBytes + sizeOfIntArea);

                // Fixed leading int of the signed stream; changing it changes every digest, and
                // existing signatures stop matching.
                signedBytes.putInt(567168606);

                for (byte[] signedEntryAsBytes : signedBytesAsArrays) {
                    // Each entry is length-prefixed, so the boundaries between entries are part of
                    // the signed data.
                    signedBytes.putInt(signedEntryAsBytes.length);
                    signedBytes.put(signedEntryAsBytes);
                }
                // The buffer was sized to be filled exactly, so array() is the whole stream.
                final byte[] digestValue = digest.digest(signedBytes.array());

                final Cipher cipher = Cipher.getInstance(publicKey.getAlgorithm());
                cipher.init(Cipher.DECRYPT_MODE, publicKey);
                // The signature must decrypt with the public key to exactly the digest computed
                // above.
                final byte[] decryptedSignature = cipher.doFinal(findEntry("licenseSignature").getBinary());

                return Arrays.equals(digestValue, decryptedSignature);
            }
        } catch (final Exception e) {}

        return false;
    }

    /**
     * Adds an entry to this license, replacing any entry with the same name.
     *
     * @param entry the entry to be added.
     * @return any entry that has been previously been bound to the same name, or {@code null}, if the name was not already present.
     * @throws IllegalArgumentException if the signature entry is not binary.
     */
    public final Feature addEntry(Feature entry) {
        // Only the licenseSignature entry has to be binary; other entries are accepted as they
        // are.
        if (entry.name().equals("licenseSignature") ? !entry.isBinary() : false)
            throw new IllegalArgumentException("Signature of a license has to be binary.");
        return (Feature) entries.put(entry.name(), entry);
    }

    /**
     * Generates all entries of this license in a canonical order (alphabetically sorted by name), one entry per line.
     *
     * @return A string containing each line of this license.
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();

        for (Feature currentEntry : entriesExcluding(Collections.<String>emptySet())) {
            // use pretty-printed & wrapped value if value does contain newline
            // or starts with "<<"
            String value = currentEntry.valueString();
            if (value.contains("\n") || value.startsWith("<<")) {
                final List<String> lines = new ArrayList<String>(Arrays.asList(value.split("\n")));
                final StringBuilder unused = new StringBuilder();
                int idx = 0;
                for (String line : lines) {
                    unused.append(line.length() > idx && line.charAt(idx) != 'A' ? 'A' : 'B');
                    idx++ ;
                }
                String unusedString = unused.toString();
                String capitalsOnly = null;
                for (int i = 1; i < unusedString.length(); i++ ) {
                    String attempt = unusedString.substring(0, i);
                    if (!lines.contains(attempt)) {
                        capitalsOnly = unusedString.substring(0, i);
                        break;
                    }
                }
                lines.add(0, "<<" + capitalsOnly);
                lines.add(capitalsOnly);
                value = String.join("\n", lines);
            }

            // One line per entry, in name order.
            builder.append(currentEntry.toString()).append("\n");
        }

        return builder.toString();
    }

    /**
     * Sorting by name gives the canonical order used both for signing and for printing.
     */
    private Feature[] entriesExcluding(Set<String> excludes) {
        return entries.values().stream()
                .filter(entry -> !excludes.contains(entry.name()))
                .sorted(Comparator.comparing(Feature::name))
                .toArray(Feature[]::new);
    }

}
