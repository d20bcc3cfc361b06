package kd.macc.eca.example;

import java.io.Reader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;

/**
 * Loads a data file into the stand-in store. The file is a JSON object: entity name to an array of
 * rows. In a row, a nested object is a referenced row, an array is an entry collection, a whole
 * number is a long, a decimal is a BigDecimal, and text in the form "2026-12-01" or
 * "2026-12-01 08:30:00" is a date. The key "requestcontext" holds the current user and org:
 * {"userid": 1, "orgid": 100}.
 */
public class DataFile {

    public static void load(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entity : root.entrySet()) {
            if ("requestcontext".equals(entity.getKey())) {
                JsonObject context = entity.getValue().getAsJsonObject();
                RequestContext.get().setCurrUserId(context.get("userid").getAsLong());
                RequestContext.get().setOrgId(context.get("orgid").getAsLong());
                continue;
            }
            for (JsonElement row : entity.getValue().getAsJsonArray()) {
                DataStore.rows(entity.getKey()).add(toRow(entity.getKey(), row.getAsJsonObject()));
            }
        }
    }

    private static DynamicObject toRow(String entityName, JsonObject json) {
        DynamicObject row = new DynamicObject(entityName);
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            row.set(field.getKey(), toValue(field.getKey(), field.getValue()));
        }
        return row;
    }

    private static Object toValue(String name, JsonElement value) {
        if (value.isJsonObject()) {
            return toRow(name, value.getAsJsonObject());
        }
        if (value.isJsonArray()) {
            DynamicObjectCollection entries = new DynamicObjectCollection();
            value.getAsJsonArray().forEach(entry -> entries.add(toRow(name, entry.getAsJsonObject())));
            return entries;
        }
        if (value.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        String text = primitive.getAsString();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        try {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text);
            }
            if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date in field " + name + ": " + text, e);
        }
        return text;
    }
}
