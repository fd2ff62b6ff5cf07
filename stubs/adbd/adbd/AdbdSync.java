// Stand-in for adbd's sync: service over the device root: STAT/LST2/STA2, LIST/LIS2, RECV, SEND
// (DATA..DONE answered with OKAY or FAIL) and QUIT, little-endian as adb's file sync protocol has them.
package adbd;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

final class AdbdSync {
    private static final int ENOENT = 2;

    private final File root;
    private final DataInputStream in;
    private final OutputStream out;

    AdbdSync(File root, InputStream in, OutputStream out) {
        this.root = root;
        this.in = new DataInputStream(in);
        this.out = out;
    }

    void run() throws IOException {
        while (true) {
            String id;
            try {
                id = new String(bytes(4), StandardCharsets.US_ASCII);
            } catch (EOFException end) {
                return;
            }
            int length = le32();
            String path = length > 0 ? new String(bytes(length), StandardCharsets.UTF_8) : "";
            switch (id) {
                case "STAT" -> stat(path);
                case "LST2", "STA2" -> stat2(id, path);
                case "LIST", "LIS2" -> list(id.equals("LIS2"), path);
                case "RECV" -> recv(path);
                case "SEND" -> send(path);
                case "QUIT" -> {
                    return;
                }
                default -> {
                    fail("unknown sync request " + id);
                    return;
                }
            }
            out.flush();
        }
    }

    private Path host(String path) {
        return DeviceShell.hostFile(root, path).toPath();
    }

    private Map<String, Object> attributes(Path path, boolean follow) throws IOException {
        return follow ? Files.readAttributes(path, "unix:*") : Files.readAttributes(path, "unix:*", LinkOption.NOFOLLOW_LINKS);
    }

    private void stat(String path) throws IOException {
        ByteBuffer reply = buffer(16).put(ascii("STAT"));
        try {
            Map<String, Object> a = attributes(host(path), true);
            reply.putInt((Integer) a.get("mode")).putInt((int) (long) (Long) a.get("size")).putInt((int) seconds(a.get("lastModifiedTime")));
        } catch (NoSuchFileException e) {
            reply.putInt(0).putInt(0).putInt(0);
        }
        out.write(reply.array());
    }

    private void stat2(String id, String path) throws IOException {
        ByteBuffer reply = buffer(72).put(ascii(id));
        try {
            stat2Body(reply, attributes(host(path), id.equals("STA2")), 0);
        } catch (NoSuchFileException e) {
            reply.putInt(ENOENT);
        }
        out.write(reply.array());
    }

    /** The 68 bytes of a v2 stat: error, dev, ino, mode, nlink, uid, gid, size, atime, mtime, ctime. */
    private static void stat2Body(ByteBuffer b, Map<String, Object> a, int error) {
        b.putInt(error).putLong(((Number) a.get("dev")).longValue()).putLong(((Number) a.get("ino")).longValue())
                .putInt((Integer) a.get("mode")).putInt((Integer) a.get("nlink")).putInt((Integer) a.get("uid"))
                .putInt((Integer) a.get("gid")).putLong((Long) a.get("size")).putLong(seconds(a.get("lastAccessTime")))
                .putLong(seconds(a.get("lastModifiedTime"))).putLong(seconds(a.get("ctime")));
    }

    private void list(boolean v2, String path) throws IOException {
        Path dir = host(path);
        if (Files.isDirectory(dir)) {
            try (var entries = Files.newDirectoryStream(dir)) {
                for (Path entry : entries) {
                    byte[] name = entry.getFileName().toString().getBytes(StandardCharsets.UTF_8);
                    Map<String, Object> a;
                    try {
                        a = attributes(entry, false);
                    } catch (NoSuchFileException gone) {
                        continue;
                    }
                    ByteBuffer b;
                    if (v2) {
                        b = buffer(4 + 68 + 4 + name.length).put(ascii("DNT2"));
                        stat2Body(b, a, 0);
                    } else {
                        b = buffer(4 + 16 + name.length).put(ascii("DENT")).putInt((Integer) a.get("mode"))
                                .putInt((int) (long) (Long) a.get("size")).putInt((int) seconds(a.get("lastModifiedTime")));
                    }
                    b.putInt(name.length).put(name);
                    out.write(b.array());
                }
            }
        }
        out.write(buffer(v2 ? 76 : 20).put(ascii("DONE")).array());
    }

    private void recv(String path) throws IOException {
        Path file = host(path);
        if (!Files.isRegularFile(file)) {
            fail("No such file or directory");
            return;
        }
        try (InputStream data = Files.newInputStream(file)) {
            byte[] chunk = new byte[64 * 1024];
            int read;
            while ((read = data.read(chunk)) > 0) {
                out.write(buffer(8).put(ascii("DATA")).putInt(read).array());
                out.write(chunk, 0, read);
            }
        }
        out.write(buffer(8).put(ascii("DONE")).putInt(0).array());
    }

    /** SEND "path,mode": DATA chunks up to DONE (with the mtime), written to the path; OKAY or FAIL. */
    private void send(String spec) throws IOException {
        int comma = spec.lastIndexOf(',');
        String path = comma < 0 ? spec : spec.substring(0, comma);
        Path file = host(path);
        Path partial = file.resolveSibling(file.getFileName() + ".adbd-send");
        String failure = null;
        try (OutputStream data = Files.newOutputStream(partial)) {
            receive(data);
        } catch (NoSuchFileException e) {
            failure = "open failed: No such file or directory";
            drain();
        }
        if (failure == null) {
            Files.move(partial, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Files.setLastModifiedTime(file, FileTime.fromMillis(lastModified * 1000L));
            out.write(buffer(8).put(ascii("OKAY")).putInt(0).array());
        } else {
            Files.deleteIfExists(partial);
            fail(failure);
        }
    }

    private long lastModified;

    private void receive(OutputStream data) throws IOException {
        while (true) {
            String id = new String(bytes(4), StandardCharsets.US_ASCII);
            int length = le32();
            if (id.equals("DONE")) {
                lastModified = length & 0xffffffffL;
                return;
            }
            if (!id.equals("DATA") || length < 0 || length > 64 * 1024) throw new IOException("bad SEND chunk " + id);
            byte[] chunk = bytes(length);
            if (data != null) data.write(chunk);
        }
    }

    private void drain() throws IOException {
        receive(null);
    }

    private void fail(String message) throws IOException {
        byte[] text = message.getBytes(StandardCharsets.UTF_8);
        out.write(buffer(8 + text.length).put(ascii("FAIL")).putInt(text.length).put(text).array());
    }

    private byte[] bytes(int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    private int le32() throws IOException {
        return ByteBuffer.wrap(bytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static long seconds(Object time) {
        return ((FileTime) time).toMillis() / 1000L;
    }
}
