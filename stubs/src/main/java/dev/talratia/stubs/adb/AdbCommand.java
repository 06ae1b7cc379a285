// Part of the Android device and adb stand-in, for development and tests (README, "Stand-ins").
package dev.talratia.stubs.adb;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the adb command-line client, for development and tests; `stubs/adb` runs it. It
 * knows `version`, `start-server` (starts {@link AdbServer} in the background unless one already
 * answers), `kill-server`, `devices`, and for the device chosen with `-s SERIAL`: `forward
 * tcp:PORT localabstract:NAME` (prints the port), `forward --remove tcp:PORT` and `shell COMMAND...`
 * (prints the command's output until it ends), with `-P PORT` or ANDROID_ADB_SERVER_PORT choosing
 * the server port (default 5037). The server listens on 127.0.0.1 only.
 */
public final class AdbCommand {
    static final int DEFAULT_PORT = 5037;

    private AdbCommand() {
    }

    public static void main(String[] args) throws Exception {
        String env = System.getenv("ANDROID_ADB_SERVER_PORT");
        int port = env == null || env.isBlank() ? DEFAULT_PORT : Integer.parseInt(env.trim());
        List<String> rest = new ArrayList<>();
        String serial = null;
        for (int i = 0; i < args.length; i++) {
            if (!rest.isEmpty()) {
                rest.add(args[i]);
            } else if (args[i].equals("-P") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("-s") && i + 1 < args.length) {
                serial = args[++i];
            } else {
                rest.add(args[i]);
            }
        }
        String command = rest.isEmpty() ? "" : rest.get(0);
        switch (command) {
            case "version" -> {
                System.out.println("Android Debug Bridge version 1.0." + AdbServer.PROTOCOL_VERSION);
                System.out.println("Snapper device stand-in");
                System.out.println("Installed as " + System.getProperty("snapper.adb.script", "stubs/adb"));
            }
            case "start-server" -> System.exit(startServer(port) ? 0 : 1);
            case "kill-server" -> killServer(port);
            case "devices" -> {
                startServer(port);
                System.out.println("List of devices attached");
                System.out.print(query(port, "host:devices"));
                System.out.println();
            }
            case "forward", "shell" -> {
                if (serial == null) {
                    System.err.println("adb stand-in: " + command + " needs -s SERIAL");
                    System.exit(1);
                }
                startServer(port);
                try {
                    if (command.equals("shell")) {
                        shell(port, serial, String.join(" ", rest.subList(1, rest.size())));
                    } else if (rest.size() == 3 && rest.get(1).equals("--remove")) {
                        query(port, "host-serial:" + serial + ":killforward:" + rest.get(2));
                    } else if (rest.size() == 3) {
                        System.out.println(forward(port, serial, rest.get(1) + ";" + rest.get(2)));
                    } else {
                        System.err.println("adb stand-in: usage: forward LOCAL REMOTE | forward --remove LOCAL");
                        System.exit(1);
                    }
                } catch (IOException e) {
                    System.err.println("adb: error: " + e.getMessage());
                    System.exit(1);
                }
            }
            default -> {
                System.err.println("adb stand-in: unknown command " + String.join(" ", rest));
                System.exit(1);
            }
        }
    }

    private static boolean answers(int port) {
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Starts the server as a separate process unless one already answers; waits up to 10 s. */
    static boolean startServer(int port) throws IOException, InterruptedException {
        if (answers(port)) {
            return true;
        }
        System.err.println("* daemon not running; starting the stand-in now at tcp:" + port);
        String java = ProcessHandle.current().info().command().orElse("java");
        File log = new File(System.getProperty("java.io.tmpdir"), "snapper-adb-stand-in-" + port + ".log");
        Process server = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp",
            System.getProperty("java.class.path"), AdbServer.class.getName(), Integer.toString(port))
            .redirectErrorStream(true)
            .redirectOutput(log)
            .start();
        server.getOutputStream().close();
        for (int i = 0; i < 100; i++) {
            if (answers(port)) {
                System.err.println("* daemon started successfully");
                return true;
            }
            if (!server.isAlive()) {
                break;
            }
            Thread.sleep(100);
        }
        System.err.println("* failed to start the stand-in server, see " + log);
        return false;
    }

    private static void killServer(int port) throws IOException {
        if (!answers(port)) {
            return;
        }
        query(port, "host:kill");
    }

    /** host-serial:SERIAL:forward; returns the local port the server reports. */
    private static String forward(int port, String serial, String spec) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            AdbWire.writeRequest(socket.getOutputStream(), "host-serial:" + serial + ":forward:" + spec);
            InputStream in = socket.getInputStream();
            AdbWire.expectOkay(in);
            AdbWire.expectOkay(in);
            return AdbWire.readRequest(in);
        }
    }

    /** Runs a shell command line on the device and copies its output to stdout until it ends. */
    private static void shell(int port, String serial, String commandLine) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            AdbWire.writeRequest(socket.getOutputStream(), "host:transport:" + serial);
            InputStream in = socket.getInputStream();
            AdbWire.expectOkay(in);
            AdbWire.writeRequest(socket.getOutputStream(), "shell:" + commandLine);
            AdbWire.expectOkay(in);
            in.transferTo(System.out);
            System.out.flush();
        }
    }

    /** Sends one host request and returns its payload (empty for replies without one). */
    private static String query(int port, String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            AdbWire.writeRequest(socket.getOutputStream(), request);
            InputStream in = socket.getInputStream();
            AdbWire.expectOkay(in);
            String payload = AdbWire.readRequest(in);
            return payload == null ? "" : payload;
        }
    }
}
