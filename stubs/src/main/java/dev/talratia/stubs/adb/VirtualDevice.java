// Part of the Android device and adb stand-in, for development and tests (README, "Stand-ins").
package dev.talratia.stubs.adb;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the ADB stand-in (for development and tests): the one virtual Android device behind the
 * stand-in server. It has system properties (model, maker, release, SDK, density, locale) and a
 * screen drawn from its own state: the time of day, a frame counter that grows with every frame
 * drawn, its orientation and where the last tap landed. The server hands it the device services a
 * client opens after host:transport; each service is one case of {@link #serve}. Its streaming
 * server ({@link ScreenStream}) is started from the shell and reached through a forwarded port.
 */
final class VirtualDevice {
    final String serial;
    final int width;
    final int height;
    final int density;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private long frameCounter;
    /** Quarter turns from portrait: 0 or 1. */
    private int rotation;
    private int tapX = -1;
    private int tapY = -1;
    /** Streaming servers started from the shell, by the abstract socket name they listen on. */
    private final Map<String, ScreenStream> listening = new ConcurrentHashMap<>();

    VirtualDevice(String serial, int width, int height, int density) {
        this.serial = serial;
        this.width = width;
        this.height = height;
        this.density = density;
        properties.put("persist.sys.country", "RU");
        properties.put("persist.sys.language", "ru");
        properties.put("persist.sys.locale", "ru-RU");
        properties.put("ro.build.characteristics", "nosdcard");
        properties.put("ro.build.type", "userdebug");
        properties.put("ro.build.version.release", "14");
        properties.put("ro.build.version.sdk", "34");
        properties.put("ro.debuggable", "1");
        properties.put("ro.product.brand", "snapper");
        properties.put("ro.product.build.version.sdk", "34");
        properties.put("ro.product.cpu.abi", "x86_64");
        properties.put("ro.product.cpu.abilist", "x86_64,arm64-v8a");
        properties.put("ro.product.device", "virtual");
        properties.put("ro.product.locale", "ru-RU");
        properties.put("ro.product.manufacturer", "Snapper");
        properties.put("ro.product.model", "Virtual Device");
        properties.put("ro.product.name", "snapper_virtual");
        properties.put("ro.product.odm.brand", "snapper");
        properties.put("ro.product.vendor.model", "Virtual Device");
        properties.put("ro.serialno", serial);
        properties.put("ro.sf.lcd_density", Integer.toString(density));
    }

    /** The state shown by host:devices and host:track-devices. */
    String state() {
        // Always "device"; a real device can also report states such as offline, unauthorized or
        // recovery.
        return "device";
    }

    /**
     * Runs one device service on a connection that is already bound to this device. Returns when
     * the service is done; the caller closes the connection.
     */
    void serve(String service, InputStream in, OutputStream out) throws IOException {
        // Any shell line that contains the server class name starts the streaming server, with no
        // check of the classpath or the app_process call that a real device's shell would run.
        if (service.startsWith("shell:") && service.contains(ScreenStream.SERVER_CLASS)) {
            AdbWire.okay(out);
            ScreenStream.runServer(this, service.substring("shell:".length()).trim(), in, out);
        } else if (service.startsWith("localabstract:")) {
            ScreenStream stream = listening.get(service.substring("localabstract:".length()));
            if (stream == null) {
                return; // nothing listens: the connection just closes, as on a device
            }
            stream.connect(in, out);
        } else if (service.equals("framebuffer:")) {
            AdbWire.okay(out);
            writeFramebuffer(in, out);
        } else if (service.startsWith("shell:")) {
            AdbWire.okay(out);
            out.write(shell(service.substring("shell:".length()).trim()).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } else {
            AdbWire.fail(out, "unknown device service: " + service);
        }
    }

    void listen(String name, ScreenStream stream) {
        listening.put(name, stream);
    }

    void unlisten(String name) {
        listening.remove(name);
    }

    synchronized int screenWidth() {
        return rotation == 0 ? width : height;
    }

    synchronized int screenHeight() {
        return rotation == 0 ? height : width;
    }

    synchronized void rotate() {
        // Only rotations 0 and 1 exist here, whereas a real device has four.
        rotation = 1 - rotation;
        tapX = -1;
        tapY = -1;
    }

    /** A touch on a screen of the given size; taken only when that is the screen's current size. */
    synchronized boolean tap(int x, int y, int screenWidth, int screenHeight) {
        if (screenWidth != screenWidth() || screenHeight != screenHeight()) {
            return false;
        }
        tapX = x;
        tapY = y;
        return true;
    }

    /** The output of a shell command line, as the device's shell would print it. */
    String shell(String commandLine) {
        String[] words = commandLine.split("\\s+");
        if (words[0].equals("getprop")) {
            if (words.length > 1) {
                return properties.getOrDefault(words[1], "") + "\n";
            }
            StringBuilder all = new StringBuilder();
            properties.forEach((key, value) -> all.append('[').append(key).append("]: [").append(value).append("]\n"));
            return all.toString();
        }
        // Only getprop is run, and every other command prints a not-found line where a real
        // device's shell would run it.
        return "/system/bin/sh: " + words[0] + ": inaccessible or not found\n";
    }

    /**
     * The framebuffer service: a version 1 header (bits per pixel, size, width, height and the
     * offset and length of red, blue, green and alpha, little-endian ints), then, once the client
     * sends its one-byte nudge, the RGBA pixels.
     */
    private void writeFramebuffer(InputStream in, OutputStream out) throws IOException {
        BufferedImage screen = render();
        int width = screen.getWidth();
        int height = screen.getHeight();
        int size = width * height * 4;
        // The header is always version 1, without the colour-space field of the version 2 header
        // that newer Android releases send.
        ByteBuffer header = ByteBuffer.allocate(13 * 4).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(1).putInt(32).putInt(size).putInt(width).putInt(height)
            .putInt(0).putInt(8).putInt(16).putInt(8).putInt(8).putInt(8).putInt(24).putInt(8);
        out.write(header.array());
        out.flush();
        if (in.read() < 0) {
            return;
        }
        int[] argb = screen.getRGB(0, 0, width, height, null, 0, width);
        byte[] pixels = new byte[size];
        for (int i = 0; i < argb.length; i++) {
            int pixel = argb[i];
            pixels[i * 4] = (byte) (pixel >> 16);
            pixels[i * 4 + 1] = (byte) (pixel >> 8);
            pixels[i * 4 + 2] = (byte) pixel;
            pixels[i * 4 + 3] = (byte) (pixel >>> 24);
        }
        out.write(pixels);
        out.flush();
    }

    /**
     * Draws the next frame: a background whose hue follows the seconds, the time of day and the
     * frame number and the orientation in degrees in seven-segment digits, a bar that fills over each
     * second, and a red dot where the last tap landed.
     */
    synchronized BufferedImage render() {
        long frame = ++frameCounter;
        int width = screenWidth();
        int height = screenHeight();
        LocalTime now = LocalTime.now();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            float hue = (now.toSecondOfDay() % 60) / 60f;
            g.setColor(Color.getHSBColor(hue, 0.35f, 0.95f));
            g.fillRect(0, 0, width, height);
            g.setColor(new Color(0x20, 0x20, 0x20));
            g.fillRect(0, 0, width, height / 30);
            int digit = width / 12;
            String clock = String.format("%02d:%02d:%02d", now.getHour(), now.getMinute(), now.getSecond());
            drawDigits(g, clock, width / 12, height / 4, digit);
            drawDigits(g, Long.toString(frame), width / 12, height / 2, digit);
            g.setColor(new Color(0x30, 0x60, 0xC0));
            int progress = (int) ((long) width * (now.getNano() / 1_000_000) / 1000);
            g.fillRect(0, height - height / 20, progress, height / 20);
            drawDigits(g, Integer.toString(rotation * 90), width * 3 / 4, height / 4, digit);
            if (tapX >= 0) {
                int radius = Math.min(width, height) / 20;
                g.setColor(Color.RED);
                g.fillOval(tapX - radius, tapY - radius, 2 * radius, 2 * radius);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    /** Seven segments per digit (a-g), colons as two dots; digitWidth is one digit's cell. */
    private static void drawDigits(Graphics2D g, String text, int x, int y, int digitWidth) {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int w = digitWidth * 3 / 4;
        int t = Math.max(2, digitWidth / 8);
        int h = w;
        g.setColor(Color.BLACK);
        for (char c : text.toCharArray()) {
            if (c == ':') {
                g.fillRect(x + t, y + h / 2, t, t);
                g.fillRect(x + t, y + h * 3 / 2, t, t);
                x += digitWidth / 2;
                continue;
            }
            int s = segments[c - '0'];
            if ((s & 0x01) != 0) g.fillRect(x, y, w, t);
            if ((s & 0x02) != 0) g.fillRect(x + w - t, y, t, h);
            if ((s & 0x04) != 0) g.fillRect(x + w - t, y + h, t, h);
            if ((s & 0x08) != 0) g.fillRect(x, y + 2 * h - t, w, t);
            if ((s & 0x10) != 0) g.fillRect(x, y + h, t, h);
            if ((s & 0x20) != 0) g.fillRect(x, y, t, h);
            if ((s & 0x40) != 0) g.fillRect(x, y + h - t / 2, w, t);
            x += digitWidth;
        }
    }
}
