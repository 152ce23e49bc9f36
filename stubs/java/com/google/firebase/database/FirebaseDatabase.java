// Stands in for the Firebase Realtime Database SDK: one JSON tree kept in a file in the app's
// files dir, seeded on first use from stubs/data/firebase.json.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torbetia.alexandrov.library.LibraryApplication;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class FirebaseDatabase {
    private static final String FILE_NAME = "firebase_database.json";
    private static final String SEED_FILE = "stubs/data/firebase.json";

    private static final FirebaseDatabase s_instance = new FirebaseDatabase();

    static final Gson GSON = new Gson();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return s_instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /**
     * Any path is accepted here; Firebase throws DatabaseException for paths containing '.', '#',
     * '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    /**
     * The node at the path, or null when there is none.
     */
    static synchronized JsonElement read(String path) {
        JsonElement node = load();
        for (String key : split(path)) {
            if (node == null || !node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node;
    }

    /**
     * Writes each path's value; a null value deletes the node, and emptied parents go with it.
     */
    static synchronized void write(Map<String, Object> values) {
        JsonElement root = load();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            JsonElement value = entry.getValue() == null ? null : GSON.toJsonTree(entry.getValue());
            root = put(root, split(entry.getKey()), 0, value);
        }
        save(root == null ? new JsonObject() : root);
    }

    private static JsonElement put(JsonElement node, String[] keys, int index, JsonElement value) {
        if (index == keys.length) {
            return value == null || value.isJsonNull() ? null : value;
        }
        JsonObject object = node != null && node.isJsonObject() ? node.getAsJsonObject() : new JsonObject();
        JsonElement child = put(object.get(keys[index]), keys, index + 1, value);
        if (child == null) {
            object.remove(keys[index]);
        } else {
            object.add(keys[index], child);
        }
        return object.size() == 0 ? null : object;
    }

    static String[] split(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }

    private static File getFile() {
        return new File(LibraryApplication.getInstance().getFilesDir(), FILE_NAME);
    }

    private static JsonElement load() {
        File file = getFile();
        try {
            if (!file.exists()) {
                File seed = new File(SEED_FILE);
                String json = seed.exists() ? new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8) : "{}";
                save(JsonParser.parseString(json));
            }
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void save(JsonElement root) {
        try {
            Files.write(getFile().toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
