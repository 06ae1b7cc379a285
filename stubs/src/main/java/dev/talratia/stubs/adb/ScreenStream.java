// Part of the Android device and adb stand-in, for development and tests (README, "Stand-ins").
package dev.talratia.stubs.adb;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.AWTUtil;

/**
 * Part of the ADB stand-in (for development and tests): the virtual device's screen streaming
 * server, the device's part of mirroring. A shell command line naming {@link #SERVER_CLASS} starts
 * it with options {@code scid=ID} (it listens on the abstract socket {@code scrcpy_ID}) and
 * {@code control=true|false}; it runs until its shell connection closes or the video connection
 * ends. The first connection gets the video: a zero byte, then (with control, only once the
 * control connection is accepted) the device name (64 bytes), the codec header ("h264", width,
 * height as big-endian ints), then packets of Annex-B H.264 made with
 * JCodec's encoder, each with a 12-byte header (pts in µs with bit 63 set for parameter sets and
 * bit 62 for key frames, then the size). The second connection is the control channel: touch
 * events (type 2) land on the screen as a red dot, rotate (type 11) turns it; each is logged to the
 * shell output.
 */
final class ScreenStream {
    static final String SERVER_CLASS = "com.genymobile.scrcpy.Server";
    private static final int CODEC_H264 = 0x68323634;
    private static final long FLAG_CONFIG = 1L << 63;
    private static final long FLAG_KEY_FRAME = 1L << 62;
    private static final long FRAME_INTERVAL_MS = 100;

    private final VirtualDevice device;
    private final boolean control;
    private final OutputStream log;
    private final List<Closeable> connections = new ArrayList<>();
    private final CountDownLatch ended = new CountDownLatch(1);
    private final CountDownLatch controlAccepted = new CountDownLatch(1);
    private int connected;
    private volatile boolean stopped;

    private ScreenStream(VirtualDevice device, boolean control, OutputStream log) {
        this.device = device;
        this.control = control;
        this.log = log;
    }

