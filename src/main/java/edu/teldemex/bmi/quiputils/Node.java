package edu.teldemex.bmi.quiputils;

import java.io.StringReader;
import java.util.LinkedHashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * A Drupal entity kept as its JSON fields, each in the {"field":[{"value":...}]} shape. Links and
 * files are [{"target_id":...}] instead.
 */
public class Node {

    private final Enums.NodeType nodetype;
    private final LinkedHashMap<String, JsonValue> fields = new LinkedHashMap<>();

    public Node(Enums.NodeType nodetype) {
        this.nodetype = nodetype;
    }

    /**
     * `type` is the entity's bundle, such as "page", and is kept as a link.
     */
    public Node(Enums.NodeType nodetype, String type) {
        this(nodetype);
        SetLinkField("type", type);
    }

    public Enums.NodeType GetNodetype() { return nodetype; }

    public void Set(String field, String value) {
        fields.put(field, Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", value)).build());
    }

    /**
     * Replaces every field with those of the entity in `json`, as the server sends it back.
     */
    public void Set(String json) {
        JsonObject object;
        try (JsonReader jsonReader = javax.json.Json.createReader(new StringReader(json))) {
            object = jsonReader.readObject();
        }
        fields.clear();
        fields.putAll(object);
    }

    public void SetFileField(String field, long fid) {
        fields.put(field, Json.createArrayBuilder().add(Json.createObjectBuilder().add("target_id", fid)).build());
    }

    public void SetLinkField(String field, String target) {
        fields.put(field, Json.createArrayBuilder().add(Json.createObjectBuilder().add("target_id", target)).build());
    }

    /**
     * The first value of the field, so {"uid":[{"value":7}]} gives 7.
     */
    public int GetInt(String field) {
        return fields.get(field).asJsonArray().getJsonObject(0).getJsonNumber("value").intValueExact();
    }

    public String toJson() {
        JsonObjectBuilder json = Json.createObjectBuilder();
        fields.forEach(json::add);
        return json.build().toString();
    }
}
