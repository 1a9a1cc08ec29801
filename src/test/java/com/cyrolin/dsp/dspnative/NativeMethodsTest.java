/*
 * Tests the native bindings directly, without the plugin wrapper. Before each test the library
 * state is reloaded, DTNativeInit sets 44.1 kHz with a 2048-point FFT, and DTNativeInitDbMonitor
 * runs next; the other test file shows audio is refused until both have run in that order. The
 * shared helpers make tones, push a buffer through DTNativeSendAudio, poll into a fresh
 * POLLRESULTS_SIZE array and check a note. Tests cover the threshold monitor, reconfiguration,
 * averaging, note maps, reference pitch, the harmonic lock and saving settings. The last tests
 * check the FFT, array, peak-search and copy helpers on small hand-made inputs.
 */
package com.cyrolin.dsp.dspnative;

import static com.cyrolin.dsp.dspnative.NativeMethods.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeMethodsTest {
    /** Sum of sines, each of amplitude amp, as 16-bit PCM. */
    public static short[] tone(int fs, double secs, double amp, double... freqs) {
        // The length is fs * secs truncated, e.g. 44100 * 0.5 = 22050 samples. Callers keep the
        // summed amplitudes within 1 so the scaled value fits a short.
        short[] s = new short[(int) (fs * secs)];
        for (int i = 0; i < s.length; i++) {
            double v = 0;
            for (double f : freqs) v += amp * Math.sin(2 * Math.PI * f * i / fs);
            s[i] = (short) Math.round(v * 32767);
        }
        return s;
    }

    static double[] feed(short[] s) {
        // The return value is the number of samples taken, and every sample must be accepted.
        assertEquals(s.length, DTNativeSendAudio(s, s.length));
        double[] r = new double[POLLRESULTS_SIZE];
        DTNativePoll(0, r);
        return r;
    }

    static void assertNote(double[] r, int note, int octave) {
        assertEquals(1, r[POLLRESULTS_NOTESUPDATED_IDX], 0);
        assertEquals(note, r[POLLRESULTS_NOTE_IDX], 0);
        assertEquals(octave, r[POLLRESULTS_OCTAVE_IDX], 0);
    }

    @Before
    public void init() {
        DTNativeLoad();
        assertEquals(0, DTNativeInit(44100, 440, 4, 2048, 4, 100, 50, 50, 0));
        DTNativeInitDbMonitor(false, 0, -60, -1, -1, -1, -1, -1);
    }

    @Test
    public void autoThresholdFollowsNoiseFloorWithHysteresis() {
        // Switches the monitor to automatic mode, where the threshold sits 10 dB above the noise
        // floor, with 3 dB of hysteresis per the comment below.
        DTNativeInitDbMonitor(true, 10, 0, 3, -1, -1, 60, -1);
        java.util.Random rnd = new java.util.Random(1);
        short[] noise = new short[44100 * 3];
        // A Gaussian deviation of 328 is 328 / 32768, about 0.01 RMS, or -40 dBFS. The fixed seed
        // makes the floor repeatable.
        for (int i = 0; i < noise.length; i++) noise[i] = (short) (rnd.nextGaussian() * 328); // about -40 dBFS
        double[] r = new double[0];
        for (int i = 0; i < 3; i++) r = feed(java.util.Arrays.copyOfRange(noise, i * 44100, (i + 1) * 44100));
        assertEquals(-40, r[POLLRESULTS_NOISEFLOOR_IDX], 1.5);
        assertEquals(r[POLLRESULTS_NOISEFLOOR_IDX] + 10, r[POLLRESULTS_THRESHOLD_IDX], 1e-9);
        assertEquals(0, r[POLLRESULTS_ISACTIVE_IDX], 0);
        r = feed(tone(44100, 0.2, 0.5, 440));
        assertEquals(1, r[POLLRESULTS_ISACTIVE_IDX], 0);
        assertEquals(1, r[POLLRESULTS_THRESHOLDS_EVT_IDX], 0);
        // Switching to a manual threshold 2 dB above the signal keeps it active (hysteresis 3 dB).
        DTNativeChangeThreshold(false, 0, r[POLLRESULTS_SIGNAL_IDX] + 2);
        r = feed(tone(44100, 0.2, 0.5, 440));
        assertEquals(1, r[POLLRESULTS_ISACTIVE_IDX], 0);
        assertEquals(0, r[POLLRESULTS_THRESHOLDS_EVT_IDX], 0);
    }

    @Test
    public void tunerFindsA4AfterEachReconfiguration() {
        DTNativeChangeFS(48000, 3);
        assertNote(feed(tone(48000, 0.5, 0.3, 440)), 9, 4);
        assertTrue(DTNativeChangeFFTSize(4096));
        // 1000 is rejected, and the previous 4096 setting stays in effect for the next check.
        assertFalse(DTNativeChangeFFTSize(1000));
        assertNote(feed(tone(48000, 0.8, 0.3, 440)), 9, 4);
        DTNativeChangeOversampling(2);
        assertNote(feed(tone(48000, 0.8, 0.3, 440)), 9, 4);
        DTNativeUseFixedPointDecimation(true);
        double[] r = feed(tone(48000, 0.8, 0.3, 440));
        assertNote(r, 9, 4);
        assertEquals(0, r[POLLRESULTS_CENTS_IDX], 2);
        DTNativeSetDCRemovalHpfFreq(100);
        short[] s = tone(48000, 0.8, 0.3, 440);
        for (int i = 0; i < s.length; i++) s[i] += 8000; // a DC offset, which alone would read -12 dBFS
        r = feed(s);
        assertNote(r, 9, 4);
        // The DC offset is 8000 / 32768 = 0.244, or -12.2 dBFS. With the 100 Hz filter the level
        // reads the tone's own RMS: 0.3 / sqrt(2) gives -13.5 dBFS.
        assertEquals(-13.5, r[POLLRESULTS_SIGNAL_IDX], 1);
    }

    @Test
    public void averagingCountsAgreeingFramesAndKeepsTheLastNote() {
        DTNativeInit(44100, 440, 4, 2048, 1, 555, 60, 50, 0); // a frame every 8192 samples, K = 3, 2 must agree
        assertEquals(0, feed(new short[8192])[POLLRESULTS_NOTESUPDATED_IDX], 0); // silence: no estimate
        // The first A4 frame is one agreeing frame of three, so there is no update yet.
        assertEquals(0, feed(tone(44100, 8192 / 44100.0, 0.3, 440))[POLLRESULTS_NOTESUPDATED_IDX], 0);
        double[] r = feed(tone(44100, 8192 / 44100.0, 0.3, 440));
        assertNote(r, 9, 4);
        // Two agreeing frames out of K = 3 give a weighting of 2/3.
        assertEquals(2 / 3.0, r[POLLRESULTS_WEIGHTING_IDX], 1e-9);
        r = feed(tone(44100, 8192 / 44100.0, 0.3, 329.63)); // E4 agrees with one frame of three
        assertEquals(0, r[POLLRESULTS_NOTESUPDATED_IDX], 0);
        // With no update, the last note, A4, is still reported.
        assertEquals(9, r[POLLRESULTS_NOTE_IDX], 0);
    }

    static DaTunerInstrumentTemperamentNoteNode node(double f0, int note, int octaves, int key) {
        DaTunerInstrumentTemperamentNoteNode n = new DaTunerInstrumentTemperamentNoteNode();
        n.startFreqHzRelTo440Hz = f0;
        n.note = note;
        n.startOctave = 1;
        // Every node starts at octave 1. With f0 of 55 and note 9 the node spans A from A1 over 6
        // octaves; 41.2 with note 4 does the same for E.
        n.numOctaves = octaves;
        n.myKey = key;
        return n;
    }

    @Test
    public void committedNoteMapGivesItsKeys() {
        DTNativeAddNoteNodes(new DaTunerInstrumentTemperamentNoteNode[] {node(55, 9, 6, 100), node(41.2, 4, 6, 104)});
        assertEquals(4, DTGetNearestNoteKey(330)); // not committed yet: the default map's E
        assertTrue(DTCommitInstrumentNotes());
        assertEquals(104, DTGetNearestNoteKey(330));
        // 0 Hz has no nearest note, so -1 is returned.
        assertEquals(-1, DTGetNearestNoteKey(0));
        double[] r = feed(tone(44100, 0.5, 0.3, 440));
        assertNote(r, 9, 4);
        assertEquals(100, r[POLLRESULTS_MYKEY_IDX], 0);
        DTNativeAddNoteNodes(new DaTunerInstrumentTemperamentNoteNode[0]);
        // An empty set is refused at commit, and the map committed earlier stays, so 440 still
        // maps to key 100.
        assertFalse(DTCommitInstrumentNotes());
        assertEquals(100, DTGetNearestNoteKey(440));
    }

    @Test
    public void referencePitchMovesNotesAndCents() {
        // A reference of 0 is rejected.
        assertFalse(DTChangeRefFreq(0));
        assertTrue(DTChangeRefFreq(442));
        double[] r = feed(tone(44100, 0.5, 0.3, 442));
        assertEquals(0, r[POLLRESULTS_CENTS_IDX], 1);
        assertEquals(442, r[POLLRESULTS_PERFECTFREQ_IDX], 1e-9);
        r = feed(tone(44100, 0.5, 0.3, 440));
        // 1200 * log2(440 / 442) = -7.85 cents against the new A4.
        assertEquals(-7.85, r[POLLRESULTS_CENTS_IDX], 1);
    }

    @Test
    public void lockSearchesOnlyAroundTheHarmonicsOfItsNote() {
        // A4 at 0.4 plus C5 at 0.2 peaks at 0.6. Unlocked, the stronger A4 wins.
        short[] chord = tone(44100, 0.5, 0.4, 440), c5 = tone(44100, 0.5, 0.2, 523.25);
        for (int i = 0; i < chord.length; i++) chord[i] += c5[i];
        assertNote(feed(chord), 9, 4);
        // A harmonic count of 0 is rejected for a non-zero frequency.
        assertFalse(DTConfigureIirLock(261.63, 0, 50));
        assertTrue(DTConfigureIirLock(261.63, 2, 50)); // C4: its second harmonic is C5
        double[] r = feed(chord);
        assertNote(r, 0, 4);
        assertEquals(261.63, r[POLLRESULTS_FREQHZ_IDX], 1);
        // All zeros clears the lock, and the A4 reading returns.
        assertTrue(DTConfigureIirLock(0, 0, 0));
        assertNote(feed(chord), 9, 4);
    }

    @Test
    public void settingsSavedAndRestored() {
        DTNativeChangeThreshold(false, 0, -30);
        int[] saved = new int[100];
        // A capacity of 10 is too small, so 0 is returned and nothing is written.
        assertEquals(0, DTNativeSerialize(saved, 10));
        int n = DTNativeSerialize(saved, saved.length);
        // The first int holds the count of ints written.
        assertEquals(n, saved[0]);
        DTNativeChangeThreshold(false, 0, -5);
        DTChangeRefFreq(450);
        // Both calls are ignored. A one-int array is shorter than the count it gives, and the
        // second array's count is 0, so the -5 threshold set above still holds.
        DTNativeDeserialize(new int[] {n});
        DTNativeDeserialize(new int[100]); // long enough, but its count is 0
        assertEquals(-5, feed(tone(44100, 0.1, 0.3, 440))[POLLRESULTS_THRESHOLD_IDX], 0);
        DTNativeDeserialize(saved);
        double[] r = feed(tone(44100, 0.5, 0.3, 440));
        assertEquals(-30, r[POLLRESULTS_THRESHOLD_IDX], 0);
        // Restoring the full buffer brings back both the -30 threshold and the 440 Hz reference.
        assertEquals(440, r[POLLRESULTS_PERFECTFREQ_IDX], 1e-9);
    }

    @Test
    public void realForwardFftsPeakAtTheSinesBin() {
        short[] in = new short[64];
        double[] din = new double[64], win = new double[64], wnd = new double[64], out = new double[40], se = new double[2];
        long[] qwin = new long[64], qwnd = new long[64];
        for (int i = 0; i < 64; i++) {
            // A 64-point sine at bin 8 with amplitude 10000. The double window halves the second
            // half, while the fixed-point window of 32768 leaves samples unchanged.
            in[i] = (short) Math.round(10000 * Math.sin(2 * Math.PI * 8 * i / 64));
            din[i] = in[i];
            win[i] = i < 32 ? 1 : 0.5;
            qwin[i] = 32768;
        }
        doRealForwardFftDouble(din, wnd, win, 64, new int[] {2, 100}, out, se);
        // Index 40 falls in the halved part, so the windowed copy is din[40] / 2.
        assertEquals(din[40] / 2, wnd[40], 0);
        assertArrayEquals(new double[] {2, 33}, se, 0);
        assertEquals(6, getPeakValueIdxDouble(false, out, 31, 0));
        short[] qout = new short[40], qse = new short[2];
        doRealForwardFft(in, qwnd, qwin, 64, new int[] {-5, 100}, qout, qse, 20);
        assertEquals(in[5], qwnd[5]);
        assertArrayEquals(new short[] {0, 20}, qse);
        // The fixed-point spectrum peaks at bin 8 with a magnitude of about the sine's 10000.
        assertEquals(8, getPeakValueIdxShort(false, qout, 20, 0));
        assertEquals(10000, qout[8], 2);
    }

    @Test
    public void arrayMaths() {
        double[] d = {9, 9, 9};
        mulArraysDouble(new double[] {1, 2, 3}, new double[] {4, 5}, d, 3, 2);
        // Only 2 products are written, 1*4 and 2*5, and d[2] keeps 9.
        assertArrayEquals(new double[] {4, 10, 9}, d, 0);
        short[] s = new short[2];
        mulArrays(new short[] {16384, -32768}, new short[] {16384, 16384}, s, 2, 2);
        // Products are shifted down by 15 bits: 16384 * 16384 >> 15 = 8192, and -32768 * 16384 >>
        // 15 = -16384.
        assertArrayEquals(new short[] {8192, -16384}, s);
        getPower(new double[] {3, 1}, new double[] {4, 0}, d, 2);
        // The power is re² + im²: 3² + 4² = 25 and 1² + 0² = 1.
        assertArrayEquals(new double[] {25, 1, 9}, d, 0);
        calculate10log10(new double[] {100, 0.001}, d, 2);
        // 10 * log10(100) = 20 and 10 * log10(0.001) = -30. d[2] is untouched throughout.
        assertArrayEquals(new double[] {20, -30, 9}, d, 1e-12);
    }

    @Test
    public void peakSearchFromAnOffset() {
        // Searching from index 1, the values are 1, 5, 7, 7. The first 7, at absolute index 3, is
        // returned. A length of 0 gives -1.
        assertEquals(3, getPeakValueIdxDouble(false, new double[] {9, 1, 5, 7, 7}, 4, 1));
        assertEquals(-1, getPeakValueIdxDouble(false, new double[] {1}, 0, 0));
        // Pairs (re, im): (9, 0) (1, 5) (0, -6) (5, 1); from pair 1, (0, -6) has the largest power.
        assertEquals(2, getPeakValueIdxShort(true, new short[] {9, 0, 1, 5, 0, -6, 5, 1}, 3, 1));
        // Plain values compare by sign: -4 at index 1 loses to 3 at index 2.
        assertEquals(2, getPeakValueIdxInt(false, new int[] {1, -4, 3, 2}, 3, 1));
        // The pairs give powers 9, 16 and 2, so pair 1 is the peak.
        assertEquals(1, getPeakValueIdxLong(true, new long[] {3, 0, 0, -4, 1, 1}, 3, 0));
    }

    @Test
    public void samplesCopiedAtOffsets() {
        double[] d = new double[4];
        float[] f = new float[4];
        short[] in = {1, -2, 3, 4};
        assertEquals(2, aMemCpyToDbl(d, 1, in, 2, 1));
        // in[1] and in[2] land at d[1] and d[2], the rest stays 0, and the return value is the
        // number of samples copied.
        assertArrayEquals(new double[] {0, -2, 3, 0}, d, 0);
        assertEquals(3, aMemCpyToFloat(f, 0, in, 3, 0));
        assertArrayEquals(new float[] {1, -2, 3, 0}, f, 0);
    }
}
