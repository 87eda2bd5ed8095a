/*
 * Stand-in for Bio-Formats (not served by any registry these machines reach): the error a reader
 * gives for a file it cannot read. See README.
 */
package loci.formats;

public class FormatException extends Exception {
    public FormatException(String message) {
        super(message);
    }
}
