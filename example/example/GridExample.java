package example;

import com.torlelin.client.Client;
import com.torlelin.client.GridClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reserves an android device on the grid, installs an app on it, writes a report and releases the
 * device. Arguments: the grid's url, user and password.
 */
public class GridExample {

    public static void main(String[] args) throws Exception {
        // The url comes first in args but last in the constructor, and the project name is fixed
        // to "default".
        GridClient grid = new GridClient(args[1], args[2], "default", args[0]);
        // Waits up to 60000 ms for a 10 minute reservation, and yields null if nothing is granted
        // in that time.
        Client client = grid.lockDeviceForExecution("example", "@os='android'", 10, 60000);

        File app = File.createTempFile("example", ".apk");
        Files.write(app.toPath(), "an app".getBytes(StandardCharsets.UTF_8));
        // The temp file exists locally, so the execution client uploads it before the install
        // command is sent.
        client.install(app.getAbsolutePath(), false, false);

        String reportFolder = client.setReporter("xml", new File("target/example-reports").getAbsolutePath(), "example");
        System.out.println("Report: " + client.generateReport(false));
        System.out.println("Local report folder: " + reportFolder);
        client.releaseClient();
    }
}
