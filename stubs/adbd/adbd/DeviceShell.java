// Stand-in for the phone's shell as adbd's shell: service runs it: the host's /bin/sh in a mount
// namespace of its own (unshare -m) where the device root's storage is /storage (/sdcard links to
// /storage/emulated/0) and its /system/bin holds the device tools the app's commands name: sh, setsid,
// toybox (sha256sum), am and content (DeviceTool; am start goes to DeviceScreen), input, uiautomator, screencap, monkey, wm, ime, settings
// and pm (standins.DeviceScreen), and app_process, app_process32, app_process64
// (AppProcessHost: a separate JVM hosting the main class under Robolectric).
package adbd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class DeviceShell {
    private static final List<File> ROOTS = new CopyOnWriteArrayList<>();
    private static final String SETUP = "mount --bind \"$ADBD_ROOT/storage\" /storage && "
            + "mount --bind \"$ADBD_ROOT/system/bin\" /system/bin && "
            + "mount --bind \"$ADBD_ROOT/data/local/tmp\" /data/local/tmp && cd / && exec /system/bin/sh -c \"$1\"";

    private DeviceShell() {
    }

    /** Lays out the device root and the host's mount points for it. */
    static void prepare(File root) throws IOException {
        for (String dir : new String[] {"storage/emulated/0/DCIM/Camera", "storage/emulated/0/DCIM/Screenshots",
                "storage/emulated/0/Pictures", "storage/emulated/0/Movies", "storage/emulated/0/Download",
                "storage/emulated/0/Android/data", "system/bin", "data/log", "data/local/tmp", "run"}) {
            Files.createDirectories(new File(root, dir).toPath());
        }
        Files.createDirectories(Path.of("/storage"));
        Files.createDirectories(Path.of("/system/bin"));
        Files.createDirectories(Path.of("/data/local/tmp"));
        if (!Files.exists(Path.of("/sdcard"), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            Files.createSymbolicLink(Path.of("/sdcard"), Path.of("/storage/emulated/0"));
        }
        Path bin = new File(root, "system/bin").toPath();
        Files.createSymbolicLink(bin.resolve("sh"), Path.of("/bin/sh"));
        Files.createSymbolicLink(bin.resolve("setsid"), Path.of("/usr/bin/setsid"));
        String java = quote(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        String classPath = quote(Adbd.classPath());
        String rootPath = quote(root.getPath());
        script(bin.resolve("toybox"), "case \"$1\" in\n  sha256sum) shift; exec sha256sum \"$@\" ;;\nesac\n"
                + "echo \"toybox: Unknown command $1\" >&2\nexit 1\n");
        for (String tool : new String[] {"am", "content"}) {
            // `am start` moves the display's front app, so it goes to the display's stand-in
            String start = tool.equals("am") ? "[ \"$1\" = start ] && exec " + java + " -Djava.awt.headless=true -cp " + classPath
                    + " standins.DeviceScreen " + rootPath + " am \"$@\"\n" : "";
            script(bin.resolve(tool), start + "exec " + java + " -cp " + classPath + " adbd.DeviceTool " + rootPath + " " + tool + " \"$@\"\n");
        }
        // the display and input tools PhoneServerUi runs (standins.DeviceScreen, state in <root>/data/display)
        for (String tool : new String[] {"input", "uiautomator", "screencap", "monkey", "wm", "ime", "settings", "pm"}) {
            script(bin.resolve(tool), "exec " + java + " -Djava.awt.headless=true -cp " + classPath + " standins.DeviceScreen " + rootPath + " " + tool + " \"$@\"\n");
        }
        StringBuilder options = new StringBuilder();
        for (String option : Adbd.jvmOptions()) options.append(quote(option)).append(' ');
        String host = "echo $$ >> " + quote(root.getPath() + "/run/pids") + "\n"
                + "exec " + java + " -XX:TieredStopAtLevel=1 -XX:+UseSerialGC " + options + "-cp " + classPath + " adbd.AppProcessHost \"$@\" 2>>"
                + quote(root.getPath() + "/data/log/app_process.log") + "\n";
        for (String name : new String[] {"app_process", "app_process32", "app_process64"}) script(bin.resolve(name), host);
        ROOTS.add(root);
    }

    /** The host file of device path [path]. */
    static File hostFile(File root, String path) {
        if (path.equals("/sdcard") || path.startsWith("/sdcard/")) path = "/storage/emulated/0" + path.substring(7);
        return new File(root, path);
    }

    /** Runs [command]: [input] goes to its stdin, its output (stdout and stderr) to [output]; returns the exit code. */
    static int serve(File root, String command, InputStream input, OutputStream output) throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder("unshare", "-m", "--propagation", "private", "/bin/sh", "-c", SETUP, "sh", command);
        Map<String, String> env = builder.environment();
        env.clear();
        env.put("PATH", "/system/bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
        env.put("ADBD_ROOT", root.getPath());
        env.put("HOME", "/");
        env.put("TMPDIR", new File(root, "data/local/tmp").getPath());
        builder.redirectErrorStream(true);
        Process process = builder.start();
        Thread feeder = new Thread(() -> {
            try (OutputStream stdin = process.getOutputStream()) {
                input.transferTo(stdin);
            } catch (IOException ignored) {
            }
        }, "adbd-shell-stdin");
        feeder.setDaemon(true);
        feeder.start();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream stdout = process.getInputStream()) {
            int read;
            while ((read = stdout.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                output.flush();
            }
        }
        return process.waitFor();
    }

    /** Ends the app_process JVMs the device shells started. */
    static void killStarted() {
        for (File root : ROOTS) {
            try {
                for (String line : Files.readAllLines(new File(root, "run/pids").toPath())) {
                    ProcessHandle.of(Long.parseLong(line.trim())).ifPresent(process -> {
                        process.descendants().forEach(ProcessHandle::destroyForcibly);
                        process.destroyForcibly();
                    });
                }
            } catch (IOException | NumberFormatException ignored) {
            }
        }
    }

    private static void script(Path path, String body) throws IOException {
        Files.writeString(path, "#!/bin/sh\n" + body);
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
