// Stand-in for the plugin's panel: turns console lines into the request frames RelayClient
// answers, and shortens frames for printing.
package standin.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

/**
 * Console syntax, one request per line:
 * <pre>
 * mcp {json-rpc message}
 * api &lt;tool&gt; [{json args}]                      (api tools lists the tool names)
 * history list [limit] [before]
 * history get|blocks|revert &lt;id&gt; [force]
 * history render &lt;id&gt; [view] [corner]
 * draft list
 * draft get|blocks|approve|reject &lt;id&gt; [force] [by=name]
 * draft render &lt;id&gt; [view] [corner]
 * export &lt;world&gt; x1 y1 z1 x2 y2 z2               (keeps the region for import)
 * import &lt;world&gt; x y z [noair] [skipunknown] [label words]
 * {json frame}                                   (sent as it is, with an id added)
 * </pre>
 * Any history or draft op also takes {@code key=value} words or a whole {json args} object.
 */
final class Commands {

    /** Past these sizes a printed value is replaced by a note; PNGs are saved instead. */
    private static final int LONG_TEXT = 1000;
    private static final int LONG_ARRAY = 100;

    private final Path store;
    private volatile JsonObject exported;

    Commands(Path store) {
        this.store = store;
    }

    JsonObject frame(String line) {
        if (line.trim().startsWith("{")) return JsonParser.parseString(line).getAsJsonObject();
        String[] head = line.trim().split("\\s+", 2);
        String rest = head.length > 1 ? head[1].trim() : "";
        JsonObject f = new JsonObject();
        switch (head[0]) {
            case "mcp" -> {
                f.addProperty("t", "mcp");
                f.add("body", JsonParser.parseString(rest));
            }
            case "api" -> {
                String[] q = rest.split("\\s+", 2);
                if (q[0].isEmpty()) throw new IllegalArgumentException("api needs a tool name");
                f.addProperty("t", "api");
                f.addProperty("tool", q[0]);
                f.add("args", q.length > 1 ? JsonParser.parseString(q[1]) : new JsonObject());
            }
            case "history", "draft" -> {
                String[] q = rest.split("\\s+", 2);
                f.addProperty("t", head[0]);
                f.addProperty("op", q[0]);
                JsonObject args = args(q[0], q.length > 1 ? q[1].trim() : "");
                if (head[0].equals("history") && q[0].equals("revert")) withArchive(args);
                f.add("args", args);
            }
            case "export" -> {
                String[] w = words(rest, 7, "export <world> x1 y1 z1 x2 y2 z2");
                JsonObject args = new JsonObject();
                args.addProperty("world", w[0]);
                args.add("box", ints(Arrays.copyOfRange(w, 1, 7)));
                f.addProperty("t", "draft");
                f.addProperty("op", "export");
                f.add("args", args);
            }
            case "import" -> {
                String[] w = words(rest, 4, "import <world> x y z [noair] [skipunknown] [label words]");
                JsonObject from = exported;
                if (from == null) throw new IllegalStateException("nothing exported yet: import places the last export");
                JsonArray box = from.getAsJsonArray("box");
                JsonObject args = new JsonObject();
                args.addProperty("world", w[0]);
                args.add("origin", ints(w[1], w[2], w[3]));
                JsonArray size = new JsonArray();
                for (int i = 0; i < 3; i++) size.add(box.get(i + 3).getAsInt() - box.get(i).getAsInt() + 1);
                args.add("size", size);
                args.add("data", from.get("data"));
                boolean air = true;
                boolean skipUnknown = false;
                int i = 4;
                for (; i < w.length; i++) {
                    if (w[i].equals("noair")) air = false;
                    else if (w[i].equals("skipunknown")) skipUnknown = true;
                    else break;
                }
                args.addProperty("air", air);
                args.addProperty("skipUnknown", skipUnknown);
                if (i < w.length) args.addProperty("label", String.join(" ", Arrays.copyOfRange(w, i, w.length)));
                f.addProperty("t", "draft");
                f.addProperty("op", "import");
                f.add("args", args);
            }
            default -> throw new IllegalArgumentException("unknown command '" + head[0]
                    + "'; use mcp, api, history, draft, export or import");
        }
        return f;
    }

    /** Keeps a successful export for the import that promotes it. */
    void replied(JsonObject frame, JsonObject reply) {
        if (frame.has("op") && frame.get("op").getAsString().equals("export")
                && reply.get("status").getAsInt() == 200)
            exported = reply.getAsJsonObject("body");
    }

    /** A copy for printing: PNGs are saved under store/renders, long text and arrays become notes. */
    JsonElement shorten(JsonObject frame) {
        return shorten(frame, frame.has("id") ? frame.get("id").getAsString() : "0", "");
    }

    private JsonElement shorten(JsonElement e, String id, String key) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet())
                o.add(m.getKey(), shorten(m.getValue(), id, m.getKey()));
            return o;
        }
        if (e.isJsonArray()) {
            if (e.getAsJsonArray().size() > LONG_ARRAY) return new JsonPrimitive("<" + e.getAsJsonArray().size() + " values>");
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(v -> a.add(shorten(v, id, key)));
            return a;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return e;
        String s = e.getAsString();
        if (s.startsWith("iVBORw0KGgo")) {
            Path png = store.resolve("renders").resolve(id + "-" + key + ".png");
            try {
                Files.createDirectories(png.getParent());
                Files.write(png, Base64.getDecoder().decode(s));
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            return new JsonPrimitive("<png " + png + ">");
        }
        return s.length() > LONG_TEXT ? new JsonPrimitive("<" + s.length() + " chars>") : e;
    }

    /** Positional words by op, "force", key=value words, or a whole JSON object. */
    private static JsonObject args(String op, String text) {
        if (text.startsWith("{")) return JsonParser.parseString(text).getAsJsonObject();
        String[] names = switch (op) {
            case "list" -> new String[] {"limit", "before"};
            case "render" -> new String[] {"id", "view", "corner"};
            default -> new String[] {"id"};
        };
        JsonObject a = new JsonObject();
        int n = 0;
        for (String word : text.isEmpty() ? new String[0] : text.split("\\s+")) {
            int eq = word.indexOf('=');
            if (word.equals("force")) a.addProperty("force", true);
            else if (eq > 0) a.add(word.substring(0, eq), value(word.substring(eq + 1)));
            else if (n < names.length) a.add(names[n++], value(word));
            else throw new IllegalArgumentException("unexpected '" + word + "' for " + op);
        }
        return a;
    }

    /**
     * An entry this panel holds in its store travels with the revert, so the server can
     * revert it after it has pruned its own copy.
     */
    private void withArchive(JsonObject args) {
        if (!args.has("id") || args.has("diff")) return;
        Path detail = PanelServer.stored(store, args.get("id").getAsString(), "detail.json");
        Path diff = PanelServer.stored(store, args.get("id").getAsString(), "diff.gz");
        if (!Files.isRegularFile(detail) || !Files.isRegularFile(diff)) return;
        try {
            args.add("entry", JsonParser.parseString(Files.readString(detail)));
            args.addProperty("diff", Base64.getEncoder().encodeToString(Files.readAllBytes(diff)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonElement value(String s) {
        return s.matches("-?\\d+|true|false") ? JsonParser.parseString(s) : new JsonPrimitive(s);
    }

    private static JsonArray ints(String... s) {
        JsonArray a = new JsonArray();
        for (String v : s) a.add(Integer.parseInt(v));
        return a;
    }

    private static String[] words(String rest, int min, String usage) {
        String[] w = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (w.length < min) throw new IllegalArgumentException("usage: " + usage);
        return w;
    }
}
