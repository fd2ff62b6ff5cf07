// Stand-in for the phone's display and input as the shell-side phone server (PhoneServerUi) drives them
// through the device's shell tools: `input` (tap, swipe, keyevent, text), `uiautomator dump`,
// `screencap -p`, `monkey -p <package>`, `am start -n <component>`, `wm size`, `ime enable|set`, `settings get|put` and
// `pm list packages -U`. The display is plain: a 1080x2400 screen showing the front app's window, which
// is a launcher (one row per installed app) or an app window (a title, a text field and an OK button).
// Taps hit the node under the point (a launcher row starts its app, the text field takes the focus),
// text goes into the focused field, HOME and BACK move between windows, and every input event is
// appended to <root>/data/display/input.log. The state lives in <root>/data/display, so each tool run
// (a process of its own, started by the device's /system/bin scripts) sees what the last one did.
package standins;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.imageio.ImageIO;

public final class DeviceScreen {
    static final int WIDTH = 1080;
    static final int HEIGHT = 2400;
    static final String LAUNCHER = "com.android.launcher3";
    static final String DEFAULT_IME = "com.android.inputmethod.latin/.LatinIME";
    static final String DEFAULT_PACKAGES = LAUNCHER + "\t10010\tLauncher\ncom.android.settings\t1000\tSettings\n"
            + "com.android.chrome\t10020\tChrome\ncom.bririlor.bririlor\t10100\tKeva\n";

    private final File dir;
    private final Properties state = new Properties();

    private DeviceScreen(File root) {
        dir = new File(root, "data/display");
    }

