// Stand-in for the monitoring company's server: its data, seeded from stubs/backend/seed.json.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory collections of records (JSON objects with a numeric "Id"), one per top-level key of
 * the seed file, and the files held by name: those of the folder "files" beside the seed file, then
 * each upload's. Readers get copies; all access is synchronized.
 */
public class Store {

    public static final String ID = "Id";
    private final Map<String, List<JsonObject>> collections = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public Store(Path seed) throws IOException {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement row : entry.getValue().getAsJsonArray()) {
                rows.add(row.getAsJsonObject());
            }
            collections.put(entry.getKey(), rows);
        }
        Path folder = seed.resolveSibling("files");
        if (Files.isDirectory(folder)) {
            try (DirectoryStream<Path> seeded = Files.newDirectoryStream(folder)) {
                for (Path file : seeded) {
                    files.put(file.getFileName().toString(), Files.readAllBytes(file));
                }
            }
        }
    }

    /** Holds these bytes under the name (an upload of the same name replaces the earlier one). */
    public synchronized void putFile(String name, byte[] data) {
        files.put(name, data.clone());
    }

    /** The bytes held under the name, or null. */
    public synchronized byte[] file(String name) {
        byte[] data = name == null ? null : files.get(name);
        return data == null ? null : data.clone();
    }

    private List<JsonObject> rows(String collection) {
        return collections.computeIfAbsent(collection, key -> new ArrayList<>());
    }

    /** The value of a property as text (name matched exactly, else ignoring case), or null. */
    public static String value(JsonObject record, String property) {
        JsonElement element = record.get(property);
        if (element == null) {
            for (Map.Entry<String, JsonElement> entry : record.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(property)) {
                    element = entry.getValue();
                }
            }
        }
        return element == null || element.isJsonNull() ? null : element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    public synchronized List<JsonObject> all(String collection) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject row : rows(collection)) {
            copy.add(row.deepCopy());
        }
        return copy;
    }

    /** Records whose property equals the value (compared as text). */
    public synchronized List<JsonObject> where(String collection, String property, Object value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject row : all(collection)) {
            if (String.valueOf(value).equals(value(row, property))) {
                found.add(row);
            }
        }
        return found;
    }

    public synchronized JsonObject get(String collection, Object id) {
        List<JsonObject> found = where(collection, ID, id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds a record with the next free Id (unless it has one) and returns it. */
    public synchronized JsonObject insert(String collection, JsonObject record) {
        JsonObject copy = record.deepCopy();
        if (value(copy, ID) == null) {
            long max = 0;
            for (JsonObject row : rows(collection)) {
                String id = value(row, ID);
                if (id != null && id.matches("\\d+")) {
                    max = Math.max(max, Long.parseLong(id));
                }
            }
            copy.addProperty(ID, max + 1);
        }
        rows(collection).add(copy);
        return copy.deepCopy();
    }

    /** Sets the given properties on the record with this Id; returns the updated record, or null. */
    public synchronized JsonObject update(String collection, Object id, JsonObject changes) {
        for (JsonObject row : rows(collection)) {
            if (String.valueOf(id).equals(value(row, ID))) {
                for (Map.Entry<String, JsonElement> entry : changes.entrySet()) {
                    if (!entry.getKey().equals(ID)) {
                        row.add(entry.getKey(), entry.getValue().deepCopy());
                    }
                }
                return row.deepCopy();
            }
        }
        return null;
    }

    public synchronized boolean delete(String collection, Object id) {
        return rows(collection).removeIf(row -> String.valueOf(id).equals(value(row, ID)));
    }

    /**
     * {"total":N,"rows":[...]} of the records that pass the filter ([{"property","value"}], all must
     * match), in the sort order ([{"property","direction":"ASC|DESC"}]), cut to the page: (page-1)*limit
     * (the app sends start=0 with every page), else start, and limit.
     */
    public static JsonObject page(List<JsonObject> records, String filter, String sort, Integer page, Integer start, Integer limit) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject row : records) {
            if (matches(row, filter)) {
                rows.add(row);
            }
        }
        if (sort != null && !sort.isEmpty()) {
            Comparator<JsonObject> order = null;
            for (JsonElement element : JsonParser.parseString(sort).getAsJsonArray()) {
                JsonObject rule = element.getAsJsonObject();
                String property = rule.get("property").getAsString();
                Comparator<JsonObject> next = (a, b) -> compare(value(a, property), value(b, property));
                if (rule.has("direction") && "DESC".equalsIgnoreCase(rule.get("direction").getAsString())) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            if (order != null) {
                rows.sort(order);
            }
        }
        int from = page != null && limit != null ? (page - 1) * limit : start != null ? start : 0;
        int to = limit == null ? rows.size() : Math.min(rows.size(), from + limit);
        JsonArray slice = new JsonArray();
        for (int i = Math.max(0, from); i < to; i++) {
            slice.add(rows.get(i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", rows.size());
        result.add("rows", slice);
        return result;
    }

    private static boolean matches(JsonObject row, String filter) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        for (JsonElement element : JsonParser.parseString(filter).getAsJsonArray()) {
            JsonObject rule = element.getAsJsonObject();
            JsonElement wanted = rule.get("value");
            String text = wanted == null || wanted.isJsonNull() ? null : wanted.isJsonPrimitive() ? wanted.getAsString() : wanted.toString();
            String actual = value(row, rule.get("property").getAsString());
            if (text == null ? actual != null : !text.equals(actual)) {
                return false;
            }
        }
        return true;
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException notNumbers) {
            return a.compareToIgnoreCase(b);
        }
    }
}
