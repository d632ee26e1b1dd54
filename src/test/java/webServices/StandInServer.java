/*
 * Starts HosServer.java once per test JVM as a child java process and blocks until it prints its
 * ready line. The method is synchronized and the process is kept in a static field, so every test
 * class calling start() from @BeforeClass shares one server. A shutdown hook destroys the process
 * when the JVM exits.
 */
package webServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in HOS server (stubs/hos-server) once for the test JVM, as the README does.
 */
public final class StandInServer {

    private static Process server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        // Uses the same JDK as the test JVM, found under java.home.
        File java = new File(System.getProperty("java.home"), "bin/java");
        // Runs the .java file directly with the single-file source launcher; the path is relative
        // to the working directory. Merging stderr into stdout lets one reader see all output.
        server = new ProcessBuilder(java.getPath(), "stubs/hos-server/HosServer.java").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Echoes startup output until the ready line appears. readLine returns null when the
        // process closed its output before that.
        while ((line = output.readLine()) != null && !line.contains("HOS server ready")) {
            System.out.println("hos-server: " + line);
        }
        if (line == null) {
            throw new IllegalStateException("the stand-in HOS server did not start");
        }
        // Keeps draining output on another thread, because a child process blocks once its unread
        // output pipe fills.
        new Thread(() -> output.lines().forEach(l -> System.out.println("hos-server: " + l))).start();
    }
}
