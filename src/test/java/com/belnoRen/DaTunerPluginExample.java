package com.belnoRen;

import java.io.File;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Stands in for the host game engine, which is not part of this project: it reads a 16-bit PCM
 * WAV file (-Dwav=), starts DaTunerPlugin as the engine does, feeds the file in 50 ms chunks as
 * the engine would each frame and prints what each poll reports. -Ddb= sets the manual threshold,
 * -Dfloat=true sends floats. Runs under Robolectric, the Android stand-in:
 * mvn test -Dtest=DaTunerPluginExample -Dwav=note.wav
 */
@RunWith(RobolectricTestRunner.class)
public class DaTunerPluginExample {
    @Test
    public void run() throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new File(System.getProperty("wav")));
        AudioFormat fmt = in.getFormat();
        int rate = (int) fmt.getSampleRate(), step = fmt.getFrameSize(), chunk = rate / 20;
        byte[] bytes = in.readAllBytes();
        short[] pcm = new short[bytes.length / step]; // the first channel
        for (int i = 0; i < pcm.length; i++) {
            int lo = bytes[i * step] & 0xff, hi = bytes[i * step + 1];
            pcm[i] = (short) (fmt.isBigEndian() ? (lo << 8) | (hi & 0xff) : (hi << 8) | lo);
        }
        DaTunerPlugin plugin = new DaTunerPlugin();
        plugin.Init("Tuner", rate, 4096, 4, 4, 100, 50, 50, 50, 1, 1000);
        plugin.SetManualDB(Float.parseFloat(System.getProperty("db", "-40")));
        boolean floats = Boolean.getBoolean("float");
        for (int at = 0; at < pcm.length; at += chunk) {
            int n = Math.min(chunk, pcm.length - at);
            short[] s = java.util.Arrays.copyOfRange(pcm, at, at + n);
            if (floats) {
                float[] f = new float[n];
                for (int i = 0; i < n; i++) f[i] = s[i] / 32768f;
                plugin.SendAudioDataFloat(f, n);
            } else {
                plugin.SendAudioData(s, n);
            }
            double[] r = plugin.PollResults();
            String note = r[5] == 0 ? "" : String.format(" note %.0f octave %.0f cents %+.1f freq %.2f key %.0f perfect %.2f", r[6], r[8], r[9], r[10], r[11], r[12]);
            System.out.printf("%6.2f s events %.0f signal %.1f threshold %.1f active %.0f%s%n", (at + n) / (double) rate, r[14], r[1], r[2], r[4], note);
        }
    }
}
