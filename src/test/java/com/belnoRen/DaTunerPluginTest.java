/*
 * Drives DaTunerPlugin end to end under Robolectric and checks what PollResults reports after
 * audio goes in through SendAudioData or SendAudioDataFloat. Before each test the native layer is
 * reloaded, so no configuration carries over. Each test then calls Init at 44.1 kHz with its own
 * FFT size and trigger mode before sending audio. Results are read both through the NativeMethods
 * index constants and by raw positions 0, 2, 4 and 14. The last tests cover a library load that
 * fails under a second class loader, and calls made before the setup is complete.
 */
package com.belnoRen;

import static com.cyrolin.dsp.dspnative.NativeMethods.*;
import static com.cyrolin.dsp.dspnative.NativeMethodsTest.tone;
import static org.junit.Assert.*;

import com.cyrolin.dsp.dspnative.NativeMethods;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DaTunerPluginTest {
    /**
     * JUnit 4 makes a new test instance for each test method, so every test gets its own plugin
     * object.
     */
    final DaTunerPlugin plugin = new DaTunerPlugin();

    @Before
    public void reload() {
        NativeMethods.DTNativeLoad(); // clears the flags that an earlier test's Init set
    }

    /**
     * Only the sample rate, FFT size and trigger flag change between tests. A flag of 1 makes
     * analysis depend on the manual threshold, as fftTriggerAnalysesOnlyAboveTheThreshold shows.
     */
    void init(int fftSize, int useFftNrTrigger) {
        plugin.Init("Tuner", 44100, fftSize, 4, 4, 100, 50, 50, 50, useFftNrTrigger, 1000);
    }

    /** Sends the samples in 50 ms chunks, polling after each as the engine does; the last poll. */
    double[] play(short[] s) {
        double[] r = null;
        // 2205 samples is 44100 / 20, i.e. 50 ms. A 0.5 s tone of 22050 samples splits into
        // exactly ten chunks. An empty array returns null.
        for (int i = 0; i < s.length; i += 2205) {
            plugin.SendAudioData(java.util.Arrays.copyOfRange(s, i, Math.min(s.length, i + 2205)), Math.min(2205, s.length - i));
            r = plugin.PollResults();
        }
        return r;
    }

    @Test
    public void sendAudioDataAndPollGiveTheNote() {
        init(2048, 0);
        // A sine of amplitude 0.5 has an RMS of 0.354, which is about -9 dBFS, the expected signal
        // level. A4 is note 9 in octave 4, and the default map gives it key 9.
        double[] r = play(tone(44100, 0.5, 0.5, 440));
        assertArrayEquals(new double[] {9, 4, 9}, new double[] {r[POLLRESULTS_NOTE_IDX], r[POLLRESULTS_OCTAVE_IDX], r[POLLRESULTS_MYKEY_IDX]}, 0);
        assertEquals(0, r[POLLRESULTS_CENTS_IDX], 1);
        assertEquals(440, r[POLLRESULTS_FREQHZ_IDX], 0.3);
        assertEquals(440, r[POLLRESULTS_PERFECTFREQ_IDX], 1e-9);
        assertEquals(-9, r[POLLRESULTS_SIGNAL_IDX], 0.5);
        assertEquals(1, r[POLLRESULTS_WEIGHTING_IDX], 0);
    }

    @Test
    public void sendAudioDataFloatGivesTheNote() {
        init(4096, 0);
        short[] s = tone(44100, 1, 0.4, 392), g3 = tone(44100, 1, 0.15, 196); // the octave is the stronger
        float[] f = new float[s.length];
        // The two sines peak at 0.4 + 0.15 = 0.55, so the scaled floats stay within [-1, 1]. The
        // expected result is G3, note 7 in octave 3.
        for (int i = 0; i < s.length; i++) f[i] = (s[i] + g3[i]) / 32768f;
        plugin.SendAudioDataFloat(f, f.length / 4);
        assertEquals(0, plugin.PollResults()[POLLRESULTS_NOTESUPDATED_IDX], 0); // less than one window: no frame yet
        // This second call sends the whole buffer again from its start, including the quarter
        // already sent.
        plugin.SendAudioDataFloat(f, f.length);
        double[] r = plugin.PollResults();
        assertEquals(7, r[POLLRESULTS_NOTE_IDX], 0);
        assertEquals(3, r[POLLRESULTS_OCTAVE_IDX], 0);
    }

    @Test
    public void manualThresholdRaisesThenLowersActiveWithEvents() {
        init(2048, 0);
        plugin.SetManualDB(-30);
        short[] s = tone(44100, 0.2, 0.1, 440); // about -23 dBFS
        plugin.SendAudioData(s, s.length);
        double[] r = plugin.PollResults();
        // The tone is above -30, so the monitor goes active and raises one event. Index 0 goes
        // from 1 here to 2 after the next poll.
        assertArrayEquals(new double[] {1, -30, 1, 1}, new double[] {r[0], r[2], r[4], r[14]}, 0);
        plugin.SetManualDB(-10);
        plugin.SendAudioData(s, s.length);
        r = plugin.PollResults();
        // Raising the threshold to -10, above the tone's -23, drops the active flag and raises the
        // second event.
        assertArrayEquals(new double[] {2, -10, 0, 2}, new double[] {r[0], r[2], r[4], r[14]}, 0);
    }

    @Test
    public void fftTriggerAnalysesOnlyAboveTheThreshold() {
        init(2048, 1); // the manual threshold starts at 1 dBFS
        double[] r = play(tone(44100, 0.5, 0.5, 440));
        assertEquals(0, r[POLLRESULTS_NOTESUPDATED_IDX], 0);
        assertEquals(0, r[POLLRESULTS_NOTE_IDX], 0);
        plugin.SetManualDB(-40);
        // At -40 the -9 dBFS tone passes the threshold, so frames are analysed and A4 is found.
        r = play(tone(44100, 0.5, 0.5, 440));
        assertEquals(9, r[POLLRESULTS_NOTE_IDX], 0);
    }

    @Test
    public void maxLatencyDropsTheOlderAudio() {
        init(2048, 0);
        plugin.SetManualDB(-20);
        // 300 ms at 44.1 kHz is 13230 samples, exactly the length of e4. Because nothing is polled
        // between the two sends, only the E4 is expected to remain. E4 is note 4, and it is
        // reported even though its -29 dBFS is below the -20 threshold.
        plugin.SetMaxLatencyMs(300);
        short[] a4 = tone(44100, 1, 0.5, 440), e4 = tone(44100, 0.3, 0.05, 329.63); // -9 and -29 dBFS
        plugin.SendAudioData(a4, a4.length);
        plugin.SendAudioData(e4, e4.length);
        double[] r = plugin.PollResults();
        assertEquals(0, r[14], 0); // the loud A4 never reached the monitor
        assertEquals(4, r[POLLRESULTS_NOTE_IDX], 0);
    }

    @Test
    public void libraryThatFailsToLoadIsLogged() throws Exception {
        // The library is bound to this test's class loader, so another loader's load of it fails.
        ClassLoader own = new java.net.URLClassLoader(new java.net.URL[] {new java.io.File("target/classes").toURI().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // NativeMethods and its nested classes are defined by this loader from
                // target/classes rather than delegated, so their static initialiser runs again in
                // a new loader.
                if (!name.startsWith(NativeMethods.class.getName())) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        ShadowLog.clear();
        Class.forName(NativeMethods.class.getName(), true, own);
        assertEquals("Cannot load native_methods class!", ShadowLog.getLogsForTag("Native Methods").get(0).msg);
    }

    @Test
    public void callsBeforeInitAreSkipped() {
        ShadowLog.clear();
        // Before Init the call is logged under the assertion tag and not carried out.
        plugin.SetManualDB(-30);
        assertTrue(ShadowLog.getLogsForTag("Assertion failed!").get(0).msg.startsWith("DTNativeChangeThreshold()"));
        short[] s = tone(44100, 0.5, 0.5, 440);
        assertEquals(0, NativeMethods.DTNativeSendAudio(s, s.length));
        // PollResults gives 15 zeros when nothing is configured.
        assertArrayEquals(new double[15], plugin.PollResults(), 0);
        assertEquals(0, NativeMethods.DTNativeSerialize(new int[100], 100));
        assertFalse(NativeMethods.DTChangeMaxLatency(100));
        assertFalse(NativeMethods.DTConfigureIirLock(440, 1, 50));
        NativeMethods.DTNativeInitDbMonitor(false, 0, -60, -1, -1, -1, -1, -1); // before Init: skipped
        NativeMethods.DTNativeInit(44100, 440, 4, 2048, 4, 100, 50, 50, 0);
        // DTNativeInit alone is not enough; audio is refused until DTNativeInitDbMonitor also runs
        // after it.
        assertEquals(0, NativeMethods.DTNativeSendAudio(s, s.length)); // the monitor still waits for its init
        init(1000, 0); // not a power of two: the engine stays unconfigured and takes no audio
        assertArrayEquals(new double[15], play(s), 0);
    }
}
