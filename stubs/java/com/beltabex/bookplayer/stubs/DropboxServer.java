/*
 * STAND-IN for the Dropbox API server (API v2 at api.dropboxapi.com and content.dropboxapi.com),
 * which can't be had here. It serves a folder of this machine as the Dropbox account of one access
 * token and answers the four routes the app's SDK client calls, as the SDK sends them:
 *   POST /2/files/get_metadata    {"path":"/A/B",...}        -> file or folder metadata
 *   POST /2/files/list_folder     {"path":"" or "/A",...}    -> every entry in one page
 *   POST /2/files/list_revisions  {"path":"/a/b.mp3",...}    -> the file's current revision
 *   POST /2/files/download        header Dropbox-API-Arg {"path":...,"rev":...}
 *                                 -> the file's bytes, its metadata in the Dropbox-API-Result header
 * Paths match without regard to case; sizes and dates are the files' own, and a file's rev is
 * derived from its content, so a file changed after listing has a new rev and its old rev is gone.
 * A missing path gets Dropbox's 409 "path/not_found", a wrong token its 401.
 *
 * Nothing in src/main refers to this class. It listens on 127.0.0.1 at a free port; a run sends the
 * two Dropbox hosts there (the SDK builds https://<host>/2/files/<route> URLs, so e.g. a
 * URLStreamHandler for https that opens http://127.0.0.1:<port>/2/files/<route> for those hosts).
 */