    /** Runs the server for one shell command line; returns when it has ended. */
    static void runServer(VirtualDevice device, String commandLine, InputStream shellIn, OutputStream shellOut)
        throws IOException {
        // Only scid and control are read from the command line, and other options of the real
        // scrcpy server, such as size, bit rate or tunnel_forward, are ignored. The stub always
        // listens on the abstract socket, whereas the real server with tunnel_forward off connects
        // out to a socket that the client opened through adb reverse.
        String scid = option(commandLine, "scid", null);
        if (scid == null) {
            shellOut.write("[server] ERROR: scid missing\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = "scrcpy_" + scid;
        ScreenStream stream = new ScreenStream(device, !option(commandLine, "control", "true").equals("false"), shellOut);
        device.listen(name, stream);
        stream.log("INFO: Device: Snapper Virtual Device (Android 14), listening on " + name);
        Thread watcher = new Thread(() -> {
            try {
                while (shellIn.read() >= 0) {
                    // the shell's input is not used; its end means the client went away
                }
            } catch (IOException ignored) {
                // same as the end
            }
            stream.stop();
        }, "adb-stand-in-server-shell");
        watcher.setDaemon(true);
        watcher.start();
        try {
            stream.ended.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            device.unlisten(name);
            stream.stop();
        }
    }

    private static String option(String commandLine, String key, String fallback) {
        for (String word : commandLine.split("\\s+")) {
            if (word.startsWith(key + "=")) {
                return word.substring(key.length() + 1);
            }
        }
        return fallback;
    }

    /** One connection to the abstract socket: the first is the video, the second the control. */
    void connect(InputStream in, OutputStream out) throws IOException {
        int index;
        synchronized (this) {
            if (stopped) {
                return;
            }
            index = connected++;
            connections.add(in);
            connections.add(out);
        }
        if (index == 0) {
            try {
                video(new DataOutputStream(out));
            } finally {
                stop();
            }
        } else if (index == 1 && control) {
            controlAccepted.countDown();
            control(new DataInputStream(in));
        }
    }

    private void video(DataOutputStream out) throws IOException {
        out.write(0);
        out.flush();
        if (control) {
            try {
                controlAccepted.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        byte[] name = new byte[64];
        byte[] model = "Virtual Device".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(model, 0, name, 0, model.length);
        out.write(name);
        out.writeInt(CODEC_H264);
        out.writeInt(device.screenWidth());
        out.writeInt(device.screenHeight());
        out.flush();
        long start = System.nanoTime();
        H264Encoder encoder = null;
        int encodedWidth = 0;
        int encodedHeight = 0;
        byte[] config = null;
        long frames = 0;
        // Frames go out on a fixed 100 ms timer whether or not the screen changed, whereas the
        // real server's encoder is fed by the display.
        while (!stopped) {
            long began = System.currentTimeMillis();
            BufferedImage screen = device.render();
            if (encoder == null || screen.getWidth() != encodedWidth || screen.getHeight() != encodedHeight) {
                // A new size starts a new encoding session, as a rotation does on a device.
                encoder = H264Encoder.createH264Encoder();
                encoder.setKeyInterval(20);
                encodedWidth = screen.getWidth();
                encodedHeight = screen.getHeight();
            }
            Picture picture = AWTUtil.fromBufferedImage(screen, ColorSpace.YUV420J);
            VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(picture,
                ByteBuffer.allocate(encoder.estimateBufferSize(picture)));
            ByteArrayOutputStream parameters = new ByteArrayOutputStream();
            ByteArrayOutputStream slices = new ByteArrayOutputStream();
            for (ByteBuffer nal : H264Utils.splitFrame(encoded.getData())) {
                NALUnitType type = NALUnit.read(nal.duplicate()).type;
                boolean parameterSet = type == NALUnitType.SPS || type == NALUnitType.PPS;
                ByteArrayOutputStream target = parameterSet ? parameters : slices;
                target.write(new byte[] {0, 0, 0, 1});
                byte[] bytes = new byte[nal.remaining()];
                nal.duplicate().get(bytes);
                target.write(bytes);
            }
            long pts = (System.nanoTime() - start) / 1000;
            if (parameters.size() > 0 && !Arrays.equals(parameters.toByteArray(), config)) {
                config = parameters.toByteArray();
                packet(out, FLAG_CONFIG, config);
            }
            packet(out, pts | (encoded.isKeyFrame() ? FLAG_KEY_FRAME : 0), slices.toByteArray());
            frames++;
            long rest = FRAME_INTERVAL_MS - (System.currentTimeMillis() - began);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        log("INFO: Video stream ended after " + frames + " frames");
    }

    private static void packet(DataOutputStream out, long ptsAndFlags, byte[] bytes) throws IOException {
        out.writeLong(ptsAndFlags);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private void control(DataInputStream in) throws IOException {
        while (!stopped) {
            int type = in.read();
            if (type == 2) {
                int action = in.readUnsignedByte();
                in.readLong(); // pointer id
                int x = in.readInt();
                int y = in.readInt();
                int width = in.readUnsignedShort();
                int height = in.readUnsignedShort();
                in.skipNBytes(2 + 4 + 4); // pressure, action button, buttons
                // Only touch-down moves the dot; move and up events are read and dropped, whereas
                // the real server injects every touch action.
                if (action == 0) {
                    log("INFO: Tap " + x + "," + y + " on " + width + "x" + height
                        + (device.tap(x, y, width, height) ? "" : " ignored: the screen is "
                        + device.screenWidth() + "x" + device.screenHeight()));
                }
            } else if (type == 11) {
                device.rotate();
                log("INFO: Rotated to " + device.screenWidth() + "x" + device.screenHeight());
            } else {
                // Any type other than touch or rotate ends the control loop, while the real server
                // also handles key, text, scroll, clipboard and other messages.
                if (type >= 0) {
                    log("WARN: Unknown control message " + type);
                }
                return;
            }
        }
    }

    private void log(String line) {
        synchronized (log) {
            try {
                log.write(("[server] " + line + "\n").getBytes(StandardCharsets.UTF_8));
                log.flush();
            } catch (IOException ignored) {
                // the shell connection is gone; the watcher stops the server
            }
        }
    }

    private void stop() {
        List<Closeable> open;
        synchronized (this) {
            stopped = true;
            open = new ArrayList<>(connections);
        }
        for (Closeable connection : open) {
            try {
                connection.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        controlAccepted.countDown();
        ended.countDown();
    }
}
