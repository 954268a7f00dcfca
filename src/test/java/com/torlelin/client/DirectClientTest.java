package com.torlelin.client;

import static com.torlelin.client.GridClientTest.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlelin.client.log.ILogger;
import com.torlelin.client.log.Level;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import gridstub.GridStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs real clients against GridStandIn. stub.port() gives the port the stub actually listens on.
 */
public class DirectClientTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GridStandIn stub;

    @Before
    public void startStandIn() throws Exception {
        stub = new GridStandIn(0, "user", "secret", new File("stubs/devices.xml"));
    }

    @After
    public void stopStandIn() {
        // Stopped after every test so each test starts with a fresh stub and empty agent logs.
        stub.stop();
    }

    /**
     * Client IDs start "clientID:<type>:". The trailing colon keeps "Java" from also matching
     * "JavaUI" or "JavaAppium".
     */
    private List<String> agentLog(String clientType) {
        for (String clientId : stub.clients.keySet()) {
            if (clientId.startsWith("clientID:" + clientType + ":")) {
                return stub.clients.get(clientId).log;
            }
        }
        throw new AssertionError("no client of type " + clientType);
    }

    @Test
    public void sendsCommandsToTheAgent() throws Exception {
        Client client = new Client("localhost", stub.port(), true);
        client.setDevice("pixel-7");
        assertEquals("iphone-14", client.waitForDevice("@os='ios'", 5000));
        client.addDevice("SER-9", "tablet-9");
        assertTrue(client.getDevicesInformation().contains("tablet-9"));

        File app = temp.newFile("app.apk");
        assertTrue(client.install(app.getAbsolutePath(), false, false));
        File onNode = temp.newFile("on-node.txt");
        Files.write(onNode.toPath(), "node".getBytes(StandardCharsets.UTF_8));
        File local = new File(temp.getRoot(), "local.txt");
        // The stub runs on this machine, so a local temp file stands as the node's file.
        client.getRemoteFile(onNode.getAbsolutePath(), 1000, local.getAbsolutePath());
        assertEquals("node", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));

        client.releaseClient();
        // After releaseClient, no command reaches the agent and device information comes back
        // null.
        int sent = agentLog("Java").size();
        assertNull(client.getDevicesInformation());
        assertEquals(sent, agentLog("Java").size());

        new UIClient("localhost", stub.port(), true).setDevice("pixel-7");
        new AppiumClient("localhost", stub.port(), true).setDevice("pixel-7");
        // Each client type registers separately, so its log holds only its own setDevice.
        assertEquals("[setDevice [pixel-7]]", agentLog("JavaUI").toString());
        assertEquals("[setDevice [pixel-7]]", agentLog("JavaAppium").toString());
    }

    @Test
    public void agentErrorsThrow() {
        Client client = new Client("localhost", stub.port(), true);
        assertFails(() -> client.setDevice("no-such-phone"), "Unknown device");
        assertFails(() -> client.waitForDevice("@os=", 5000), "XPath is invalid");
    }

    @Test
    public void listenerRecoversAndTheCommandIsSentAgain() {
        Client client = new Client("localhost", stub.port(), true);
        final List<String> calls = new ArrayList<String>();
        // The listener returns List.add's true, so the client treats recovery as done and the
        // command is sent again and succeeds.
        client.addMobileListener("native", "//*[@text='OK']", (type, xpath) -> calls.add(type + " " + xpath));
        assertEquals("stopVideoRecord", client.stopVideoRecord());
        assertEquals("[native //*[@text='OK']]", calls.toString());

        // A listener returning false makes the command fail with this recovery message.
        client.addMobileListener("web", "//popup", (type, xpath) -> false);
        assertFails(() -> client.stopVideoRecord(), "Recovery web://popup stop by user");
    }

    @Test
    public void displaysADump() throws Exception {
        File image = temp.newFile("dump.png");
        assertTrue(new EridumpClient("localhost", stub.port()).display("http://main", image.getAbsolutePath()));
        // A missing output directory makes display fail, and the message names the path.
        assertFails(() -> new EridumpClient("localhost", stub.port()).display("http://main", "/no/such.png"), "/no/such.png");
    }

    @Test
    public void pingsANode() throws Exception {
        new PingJavaClient("localhost", stub.port(), false).pingServer();
        // The port is bound and released, so nothing listens on it and the connection is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFails(() -> new PingJavaClient("localhost", closedPort, false).pingServer(), "Connectivity Exception");
    }

    @Test
    public void securedClientRefusesAnUntrustedNode() throws Exception {
        File keystore = new File(temp.getRoot(), "node.p12");
        // A fresh self-signed key pair for CN=localhost, which the JVM's default trust material
        // does not contain.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer node = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        node.setHttpsConfigurator(new HttpsConfigurator(tls));
        node.start();
        try {
            new PingJavaClient("localhost", node.getAddress().getPort(), true).pingServer();
            fail("an untrusted certificate was accepted");
        } catch (InternalException e) {
            Throwable cause = e;
            // The handshake failure may be wrapped several levels deep, so the whole cause chain
            // is searched.
            while (cause != null && !(cause instanceof SSLHandshakeException)) {
                cause = cause.getCause();
            }
            assertTrue(String.valueOf(e.getCause()), cause != null);
        } finally {
            node.stop(0);
        }
    }

    @Test
    public void logsThroughTheGivenLogger() throws Exception {
        Client client = new Client("localhost", stub.port(), true);
        final List<String> messages = new ArrayList<String>();
        client.setLogger((level, msg, t) -> messages.add(level + " " + msg));
        client.setDevice("pixel-7");
        assertTrue(messages.toString(), messages.contains("INFO Device pixel-7 set"));

        // System.out is swapped to capture the default logger's output and restored in finally for
        // later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ILogger logger = Utils.initDefaultLogger(Level.INFO);
            // A logger built at INFO drops DEBUG messages and prints INFO ones.
            logger.log(Level.DEBUG, "dropped message", null);
            logger.log(Level.INFO, "printed message", null);
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("dropped message"));
        assertTrue(printed.toString().contains("printed message"));
    }
}
