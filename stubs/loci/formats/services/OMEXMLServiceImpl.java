/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): the class that
 * ome-common's services.properties names for OMEXMLService. The XML itself is ome-xml's. See README.
 */
package loci.formats.services;

import loci.common.services.AbstractService;
import loci.common.services.ServiceException;
import loci.formats.meta.MetadataStore;
import ome.xml.meta.MetadataRetrieve;
import ome.xml.meta.OMEXMLMetadata;

public class OMEXMLServiceImpl extends AbstractService implements OMEXMLService {
    @Override
    public String getOMEXML(MetadataRetrieve src) throws ServiceException {
        if (!(src instanceof OMEXMLMetadata)) {
            throw new ServiceException("not OME-XML metadata: " + src);
        }
        return ((OMEXMLMetadata) src).dumpXML();
    }

    @Override
    public MetadataRetrieve asRetrieve(MetadataStore meta) {
        return meta instanceof MetadataRetrieve ? (MetadataRetrieve) meta : null;
    }
}
