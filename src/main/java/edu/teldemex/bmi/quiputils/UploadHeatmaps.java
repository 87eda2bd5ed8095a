/*
 * Uploads each file in a heatmap directory as a heatmap image and attaches it to the matching
 * slide node. For each file a fresh Server session is opened, the file name is turned into a
 * lookup path, GetPathDBID finds the node id, postHeatmapfile uploads the bytes, and a PATCH sets
 * the node's heatmapimage field to the returned fid. The session is closed after each file.
 */
package edu.teldemex.bmi.quiputils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import loci.common.DebugTools;

public class UploadHeatmaps {
    public Server srv;
    private String username;
    private String password;
    private String host;

    /**
     * Fixes the credentials and host that OpenConnection passes to a new Server.
     */
    public UploadHeatmaps() {
        this.username = "admin";
        this.password = "PASSWORD_PLACEHOLDER";

        this.host = "http://pathdb.example";
    }
    
    public void OpenConnection() {
        this.srv = new Server(this.host);
        this.srv.SetCred(this.username, this.password);
        // Must follow SetCred, because StartServer logs in and fetches the token with those
        // credentials.
        this.srv.StartServer();
     }

     public void CloseConnection() {
         // The null checks let this run even when OpenConnection never built the clients.
         if(srv != null && srv.wc != null && srv.wc.isRunning()) { this.srv.close(); }
     }

     public void shutdown() { this.srv.close(); }

     public void PushHeatmap(long nid, File f) {
         // The returned fid is 0 when the upload fails.
         long fid = srv.postHeatmapfile(f);
         // The PATCH body names only the file field and the wsi type.
         Node node = new Node(Enums.NodeType.NODE);
         node.SetFileField("heatmapimage", fid);
         node.SetLinkField("type", "wsi");
         srv.patch(nid, node);
     }

    public void Process(String filename, File f) {
        // Drops a four-character extension and takes the first 12 characters as the last segment:
        // "ABCDEFGHIJKLMN.png" gives "TCGA_BRCA/TCGA_BRCA/ABCDEFGHIJKLMN/ABCDEFGHIJKL". A name
        // shorter than 12 characters throws StringIndexOutOfBoundsException.
        String target="TCGA_BRCA/TCGA_BRCA/"+filename.substring(0,filename.length()-4)+"/"+filename.substring(0,12);
        long nid = srv.GetPathDBID(target);
        System.out.println("target : " + target);
        System.out.println(nid);
        PushHeatmap(nid, f);
    }

    public void Protocol() {
        try (DirectoryStream<Path> heatmaps = Files.newDirectoryStream(Paths.get("D:\\heatmaps"), path -> path.toFile().isFile())) {
            // Only regular files are taken. Each file gets its own connection, login and token,
            // and the connection is closed after that file, even when Process throws.
            heatmaps.forEach(heatmap -> {
                System.out.println(heatmap);

                this.OpenConnection();
                try { this.Process(heatmap.toFile().getName(), heatmap.toFile()); } finally { this.CloseConnection(); }
            });
        } catch (IOException ex) {
            // A directory that cannot be opened is logged and no file is processed.
            Logger.getLogger(UploadHeatmaps.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void main(String args[]) throws IOException {
        DebugTools.setRootLevel("WARN");
        UploadHeatmaps uh = new UploadHeatmaps();
        uh.Protocol();
    }
}
