/*
 * Reads slide dimensions with the Bio-Formats SVS reader and shapes them as JSON field values of
 * the form [{"value": ...}], the same shape AddTitle uses for a title. GetMeta and GetMetaString
 * build on GetMetaBuilder, so each of them reopens and closes the file.
 */
package edu.teldemex.bmi.quiputils;

import java.io.IOException;
import java.math.BigDecimal;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import loci.common.DebugTools;
import loci.formats.FormatException;
import loci.formats.in.DynamicMetadataOptions;
import loci.formats.in.MetadataLevel;
import loci.formats.in.SVSReader;

public class Tools {
    /**
     * Reads the slide with the SVS reader and returns imagedvolumewidth and imagedvolumeheight,
     * each as [{"value": n}]. If setId fails, the error is only printed and the sizes are still
     * read from the reader. The reader is closed before returning.
     */
    public JsonObjectBuilder GetMetaBuilder(String fpath) {

        JsonObjectBuilder json = null;
        DynamicMetadataOptions options = new DynamicMetadataOptions();
        options.setValidate(false);
        options.setMetadataLevel(MetadataLevel.NO_OVERLAYS);
        // Sets the Bio-Formats root log level to ALL, so every reader message is logged during
        // setId.
        DebugTools.setRootLevel("ALL");

        SVSReader reader = new SVSReader();
        reader.setMetadataOptions(options);
        reader.setOriginalMetadataPopulated(false);
        System.out.println("j");
        System.out.println("k");
        try {
            reader.setId(fpath);
            System.out.println("l");
        } catch (FormatException | IOException ex) {
            System.out.println(ex.toString());
        }

        try {
            // A 40000 by 30000 slide gives
            // {"imagedvolumewidth":[{"value":40000}],"imagedvolumeheight":[{"value":30000}]}.
            json = Json.createObjectBuilder()
                .add("imagedvolumewidth", Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", BigDecimal.valueOf(reader.getSizeX()))))
                .add("imagedvolumeheight", Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", BigDecimal.valueOf(reader.getSizeY()))));
        } finally {
            // Runs in finally so the file is released even if reading the sizes throws; a close
            // error is only printed.
            try { reader.close(); } catch (IOException ex) { System.out.println(ex.toString()); }
        }

        return json;
    }

    public JsonObject GetMeta(String fpath) { return GetMetaBuilder(fpath).build(); }

    public String GetMetaString(String fpath) { return GetMeta(fpath).toString(); }

    /**
     * Adds a title in the same [{"value": title}] shape and returns the builder it was given, so
     * it can be chained, as in AddTitle(GetMetaBuilder(p), "x").build().
     */
    public JsonObjectBuilder AddTitle(JsonObjectBuilder json, String title) { return json.add("title", Json.createArrayBuilder().add(Json.createObjectBuilder().add("value", title))); }
}