    /** One node of the front window: its class, text, resource id and bounds. */
    record Node(String className, String text, String id, int left, int top, int right, int bottom, boolean clickable) {
        boolean contains(int x, int y) {
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    /** `DeviceScreen <device root> <tool> [args...]`: runs one tool; its exit code is the process's. */
    public static void main(String[] args) throws IOException {
        DeviceScreen screen = new DeviceScreen(new File(args[0]));
        List<String> rest = List.of(args).subList(2, args.length);
        int exit;
        Files.createDirectories(screen.dir.toPath());
        try (RandomAccessFile lockFile = new RandomAccessFile(new File(screen.dir, ".lock"), "rw");
                FileLock ignored = lockFile.getChannel().lock()) {
            screen.load();
            exit = screen.run(args[1], rest);
            screen.save();
        }
        System.out.flush();
        System.exit(exit);
    }

    private int run(String tool, List<String> args) throws IOException {
        String first = args.isEmpty() ? "" : args.get(0);
        switch (tool + " " + first) {
            case "input tap":
                return tap(Integer.parseInt(args.get(1)), Integer.parseInt(args.get(2)));
            case "input swipe":
                log("swipe " + String.join(" ", args.subList(1, args.size())));
                return 0;
            case "input keyevent":
                return key(args.get(1));
            case "input text":
                return text(args.get(1).replace("%s", " ").replace("\\%", "%"));
            case "uiautomator dump":
                return dump(new File(args.size() > 1 ? args.get(1) : "/sdcard/window_dump.xml"));
            case "screencap -p":
                return screencap();
            case "wm size":
                System.out.println("Physical size: " + WIDTH + "x" + HEIGHT);
                return 0;
            case "settings get":
                System.out.println(state.getProperty("setting." + args.get(1) + "." + args.get(2), "null"));
                return 0;
            case "settings put":
                state.setProperty("setting." + args.get(1) + "." + args.get(2), args.get(3));
                return 0;
            case "ime enable":
                state.setProperty("ime.enabled." + args.get(1), "true");
                System.out.println("Input method " + args.get(1) + ": now enabled");
                return 0;
            case "ime set":
                if (!args.get(1).equals(DEFAULT_IME) && state.getProperty("ime.enabled." + args.get(1)) == null) {
                    System.err.println("Unknown input method " + args.get(1) + " cannot be selected for user 0");
                    return 255;
                }
                state.setProperty("setting.secure.default_input_method", args.get(1));
                System.out.println("Input method " + args.get(1) + " selected for user 0");
                return 0;
            case "am start": {
                // The app's start through the shell (`am start -n <package>/<activity> [--es key value]...`).
                String component = args.get(args.indexOf("-n") + 1);
                log("start " + String.join(" ", args.subList(1, args.size())));
                System.out.println("Starting: Intent { cmp=" + component + " (has extras) }");
                show(component.substring(0, component.indexOf('/')), true);
                return 0;
            }
            case "pm list":
                for (String[] app : packages()) System.out.println("package:" + app[0] + " uid:" + app[1]);
                return 0;
            default:
                if (tool.equals("monkey") && args.indexOf("-p") >= 0) return launch(args.get(args.indexOf("-p") + 1));
                System.err.println(tool + ": unsupported " + String.join(" ", args));
                return 1;
        }
    }

    private int tap(int x, int y) throws IOException {
        Node hit = null;
        for (Node node : window()) if (node.clickable() && node.contains(x, y)) hit = node;
        log("tap " + x + " " + y + (hit == null ? "" : " " + hit.className() + " \"" + hit.text() + "\""));
        if (hit == null) return 0;
        if (front().equals(LAUNCHER)) return launch(hit.id().substring(hit.id().lastIndexOf('/') + 1));
        state.setProperty("focus", hit.className().endsWith("EditText") ? "input" : "");
        return 0;
    }

    private int key(String name) throws IOException {
        String key = name.startsWith("KEYCODE_") ? name.substring(8) : name;
        log("key " + key);
        switch (key) {
            case "HOME", "3" -> show(LAUNCHER, true);
            case "BACK", "4" -> {
                String back = state.getProperty("back", "");
                int cut = back.lastIndexOf(',');
                show(back.isEmpty() ? LAUNCHER : back.substring(cut + 1), false);
                state.setProperty("back", cut < 0 ? "" : back.substring(0, cut));
            }
            case "DEL", "67" -> {
                String text = state.getProperty("text." + front(), "");
                if (focused() && !text.isEmpty()) state.setProperty("text." + front(), text.substring(0, text.length() - 1));
            }
            default -> {
                if (!key.matches("[A-Z0-9_]+")) {
                    System.err.println("Error: Unknown keycode " + name);
                    return 1;
                }
            }
        }
        return 0;
    }

    private int text(String text) throws IOException {
        log("text " + text);
        if (focused()) state.setProperty("text." + front(), state.getProperty("text." + front(), "") + text);
        return 0;
    }

    private int launch(String name) throws IOException {
        for (String[] app : packages()) {
            if (app[0].equals(name)) {
                show(name, true);
                log("launch " + name);
                System.out.println("Events injected: 1");
                return 0;
            }
        }
        System.out.println("** No activities found to run, monkey aborted.");
        return 251;
    }

    private void show(String name, boolean remember) {
        String front = front();
        if (front.equals(name)) return;
        if (remember) state.setProperty("back", (state.getProperty("back", "") + "," + front).replaceAll("^,", ""));
        state.setProperty("front", name);
        state.setProperty("focus", "");
    }

    private int dump(File file) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">");
        List<Node> nodes = window();
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            xml.append("<node index=\"").append(i == 0 ? 0 : i - 1).append("\" text=\"").append(escape(node.text()))
                    .append("\" resource-id=\"").append(escape(node.id())).append("\" class=\"").append(node.className())
                    .append("\" package=\"").append(front()).append("\" content-desc=\"\" clickable=\"").append(node.clickable())
                    .append("\" focused=\"").append(node.className().endsWith("EditText") && focused())
                    .append("\" scrollable=\"false\" password=\"false\" bounds=\"[").append(node.left()).append(',')
                    .append(node.top()).append("][").append(node.right()).append(',').append(node.bottom()).append("]\"")
                    .append(i == 0 ? ">" : " />");
        }
        xml.append("</node></hierarchy>");
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
        System.out.println("UI hierchary dumped to: " + file.getPath());
        return 0;
    }

    private int screencap() throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setFont(g.getFont().deriveFont(48f));
        for (Node node : window().subList(1, window().size())) {
            g.setColor(Color.GRAY);
            g.drawRect(node.left(), node.top(), node.right() - node.left(), node.bottom() - node.top());
            g.setColor(Color.BLACK);
            g.drawString(node.text(), node.left() + 20, node.bottom() - 40);
        }
        g.dispose();
        ImageIO.write(image, "png", System.out);
        return 0;
    }

    /** The front window's nodes: its full-screen root first. */
    private List<Node> window() throws IOException {
        String front = front();
        List<Node> nodes = new ArrayList<>();
        nodes.add(new Node("android.widget.FrameLayout", "", "", 0, 0, WIDTH, HEIGHT, false));
        if (front.equals(LAUNCHER)) {
            int row = 0;
            for (String[] app : packages()) {
                if (app[0].equals(LAUNCHER)) continue;
                int top = 100 + 200 * row++;
                nodes.add(new Node("android.widget.TextView", app[2], LAUNCHER + ":id/app/" + app[0], 0, top, WIDTH, top + 200, true));
            }
        } else {
            nodes.add(new Node("android.widget.TextView", label(front), front + ":id/title", 0, 100, WIDTH, 300, false));
            nodes.add(new Node("android.widget.EditText", state.getProperty("text." + front, ""), front + ":id/input", 40, 400, 1040, 560, true));
            nodes.add(new Node("android.widget.Button", "OK", front + ":id/ok", 40, 640, 1040, 800, true));
        }
        return nodes;
    }

    private String front() {
        return state.getProperty("front", LAUNCHER);
    }

    private boolean focused() {
        return "input".equals(state.getProperty("focus")) && !front().equals(LAUNCHER);
    }

    private String label(String name) throws IOException {
        for (String[] app : packages()) if (app[0].equals(name)) return app[2];
        return name;
    }

    /** The installed apps, one `package<TAB>uid<TAB>label` line each in <root>/data/display/packages.tsv. */
    private List<String[]> packages() throws IOException {
        File file = new File(dir, "packages.tsv");
        if (!file.exists()) Files.writeString(file.toPath(), DEFAULT_PACKAGES);
        List<String[]> apps = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath())) if (!line.isBlank()) apps.add(line.split("\t"));
        return apps;
    }

    private void log(String event) throws IOException {
        Files.writeString(new File(dir, "input.log").toPath(), event + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void load() throws IOException {
        File file = new File(dir, "state.properties");
        if (!file.exists()) state.setProperty("setting.secure.default_input_method", DEFAULT_IME);
        else try (var in = Files.newInputStream(file.toPath())) {
            state.load(in);
        }
    }

    private void save() throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, "state.properties"))) {
            state.store(out, null);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
