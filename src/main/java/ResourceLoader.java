/*
 * Supplies resource bytes either from one archive held fully in memory or from the application's
 * classpath. loadArchive reads an archive's table of names and sizes, then each entry's bytes.
 * readResource, openStream and readLines look a name up in that archive first and otherwise open
 * "/" plus the name as a class resource. Only one archive is held at a time, in the static
 * resourceNames and resourceData arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class ResourceLoader {
    private static String currentArchive = "";
    private static String[] resourceNames;
    public static byte[][] resourceData;

    public static void loadArchive(String archive) {
        DataInputStream dis = null;
        try {
            // The same archive is not loaded twice; a failure clears currentArchive, so the same
            // name is tried again.
            if (currentArchive.equals(archive)) return;
            resourceNames = null;
            resourceData = null;
            currentArchive = archive;
            resourceNames = null;
            dis = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream(currentArchive));
            // Archive layout: a short header value added to each stored offset, a short entry
            // count, then for each entry a UTF name, an int offset and an int size; the entry
            // bytes are read back to back in table order.
            short header = dis.readShort();
            short count = dis.readShort();
            resourceNames = new String[count];
            int[] offsets = new int[count];
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++) {
                resourceNames[i] = dis.readUTF();
                offsets[i] = dis.readInt() + header;
                sizes[i] = dis.readInt();
            }
            resourceData = new byte[resourceNames.length][];
            for (int i = 0; i < resourceNames.length; i++) {
                resourceData[i] = new byte[sizes[i]];
                dis.readFully(resourceData[i]);
            }
            dis.close();
        } catch (Exception e) {
            currentArchive = "";
            close(dis);
        }
    }

    public static void close(InputStream in) {
        try {
            if (in != null) in.close();
        } catch (Exception e) {
        }
    }

    public static byte[] readResource(String name) {
        DataInputStream dis = null;
        try {
            // Before resources are marked loaded, each read also advances the loading bar.
            if (!Config.resourcesLoaded) MenuScreen.updateLoading();
            for (int i = 0; i < resourceNames.length; i++) {
                // An archive entry is returned as the stored array itself, so all callers share
                // it.
                if (name.equals(resourceNames[i])) return resourceData[i];
            }
            dis = new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString()));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b = dis.read()) != -1) baos.write(b);
            dis.close();
            return baos.toByteArray();
        } catch (Exception e) {
            close(dis);
            return null;
        }
    }

    public static DataInputStream openStream(String name) throws Exception {
        for (int i = 0; i < resourceNames.length; i++) {
            // Each call gets a new reader over the same stored bytes; null means the name was
            // found in neither the archive nor the classpath.
            if (name.equals(resourceNames[i])) return new DataInputStream(new ByteArrayInputStream(resourceData[i]));
        }
        InputStream in = MainMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
        if (in == null) return null;
        return new DataInputStream(in);
    }

    public static Vector readLines(String name) {
        InputStreamReader reader = null;
        DataInputStream dis = null;
        Vector lines = new Vector();
        String line = "";
        try {
            dis = openStream(name);
            reader = new InputStreamReader(dis);
            int c;
            while ((c = reader.read()) != -1) {
                // A carriage return (13) ends a line; line feeds and every other code outside 32
                // to 122 are dropped.
                if (c == 13) {
                    lines.addElement(line);
                    line = "";
                } else if (c != 10 && c >= 32 && c <= 122) {
                    line = new StringBuffer().append(line).append((char) c).toString();
                }
            }
            reader.close();
            dis.close();
        } catch (Exception e) {
            close(dis);
            // If no stream was opened the result is null; after a read error, the lines read so
            // far are still returned.
            if (dis == null) return null;
        }
        // A last line without a trailing carriage return is still added.
        if (line != "") lines.addElement(line);
        return lines;
    }
}
