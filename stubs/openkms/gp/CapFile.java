/*
 * Stand-in for GlobalPlatformPro's openkms.gp.CapFile (not served by any registry here):
 * reads a Java Card CAP archive (a zip of *.cap components) for loading onto a card.
 */
package openkms.gp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CapFile {
    /** Components in the order a card loads them. */
    private static final String[] LOAD_ORDER = {"Header", "Directory", "Import", "Applet", "Class", "Method",
            "StaticField", "Export", "ConstantPool", "RefLocation"};
    private static final String DEBUG_COMPONENT = "Descriptor";

    private final Map<String, byte[]> components = new HashMap<>();

    public CapFile(InputStream in) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            String name = entry.getName();
            if (name.endsWith(".cap")) {
                String component = name.substring(name.lastIndexOf('/') + 1, name.length() - 4);
                components.put(component, zip.readAllBytes());
            }
        }
        if (!components.containsKey("Header")) {
            throw new IOException("CAP archive has no Header component");
        }
    }

    /** Header: tag, size(2), magic(4), minor, major, flags, package minor, major, AID length, AID. */
    public AID getPackageAID() {
        byte[] header = components.get("Header");
        int length = header[12] & 0xFF;
        return new AID(Arrays.copyOfRange(header, 13, 13 + length));
    }

    /** Applet: tag, size(2), count, then per applet AID length, AID and install method offset(2). */
    public List<AID> getAppletAIDs() {
        List<AID> aids = new ArrayList<>();
        byte[] applet = components.get("Applet");
        if (applet == null) {
            return aids;
        }
        int offset = 4;
        for (int i = 0; i < (applet[3] & 0xFF); i++) {
            int length = applet[offset] & 0xFF;
            aids.add(new AID(Arrays.copyOfRange(applet, offset + 1, offset + 1 + length)));
            offset += 1 + length + 2;
        }
        return aids;
    }

    /**
     * The load file (components wrapped in tag C4) cut into blocks of blockSize bytes; with
     * separateComponents each component starts a new block.
     */
    public List<byte[]> getLoadBlocks(boolean includeDebug, boolean separateComponents, int blockSize) {
        List<byte[]> parts = new ArrayList<>();
        for (String name : LOAD_ORDER) {
            if (components.containsKey(name)) {
                parts.add(components.get(name));
            }
        }
        if (includeDebug && components.containsKey(DEBUG_COMPONENT)) {
            parts.add(components.get(DEBUG_COMPONENT));
        }
        int total = parts.stream().mapToInt(part -> part.length).sum();
        // tag C4 with the BER length of all components
        byte[] head = total < 0x80 ? new byte[] {(byte) 0xC4, (byte) total}
                : total < 0x100 ? new byte[] {(byte) 0xC4, (byte) 0x81, (byte) total}
                : new byte[] {(byte) 0xC4, (byte) 0x82, (byte) (total >> 8), (byte) total};
        parts.add(0, head);
        if (!separateComponents) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            parts.forEach(all::writeBytes);
            parts = List.of(all.toByteArray());
        }
        List<byte[]> blocks = new ArrayList<>();
        for (byte[] part : parts) {
            for (int offset = 0; offset < part.length; offset += blockSize) {
                blocks.add(Arrays.copyOfRange(part, offset, Math.min(part.length, offset + blockSize)));
            }
        }
        return blocks;
    }
}
