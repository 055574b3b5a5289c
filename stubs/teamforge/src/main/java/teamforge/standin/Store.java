package teamforge.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in's data: the JSON document read from the data file, changed in memory by the calls.
 * The file is read again when its modification time or size changes (checked on every request);
 * login sessions survive a reload unless the file names its own.
 */
class Store {

    static final Gson GSON = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

    private final Path file;
    private long loadedTime = -1;
    private long loadedSize = -1;
    private JsonObject data = new JsonObject();

    Store(Path file) throws IOException {
        this.file = file;
        reloadIfChanged();
    }

    synchronized JsonObject data() {
        return data;
    }

    synchronized void reloadIfChanged() throws IOException {
        long time = Files.getLastModifiedTime(file).toMillis();
        long size = Files.size(file);
        if (time == loadedTime && size == loadedSize) {
            return;
        }
        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        JsonObject fresh = new JsonParser().parse(text).getAsJsonObject();
        // The new file replaces the whole tree, so every change the calls made in memory, other
        // than the sessions, is lost on reload.
        if (!fresh.has("sessions") && data.has("sessions")) {
            fresh.add("sessions", data.get("sessions"));
        }
        data = fresh;
        loadedTime = time;
        loadedSize = size;
    }

    /** The named top-level array, created when absent. */
    JsonArray list(String name) {
        return array(data, name);
    }

    /** The named top-level object, created when absent. */
    JsonObject object(String name) {
        return object(data, name);
    }

    JsonObject find(String listName, String id) {
        return find(list(listName), "id", id);
    }

    /** The element of listName with the given id, or the NoSuchObjectFault the SOAP service gives. */
    JsonObject get(String listName, String kind, String id) {
        JsonObject o = find(listName, id);
        if (o == null) {
            throw Fault.noSuchObject(kind, id);
        }
        return o;
    }

    JsonObject user(String username) {
        JsonObject u = find(list("users"), "username", username);
        if (u == null) {
            throw Fault.noSuchObject("user", username);
        }
        return u;
    }

    /** A new id "<prefix><n>" not yet used in listName. */
    String newId(String listName, String prefix) {
        for (int n = 1001; ; n++) {
            if (find(listName, prefix + n) == null) {
                return prefix + n;
            }
        }
    }

    static JsonArray array(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray()) {
            o.add(name, new JsonArray());
        }
        return o.getAsJsonArray(name);
    }

    static JsonObject object(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonObject()) {
            o.add(name, new JsonObject());
        }
        return o.getAsJsonObject(name);
    }

    static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (value != null && value.equals(str(o, key))) {
                return o;
            }
        }
        return null;
    }

    static List<JsonObject> where(JsonArray list, String key, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            if (value == null ? str(o, key) == null : value.equals(str(o, key))) {
                found.add(o);
            }
        }
        return found;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static boolean contains(JsonObject o, String listKey, String value) {
        JsonElement e = o.get(listKey);
        if (e == null || !e.isJsonArray()) {
            return false;
        }
        for (JsonElement v : e.getAsJsonArray()) {
            if (v.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }
}
