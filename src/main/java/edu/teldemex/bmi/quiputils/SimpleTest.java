/*
 * Sets logging to WARN, then configures and starts a server, posts one titled node and closes the
 * server, in that order.
 */
package edu.teldemex.bmi.quiputils;

import loci.common.DebugTools;

public class SimpleTest {

    public static void main(String[] args) {
        DebugTools.setRootLevel("WARN");
        Server srv = new Server("http://quip-server.example");
        srv.SetCred("admin", "PASSWORD_PLACEHOLDER");
        srv.StartServer();

        Node n = new Node(Enums.NodeType.NODE, "page");
        n.Set("title", "WOW!!!");
        srv.post(n);
        srv.close();

    }

}
