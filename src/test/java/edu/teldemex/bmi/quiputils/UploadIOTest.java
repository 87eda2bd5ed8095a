/*
 * Checks UploadIO's argument parsing. Each "-name value" pair is expected to be kept under its
 * name, and a lone flag such as "-verbose" to be skipped. A repeated name is expected to keep its
 * last value.
 */
package edu.teldemex.bmi.quiputils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UploadIOTest {
    @Test
    public void testParseArgsSkipsUnknownOptions() {
        UploadIO io = new UploadIO();
        io.ParseArgs(new String[] {"-host", "http://pathdb.example", "-verbose", "-images", "12", "-src", "/svs", "-src", "/data"});
        assertEquals("http://pathdb.example", io.GetParam("host"));
        assertEquals(12L, io.GetParamLong("images"));
        assertEquals("/data", io.GetParam("src"));
    }

    /**
     * GetParamLong is expected to parse the stored text as a number and to let
     * NumberFormatException through for text such as "upload".
     */
    @Test(expected = NumberFormatException.class)
    public void testGetParamLongRefusesText() {
        UploadIO io = new UploadIO();
        io.ParseArgs(new String[] {"-op", "upload"});
        io.GetParamLong("op");
    }
}
