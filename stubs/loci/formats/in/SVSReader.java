/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): reads an Aperio SVS
 * slide, a TIFF whose ImageDescription starts with "Aperio". See README.
 */
package loci.formats.in;

import java.io.IOException;

import loci.formats.FormatException;
import loci.formats.ImageReader;

public class SVSReader extends ImageReader {
    @Override
    public void setId(String id) throws FormatException, IOException {
        super.setId(id);
        if (!String.valueOf(getMetadataValue("ImageDescription")).startsWith("Aperio")) {
            throw new FormatException(id + " is not an Aperio SVS slide");
        }
    }
}
