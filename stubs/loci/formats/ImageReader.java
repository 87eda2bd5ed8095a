/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): reads TIFF-based
 * slides with the JDK's javax.imageio TIFF reader. Each image in the file is a series. The global
 * metadata is the first image's TIFF fields by tag name, as text; a series' metadata is the
 * "key = value" pairs after each '|' in its ImageDescription, as Aperio writes them. See README.
 */
package loci.formats;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import loci.formats.in.DynamicMetadataOptions;
import loci.formats.meta.MetadataStore;
import ome.xml.model.enums.DimensionOrder;
import ome.xml.model.enums.PixelType;
import ome.xml.model.primitives.PositiveInteger;

public class ImageReader implements IFormatReader {
    private MetadataStore store;
    /**
     * The options are stored but never read, so in this stub no option changes what setId reads.
     */
    private DynamicMetadataOptions options;
    /**
     * Never read here. Bio-Formats, when this is set, also copies the original metadata into the
     * store as annotations; this stub fills the store only with image and pixel fields.
     */
    private boolean originalMetadataPopulated;
    private Hashtable<String, Object> globalMetadata = new Hashtable<>();
    private final List<Hashtable<String, Object>> seriesMetadata = new ArrayList<>();
    private final List<int[]> sizes = new ArrayList<>();
    private int series;

    @Override
    public void setMetadataStore(MetadataStore store) { this.store = store; }

    @Override
    public MetadataStore getMetadataStore() { return store; }

    @Override
    public void setMetadataOptions(DynamicMetadataOptions options) { this.options = options; }

    @Override
    public void setOriginalMetadataPopulated(boolean populate) { this.originalMetadataPopulated = populate; }

    @Override
    public void setId(String id) throws FormatException, IOException {
        File file = new File(id);
        javax.imageio.ImageReader tiff = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = new FileImageInputStream(file)) {
            tiff.setInput(in);
            int count;
            try {
                count = tiff.getNumImages(true);
            } catch (IIOException ex) {
                throw new FormatException(id + " is not a TIFF file: " + ex.getMessage());
            }
            seriesMetadata.clear();
            sizes.clear();
            series = 0;
            for (int i = 0; i < count; i++) {
                TIFFDirectory dir = TIFFDirectory.createFromMetadata(tiff.getImageMetadata(i));
                Hashtable<String, Object> fields = new Hashtable<>();
                for (TIFFField f : dir.getTIFFFields()) {
                    fields.put(f.getTag().getName(), value(f));
                }
                if (i == 0) {
                    globalMetadata = fields;
                }
                Hashtable<String, Object> pairs = new Hashtable<>();
                String[] parts = String.valueOf(fields.getOrDefault("ImageDescription", "")).split("\\|");
                for (int p = 1; p < parts.length; p++) {
                    int eq = parts[p].indexOf('=');
                    if (eq > 0) {
                        pairs.put(parts[p].substring(0, eq).trim(), parts[p].substring(eq + 1).trim());
                    }
                }
                seriesMetadata.add(pairs);
                int width = tiff.getWidth(i), height = tiff.getHeight(i);
                sizes.add(new int[] {width, height});
                if (store != null) {
                    TIFFField samples = dir.getTIFFField(BaselineTIFFTagSet.TAG_SAMPLES_PER_PIXEL);
                    TIFFField bits = dir.getTIFFField(BaselineTIFFTagSet.TAG_BITS_PER_SAMPLE);
                    store.setImageID("Image:" + i, i);
                    store.setImageName(file.getName(), i);
                    store.setPixelsID("Pixels:" + i, i);
                    store.setPixelsDimensionOrder(DimensionOrder.XYCZT, i);
                    // Only 16-bit samples give UINT16 and every other depth gives UINT8, where
                    // Bio-Formats maps each bit depth and sample format to its own pixel type.
                    store.setPixelsType(bits != null && bits.getAsInt(0) == 16 ? PixelType.UINT16 : PixelType.UINT8, i);
                    store.setPixelsSizeX(new PositiveInteger(width), i);
                    store.setPixelsSizeY(new PositiveInteger(height), i);
                    store.setPixelsSizeZ(new PositiveInteger(1), i);
                    store.setPixelsSizeC(new PositiveInteger(samples == null ? 1 : samples.getAsInt(0)), i);
                    store.setPixelsSizeT(new PositiveInteger(1), i);
                }
            }
        } finally {
            tiff.dispose();
        }
    }

    /** Each value as the TIFF reader writes it, so a rational is "n/d"; several are joined by spaces. */
    private static String value(TIFFField f) {
        String[] values = new String[f.getCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = f.getValueAsString(i);
        }
        return String.join(" ", values);
    }

    @Override
    public int getSeriesCount() { return sizes.size(); }

    /**
     * In this stub an out-of-range index fails only later, in getSizeX, with
     * IndexOutOfBoundsException. Bio-Formats throws IllegalArgumentException from setSeries
     * itself.
     */
    @Override
    public void setSeries(int series) { this.series = series; }

    @Override
    public int getSizeX() { return sizes.get(series)[0]; }

    @Override
    public int getSizeY() { return sizes.get(series)[1]; }

    @Override
    public Hashtable<String, Object> getGlobalMetadata() { return globalMetadata; }

    @Override
    public Hashtable<String, Object> getSeriesMetadata() { return seriesMetadata.get(series); }

    @Override
    public Object getMetadataValue(String field) { return globalMetadata.get(field); }

    /** The file itself is closed at the end of setId; this drops what was read from it. */
    @Override
    public void close() throws IOException {
        globalMetadata = new Hashtable<>();
        seriesMetadata.clear();
        sizes.clear();
        series = 0;
    }
}
