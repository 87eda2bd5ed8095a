/*
 * Drives quiputils' Server against an in-memory PathDBServer and checks the result by reading that
 * server's public maps directly, not through Server. The server and one signed-in Server are
 * created once in start() and shared by every test. Entities that one test posts therefore stay
 * visible to the others. testSimpleTestPostsPage searches all nodes with anyMatch for that reason.
 */
package edu.teldemex.bmi.quiputils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.json.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import loci.common.DebugTools;
import pathdb.PathDBServer;

/**
 * Runs against the PathDB stand-in on port 80; surefire's jdk.net.hosts.file points
 * pathdb.example and quip-server.example at it.
 */
public class ServerTest {
    /**
     * The URL names no port, so requests go to port 80, which is where start() binds the in-memory
     * server.
     */
    private static final String HOST = "http://pathdb.example";
    private static PathDBServer pathdb;
    private static Server srv;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        DebugTools.setRootLevel("WARN");
        // The server must be listening before signIn, because StartServer is expected to log in at
        // once.
        pathdb = new PathDBServer(80, "admin", "PASSWORD_PLACEHOLDER");
        srv = signIn("PASSWORD_PLACEHOLDER");
    }

    @AfterClass
    public static void stop() {
        // The shared connection is closed before the listener stops, so its closing requests still
        // find the server running.
        srv.CloseConnection();
        pathdb.stop();
    }

    /**
     * Credentials are set before StartServer, the order every test here uses.
     */
    private static Server signIn(String password) {
        Server server = new Server(HOST);
        server.SetCred("admin", password);
        server.StartServer();
        return server;
    }

    /**
     * Reads the first object of the field's array and strips the quotes from its JSON text, so
     * {"nid":[{"value":5}]} gives "5" and {"title":[{"value":"first"}]} gives "first".
     */
    private static String value(JsonObject entity, String field, String key) {
        return entity.getJsonArray(field).getJsonObject(0).get(key).toString().replace("\"", "");
    }

    @Test
    public void testMainAndValidateCollectionName() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With no arguments, main is expected to print only "false".
            Server.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("false", printed.toString().trim());
        // Letters, digits, underscores and colons are expected to pass; a hyphen or an empty name
        // is expected to fail.
        assertTrue(srv.validatecollectionname("TCGA_BRCA:2"));
        assertFalse(srv.validatecollectionname("a-b"));
        assertFalse(srv.validatecollectionname(""));
    }

    @Test
    public void testStartAndClose() {
        Server server = signIn("PASSWORD_PLACEHOLDER");
        assertFalse(server.isShutdown());
        server.CloseConnection();
        assertTrue(server.isShutdown());
    }

    @Test
    public void testEntityCalls() {
        Node page = new Node(Enums.NodeType.NODE, "page");
        page.Set("title", "first");
        srv.post(page);
        // post is expected to fill the Node with the server's reply, so the nid that the server
        // added can be read back with GetInt.
        int nid = page.GetInt("nid");
        assertEquals("first", value(pathdb.nodes.get((long) nid), "title", "value"));
        // The constructor stored "type" as a link, so it is read under target_id, not value.
        assertEquals("page", value(pathdb.nodes.get((long) nid), "type", "target_id"));

        Node user = new Node(Enums.NodeType.USER);
        user.Set("name", "reader");
        // A USER node is expected to go to /entity/user, which stores it in users and gives it a
        // uid instead of a nid.
        srv.post(user);
        assertEquals("reader", value(pathdb.users.get((long) user.GetInt("uid")), "name", "value"));

        Node other = new Node(Enums.NodeType.NODE, "page");
        other.Set("title", "second");
        long id = srv.postid(other);
        assertEquals("second", value(pathdb.nodes.get(id), "title", "value"));
        // The raw overload sends the body as given and is expected to return the reply text, which
        // echoes the posted title.
        String posted = srv.post("/entity/node", "{\"title\":[{\"value\":\"third\"}]}");
        assertTrue(posted, posted.contains("\"third\""));

        assertTrue(srv.get(id).contains("\"second\""));
        Node patch = new Node(Enums.NodeType.NODE);
        patch.Set("title", "patched");
        // The patch carries only a title, yet "type" is still "page" afterwards, because the
        // server merges the sent fields into the stored node.
        srv.patch(id, patch);
        assertEquals("patched", value(pathdb.nodes.get(id), "title", "value"));
        assertEquals("page", value(pathdb.nodes.get(id), "type", "target_id"));

        assertTrue(srv.DeleteNode(id));
        // The second delete of the same id gets a 404 from the server and is expected to return
        // false.
        assertFalse(srv.DeleteNode(id));
        // delete(Node) is expected to find the id in the node's own uid or nid field.
        assertTrue(srv.delete(user));
        assertTrue(pathdb.users.isEmpty());
        assertTrue(srv.delete(page));
        assertNull(pathdb.nodes.get((long) nid));
    }

    @Test
    public void testUploads() throws Exception {
        File map = tmp.newFile("map.json");
        Files.write(map.toPath(), "{\"points\":[1,2]}".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(Files.readAllBytes(map.toPath()), pathdb.files.get(srv.postfile(map)));
        assertArrayEquals(Files.readAllBytes(map.toPath()), pathdb.files.get(srv.postHeatmapfile(map)));
        File png = tmp.newFile("map.png");
        // These bytes include 0xff, which never occurs in UTF-8, so the comparison fails if an
        // upload passes the file through text.
        Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff, (byte) 0xc3});
        assertArrayEquals(Files.readAllBytes(png.toPath()), pathdb.files.get(srv.postfile(png)));
        assertArrayEquals("x,y\n1,2".getBytes(StandardCharsets.UTF_8), pathdb.files.get(srv.postStringAsFile("x,y\n1,2", "points.csv")));
        // A missing file is expected to give an empty string, not an exception.
        assertEquals("", srv.readAllBytes(new File(tmp.getRoot(), "missing.json")));
    }

    @Test
    public void testCollectionsAndLookup() {
        // A hyphen is refused here as in validatecollectionname, and CreateCollection is expected
        // to give -1.
        assertEquals(-1, srv.CreateCollection("TCGA-LUAD"));
        long cid = srv.CreateCollection("TCGA_LUAD");
        assertEquals(cid, srv.GetCollectionID(srv, "TCGA_LUAD"));
        // With the term gone, the server's /collections list no longer holds it, so the next
        // lookup is expected to answer from what Server kept when it created the collection.
        pathdb.terms.remove(cid);
        assertEquals(cid, srv.GetCollectionID(srv, "TCGA_LUAD"));
        assertEquals(-1, srv.GetCollectionID(srv, "TCGA_LUAD_2"));

        Node slide = new Node(Enums.NodeType.NODE, "wsi");
        // No term 77 exists, so the server's idlookup matches this node only on its imageid and
        // subjectid values.
        slide.SetFileField("field_collection", 77);
        slide.Set("imageid", "TCGA-05-4244-01Z");
        slide.Set("subjectid", "TCGA-05-4244");
        long nid = srv.postid(slide);
        // Each path segment must be among the node's words, so "subject/image" finds the slide.
        // The lookup is also expected to store its field_collection target, 77, in
        // srv.collectionid.
        assertEquals(nid, srv.GetPathDBID("TCGA-05-4244/TCGA-05-4244-01Z"));
        assertEquals(77, srv.collectionid);
        // No node has the "-02Z" image id, so the server returns an empty array and the result is
        // expected to be 0.
        assertEquals(0, srv.GetPathDBID("TCGA-05-4244/TCGA-05-4244-02Z"));
    }

    @Test
    public void testRefusedLogin() throws Exception {
        // With a wrong password the login gets a 400, so neither the cookie nor the Basic header
        // is accepted. Every later call gets a 403, and the test expects nothing to be stored and
        // each file or lookup call to give 0 rather than throw.
        Server refused = signIn("wrong");
        try {
            int nodes = pathdb.nodes.size();
            Node page = new Node(Enums.NodeType.NODE, "page");
            page.Set("title", "refused");
            refused.post(page);
            refused.post("/entity/node", "{}");
            assertEquals(nodes, pathdb.nodes.size());
            File map = tmp.newFile("refused.json");
            assertEquals(0, refused.postfile(map));
            assertEquals(0, refused.postHeatmapfile(map));
            assertEquals(0, refused.postStringAsFile("{}", "refused.json"));
            assertEquals(0, refused.GetPathDBID("TCGA-05-4244"));
        } finally {
            // Closed in finally so the refused Server is released even when an assertion fails.
            refused.close();
        }
    }

    @Test
    public void testSimpleTestPostsPage() {
        SimpleTest.main(new String[0]);
        // The containsKey check is needed because slide nodes posted by other tests have no title,
        // and value() would fail on them.
        assertTrue(pathdb.nodes.values().stream().anyMatch(n -> n.containsKey("title") && value(n, "title", "value").equals("WOW!!!") && value(n, "type", "target_id").equals("page")));
    }

    @Test
    public void testUploadHeatmapsPatchesSlide() throws Exception {
        srv.CreateCollection("TCGA_BRCA");
        Node slide = new Node(Enums.NodeType.NODE, "wsi");
        // The slide targets the collection's term id, so the server's idlookup can match the
        // term's name "TCGA_BRCA" as well as the slide's values.
        slide.SetFileField("field_collection", srv.GetCollectionID(srv, "TCGA_BRCA"));
        slide.Set("imageid", "TCGA-BH-A0BG-01Z-00-DX1");
        slide.Set("subjectid", "TCGA-BH-A0BG");
        long nid = srv.postid(slide);

        // UploadHeatmaps reads this fixed folder. On a system without drive letters the backslash
        // is an ordinary file-name character, so this resolves to a single relative folder in the
        // working directory. createDirectory fails if the folder is left over from an earlier run.
        Path folder = Paths.get("D:\\heatmaps");
        Path heatmap = folder.resolve("TCGA-BH-A0BG-01Z-00-DX1.png");
        Files.createDirectory(folder);
        try {
            Files.write(heatmap, new byte[] {1, 2, 3});
            UploadHeatmaps.main(new String[0]);
        } finally {
            Files.deleteIfExists(heatmap);
            Files.delete(folder);
        }
        // UploadHeatmaps is expected to upload the PNG and then patch the slide's heatmapimage
        // with the new file id, leaving its type unchanged.
        long fid = Long.parseLong(value(pathdb.nodes.get(nid), "heatmapimage", "target_id"));
        assertArrayEquals(new byte[] {1, 2, 3}, pathdb.files.get(fid));
        assertEquals("wsi", value(pathdb.nodes.get(nid), "type", "target_id"));
    }
}