package com.beltabex.bookplayer.stubs;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropboxServer
{
    private final File root;
    private final String accessToken;
    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonFactory json = new JsonFactory();

    /** Serves root as the account that accessToken signs in to. */
    public DropboxServer(File root, String accessToken) throws IOException
    {
        this.root = root;
        this.accessToken = accessToken;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/files/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dropbox-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String route = exchange.getRequestURI().getPath().substring("/2/files/".length());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = readAll(exchange.getRequestBody());
            if (!("Bearer " + accessToken).equals(auth))
            {
                sendJson(exchange, 401, "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                sendText(exchange, 400, "Error in call to API function \"files/" + route + "\": expected POST");
                return;
            }
            // download takes its argument in a header, the other routes in the JSON body.
            String argJson = route.equals("download") ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")
                    : new String(body, "UTF-8");
            // Only path and rev are read, and other arguments such as recursive or limit are
            // ignored, so list_folder never recurses here as Dropbox does when asked.
            Map<String, String> arg = parseArg(argJson);
            String path = arg.get("path");
            if (path == null || !(path.startsWith("/") || (path.isEmpty() && route.equals("list_folder"))))
            {
                sendText(exchange, 400, "Error in call to API function \"files/" + route + "\": path: '" + path + "' did not match pattern");
                return;
            }
            if (path.equals("/") && route.equals("list_folder"))
            {
                sendText(exchange, 400, "Error in call to API function \"files/list_folder\": Specify the root folder as an empty string rather than as \"/\".");
                return;
            }
            File file = resolve(path);
            if (root.equals(file) && !route.equals("list_folder"))
            {
                sendText(exchange, 400, "Error in call to API function \"files/" + route + "\": The root folder is unsupported.");
                return;
            }
            if (file == null)
            {
                sendLookupError(exchange, "not_found");
                return;
            }
            switch (route)
            {
                case "get_metadata":
                    sendJson(exchange, 200, metadata(file));
                    break;
                case "list_folder":
                    listFolder(exchange, file);
                    break;
                case "list_revisions":
                    if (file.isDirectory())
                        sendLookupError(exchange, "not_file");
                    else
                        sendJson(exchange, 200, "{\"is_deleted\":false,\"entries\":[" + metadata(file) + "]}");
                    break;
                case "download":
                    download(exchange, file, arg.get("rev"));
                    break;
                default:
                    sendText(exchange, 404, "Unknown API function: \"files/" + route + "\"");
            }
        }
        catch (RuntimeException | IOException e)
        {
            try
            {
                sendText(exchange, 500, "Internal server error: " + e);
            }
            catch (IOException | RuntimeException ignored)
            {
                // the answer had already begun
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void listFolder(HttpExchange exchange, File folder) throws IOException
    {
        if (!folder.isDirectory())
        {
            sendLookupError(exchange, "not_folder");
            return;
        }
        File[] children = folder.listFiles();
        Arrays.sort(children);
        StringBuilder out = new StringBuilder("{\"entries\":[");
        for (int i = 0; i < children.length; i++)
            out.append(i > 0 ? "," : "").append(metadata(children[i]));
        // has_more is always false, while Dropbox splits a large folder over pages, and the cursor
        // depends only on the folder's path.
        out.append("],\"cursor\":\"").append(sha1Hex(displayPath(folder).getBytes("UTF-8"))).append("\",\"has_more\":false}");
        sendJson(exchange, 200, out.toString());
    }

    private void download(HttpExchange exchange, File file, String rev) throws IOException
    {
        if (file.isDirectory())
        {
            sendLookupError(exchange, "not_file");
            return;
        }
        byte[] content = Files.readAllBytes(file.toPath());
        // Only the file's current content is kept, so an older rev is no longer found.
        if (rev != null && !rev.equals(rev(content)))
        {
            sendLookupError(exchange, "not_found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(content);
        }
    }

    /** The file under root at a Dropbox path, each name matched without regard to case; null if none. */
    private File resolve(String path)
    {
        File file = root;
        for (String name : path.split("/"))
        {
            if (name.isEmpty())
                continue;
            File[] children = file.listFiles();
            File match = null;
            for (int i = 0; children != null && i < children.length && match == null; i++)
                if (children[i].getName().equalsIgnoreCase(name))
                    match = children[i];
            if (match == null)
                return null;
            file = match;
        }
        return file;
    }

    private String displayPath(File file)
    {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private String metadata(File file) throws IOException
    {
        StringWriter text = new StringWriter();
        JsonGenerator g = json.createGenerator(text);
        g.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
        String path = displayPath(file);
        g.writeStartObject();
        g.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
        g.writeStringField("name", file.getName());
        // The id comes from the lower-cased path, so it changes when a file is moved or renamed,
        // unlike a Dropbox id, which stays with the file.
        g.writeStringField("id", "id:" + sha1Hex(path.toLowerCase(Locale.ROOT).getBytes("UTF-8")).substring(0, 22));
        if (!file.isDirectory())
        {
            String modified = Instant.ofEpochSecond(file.lastModified() / 1000).toString();
            g.writeStringField("client_modified", modified);
            // server_modified repeats the file's own time, where Dropbox gives the time the file
            // reached the server.
            g.writeStringField("server_modified", modified);
            g.writeStringField("rev", rev(Files.readAllBytes(file.toPath())));
            g.writeNumberField("size", file.length());
        }
        g.writeStringField("path_lower", path.toLowerCase(Locale.ROOT));
        g.writeStringField("path_display", path);
        g.writeEndObject();
        g.close();
        return text.toString();
    }

    /** A revision id as Dropbox writes them (lower-case hex), taken from the content. */
    private static String rev(byte[] content)
    {
        return sha1Hex(content).substring(0, 16);
    }

    private static String sha1Hex(byte[] data)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
                hex.append(String.format("%02x", b));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The top-level string fields of a JSON object (other fields are skipped). */
    private Map<String, String> parseArg(String text) throws IOException
    {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty())
            return fields;
        try (JsonParser p = json.createParser(text))
        {
            if (p.nextToken() != JsonToken.START_OBJECT)
                return fields;
            while (p.nextToken() == JsonToken.FIELD_NAME)
            {
                String name = p.getCurrentName();
                if (p.nextToken() == JsonToken.VALUE_STRING)
                    fields.put(name, p.getText());
                else
                    p.skipChildren();
            }
        }
        return fields;
    }

    private void sendLookupError(HttpExchange exchange, String tag) throws IOException
    {
        sendJson(exchange, 409, "{\"error_summary\":\"path/" + tag + "/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"" + tag + "\"}}}");
    }

    private static void sendJson(HttpExchange exchange, int status, String body) throws IOException
    {
        send(exchange, status, "application/json", body);
    }

    private static void sendText(HttpExchange exchange, int status, String body) throws IOException
    {
        send(exchange, status, "text/plain; charset=utf-8", body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
