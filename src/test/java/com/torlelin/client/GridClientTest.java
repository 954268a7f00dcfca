package com.torlelin.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gridstub.GridStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GridClientTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GridStandIn stub;
    private GridClient grid;

    @Before
    public void startStandIn() throws Exception {
        stub = new GridStandIn(0, "user", "secret", new File("stubs/devices.xml"));
        grid = new GridClient("user", "secret", "project", "http://localhost:" + stub.port());
    }

    @After
    public void stopStandIn() {
        stub.stop();
    }

    private Client lockAndroid() {
        return grid.lockDeviceForExecution("test", "@os='android'", 5, 20000);
    }

    private File file(String name, String content) throws Exception {
        File file = new File(temp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Only InternalException counts as the expected failure; any other exception, and the
     * AssertionError from fail(), propagates and fails the test.
     */
    static void assertFails(Runnable call, String messagePart) {
        try {
            call.run();
            fail("no InternalException");
        } catch (InternalException e) {
            // The message is also the assertion text, so a mismatch shows what was actually
            // thrown.
            assertTrue(e.getMessage(), e.getMessage().contains(messagePart));
        }
    }

    @Test
    public void reservesDeviceAndConnectsToItsNode() {
        Client client = lockAndroid();
        assertTrue(client instanceof ExecutionClient);
        assertEquals("Device pixel-7 locked", client.getLastCommandResultMap().get("text"));
        assertTrue(grid.getDevicesInformation().contains("reserved=true"));
    }

    @Test
    public void reservationErrors() throws Exception {
        assertFails(() -> grid.lockDeviceForExecution("test", "@os='symbian'", 5, 20000), "No device matches");
        GridClient wrongPassword = new GridClient("user", "wrong", "project", "localhost", stub.port(), false);
        assertFails(() -> wrongPassword.lockDeviceForExecution("test", "@os='ios'", 5, 20000), "Wrong user name or password");

        assertNotNull(grid.lockDeviceForExecution("test", "@os='ios'", 5, 20000));
        // The first iOS reservation is never released here, so the same query finds nothing free.
        assertNull(grid.lockDeviceForExecution("test", "@os='ios'", 5, 1000));
    }

    @Test
    public void queuedRequestGetsTheDeviceOnceReleased() throws Exception {
        final Client first = grid.lockDeviceForExecution("test", "@os='ios'", 5, 20000);
        Thread release = new Thread(() -> {
            try {
                // The delay lets the second request reach the queued state before the device is
                // released.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupted thread returns without releasing, and the queued request then
                // waits out its full timeout.
                return;
            }
            first.releaseClient();
        });
        release.start();
        // the first request opened session:1; the queued one keeps session:2 through its polls
        assertEquals("session:2", ((ExecutionClient) grid.lockDeviceForExecution("test", "@os='ios'", 5, 20000)).getSessionId());
        release.join();
    }

    @Test
    public void listsTheGridDevices() {
        String devices = grid.getDevicesInformation();
        assertTrue(devices, devices.contains("pixel-7") && devices.contains("iphone-14"));
        assertFalse(devices, devices.contains("reserved=true"));
    }

    @Test
    public void releasedDeviceCanBeReservedAgain() {
        lockAndroid();
        Client second = lockAndroid();
        assertNull(grid.lockDeviceForExecution("test", "@os='android'", 5, 1000));
        second.releaseClient();
        assertNotNull(lockAndroid());

        // A Client built directly has no grid session, so the grid refuses to release it.
        assertFails(() -> grid.releaseDeviceFromExecution(new Client("localhost", stub.port(), false)), "client is invalid");
    }

    @Test
    public void installUploadsTheLocalApp() throws Exception {
        Client client = lockAndroid();
        File app = file("app.apk", "app bytes");
        assertTrue(client.install(app.getAbsolutePath(), true, false));
        String onNode = stub.installed.get("pixel-7").get(0);
        // A different node path shows the app was uploaded, not passed by its local path.
        assertFalse(onNode.equals(app.getAbsolutePath()));
        assertArrayEquals(Files.readAllBytes(app.toPath()), Files.readAllBytes(new File(onNode).toPath()));

        assertFails(() -> client.install(new File(temp.getRoot(), "missing.apk").getAbsolutePath(), true, false), "missing.apk");
    }

    @Test
    public void projectFolderIsSentWithoutScenariosAndScenes() throws Exception {
        Client client = lockAndroid();
        File project = temp.newFolder("project");
        file("project/config.txt", "x");
        file("project/pages/main.xml", "x");
        file("project/scenarios/one.txt", "x");
        file("project/scenes/two.txt", "x");
        client.setProjectBaseDirectory(project.getAbsolutePath());

        GridStandIn.Agent agent = stub.clients.values().iterator().next();
        File onNode = new File(agent.mappings.get(project.getAbsolutePath()));
        assertTrue(new File(onNode, "config.txt").isFile());
        assertTrue(new File(onNode, "pages/main.xml").isFile());
        assertFalse(new File(onNode, "scenarios").exists());
        assertFalse(new File(onNode, "scenes").exists());
    }

    @Test
    public void reportIsDownloadedIntoTheTestDirectory() throws Exception {
        Client client = lockAndroid();
        String testDir = client.setReporter("xml", temp.getRoot().getAbsolutePath(), "report test");
        assertTrue(testDir.startsWith(temp.getRoot().getAbsolutePath()));

        String url = client.generateReport(false);
        String index = new String(Files.readAllBytes(new File(testDir, "index.html").toPath()), StandardCharsets.UTF_8);
        assertTrue(index, index.contains("setReporter"));
        // The report id is the last URL segment; the client records it per thread under
        // test.id.<thread id>.
        assertEquals(url.substring(url.lastIndexOf('/') + 1), System.getProperty("test.id." + Thread.currentThread().getId()));
    }

    @Test
    public void fetchesANodeFile() throws Exception {
        Client client = lockAndroid();
        File onNode = file("node/log.txt", "node log");
        File intoDir = temp.newFolder("into");
        client.getRemoteFile(onNode.getAbsolutePath(), 1000, intoDir.getAbsolutePath());
        assertEquals("node log", new String(Files.readAllBytes(new File(intoDir, "log.txt").toPath()), StandardCharsets.UTF_8));

        File named = new File(temp.getRoot(), "renamed.txt");
        client.getRemoteFile(onNode.getAbsolutePath(), 1000, named.getAbsolutePath());
        assertEquals("node log", new String(Files.readAllBytes(named.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void failedDownloadThrowsAndKeepsTheTempFolder() throws Exception {
        Client client = lockAndroid();
        String onNode = file("node/log.txt", "node log").getAbsolutePath();
        File notAFolder = file("plain.txt", "x");
        // No file can be created under a plain file, so the error names plain.txt.
        assertFails(() -> getRemoteFile(client, onNode, new File(notAFolder, "log.txt")), "plain.txt");

        String tmp = System.getProperty("java.io.tmpdir");
        File tempFolder = temp.newFolder("tmp");
        File taken = file("tmp/log.txt/kept.txt", "kept");
        // A log.txt directory already sits in the redirected temp folder, blocking the download
        // there; java.io.tmpdir is JVM-wide, hence the restore in finally.
        System.setProperty("java.io.tmpdir", tempFolder.getAbsolutePath());
        try {
            assertFails(() -> getRemoteFile(client, onNode, temp.getRoot()), "log.txt");
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertTrue(taken.isFile());
    }

    /**
     * Checked exceptions become AssertionError so the call fits Runnable; InternalException passes
     * through for assertFails.
     */
    private static void getRemoteFile(Client client, String remotePath, File local) {
        try {
            client.getRemoteFile(remotePath, 1000, local.getAbsolutePath());
        } catch (InternalException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void gridRequestsCloseTheirConnections() throws Exception {
        // Counting sockets needs /proc/self/fd, so the test is skipped where it is absent.
        Assume.assumeTrue(new File("/proc/self/fd").isDirectory());
        int before = openSockets();
        for (int i = 0; i < 10; i++) {
            assertFails(() -> grid.lockDeviceForExecution("test", "@os='symbian'", 5, 20000), "No device matches");
        }
        // the stand-in closes its end of each connection once the client has closed its own
        for (long end = System.currentTimeMillis() + 5000; openSockets() > before + 2 && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
        }
        assertTrue(openSockets() + " sockets, " + before + " before", openSockets() <= before + 2);
    }

    private static int openSockets() throws Exception {
        int sockets = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                sockets += Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:") ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        return sockets;
    }

    @Test
    public void deviceSelectionIsRefusedOnAGridClient() {
        Client client = lockAndroid();
        assertFails(() -> client.setDevice("pixel-7"), "setDevice");
        assertFails(() -> client.waitForDevice("@os='ios'", 1000), "waitForDevice");
        assertFails(() -> client.addDevice("123", "new"), "addDevice");
        assertFails(() -> client.getDevicesInformation(), "getDevicesInformation");
        client.startVideoRecord();
        assertTrue(client.stopVideoRecord().contains("stopVideoRecord"));
    }
}
