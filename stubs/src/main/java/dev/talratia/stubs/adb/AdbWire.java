// Part of the Android device and adb stand-in, for development and tests (README, "Stand-ins").
package dev.talratia.stubs.adb;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Part of the ADB stand-in (for development and tests): the framing of the ADB host protocol that
 * the client, the server and ddmlib share. A request is four hex digits of length and the text; a
 * reply starts with OKAY or FAIL, and FAIL carries a length-prefixed message.
 */
final class AdbWire {
    static final String OKAY = "OKAY";
    static final String FAIL = "FAIL";

    private AdbWire() {
    }

    static void writeRequest(OutputStream out, String request) throws IOException {
        out.write(lengthPrefixed(request));
        out.flush();
    }

    /** Reads one request; null when the peer closed the connection before sending one. */
    static String readRequest(InputStream in) throws IOException {
        byte[] header = in.readNBytes(4);
        if (header.length < 4) {
            return null;
        }
        int length = Integer.parseInt(new String(header, StandardCharsets.US_ASCII), 16);
        byte[] body = new DataInputStream(in).readNBytes(length);
        if (body.length < length) {
            return null;
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    static void okay(OutputStream out) throws IOException {
        out.write(OKAY.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** OKAY followed by a length-prefixed payload, as host queries answer. */
    static void okay(OutputStream out, String payload) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(OKAY.getBytes(StandardCharsets.US_ASCII));
        reply.write(lengthPrefixed(payload));
        out.write(reply.toByteArray());
        out.flush();
    }

    static void fail(OutputStream out, String message) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(FAIL.getBytes(StandardCharsets.US_ASCII));
        reply.write(lengthPrefixed(message));
        out.write(reply.toByteArray());
        out.flush();
    }

    static byte[] lengthPrefixed(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] framed = new byte[body.length + 4];
        System.arraycopy(String.format("%04x", body.length).getBytes(StandardCharsets.US_ASCII), 0, framed, 0, 4);
        System.arraycopy(body, 0, framed, 4, body.length);
        return framed;
    }

    /** Reads a reply status; for FAIL throws with the server's message. */
    static void expectOkay(InputStream in) throws IOException {
        String status = new String(in.readNBytes(4), StandardCharsets.US_ASCII);
        if (status.equals(OKAY)) {
            return;
        }
        if (status.equals(FAIL)) {
            String message = readRequest(in);
            throw new IOException(message == null ? "failed" : message);
        }
        throw new IOException("unexpected reply: " + status);
    }
}
