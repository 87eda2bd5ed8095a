/*
 * Runs the slide-reading code on the small slide.svs shipped with the tests. Test.main is expected
 * to print each series' size and the slide's MPP. Tools is expected to turn the slide into
 * entity-shaped JSON with its width and height, and AddTitle to add only a title to that JSON.
 */
package edu.teldemex.bmi.quiputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.json.JsonObject;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

import loci.common.DebugTools;

/**
 * slide.svs is a two-image TIFF, 64x48 and 32x24, with an Aperio description ("MPP = 0.499") and
 * resolution tags.
 */
public class SlideTest {
    /**
     * Maven copies test resources into target/test-classes, so the path holds only after the build
     * has done so.
     */
    private final String slide = new File("target/test-classes/slide.svs").getAbsolutePath();

    @After
    public void quiet() {
        // Puts Bio-Formats logging back to WARN after each test, whatever level the code under
        // test set.
        DebugTools.setRootLevel("WARN");
    }

    @Test
    public void testMainPrintsSizesMetadataAndMpp() throws Exception {
        Path svs = Paths.get("/svs/TCGA-BH-A0BG-01Z-00-DX1.svs");
        // Test.main reads this fixed absolute path. The test is skipped rather than overwriting,
        // and later deleting, a slide that is already there.
        Assume.assumeFalse("a slide is already at " + svs, Files.exists(svs));
        // The parent folder is removed afterwards only if this test created it.
        boolean made = !Files.isDirectory(svs.getParent());
        Files.createDirectories(svs.getParent());
        Files.copy(Paths.get(slide), svs);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            edu.teldemex.bmi.quiputils.Test.main(new String[0]);
        } finally {
            System.setOut(out);
            Files.delete(svs);
            if (made) {
                Files.delete(svs.getParent());
            }
        }
        String text = printed.toString();
        assertTrue(text, text.contains("SizeX=\"64\"") && text.contains("SizeY=\"48\""));
        // Both series are expected in the output, the full 64x48 image and the 32x24 one.
        assertTrue(text, text.contains("SizeX=\"32\"") && text.contains("SizeY=\"24\""));
        assertTrue(text, text.contains("MPP --> 0.499"));
        assertTrue(text, text.contains("WOW : 0.499"));
        assertTrue(text, text.contains("RU : true"));
    }

    @Test
    public void testGetMetaAndAddTitle() {
        Tools tools = new Tools();
        JsonObject meta = tools.GetMeta(slide);
        // The width and height come from the first image, 64x48, not the smaller 32x24 one.
        assertEquals(64, meta.getJsonArray("imagedvolumewidth").getJsonObject(0).getInt("value"));
        assertEquals(48, meta.getJsonArray("imagedvolumeheight").getJsonObject(0).getInt("value"));

        JsonObject titled = tools.AddTitle(tools.GetMetaBuilder(slide), "TCGA-BH-A0BG").build();
        assertEquals("TCGA-BH-A0BG", titled.getJsonArray("title").getJsonObject(0).getString("value"));
        assertEquals(meta.get("imagedvolumewidth"), titled.get("imagedvolumewidth"));
        // GetMetaString is expected to hold no title, since only AddTitle adds one.
        assertFalse(tools.GetMetaString(slide).contains("title"));
    }
}
