/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): the store a reader
 * fills, which is ome-xml's own. See README.
 */
package loci.formats.meta;

public interface MetadataStore extends ome.xml.meta.MetadataStore {
}
