/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): the reader calls
 * that Test makes. See README.
 */
package loci.formats;

import java.io.IOException;
import java.util.Hashtable;

import loci.formats.in.DynamicMetadataOptions;
import loci.formats.meta.MetadataStore;

public interface IFormatReader {
    void setMetadataStore(MetadataStore store);

    MetadataStore getMetadataStore();

    void setMetadataOptions(DynamicMetadataOptions options);

    void setOriginalMetadataPopulated(boolean populate);

    void setId(String id) throws FormatException, IOException;

    int getSeriesCount();

    void setSeries(int series);

    int getSizeX();

    int getSizeY();

    Hashtable<String, Object> getGlobalMetadata();

    Hashtable<String, Object> getSeriesMetadata();

    Object getMetadataValue(String field);

    void close() throws IOException;
}
