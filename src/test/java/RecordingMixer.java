/*
 * Offers javax.sound a single mixer whose source lines accept any audio written to them. Each
 * write pauses the writer for about the playing time of its bytes, and a line notes its format in
 * the shared played list on its first non-empty write. Tests clear that list, let the game make
 * sound, and then look for a format to tell which kind of sound played. Only the format and a
 * frame count are kept, so a test can tell what played but not which samples.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stands in for the machine's audio device, which the test machines lack: a mixer whose lines
 * keep what is played into them, so a test can tell what the player would hear. Registered in
 * META-INF/services for javax.sound.
 */
public class RecordingMixer extends MixerProvider {

    /** The format of every line played into, in order. */
    static final List<AudioFormat> played = Collections.synchronizedList(new ArrayList<AudioFormat>());
    /**
     * Mixer.Info's constructor is protected, so an empty anonymous subclass is needed to create
     * one.
     */
    private static final Mixer.Info INFO = new Mixer.Info("recording", "tests", "keeps what is played", "1") {
    };
    private static final Line.Info LINE = new Line.Info(SourceDataLine.class);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    /**
     * Ignores info and returns a new Device on every call.
     */
    public Mixer getMixer(Mixer.Info info) {
        return new Device();
    }

    /** What neither the mixer nor its lines offer: controls and listeners. */
    abstract static class PlainLine implements Line {

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            // Throws, as Line expects for an unsupported control, since isControlSupported always
            // answers false.
            throw new IllegalArgumentException(control.toString());
        }

        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    /** The mixer: every source line it hands out records. */
    static final class Device extends PlainLine implements Mixer {

        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] { LINE };
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return getSourceLineInfo();
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        /**
         * Only a request for exactly SourceDataLine matches; any other line class is refused.
         */
        public boolean isLineSupported(Line.Info info) {
            return info.getLineClass() == SourceDataLine.class;
        }

        /**
         * Any request gets a fresh recording line, whatever info asks for.
         */
        public Line getLine(Line.Info info) {
            return new RecordingLine();
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public void open() {
        }

        public void close() {
        }

        /**
         * Always open, since open and close do nothing.
         */
        public boolean isOpen() {
            return true;
        }
    }

    /** A line that takes what is written at about the pace a device would. */
    static final class RecordingLine extends PlainLine implements SourceDataLine {

        /**
         * Used when the line is opened without a format: 44.1 kHz, 16-bit, stereo, signed,
         * little-endian, which makes 4 bytes a frame.
         */
        private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
        private boolean open;
        private boolean running;
        private long frames;

        public void open(AudioFormat format, int bufferSize) {
            open(format);
        }

        public void open(AudioFormat format) {
            this.format = format;
            open = true;
        }

        public void open() {
            open = true;
        }

        public int write(byte[] data, int offset, int length) {
            // A line's format is recorded only on its first non-empty write, while frames is still
            // 0. frames counts whole frames, so 4410 bytes at 4 bytes a frame add 1102.
            if (length > 0 && frames == 0) {
                played.add(format);
            }
            frames += length / format.getFrameSize();
            try {
                // Sleeps for the bytes' playing time so the writer is paced as a device would pace
                // it: 17640 bytes at 44100 frames a second and 4 bytes a frame give 100 ms. A
                // write too short for a whole millisecond still sleeps 1 ms.
                Thread.sleep(Math.max(1, length * 1000L / (long) (format.getFrameRate() * format.getFrameSize())));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the writer's thread can still see it; the write
                // still reports all bytes as taken.
                Thread.currentThread().interrupt();
            }
            return length;
        }

        public void drain() {
        }

        public void flush() {
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isActive() {
            return running;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return 4096;
        }

        public int available() {
            return 4096;
        }

        public int getFramePosition() {
            return (int) frames;
        }

        public long getLongFramePosition() {
            return frames;
        }

        public long getMicrosecondPosition() {
            // Converts frames to microseconds through the frame rate: 44100 frames at 44100 Hz
            // give 1,000,000.
            return (long) (frames * 1000000L / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public Line.Info getLineInfo() {
            return LINE;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }
    }
}
