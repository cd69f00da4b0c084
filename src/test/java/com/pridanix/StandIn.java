/*
 * Drives the client as a child process over its standard input and output. Lines go in with a
 * trailing end-of-batch marker, output is read back until the usage line that marker provokes, and
 * quit reads to end of stream and then checks the exit code. start keeps the process open across
 * several batches, while run does one batch and a quit.
 */
package com.pridanix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in client started the way the README does, in its own JVM with the given game
 * directory. type() returns what the typed lines printed; a malformed line after them makes the
 * client print its usage line, which ends the batch.
 */
public final class StandIn implements AutoCloseable {

    private final Process process;
    private final Writer in;
    private final BufferedReader out;

    private StandIn(Path gameDir, String classpath, List<String> args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", classpath, "standin.StandInClient"));
        command.addAll(args);
        // Working in the game directory makes relative paths such as logs/pridanix.log land there,
        // and with stderr merged, error output is read by type and quit as well.
        process = new ProcessBuilder(command).directory(gameDir.toFile()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    public static StandIn start(Path gameDir, String... args) throws Exception {
        return new StandIn(gameDir, System.getProperty("java.class.path"), List.of(args));
    }

    /** With a second mod's directory (its fabric.mod.json) on the classpath. */
    public static StandIn start(Path gameDir, Path modDir, String... args) throws Exception {
        // The extra directory is appended with the platform path separator, after the test
        // classpath.
        return new StandIn(gameDir, System.getProperty("java.class.path") + java.io.File.pathSeparator + modDir.toAbsolutePath(), List.of(args));
    }

    /** Starts the client, types the lines and quits it. */
    public static String run(Path gameDir, List<String> args, String... lines) throws Exception {
        try (StandIn client = new StandIn(gameDir, System.getProperty("java.class.path"), args)) {
            return client.type(lines) + client.quit();
        }
    }

    public String type(String... lines) throws Exception {
        for (String line : lines) {
            in.write(line + "\n");
        }
        in.write("end-of-batch\n");
        in.flush();
        StringBuilder printed = new StringBuilder();
        // Blocks until the usage line arrives or the stream ends; the usage line itself is not
        // returned.
        for (String line = out.readLine(); line != null && !line.startsWith("Usage: /<command>"); line = out.readLine()) {
            printed.append(line).append('\n');
        }
        return printed.toString();
    }

    /** Types quit and returns what was printed until the process exited cleanly. */
    public String quit() throws Exception {
        in.write("quit\n");
        in.flush();
        StringBuilder printed = new StringBuilder();
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            printed.append(line).append('\n');
        }
        // Output is read to end of stream before waiting, so the child never stalls on a full
        // pipe; exitValue is only reached when waitFor saw the exit within the 60 seconds.
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("The client did not exit cleanly:\n" + printed);
        }
        return printed.toString();
    }

    @Override
    public void close() {
        // Also runs after a clean quit, when the process has already exited.
        process.destroyForcibly();
    }
}
