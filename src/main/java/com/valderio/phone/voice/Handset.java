package com.valderio.phone.voice;

/**
 * The sound of a phone line: a band-pass over 16-bit PCM at 48 kHz, done in place. Each stream owns
 * one, since the filter history carries from one buffer to the next.
 */
public final class Handset {

    private static final double RATE = 48_000.0;
    private static final double BUTTERWORTH = 1.0 / Math.sqrt(2.0);

    private final int preset;
    /** Biquad stages in order, each b0, b1, b2, a1, a2 (a0 divided out). */
    private final double[][] stages;
    /** Soft saturation drive; 0 for none. */
    private final double drive;
    /** Two delay values per stage per channel. */
    private double[] state = new double[0];
    private int channels;

    /**
     * Preset 0 is a call voice at the ear: the telephone band, 300 Hz to 3.4 kHz, with a mild
     * presence lift. Any other preset is a loudspeaker: narrower and tinnier, 450 Hz to 4 kHz, a
     * sharper lift and light saturation.
     */
    public Handset(int preset) {
        this.preset = preset;
        if (preset == 0) {
            stages = new double[][] {
                    highPass(300.0), lowPass(3400.0), peak(1800.0, 1.0, 3.0)};
            drive = 0.0;
        } else {
            stages = new double[][] {
                    highPass(450.0), lowPass(4000.0), peak(2500.0, 1.4, 4.0)};
            drive = 1.6;
        }
    }

    /** The preset this handset was built with. */
    public int preset() {
        return preset;
    }

    /**
     * Filters interleaved samples in place; sample i belongs to channel {@code i % channels}. Each
     * channel keeps its own history, which starts over if the channel count changes.
     */
    public void process(short[] buffer, int channels) {
        int n = Math.max(1, channels);
        if (n != this.channels) {
            // The only allocation: on the first buffer and when the channel count changes.
            state = new double[n * stages.length * 2];
            this.channels = n;
        }
        for (int i = 0; i < buffer.length; i++) {
            double x = buffer[i] / 32768.0;
            int s = (i % n) * stages.length * 2;
            for (double[] b : stages) {
                // Transposed direct form II.
                double y = b[0] * x + state[s];
                state[s] = b[1] * x - b[3] * y + state[s + 1];
                state[s + 1] = b[2] * x - b[4] * y;
                x = y;
                s += 2;
            }
            if (drive > 0.0) {
                // Unity gain for quiet samples, rounding off the peaks.
                x = Math.tanh(drive * x) / drive;
            }
            long out = Math.round(x * 32768.0);
            buffer[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, out));
        }
    }

    private static double[] highPass(double hz) {
        double w = 2.0 * Math.PI * hz / RATE;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2.0 * BUTTERWORTH);
        return normal((1.0 + cos) / 2.0, -(1.0 + cos), (1.0 + cos) / 2.0, 1.0 + alpha, -2.0 * cos, 1.0 - alpha);
    }

    private static double[] lowPass(double hz) {
        double w = 2.0 * Math.PI * hz / RATE;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2.0 * BUTTERWORTH);
        return normal((1.0 - cos) / 2.0, 1.0 - cos, (1.0 - cos) / 2.0, 1.0 + alpha, -2.0 * cos, 1.0 - alpha);
    }

    /** A bell of the given width (Q) and gain in dB around a centre frequency. */
    private static double[] peak(double hz, double q, double db) {
        double w = 2.0 * Math.PI * hz / RATE;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2.0 * q);
        double a = Math.pow(10.0, db / 40.0);
        return normal(1.0 + alpha * a, -2.0 * cos, 1.0 - alpha * a, 1.0 + alpha / a, -2.0 * cos, 1.0 - alpha / a);
    }

    private static double[] normal(double b0, double b1, double b2, double a0, double a1, double a2) {
        return new double[] {b0 / a0, b1 / a0, b2 / a0, a1 / a0, a2 / a0};
    }
}
