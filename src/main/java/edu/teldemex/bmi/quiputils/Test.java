/*
 * Opens one fixed SVS slide with Bio-Formats, picks the series with the largest pixel area, and
 * prints its global and series metadata, XResolution and ResolutionUnit, the OME-XML of the
 * metadata store, each series metadata entry, and the MPP entry parsed as a double. The metadata
 * store and the options are attached before setId, because setId parses the file and fills them.
 */
package edu.teldemex.bmi.quiputils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import loci.common.DebugTools;
import loci.common.services.DependencyException;
import loci.common.services.ServiceException;
import loci.common.services.ServiceFactory;
import loci.formats.FormatException;
import loci.formats.IFormatReader;
import loci.formats.ImageReader;
import loci.formats.MetadataTools;
import loci.formats.in.DynamicMetadataOptions;
import loci.formats.in.MetadataLevel;
import loci.formats.meta.MetadataStore;
import loci.formats.services.OMEXMLService;

public class Test {
    public static void main(String args[]) throws FormatException, IOException, DependencyException, ServiceException {
        DebugTools.setRootLevel("WARN");

        String svsPath = "/svs/TCGA-BH-A0BG-01Z-00-DX1.svs";

        DynamicMetadataOptions options = new DynamicMetadataOptions();
        // Validation is off and overlays are skipped, so less metadata is parsed.
        options.setValidate(false);
        options.setMetadataLevel(MetadataLevel.NO_OVERLAYS);

        IFormatReader reader = new ImageReader();

        MetadataStore meta = MetadataTools.createOMEXMLMetadata();
        reader.setMetadataStore(meta);
        reader.setMetadataOptions(options);
        // Skips filling the original-metadata annotations into the OME store; the global and
        // series tables printed below are still read.
        reader.setOriginalMetadataPopulated(false);

        reader.setId(svsPath);

        ServiceFactory factory = new ServiceFactory();
        OMEXMLService service = factory.getInstance(OMEXMLService.class);
        long maxarea = Long.MIN_VALUE;
        int maxi = -1;
        // Visits every series and keeps the first one with the largest width times height.
        for(int j = 0; j<reader.getSeriesCount(); j++) {
            reader.setSeries(j);
            // The cast comes before the multiply so large sizes do not overflow int: 100000 by
            // 100000 is 10^10, beyond the int maximum.
            long area = (long) reader.getSizeX() * reader.getSizeY();
            if(area > maxarea) { maxarea = area; maxi = j; }
        }

        // Later calls report on this largest series.
        reader.setSeries(maxi);

        reader.getSizeY();
        reader.getSizeX();
        System.out.println(reader.getGlobalMetadata());
        System.out.println("===========================");
        System.out.println(reader.getSeriesMetadata());
        System.out.println("===========================");
        System.out.println(reader.getMetadataValue("XResolution"));
        System.out.println(reader.getMetadataValue("ResolutionUnit"));

        // Converts the populated store into an OME-XML string through the OMEXML service.
        String xml = service.getOMEXML(service.asRetrieve(reader.getMetadataStore()));
        System.out.println(xml);


        Hashtable metadata = reader.getSeriesMetadata();
        System.out.println(metadata.keySet().toString());
        // Walks the series metadata keys through an iterator over the Hashtable's key enumeration.
        Iterator<String> i = metadata.keys().asIterator();
        while(i.hasNext()) {
            String key = i.next();
            System.out.println(key + " --> " + metadata.get(key));
        }
        System.out.println("MPP : " + metadata.get("MPP").getClass().getName());
        // The cast assumes the MPP value is a String, as the class name printed just above shows.
        String mpp = (String)metadata.get("MPP");
        System.out.println("WOW : " + Double.parseDouble(mpp));

        String ru = (String)reader.getMetadataValue("ResolutionUnit");
        System.out.println("RU : " + (ru != null));
        reader.close();
    }
}
