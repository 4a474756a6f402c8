/*
 * Starts StandIn.java as a separate process, using the java binary of the JVM that runs the tests.
 * The arguments are a keystore under the standin.dir property, the word standin, the box serial, a
 * user, a password and any network entries. A daemon thread reads the merged output, echoes each
 * line and stores it. The constructor blocks until a line equal to "ready" arrives; if that takes
 * more than 60 seconds it stops the process and throws with everything printed so far.
 */
package se.bramelix.myheatpump;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs the stand-in platform and box (stubs/server/StandIn.java) as its own java process. */
final class StandInServer {

    private final Process process;
    /**
     * The reader thread writes this list while the tests read it, hence a copy-on-write list.
     * Besides the request lines it also holds "ready" and any other output.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    StandInServer(String serial, String user, String password, String... networks) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(Arrays.asList(java, "stubs/server/StandIn.java",
                System.getProperty("standin.dir") + "/keystore.p12", "standin", serial, user, password));
        command.addAll(Arrays.asList(networks));
        // stderr is merged into stdout, so the single reader sees both and the process cannot
        // stall on an error stream that nobody reads.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();

        CountDownLatch ready = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    System.out.println("stand-in: " + line);
                    lines.add(line);
                    if (line.equals("ready")) {
                        ready.countDown();
                    }
                }
            } catch (Exception ignored) {
                // the process has ended
            }
        });
        // A daemon thread, so a reader still blocked on the stream never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        if (!ready.await(60, TimeUnit.SECONDS)) {
            // A process that never printed "ready" is stopped before the exception, so it does not
            // outlive the failed test.
            stop();
            throw new IllegalStateException("stand-in did not start: " + lines);
        }
    }

    /** The requests answered so far, one line each: method, URI, status and answer. */
    List<String> requests() {
        return lines;
    }

    void stop() throws InterruptedException {
        process.destroy();
        // stop returns only once the process has exited.
        process.waitFor();
    }
}
