/*
 * Checks ColorHelper's numbered palette. Indexes 1 and 12 give fixed colors, indexes outside 1 to
 * 12 fall back to blue, and 100 no-argument getColor calls are expected never to give blue.
 * showAvailableColors is expected to print one "N: color" line for each available color.
 */
package edu.teldemex.bmi.quiputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ColorHelperTest {
    @Test
    public void testPaletteAndBlueDefault() {
        ColorHelper colors = new ColorHelper();
        assertEquals(new Color(166, 206, 227), colors.getColor(1));
        assertEquals(new Color(177, 89, 40), colors.getColor(12));
        assertEquals(Color.BLUE, colors.getColor(0));
        assertEquals(Color.BLUE, colors.getColor(13));
        for (int i = 0; i < 100; i++) {
            assertNotEquals(Color.BLUE, colors.getColor());
        }

        // System.out is swapped for a buffer so the printed palette can be split into lines, and
        // the finally puts the console stream back even if showAvailableColors throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            colors.showAvailableColors();
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\\R");
        assertEquals(colors.getNumAvailColors(), lines.length);
        // lines[11] is the twelfth line, so the list is expected to start at color 1, not 0.
        assertEquals("12: " + colors.getColor(12), lines[11]);
    }
}
