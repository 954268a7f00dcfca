/*
 * A stand-in for the device grid server and its node agent, so that the client library can run
 * and be tested. It is not the grid and commands no device: it keeps the devices of a small XML
 * file, and its answers are computed from what the client sent. One port serves both the grid's
 * REST API and the node (XML-RPC agent and file transfer).
 */
package gridstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class GridStandIn {

    /** What the agent keeps for one client id. */
    public static class Agent {
        /** The part of the client id after its version: the grid session, or a direct client's own id. */
        final String session;
        public final List<String> log = new ArrayList<String>();
        public final Map<String, String> mappings = new HashMap<String, String>();
        String device;
        String reporterDir;
        String pendingXPath;

        Agent(String clientId) {
            String[] parts = clientId.split(":", 4);
            session = parts.length == 4 ? parts[3] : clientId;
        }
    }

    private final HttpServer server;
    private final String user;
    private final String password;
    private final Document devices;
    private final XPath xpath = XPathFactory.newInstance().newXPath();
    private final File storage;
    /** device name: the session that holds it */
    private final Map<String, String> holders = new HashMap<String, String>();
    /** grid session: its reserved device */
    private final Map<String, String> sessions = new HashMap<String, String>();
    /** client id ("" for a client without one): the agent's state for it */
    public final Map<String, Agent> clients = new LinkedHashMap<String, Agent>();
    /** device name: the node paths of the apps installed on it */
    public final Map<String, List<String>> installed = new HashMap<String, List<String>>();
    private final XmlRpcStreamServer xmlRpc = new XmlRpcStreamServer() {
    };
    private HttpExchange current;
    private int sessionCount;
    private int reportCount;

    public GridStandIn(int port, String user, String password, File devicesFile) throws Exception {
        this.user = user;
        this.password = password;
        devices = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(devicesFile);
        storage = Files.createTempDirectory("grid-stand-in").toFile();
        xmlRpc.setHandlerMapping(name -> request -> command(name.substring(name.indexOf('.') + 1), request));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/grid/", this::grid);
        server.createContext("/xmlrpc", this::agent);
        server.createContext("/remoting/", this::remoting);
        server.start();
    }

    /** Arguments: port, user, password, devices file. */
    public static void main(String[] args) throws Exception {
        GridStandIn grid = new GridStandIn(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("Grid stand-in at http://localhost:" + grid.port() + ", user " + args[1] + ", password " + args[2]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- grid REST API

    private void grid(HttpExchange ex) throws IOException {
        String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, json(answer("ERROR", "Wrong user name or password", null)));
            return;
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/wait-for-device")) {
            send(ex, 200, json(waitForDevice(ex, form)));
        } else if (path.endsWith("/get-devices-information")) {
            send(ex, 200, json(answer("SUCCESS", null, devicesInformation())));
        } else if (path.endsWith("/release-device")) {
            String sessionId = form.get("sessionId");
            String device = sessions.remove(sessionId);
            if (device == null) {
                send(ex, 200, json(answer("ERROR", "Unknown session: " + sessionId, null)));
            } else {
                holders.remove(device, sessionId);
                send(ex, 200, json(answer("SUCCESS", "Device " + device + " released", null)));
            }
        } else {
            send(ex, 404, json(answer("ERROR", "No such request: " + path, null)));
        }
    }

    private Map<String, Object> waitForDevice(HttpExchange ex, Map<String, String> form) {
        String query = form.get("deviceQuery");
        List<String> matches;
        try {
            matches = match(query);
        } catch (XPathExpressionException e) {
            return answer("ERROR", "The device query is not valid: " + query, null);
        }
        if (matches.isEmpty()) {
            return answer("ERROR", "No device matches the query: " + query, null);
        }
        String sessionId = form.get("sessionId");
        if (sessionId == null) {
            sessionId = "session:" + (++sessionCount);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("sessionId", sessionId);
        for (String device : matches) {
            if (!holders.containsKey(device)) {
                holders.put(device, sessionId);
                sessions.put(sessionId, device);
                String host = ex.getLocalAddress().getAddress().getHostAddress();
                String port = String.valueOf(ex.getLocalAddress().getPort());
                data.put("ehmHostOrIp", host);
                data.put("ehmPort", port);
                data.put("ehmExternalHostOrIp", host);
                data.put("ehmExternalPort", port);
                data.put("ehmSecured", false);
                return answer("SUCCESS", "Device " + device + " reserved for " + form.get("testName") + ". Link for view: ", data);
            }
        }
        return answer("QUEUED", "Every device that matches " + query + " is reserved", data);
    }

    private List<String> match(String query) throws XPathExpressionException {
        NodeList nodes = (NodeList) xpath.evaluate("/devices/device[" + query + "]", devices, XPathConstants.NODESET);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            names.add(((Element) nodes.item(i)).getAttribute("name"));
        }
        return names;
    }

    private List<Map<String, Object>> devicesInformation() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        NodeList nodes = devices.getElementsByTagName("device");
        for (int i = 0; i < nodes.getLength(); i++) {
            Map<String, Object> device = new LinkedHashMap<String, Object>();
            NamedNodeMap attributes = nodes.item(i).getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                device.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
            }
            device.put("reserved", holders.containsKey(device.get("name")));
            list.add(device);
        }
        return list;
    }

    private static Map<String, Object> answer(String status, String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("status", status);
        if (message != null) {
            answer.put("message", message);
        }
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private static String json(Object value) {
        if (value instanceof Map || value instanceof Collection) {
            boolean isMap = value instanceof Map;
            StringBuilder sb = new StringBuilder(isMap ? "{" : "[");
            Iterator<?> it = (isMap ? ((Map<?, ?>) value).entrySet() : (Collection<?>) value).iterator();
            while (it.hasNext()) {
                Object item = it.next();
                if (isMap) {
                    Map.Entry<?, ?> entry = (Map.Entry<?, ?>) item;
                    sb.append(json(entry.getKey())).append(':');
                    item = entry.getValue();
                }
                sb.append(json(item)).append(it.hasNext() ? "," : "");
            }
            return sb.append(isMap ? "}" : "]").toString();
        }
        if (value instanceof String) {
            return '"' + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
        }
        return String.valueOf(value);
    }

    // ---- node file transfer

    private void remoting(HttpExchange ex) throws IOException {
        Headers headers = ex.getRequestHeaders();
        String session = headers.getFirst("headless-sessionid");
        boolean known = false;
        for (String sessionId : sessions.keySet()) {
            known |= sessionId.replace(':', '_').equals(session);
        }
        if (!known) {
            send(ex, 403, "Unknown session: " + session);
        } else if (ex.getRequestURI().getPath().endsWith("/fileUpload")) {
            File dir = new File(storage, session);
            dir.mkdirs();
            File file = new File(dir, new File(headers.getFirst("file-name")).getName());
            Files.copy(ex.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if ("true".equals(headers.getFirst("decompress-file"))) {
                File folder = new File(dir, file.getName().replaceFirst("\\.zip$", ""));
                unzip(file, folder);
                file.delete();
                file = folder;
            }
            send(ex, 200, file.getAbsolutePath());
        } else {
            File file = new File(String.valueOf(headers.getFirst("file-path")));
            if (!file.isFile()) {
                send(ex, 404, "File not found: " + file);
                return;
            }
            ex.getResponseHeaders().set("file-name", file.getName());
            ex.sendResponseHeaders(200, file.length());
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        }
    }

    private static void unzip(File zip, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // ---- node agent (XML-RPC)

    private void agent(final HttpExchange ex) throws IOException {
        current = ex;
        try {
            xmlRpc.execute(new XmlRpcHttpRequestConfigImpl(), new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return ex.getRequestBody();
                }

                public OutputStream newOutputStream() throws IOException {
                    ex.getResponseHeaders().set("Content-Type", "text/xml");
                    ex.sendResponseHeaders(200, 0);
                    return ex.getResponseBody();
                }

                public void close() {
                    ex.close();
                }
            });
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
    }

    private Object command(String name, XmlRpcRequest request) {
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i < request.getParameterCount(); i++) {
            args.add(request.getParameter(i));
        }
        String clientId = !args.isEmpty() && String.valueOf(args.get(0)).startsWith("clientID:") ? (String) args.remove(0) : "";
        Agent agent = clients.get(clientId);
        if (agent == null) {
            agent = new Agent(clientId);
            clients.put(clientId, agent);
        }
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("status", true);
        try {
            answer.put("text", run(agent, name, args, answer));
        } catch (Exception e) {
            answer.put("status", false);
            answer.put("errorMessage", String.valueOf(e.getMessage()));
        }
        if (!name.equals("pingServer")) {
            agent.log.add(name + " " + args);
            if (agent.pendingXPath != null && !name.equals("addXPathListener")) {
                answer.put("xpathFound", agent.pendingXPath);
                agent.pendingXPath = null;
            }
        }
        return answer;
    }

    private String run(Agent agent, String name, List<Object> args, Map<String, Object> answer) throws Exception {
        switch (name) {
            case "pingServer":
                return "";
            case "lockPreReservedDevice":
                String reserved = sessions.get(agent.session);
                if (reserved == null || !agent.session.equals(holders.get(reserved))) {
                    throw new IllegalStateException("No device is reserved for session " + agent.session);
                }
                agent.device = reserved;
                return "Device " + reserved + " locked";
            case "setRemoteFileMapping":
                agent.mappings.put((String) args.get(0), (String) args.get(1));
                return args.get(0) + " is " + args.get(1);
            case "install":
            case "installWithCustomKeystore":
                String app = resolve(agent, args.get(0));
                if (name.equals("installWithCustomKeystore")) {
                    resolve(agent, args.get(3));
                }
                List<String> apps = installed.get(agent.device);
                if (apps == null) {
                    installed.put(agent.device, apps = new ArrayList<String>());
                }
                apps.add(app);
                return "Installed " + args.get(0) + " on " + agent.device;
            case "startAudioPlay":
            case "simulateCapture":
            case "setProjectBaseDirectory":
                return name + " " + resolve(agent, args.get(0));
            case "displayDump":
                return name + " " + resolve(agent, args.get(1));
            case "setDevice":
                if (!knownDevice((String) args.get(0))) {
                    throw new IllegalStateException("Unknown device: " + args.get(0));
                }
                agent.device = (String) args.get(0);
                return "Device " + agent.device + " set";
            case "lockDevice":
                List<String> matches;
                try {
                    matches = match((String) args.get(0));
                } catch (XPathExpressionException e) {
                    answer.put("validXPath", false);
                    throw new IllegalStateException("XPath is invalid: " + args.get(0));
                }
                for (String device : matches) {
                    if (!holders.containsKey(device)) {
                        holders.put(device, agent.session);
                        agent.device = device;
                        answer.put("name", device);
                        return "Device " + device + " locked";
                    }
                }
                throw new IllegalStateException("No free device matches " + args.get(0));
            case "addDevice":
                Element device = devices.createElement("device");
                device.setAttribute("serialNumber", (String) args.get(0));
                device.setAttribute("name", (String) args.get(1));
                devices.getDocumentElement().appendChild(device);
                return "Device " + args.get(1) + " added";
            case "getDevicesInformation":
                return devicesInformation().toString();
            case "setReporter":
                agent.reporterDir = (String) args.get(1);
                return agent.reporterDir;
            case "generateReport":
                return generateReport(agent, args, answer);
            case "releaseClient":
                release(agent, answer);
                return "Client released";
            case "getRemoteFile":
                File source = new File((String) args.get(0));
                if (!source.isFile()) {
                    throw new IllegalStateException("File not found: " + source);
                }
                File target = new File((String) args.get(2));
                if (target.isDirectory()) {
                    target = new File(target, source.getName());
                }
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return target.getAbsolutePath();
            case "addXPathListener":
                agent.pendingXPath = args.get(0) + ":" + args.get(1);
                return "Listening to " + agent.pendingXPath;
            case "removeXPathListener":
                if (args.get(0).equals(agent.pendingXPath)) {
                    agent.pendingXPath = null;
                }
                return "Stopped listening to " + args.get(0);
            default:
                return name;
        }
    }

    private String generateReport(Agent agent, List<Object> args, Map<String, Object> answer) throws IOException {
        String id = String.valueOf(++reportCount);
        File zip = new File(storage, "report-" + id + ".zip");
        StringBuilder html = new StringBuilder("<html><body><h1>Test " + id + "</h1><ul>\n");
        for (String line : agent.log) {
            html.append("<li>").append(line.replace("&", "&amp;").replace("<", "&lt;")).append("</li>\n");
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(html.append("</ul></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        if (agent.reporterDir != null) {
            answer.put("download-file", true);
            answer.put("client-file", agent.reporterDir);
            answer.put("remote-file", zip.getAbsolutePath());
            answer.put("decompress-file", true);
        }
        if (!args.isEmpty() && Boolean.TRUE.equals(args.get(0))) {
            release(agent, answer);
        }
        InetSocketAddress address = current.getLocalAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/reporter/#/test/" + id;
    }

    private void release(Agent agent, Map<String, Object> answer) {
        holders.values().removeIf(agent.session::equals);
        agent.device = null;
        answer.put("clientReleased", true);
    }

    private boolean knownDevice(String name) {
        for (Map<String, Object> device : devicesInformation()) {
            if (device.get("name").equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String resolve(Agent agent, Object path) {
        String onNode = agent.mappings.containsKey(path) ? agent.mappings.get(path) : (String) path;
        if (!new File(onNode).exists()) {
            throw new IllegalStateException("File not found: " + path);
        }
        return onNode;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
