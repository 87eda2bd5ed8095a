/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): the OME-XML service
 * that ome-common's ServiceFactory hands out. See README.
 */
package loci.formats.services;

import loci.common.services.Service;
import loci.common.services.ServiceException;
import loci.formats.meta.MetadataStore;
import ome.xml.meta.MetadataRetrieve;

public interface OMEXMLService extends Service {
    String getOMEXML(MetadataRetrieve src) throws ServiceException;

    MetadataRetrieve asRetrieve(MetadataStore meta);
}
