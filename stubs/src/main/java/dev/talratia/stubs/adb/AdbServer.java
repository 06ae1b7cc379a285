// Part of the Android device and adb stand-in, for development and tests (README, "Stand-ins").
package dev.talratia.stubs.adb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the ADB server, for development and tests: it listens on 127.0.0.1 at the given
 * port (what `adb start-server` starts, see {@link AdbCommand}) and serves one
 * {@link VirtualDevice}. Host services: host:version, host:devices, host:track-devices,
 * host:features / host:host-features, host-serial:SERIAL:features and :get-state,
 * host:transport:SERIAL / transport-any / transport-usb (after which the connection belongs to the
 * device's services), host-serial:SERIAL:forward:tcp:PORT;localabstract:NAME (PORT 0 picks a free
 * one) and :killforward:tcp:PORT, and host:kill, which stops the server. A forwarded port listens on
 * 127.0.0.1 and hands each connection to the device's localabstract:NAME service.
 */
public final class AdbServer {
    /** The host protocol version reported by host:version (0x29 = 41, as `adb version` says 1.0.41). */
    static final int PROTOCOL_VERSION = 41;

    private final ServerSocket socket;
    private final List<VirtualDevice> devices;
    /** Forwarded local ports and their listening sockets. */
    private final Map<Integer, ServerSocket> forwards = new ConcurrentHashMap<>();

    AdbServer(ServerSocket socket, List<VirtualDevice> devices) {
        this.socket = socket;
        this.devices = devices;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new AdbServer(socket, List.of(new VirtualDevice("snapper-virtual-1", 1080, 2400, 420))).run();
    }

    void run() {
        System.out.println("ADB stand-in listening on 127.0.0.1:" + socket.getLocalPort());
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread thread = new Thread(() -> handle(connection), "adb-stand-in-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                break;
            }
        }
    }

    private void handle(Socket connection) {
        try (connection) {
            InputStream in = connection.getInputStream();
            OutputStream out = connection.getOutputStream();
            String request = AdbWire.readRequest(in);
            VirtualDevice bound = null;
            while (request != null && request.startsWith("host:transport")) {
                bound = transport(request);
                if (bound == null) {
                    AdbWire.fail(out, "device '" + request.substring(request.indexOf(':', 5) + 1) + "' not found");
                    return;
                }
                AdbWire.okay(out);
                request = AdbWire.readRequest(in);
            }
            if (request == null) {
                return;
            }
            if (bound != null) {
                bound.serve(request, in, out);
            } else {
                host(request, in, out);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("connection ended: " + e);
        }
    }

    private VirtualDevice transport(String request) {
        // transport-usb binds to the first device whatever kind it is, and transport-any does so
        // even when there are several devices; the real server takes only USB devices for the
        // first and fails with more than one device for the second.
        if (request.equals("host:transport-any") || request.equals("host:transport-usb")) {
            return devices.isEmpty() ? null : devices.get(0);
        }
        if (request.startsWith("host:transport:")) {
            return find(request.substring("host:transport:".length()));
        }
        return null;
    }

    private VirtualDevice find(String serial) {
        return devices.stream().filter(d -> d.serial.equals(serial)).findFirst().orElse(null);
    }

    private void host(String request, InputStream in, OutputStream out) throws IOException {
        switch (request) {
            case "host:version" -> AdbWire.okay(out, String.format("%04x", PROTOCOL_VERSION));
            case "host:devices" -> AdbWire.okay(out, deviceList());
            // Both feature queries answer with an empty list, unlike the real ADB server, which
            // lists the features it supports, so a client sees no optional features here.
            case "host:features", "host:host-features" -> AdbWire.okay(out, "");
            case "host:track-devices" -> {
                AdbWire.okay(out);
                out.write(AdbWire.lengthPrefixed(deviceList()));
                out.flush();
                // The one device never changes state, so the list is sent once and the
                // connection stays open until the client closes it.
                while (in.read() >= 0) {
                    // nothing else is expected from the client
                }
            }
            case "host:kill" -> {
                AdbWire.okay(out);
                socket.close();
            }
            default -> hostSerial(request, out);
        }
    }

    /** host-serial:SERIAL: features, get-state, forward and killforward. */
    private void hostSerial(String request, OutputStream out) throws IOException {
        if (request.startsWith("host-serial:")) {
            String rest = request.substring("host-serial:".length());
            int first = rest.indexOf(':');
            VirtualDevice target = first < 0 ? null : find(rest.substring(0, first));
            String command = first < 0 ? "" : rest.substring(first + 1);
            if (command.startsWith("forward:") || command.startsWith("killforward:")) {
                if (target == null) {
                    AdbWire.fail(out, "device '" + rest.substring(0, Math.max(first, 0)) + "' not found");
                } else if (command.startsWith("forward:")) {
                    forward(target, command.substring("forward:".length()), out);
                } else {
                    killForward(command.substring("killforward:".length()), out);
                }
                return;
            }
            int colon = rest.lastIndexOf(':');
            VirtualDevice device = colon < 0 ? null : find(rest.substring(0, colon));
            String query = colon < 0 ? "" : rest.substring(colon + 1);
            if (device != null && query.equals("features")) {
                AdbWire.okay(out, "");
                return;
            }
            if (device != null && query.equals("get-state")) {
                AdbWire.okay(out, device.state());
                return;
            }
        }
        AdbWire.fail(out, "unknown host service: " + request);
    }

    /** forward:tcp:PORT;localabstract:NAME. Replies OKAY, then OKAY and the local port. */
    private void forward(VirtualDevice device, String spec, OutputStream out) throws IOException {
        String[] ends = spec.split(";", 2);
        // Only tcp-to-localabstract forwards are accepted, and anything else gets FAIL; the real
        // server also forwards to other endpoints such as localreserved, localfilesystem, dev or
        // jdwp.
        if (ends.length < 2 || !ends[0].startsWith("tcp:") || !ends[1].startsWith("localabstract:")) {
            AdbWire.fail(out, "cannot forward " + spec);
            return;
        }
        ServerSocket local = new ServerSocket(Integer.parseInt(ends[0].substring(4)), 50, InetAddress.getLoopbackAddress());
        forwards.put(local.getLocalPort(), local);
        String service = ends[1];
        Thread acceptor = new Thread(() -> {
            while (!local.isClosed()) {
                try {
                    Socket connection = local.accept();
                    Thread thread = new Thread(() -> {
                        try (connection) {
                            device.serve(service, connection.getInputStream(), connection.getOutputStream());
                        } catch (IOException | RuntimeException e) {
                            System.out.println("forwarded connection ended: " + e);
                        }
                    }, "adb-stand-in-forwarded");
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException closed) {
                    break;
                }
            }
        }, "adb-stand-in-forward-" + local.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        AdbWire.okay(out);
        AdbWire.okay(out, Integer.toString(local.getLocalPort()));
    }

    private void killForward(String local, OutputStream out) throws IOException {
        ServerSocket socket = local.startsWith("tcp:") ? forwards.remove(Integer.parseInt(local.substring(4))) : null;
        if (socket == null) {
            AdbWire.fail(out, "listener '" + local + "' not found");
            return;
        }
        socket.close();
        AdbWire.okay(out);
    }

    private String deviceList() {
        StringBuilder list = new StringBuilder();
        for (VirtualDevice device : devices) {
            list.append(device.serial).append('\t').append(device.state()).append('\n');
        }
        return list.toString();
    }
}
