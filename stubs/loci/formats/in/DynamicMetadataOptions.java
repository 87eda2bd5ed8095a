/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): the options handed
 * to a reader. The stand-in validates nothing and reads the same at each level. See README.
 */
package loci.formats.in;

public class DynamicMetadataOptions {
    private boolean validate;
    private MetadataLevel level;

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public void setMetadataLevel(MetadataLevel level) {
        this.level = level;
    }
}
