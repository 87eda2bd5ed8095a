/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): hands out the real
 * ome-xml metadata. See README.
 */
package loci.formats;

import loci.formats.meta.MetadataStore;
import ome.xml.meta.OMEXMLMetadataImpl;

public final class MetadataTools {
    /** ome-xml's own OME-XML metadata, taken as this package's store. */
    static class OMEXMLMetadata extends OMEXMLMetadataImpl implements MetadataStore {
    }

    private MetadataTools() {
    }

    public static MetadataStore createOMEXMLMetadata() {
        return new OMEXMLMetadata();
    }
}
