/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): how much metadata a
 * reader reads. A TIFF has no overlays, so the stand-in reads the same at each level. See README.
 */
package loci.formats.in;

public enum MetadataLevel {
    NO_OVERLAYS
}
