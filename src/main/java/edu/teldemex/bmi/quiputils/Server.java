/*
 * Wraps a REST content server reached through two Jetty HTTP clients: wc sends Basic-auth requests
 * that carry a CSRF token, and wc2 holds a session opened by a JSON login. Callers set the host
 * and the credentials first, then call StartServer, which starts both clients, logs wc2 in and
 * fetches the token into XCSRFToken. Each request method builds its URL as server plus a path,
 * mostly with ?_format=json, and reads fid, nid or tid numbers out of the JSON replies. Node
 * objects are sent as toJson text, and a 201 reply is copied back into the node with Set. close
 * stops both clients.
 */
package edu.teldemex.bmi.quiputils;

import com.adobe.xmp.impl.Base64;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class Server {

    /**
     * Base URL that every request path is appended to, so it must not end with a slash that the
     * paths would double.
     */
    private String server;
    /**
     * Client for Basic-auth requests; most methods send through it, with the Authorization header
     * built from cred.
     */
    public HttpClient wc;
    /**
     * Client opened by Login; postStringAsFile and GetPathDBID send through it, and GetPathDBID
     * adds no Authorization header of its own.
     */
    public HttpClient wc2;
    /**
     * Filled by StartServer from /rest/session/token and sent as the x-csrf-token header; it stays
     * null if that fetch fails.
     */
    private String XCSRFToken;

    /**
     * Kept as "uid:pw" so it can be Base64-encoded straight into each Basic Authorization header.
     */
    private String cred = null;
    private String username = null;
    private String password = null;

    public long collectionid = -1; // set by GetPathDBID to the collection of the looked-up item

    /**
     * Cache from collection name to its tid, filled only by GetCollectionID; the values are longs
     * boxed on put.
     */
    private HashMap collectionids = new HashMap();

    Server(String host) {
        this.server= host;
    }

    Server() {
    }

    public void SetHost(String server) {
        this.server = server;
    }

    /**
     * Must be called before StartServer, because Login reads username and password and every Basic
     * header encodes cred.
     */
    public void SetCred(String uid, String pw) {
        this.cred = uid + ":" + pw;
        this.username = uid;
        this.password = pw;
    }

    /**
     * Existing clients are reused and only started again. A failure while starting either client
     * is printed and the method goes on, so the token fetch below still runs.
     */
    public void StartServer() {
        if(wc == null) {
            SslContextFactory sslContextFactory = new SslContextFactory();

            wc = new HttpClient(sslContextFactory);
            wc.setFollowRedirects(true);
        }

        try { wc.start(); }catch(Exception ex) {
            System.out.println("login problem.  please check your credentials...");
        }

        if(wc2 == null) {
            SslContextFactory sslContextFactory = new SslContextFactory();
            
            wc2 = new HttpClient(sslContextFactory);
            wc2.setFollowRedirects(true);
        }
        
        
        // Login runs only if wc2 started without throwing.
        try { wc2.start(); 
            Login();
        }catch(Exception ex) {
            System.out.println("login problem.  please check your credentials...");
        }

        StringWriter writer = new StringWriter();

        try {
        String requestUrl = server+"/rest/session/token";

            // The token is fetched through wc, with an empty text body and a ten-minute timeout.
            ContentResponse response =
                    wc
                    .newRequest(requestUrl).method(HttpMethod.GET)
                    .content(new BytesContentProvider(new byte[][]{writer.toString().getBytes()}), "text/plain")
                    .timeout(600, TimeUnit.SECONDS).send();

            // A non-200 status throws an Error that the catch below prints, so XCSRFToken keeps
            // its earlier value.
            if (response.getStatus() != 200) {
                System.out.println("response code : " + response.getStatus());
                throw new Error("Login Failed.");
            }
            // The whole response body is used as the token, as is.
            this.XCSRFToken = response.getContentAsString();
        } catch (InterruptedException | TimeoutException | ExecutionException | Error ex) {
            System.out.println(ex.toString());
        }
    }

    public void close() {
        try {
            wc.stop();
            wc2.stop();
        } catch (Exception ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * True only when both clients report stopped.
     */
    public boolean isShutdown() { return wc.isStopped() && wc2.isStopped(); }

    /**
     * Takes the created id from the reply of post(node): a body such as {"nid":[{"value":42}]}
     * yields 42. longValueExact throws ArithmeticException if the number has a fraction.
     */
    public long postid(Node node) {
        String json = post(node);
        System.out.println("JSON : " + json);
        JsonReader jsonReader = javax.json.Json.createReader(new StringReader(json));
        JsonObject object = jsonReader.readObject();
        jsonReader.close();
        return object.getJsonArray("nid").getJsonObject(0).getJsonNumber("value").longValueExact();
    }

    /**
     * `url` is a path under the host. "?_format=json" is appended to it, so it must not already
     * carry a query string. Returns null when the request fails.
     */
    public String post(String url, String json) {
        ContentResponse response = null;
        try {
            // For url "/taxonomy/term" this gives server + "/taxonomy/term?_format=json".
            String requestUrl = server + url + "?_format=json";

            response = this.wc
                    .newRequest(requestUrl)                    
                    .method(HttpMethod.POST)
                    .content(new StringContentProvider(json))
                    . timeout(600, TimeUnit.SECONDS)
                    .header(HttpHeader.CONTENT_TYPE, "application/json")
                    .header("x-csrf-token", this.XCSRFToken)
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))
                    .send();
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        }
        // response stays null only when send threw one of the caught exceptions.
        return response == null ? null : response.getContentAsString();
    }

    /**
     * The entity path follows the node type: USER posts to /entity/user, and NODE or any other
     * type posts to /entity/node. Returns null when the request fails.
     */
    public String post(Node node) {
        String entity;

        switch(node.GetNodetype()){
            case NODE :
            {
                entity = "node";
                }
            break;
            case USER :
            {
              entity = "user";
            }
            break;
            default :
            {
                entity = "node";
            }
        }
        ContentResponse response = null;

        // The node is serialized before the request so the printed JSON is exactly what is sent.
        String json = node.toJson();
        System.out.println("GOO : " + json);

        try {
            String requestUrl = server + "/entity/"+entity+"?_format=json";

            response = this.wc
                    .newRequest(requestUrl)
                    .method(HttpMethod.POST)
                    .content(new StringContentProvider(json))
                    . timeout(600, TimeUnit.SECONDS)
                    .header(HttpHeader.CONTENT_TYPE, "application/json")
                    .header("x-csrf-token", this.XCSRFToken)
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))
                    .send();

            // Only 201 Created updates the node; any other status is printed and the body is still
            // returned below.
            if(response.getStatus() == 201) {
                node.Set(response.getContentAsString());
            }
            else {
                System.out.println("RESPONSE : " + response.getStatus());
            }

        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        }
        return response == null ? null : response.getContentAsString();
    }

    /**
     * Decodes the bytes with the platform default charset. A read failure returns "", the same as
     * an empty file.
     */
    public String readAllBytes(File f) {
        String content = "";
        try{
            content = new String(Files.readAllBytes(f.toPath()));
        }catch(IOException e){}
        return content;
    }

    /**
     * Checks only wc; close then stops both clients.
     */
    public void CloseConnection() { if(wc.isRunning()) { this.close(); } }

    /**
     * Uploads the file's bytes to the heatmapimage field with Basic auth and no CSRF header. The
     * file name travels in Content-Disposition. The fid is read from fid[0].value of a 201 reply,
     * so {"fid":[{"value":7}]} returns 7; any other status or failure returns 0.
     */
    public long postHeatmapfile(File f) {
        ContentResponse response = null;
        long fid = 0;
        try {
            String requestUrl = server + "/file/upload/node/wsi/heatmapimage?_format=json";

            response = this.wc
                    .newRequest(requestUrl)
                    .method(HttpMethod.POST)
                    .file(f.toPath())
                    . timeout(600, TimeUnit.SECONDS)
                    .header(HttpHeader.CONTENT_TYPE, "application/octet-stream")
                    .header("Content-Disposition", "file; filename=\"" + f.getName() + "\"")
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))                    
                    .send();

            if(response.getStatus() == 201) {
                String json = response.getContentAsString();
                JsonObject object;
                try (JsonReader jsonReader = javax.json.Json.createReader(new StringReader(json))) {
                    object = jsonReader.readObject();
                }
                fid = object.getJsonArray("fid").getJsonObject(0).getJsonNumber("value").longValueExact();
                System.out.println("POST HEATMAP FILE RESPONSE : " + response.getStatus());
            } else {
                System.out.println("POST FILE ERROR RESPONSE : " + response.getStatus());
            }

        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        } catch (IOException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
        return fid;
    }
    
    /**
     * Uploads to the field_map path, streaming the file's bytes from disk. A file that cannot be
     * read is not sent, and 0 is returned.
     */
    public long postfile(File f) {
        ContentResponse response = null;
        long fid=0;
        try {
            String requestUrl = server + "/file/upload/node/map/field_map?_format=json";

            response = this.wc
                    .newRequest(requestUrl)
                    .method(HttpMethod.POST)
                    .file(f.toPath())
                    . timeout(600, TimeUnit.SECONDS)
                    .header(HttpHeader.CONTENT_TYPE, "application/octet-stream")
                    .header("Content-Disposition", "file; filename=\"" + f.getName() + "\"")
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))
                    .send();
            
            if(response.getStatus() == 201) {
                String json = response.getContentAsString();
                JsonObject object;
                try (JsonReader jsonReader = javax.json.Json.createReader(new StringReader(json))) {
                    object = jsonReader.readObject();
                }
                // Same fid[0].value extraction as postHeatmapfile, for the field_map upload.
                fid = object.getJsonArray("fid").getJsonObject(0).getJsonNumber("value").longValueExact();
            } else {
                System.out.println("POST FILE ERROR RESPONSE : " + response.getStatus());
            }

        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        } catch (IOException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
        return fid;
    }

    /**
     * Sends the string itself as the file content, named by file, through wc2 with both the CSRF
     * token and Basic auth. Only a 201 reply sets the returned fid; a 200 leaves it at 0.
     */
    public long postStringAsFile(String data, String file) {
        ContentResponse response = null;
        long fid = 0;
        try {
            
            String requestUrl = server + "/file/upload/node/map/field_map?_format=json";
            System.out.println(requestUrl);
            response = this.wc2
                    .newRequest(requestUrl)
                    .method(HttpMethod.POST)
                    .content(new StringContentProvider(data))
                    . timeout(600, TimeUnit.SECONDS)
                    .header(HttpHeader.CONTENT_TYPE, "application/octet-stream")
                    .header("Content-Disposition", "file; filename=\"" + file + "\"")
                    .header("x-csrf-token", this.XCSRFToken)
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))
                    .send();
            
            System.out.println("RESPONSE : " + response.getStatus());

            if(response.getStatus() == 200) {

            }
            else if(response.getStatus() == 201) {
                String json = response.getContentAsString();
                System.out.println("201 response : " + json);
                JsonReader jsonReader = javax.json.Json.createReader(new StringReader(json));
                JsonObject object = jsonReader.readObject();
                jsonReader.close();
                fid = object.getJsonArray("fid").getJsonObject(0).getJsonNumber("value").longValueExact();
                System.out.println("FID : "+fid);
            }

        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        }
        return fid;                                        
    }

    /**
     * Fetches node `nid` and returns the raw body whatever the status, or null when the request
     * fails.
     */
    public String get(long nid) {
        ContentResponse response = null;
        try {
            String requestUrl = server + "/node/"+nid+"?_format=json";
            System.out.println(requestUrl);
            response = this.wc
                    .newRequest(requestUrl)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, "application/json")
                    .header("x-csrf-token", this.XCSRFToken)
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))
                    .send();

            System.out.println("RESPONSE : " + response.getStatus());
            // Both branches are empty, so the status is only printed and the raw body is returned
            // whatever it is.
            if(response.getStatus() == 200) {
                
            } else if (response.getStatus() == 201) {
            }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        }
        return response == null ? null : response.getContentAsString();
    }


    /**
     * GET with Basic auth only and no timeout of its own. On 200 the body is parsed as a JSON
     * array; any other status or a caught exception returns null. readArray throws if the body is
     * not an array, and that is not caught here.
     */
    public JsonArray get(String url) {
        JsonArray json = null;
        ContentResponse response = null;
        try {
            String requestUrl = server + url+"?_format=json";
            System.out.println(requestUrl);
            response = this.wc
                    .newRequest(requestUrl)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))
                    .send();

            if(response.getStatus() == 200) {
                String raw = response.getContentAsString();
                JsonReader jsonReader = javax.json.Json.createReader(new StringReader(raw));
                json = jsonReader.readArray();
                jsonReader.close();
            }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        }
        return json;
    }

    /**
     * PATCHes the node's JSON onto /node/{nid}. Only a 201 copies the response into the node; a
     * 200 leaves it as it was. Returns null when the request fails.
     */
    public String patch(long nid, Node node) {

        ContentResponse response = null;

        String json = node.toJson();
        try {
            String requestUrl = server + "/node/"+nid+"?_format=json";
            System.out.println(requestUrl);
            System.out.println(json);
            // Prints whether wc is running, since a stopped client fails at send.
            System.out.println(wc.isRunning());
            response = this.wc
                    .newRequest(requestUrl)
                    .method(HttpMethod.PATCH)
                    .content(new StringContentProvider(json))
                    . timeout(600, TimeUnit.SECONDS)
                    .header(HttpHeader.CONTENT_TYPE, "application/json")
                    .header("x-csrf-token", this.XCSRFToken)
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))                    
                    .send();

            System.out.println("RESPONSE : " + response.getStatus());
            if(response.getStatus() == 200) {
                
            } else if (response.getStatus() == 201) {
                node.Set(response.getContentAsString());
            }
            else {
                System.out.println(requestUrl);
            }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        }
        return response == null ? null : response.getContentAsString();
    }

    /**
     * Deletes by node id without the ?_format=json suffix. Only 204 No Content counts as success;
     * any other status is printed and gives false.
     */
    public boolean DeleteNode(long node) {
        boolean success = false;
        String requestUrl = server+"/node/"+node;
        ContentResponse response = null;

        try {
            response = this.wc
                    .newRequest(requestUrl)
                    .method(HttpMethod.DELETE)
                    .header(HttpHeader.CONTENT_TYPE, "application/json")
                    .header("x-csrf-token", this.XCSRFToken)
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))                    
                    .send();
            if (response.getStatus() == 204) {
                success=true;
            } else {
                System.out.println("response code : " + response.getStatus());
            }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        }
        return success;
    }

    /**
     * NODE entities are deleted at /node/{nid} and USER entities at /user/{uid}, each id read with
     * node.GetInt. Success is again only a 204 status.
     */
    public boolean delete(Node node) {
        boolean success = false;
        String entity;
        String requestUrl = null;
        switch(node.GetNodetype()){
            case NODE :
            {
                entity = "node";
                requestUrl = server+"/node/"+node.GetInt("nid")+"?_format=json";
                }
            break;
            case USER :
            {
              entity = "user";
              requestUrl = server+"/user/"+node.GetInt("uid")+"?_format=json";
              System.out.println(requestUrl);
            }
            break;
            default :
            {
                entity = "node";
            }
        }
        ContentResponse response = null;

        try {
            response = this.wc
                    .newRequest(requestUrl)
                    .method(HttpMethod.DELETE)
                    .header(HttpHeader.CONTENT_TYPE, "application/json")
                    .header("x-csrf-token", this.XCSRFToken)
                    .header(HttpHeader.AUTHORIZATION, "Basic " + Base64.encode(this.cred))                    
                    .send();

            if(response.getStatus() == 204) {
                success=true;
            }
            else {
                System.out.println("response code : " + response.getStatus());
            }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        }
        return success;
    }

    /**
     * Looks a name up through wc2's login session. The result is a nid only when the reply is an
     * array with exactly one object whose nid array has exactly one entry; every other reply,
     * status or failure returns 0.
     */
    public long GetPathDBID(String param){
        StringWriter writer = new StringWriter();
		long nid = 0;
        try {
            // Only spaces are escaped: "slide 1" becomes "/idlookup/slide%201".
            String requestUrl = server+"/idlookup/" + param.replaceAll(" ", "%20");
            ContentResponse response =
                    this.wc2
                    .newRequest(requestUrl)
                    .method(HttpMethod.GET)
                    .header(HttpHeader.CONTENT_TYPE, "application/json")
                    .content(new BytesContentProvider(new byte[][]{writer.toString().getBytes()}), "application/json")
                    .timeout(600, TimeUnit.SECONDS).send();

            if (response.getStatus() == 200) {
                String raw = response.getContentAsString();
                JsonReader jsonReader = javax.json.Json.createReader(new StringReader(raw));
                JsonArray array = jsonReader.readArray();
                jsonReader.close();
                if (array.size() == 1) {
                    JsonArray nids = array.getJsonObject(0).getJsonArray("nid");
                    if (nids.size() == 1) {
                        nid = array.getJsonObject(0).getJsonArray("nid").get(0).asJsonObject().getJsonNumber("value").longValueExact();
                        // collectionid is set only on a single match, from
                        // field_collection[0].target_id; every other path leaves its earlier
                        // value.
                        this.collectionid = array.getJsonObject(0).getJsonArray("field_collection").get(0).asJsonObject().getJsonNumber("target_id").longValueExact();
                    } else {
                        nid = 0;
                    }
                } else {
                    nid = 0;
                }
            } else {
                System.out.println("response code : " + response.getStatus());
            }
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            System.out.println(ex.toString());
        }
        return nid;
    }

    /**
     * Fetches /collections from srv and scans it in order for a name[0].value equal to
     * collectionname. The first match's tid[0].value is cached in this object's map and returned;
     * later calls for that name skip the request. A name with no match returns -1 and is not
     * cached, so the next call asks again.
     */
    public long GetCollectionID(Server srv, String collectionname) {
        long cid = -1;
        if(!collectionids.containsKey(collectionname)){
            JsonArray collections = srv.get("/collections");

            for(int i = 0; i<collections.size(); i++){
                String name = collections.getJsonObject(i).getJsonArray("name").getJsonObject(0).getJsonString("value").getString();
                if(name.equals(collectionname)){
                    cid = collections.getJsonObject(i).getJsonArray("tid").getJsonObject(0).getJsonNumber("value").longValueExact();
                    collectionids.put(collectionname, cid);
                    return cid;
                }
            }
        } else {
            cid = (long)collectionids.get(collectionname);
            return cid;
        }
        return cid;
    }

    /**
     * Anchored at both ends with +, so find matches only a whole non-empty name of letters,
     * digits, underscore and colon: "a_b:1" passes, while "" and "a-b" fail.
     */
    public boolean validatecollectionname(String name) {
        Pattern regex = Pattern.compile("^[A-Za-z0-9_:]+$");
        Matcher m = regex.matcher(name);
        return m.find();
    }

    public long CreateCollection(String collectionname) {
        String json;
        long cid=-1;
        if(validatecollectionname(collectionname)) {
            // The name check keeps quotes and backslashes out of the name, so splicing it into
            // this string gives well-formed JSON.
            json = "{\"vid\":[{\"target_id\":\"collections\",\"target_type\":\"taxonomy_vocabulary\"}],\"name\":[{\"value\":\"" + collectionname + "\"}]}";
            String reply = post("/taxonomy/term", json);
            JsonReader jsonReader = javax.json.Json.createReader(new StringReader(reply));
            // The new term's id is read from tid[0].value of the reply; a name that fails the
            // check returns -1 without any request.
            cid = jsonReader.readObject().getJsonArray("tid").getJsonObject(0).getJsonNumber("value").longValueExact();
            jsonReader.close();
        }
        return cid;
    }

    /**
     * Posts {"name":...,"pass":...} as JSON through wc2, so the session it opens belongs to wc2
     * only. The status is only printed; a failed login does not stop StartServer.
     */
    public void Login() {
        String url = server+"/user/login?_format=json";
        System.out.println("URL = " + url);
        
        try {
            String auth = javax.json.Json.createObjectBuilder().add("name", this.username).add("pass", this.password).build().toString();
            System.out.println("Auth : " + this.username);
            ContentResponse response = wc2.newRequest(url).method(HttpMethod.POST).content(new StringContentProvider(auth), "application/json").timeout(600, TimeUnit.SECONDS).header(HttpHeader.CONTENT_TYPE, "application/json").send();
            System.out.println("Login response : " + response.getStatus());
        } catch (InterruptedException | TimeoutException | ExecutionException ex) {
            Logger.getLogger(Server.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static void main(String args[]) {
        // Prints false, because the hyphens fall outside the allowed characters.
        System.out.println(new Server().validatecollectionname("witH_d---ash"));
    }
}
