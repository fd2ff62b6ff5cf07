// Stand-in for the device's `am` and `content` commands as far as the app's file sync runs them:
// `am broadcast -a android.intent.action.MEDIA_SCANNER_SCAN_FILE -d file://<path>` scans the file into the
// device's media store (a table kept in <root>/data/media.tsv: id, path), and
// `content query --uri content://media/external/file [--projection a:b] [--where "_data='<path>'"]` prints
// its rows as `Row: <n> col=value, ...`. Runs inside the device shell's mount namespace.
package adbd;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public final class DeviceTool {
    private DeviceTool() {
    }

    public static void main(String[] args) throws IOException {
        File table = new File(args[0], "data/media.tsv");
        List<String> rest = List.of(args).subList(2, args.length);
        int exit = switch (args[1]) {
            case "am" -> am(table, rest);
            case "content" -> content(table, rest);
            default -> 1;
        };
        System.out.flush();
        System.exit(exit);
    }

    private static String option(List<String> args, String name) {
        int at = args.indexOf(name);
        return at >= 0 && at + 1 < args.size() ? args.get(at + 1) : null;
    }

    private static int am(File table, List<String> args) throws IOException {
        if (args.isEmpty() || !args.get(0).equals("broadcast")) {
            System.err.println("am: unknown command " + (args.isEmpty() ? "" : args.get(0)));
            return 1;
        }
        String action = option(args, "-a");
        String data = option(args, "-d");
        System.out.println("Broadcasting: Intent { act=" + action + (data != null ? " dat=" + data : "") + " flg=0x400000 }");
        if ("android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(action) && data != null && data.startsWith("file:")) {
            String path = URI.create(data).getPath();
            if (new File(path).isFile() && find(table, path) == null) {
                long id = rows(table).size() + 1L;
                Files.writeString(table.toPath(), id + "\t" + path + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        }
        System.out.println("Broadcast completed: result=0");
        return 0;
    }

    private static int content(File table, List<String> args) throws IOException {
        if (args.isEmpty() || !args.get(0).equals("query") || !"content://media/external/file".equals(option(args, "--uri"))) {
            System.err.println("content: unsupported " + String.join(" ", args));
            return 1;
        }
        String projection = option(args, "--projection");
        String[] columns = projection == null ? new String[] {"_id", "_data"} : projection.split(":");
        String where = option(args, "--where");
        String only = null;
        if (where != null) {
            if (!where.startsWith("_data='") || !where.endsWith("'")) {
                System.err.println("content: unsupported where clause " + where);
                return 1;
            }
            only = where.substring(7, where.length() - 1).replace("''", "'");
        }
        int n = 0;
        for (String[] row : rows(table)) {
            if (only != null && !only.equals(row[1])) continue;
            List<String> values = new ArrayList<>();
            for (String column : columns) values.add(column + "=" + (column.equals("_id") ? row[0] : column.equals("_data") ? row[1] : "NULL"));
            System.out.println("Row: " + n++ + " " + String.join(", ", values));
        }
        if (n == 0) System.out.println("No result found.");
        return 0;
    }

    private static String[] find(File table, String path) throws IOException {
        for (String[] row : rows(table)) if (row[1].equals(path)) return row;
        return null;
    }

    private static List<String[]> rows(File table) throws IOException {
        List<String[]> rows = new ArrayList<>();
        if (!table.isFile()) return rows;
        for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) rows.add(line.split("\t", 2));
        }
        return rows;
    }
}
