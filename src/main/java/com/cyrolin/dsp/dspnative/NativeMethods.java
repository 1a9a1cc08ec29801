/*
 * Java side of a JNI bridge to the native_methods library that runs a pitch-tracking engine. Three
 * static flags record progress: library mappings loaded, FFT engine initialized and dB monitor
 * initialized. One lock guards the flags and nearly every native call. Most wrappers reach native
 * code only when the flags they need are set, and otherwise return a default such as 0 or false,
 * usually logging a warning. Callers must go DTNativeLoad, then DTNativeInit, then
 * DTNativeInitDbMonitor before audio, polling or threshold changes take effect. Note nodes are
 * flattened into a double array before crossing into native code.
 */
package com.cyrolin.dsp.dspnative;

import android.util.Log;

public class NativeMethods
{

    /**
     * Index of the start frequency relative to 440 Hz in a note node.
     */
    public static final int NOTENODE_STARTFREQAT440HZREF = 0;

    /**
     * Index of the note in a note node.
     */
    public static final int NOTENODE_NOTE = 1;

    /**
     * Index of the start octave in a note node.
     */
    public static final int NOTENODE_STARTOCTAVE = 2;

    /**
     * Index of the number of octaves in a note node.
     */
    public static final int NOTENODE_NUMOCTAVES = 3;

    /**
     * Index of the key value in a note node.
     */
    public static final int NOTENODE_MYKEY = 4;

    /**
     * Positions in the double array that DTNativePoll fills. POLLRESULTS_SIZE is the slot count
     * (13), one past the last index.
     */
    public static final int POLLRESULTS_THRESHOLDS_EVT_IDX = 0;
    public static final int POLLRESULTS_SIGNAL_IDX = 1;
    public static final int POLLRESULTS_THRESHOLD_IDX = 2;
    public static final int POLLRESULTS_NOISEFLOOR_IDX = 3;
    public static final int POLLRESULTS_ISACTIVE_IDX = 4;
    public static final int POLLRESULTS_NOTESUPDATED_IDX = 5;
    public static final int POLLRESULTS_NOTE_IDX = 6;
    public static final int POLLRESULTS_WEIGHTING_IDX = 7;
    public static final int POLLRESULTS_OCTAVE_IDX = 8;
    public static final int POLLRESULTS_CENTS_IDX = 9;
    public static final int POLLRESULTS_FREQHZ_IDX = 10;
    public static final int POLLRESULTS_MYKEY_IDX = 11;
    public static final int POLLRESULTS_PERFECTFREQ_IDX = 12;
    public static final int POLLRESULTS_SIZE = 13;


    /**
     * Only writes to the Android log, so a failed assertWarn never stops execution.
     */
    private static MyDbgLog DbgLog = new MyDbgLog();
    /**
     * Serializes flag reads and writes with the native calls they gate. DTNativePollProcess, the
     * processing half of DTNativePoll and the public native helpers run outside it.
     */
    private static final Object syncObject = new Object();
    /**
     * Set by DTNativeInit and cleared by DTNativeLoad.
     */
    private static boolean fft_initialized = false;
    /**
     * Set only when DTNativeInitDbMonitor runs with the engine initialized, and cleared by
     * DTNativeLoad.
     */
    private static boolean dbmon_initialized = false;
    /**
     * Set only after DaTunerNativeLoad returns without throwing.
     */
    private static boolean mappings_ready = false;

    static {
        // A failed library load is caught and only logged, so the class still loads. Any later
        // native call would then throw UnsatisfiedLinkError.
        try {
            fft_initialized = false;
            dbmon_initialized = false;
            mappings_ready = false;
            System.loadLibrary("native_methods");
        } catch (Exception | UnsatisfiedLinkError e) {
            DbgLog.w("Native Methods", "Cannot load native_methods class!");
        }
    }

    /**
     * Clears the engine and monitor flags before loading, so calling this again requires
     * DTNativeInit and DTNativeInitDbMonitor to run again before audio or polling reach native
     * code.
     */
    public static void DTNativeLoad() {
        synchronized (syncObject) {
            fft_initialized = false;
            dbmon_initialized = false;
            mappings_ready = false;
            DaTunerNativeLoad();
            mappings_ready = true;
        }
    }

    /**
     * Sets fft_initialized whatever rval the native init returns.
     */
    public static int DTNativeInit(double fFS, double fAReference, int decimation, int fftSize, int oversampling, int averagingMs, double averagingMinPercent, double selectivityInCents, double dcRemovalHpfFreq) {
        synchronized (syncObject) {
            final int rval = DaTunerNativeInit(fFS, fAReference, decimation, fftSize, oversampling, averagingMs, averagingMinPercent, selectivityInCents, dcRemovalHpfFreq);
            fft_initialized = true;
            return rval;
        }
    }

    /**
     * Change the sample rate and decimation ratio.
     *
     * @param fFS             new sampling frequency
     * @param decimationRatio new decimation ratio
     */
    public static void DTNativeChangeFS(double fFS, int decimationRatio) {
        synchronized (syncObject) {
            // The warning does not gate the call, so DaTunerChangeFS runs even when the engine
            // flag is false.
            DbgLog.assertWarn(fft_initialized, "DTNativeChangeFS() on an uninitialized native library!");
            DaTunerChangeFS(fFS, decimationRatio);
        }
    }

    /**
     * Enable or disable the fixed point decimator.
     *
     * @param useFixedPoint true to use fixed point implementation of decimator, false to use float implementation
     */
    public static void DTNativeUseFixedPointDecimation(boolean useFixedPoint) {
        synchronized (syncObject) {
            // As in DTNativeChangeFS, the call proceeds after the warning.
            DbgLog.assertWarn(fft_initialized, "DTUseFixedPointDecimation() on an uninitialized native library!");
            DaTunerUseFixedPointDecimation(useFixedPoint);
        }
    }

    /**
     * Enable or disable the use of FFT Noise Reduction Trigger.
     *
     * @param useFftNrTrigger true to enable FFT NR Trigger
     */
    public static void DTNativeUseFftNrTrigger(boolean useFftNrTrigger) {
        synchronized (syncObject) {
            // Not gated either, so the plugin's Init calls it only after DTNativeInit.
            DbgLog.assertWarn(fft_initialized, "DTNativeUseFftNrTrigger() on an uninitialized native library!");
            DaTunerUseFftNrTrigger(useFftNrTrigger);
        }
    }

    /**
     * Set the frequency of the DC removal HPF.
     *
     * @param dcRemovalHpfFreq the frequency of the HPF to remove DC bias in the audio signal
     */
    public static void DTNativeSetDCRemovalHpfFreq(double dcRemovalHpfFreq) {
        synchronized (syncObject) {
            DbgLog.assertWarn(fft_initialized, "DaTunerNativeSetDCRemovalHpfFreq() on an uninitialized native library!");
            DaTunerNativeSetDCRemovalHpfFreq(dcRemovalHpfFreq);
        }
    }

    /**
     * Has no flag check and no warning. It takes only the lock.
     */
    public static boolean DTNativeChangeFFTSize(int fftSize) {
        synchronized (syncObject) {
            return DaTunerNativeChangeFFTSize(fftSize);
        }
    }

    public static int DTNativeInitDbMonitor(boolean useAutoThreshold, double fAutoThresholdDbAboveTrigger, double fManualThresholdDBFS, double fHysteresisDb, double fSlowEnvelopeLpfFreq, double fFastEnvelopeLpfFreq, double fNoiseFloorDbUpPerSecond, double fNoiseFloorDbDnPerSecond) {
        synchronized (syncObject) {
            int rval = 0;
            DbgLog.assertWarn(fft_initialized, "DTNativeInitDbMonitor() on an uninitialized native library!");
            // When the engine is not initialized, returns 0 and leaves dbmon_initialized false,
            // which keeps audio and polling disabled.
            if (fft_initialized) {
                rval = DaTunerNativeInitDbMonitor(useAutoThreshold, fAutoThresholdDbAboveTrigger, fManualThresholdDBFS, fHysteresisDb, fSlowEnvelopeLpfFreq, fFastEnvelopeLpfFreq, fNoiseFloorDbUpPerSecond, fNoiseFloorDbDnPerSecond);
                dbmon_initialized = true;
            }
            return rval;
        }
    }

    public static int DTNativeChangeThreshold(boolean useAutoThreshold, double fAutoThresholdDbAboveTrigger, double fManualThresholdDBFS) {
        synchronized (syncObject) {
            int rval = 0;
            DbgLog.assertWarn(fft_initialized && dbmon_initialized, "DTNativeChangeThreshold() on an uninitialized native library!");
            // Both flags are needed, so a threshold change before monitor setup is dropped and
            // returns 0.
            if (fft_initialized && dbmon_initialized) {
                rval = DaTunerNativeChangeThreshold(useAutoThreshold, fAutoThresholdDbAboveTrigger, fManualThresholdDBFS);
            }
            return rval;
        }
    }

    public static boolean DTChangeRefFreq(double refFreq) {
        synchronized (syncObject) {
            boolean rval = false;
            DbgLog.assertWarn(mappings_ready, "DTChangeRefFreq() on an uninitialized native library!");
            // Gated only on the mappings, so it works after DTNativeLoad even before DTNativeInit.
            if (mappings_ready) {
                rval = DaTunerChangeRefFreq(refFreq);
            }
            return rval;
        }
    }

    public static boolean DTChangeMaxLatency(int maxLatencyMs) {
        synchronized (syncObject) {
            boolean rval = false;
            // Skips without a warning and returns false when the engine is uninitialized.
            if (fft_initialized) {
                rval = DaTunerChangeMaxLatency(maxLatencyMs);
            }
            return rval;
        }
    }

    public static boolean DTConfigureIirLock(double freq, int numHarmonics, double toleranceInCents) {
        synchronized (syncObject) {
            boolean rval = false;
            DbgLog.assertWarn(fft_initialized, "DTConfigureIirLock() on an uninitialized native library!");
            // Returns false without configuring when the engine is uninitialized.
            if (fft_initialized) {
                rval = DaTunerConfigureIirLock(freq, numHarmonics, toleranceInCents);
            }
            return rval;
        }
    }

    public static void DTNativeChangeOversampling(int oversamplingFactor) {
        synchronized (syncObject) {
            DbgLog.assertWarn(fft_initialized, "DTNativeChangeOversampling() on an uninitialized native library!");
            if (fft_initialized) {
                DaTunerChangeOversampling(oversamplingFactor);
            }
        }
    }

    /**
     * Drops the samples silently and returns 0 unless both engine and monitor are initialized.
     */
    public static int DTNativeSendAudio(short[] pcmInAry, int nLen) {
        synchronized (syncObject) {
            int rval = 0;
            if (fft_initialized && dbmon_initialized) {
                rval = DaTunerNativeSendAudio(pcmInAry, nLen);
            }
            return rval;
        }
    }

    /**
     * Same gating as the short version, for float samples.
     */
    public static int DTNativeSendAudioFloat(float[] pcmInAry, int nLen) {
        synchronized (syncObject) {
            int rval = 0;
            if (fft_initialized && dbmon_initialized) {
                rval = DaTunerNativeSendAudioFloat(pcmInAry, nLen);
            }
            return rval;
        }
    }

    /**
     * When the prepare step returns false, whether because of the flags or the native result,
     * pollResults is left untouched and 0 is returned.
     */
    public static int DTNativePoll(int timeStampMs, double[] pollResults) {
        int rval = 0;
        // Only the prepare step holds the lock; processing runs outside it
        if (DTNativePollPrepare()) {
            rval = DaTunerNativePollProcess(timeStampMs, pollResults);
        }
        return rval;
    }

    public static boolean DTNativePollPrepare() {
        synchronized (syncObject) {
            boolean rval = false;
            if (fft_initialized && dbmon_initialized) {
                rval = DaTunerNativePollPrepare();
            }
            return rval;
        }
    }

    /**
     * Calls native processing directly, with no lock, no flag check and no prepare step.
     */
    public static int DTNativePollProcess(int timeStampMs, double[] pollResults) {
        return DaTunerNativePollProcess(timeStampMs, pollResults);
    }

    public static void DTNativeAddNoteNodes(DaTunerInstrumentTemperamentNoteNode[] noteNodes) {
        synchronized (syncObject) {
            DbgLog.assertWarn(mappings_ready, "DaTunerNativeAddNoteNodes() on an uninitialized native library!");
            if (mappings_ready) {
                // The stride is the number of declared fields in the node class, currently 5,
                // matching NOTENODE indices 0 to 4. For example, 3 nodes give 15 doubles, where
                // node 2 starts at 10 and its myKey sits at 14. Adding a field to the class
                // changes the stride, which then needs a matching index constant.
                final int numFieldsPerNode = NativeMethods.DaTunerInstrumentTemperamentNoteNode.class.getDeclaredFields().length;
                final int numNodes = noteNodes.length;
                final int aryLen = numNodes * numFieldsPerNode;
                double[] doubleAry = new double[aryLen];
                for (int i = 0; i < numNodes; i++) {
                    final int fieldStartIdx = i * numFieldsPerNode;
                    // Integer fields widen to double here, so the native side receives every value
                    // as a double.
                    doubleAry[fieldStartIdx + NOTENODE_STARTFREQAT440HZREF] = noteNodes[i].startFreqHzRelTo440Hz;
                    doubleAry[fieldStartIdx + NOTENODE_NOTE] = noteNodes[i].note;
                    doubleAry[fieldStartIdx + NOTENODE_STARTOCTAVE] = noteNodes[i].startOctave;
                    doubleAry[fieldStartIdx + NOTENODE_NUMOCTAVES] = noteNodes[i].numOctaves;
                    doubleAry[fieldStartIdx + NOTENODE_MYKEY] = noteNodes[i].myKey;
                }
                // The boolean result of the native call is discarded.
                DaTunerAddInstrumentNotes(doubleAry, numFieldsPerNode, numNodes);
            }
        }
    }

    public static boolean DTCommitInstrumentNotes() {
        synchronized(syncObject) {
            boolean rval = false;
            DbgLog.assertWarn(mappings_ready, "DTCommitInstrumentNotes() on an uninitialized native library!");
            if (mappings_ready) {
                // Returns false without calling native code until the mappings are ready.
                rval = DaTunerCommitInstrumentNotes();
            }
            return rval;
        }
    }

    public static int DTGetNearestNoteKey(double freqToLookup) {
        synchronized(syncObject) {
            int rval = 0;
            DbgLog.assertWarn(mappings_ready, "DTGetNearestNoteKey() on an uninitialized native library!");
            // Returns 0 when the mappings are not ready, which the caller cannot tell apart from a
            // real key of 0.
            if (mappings_ready) {
                rval = DaTunerGetNearestNoteKey(freqToLookup);
            }
            return rval;
        }
    }

    public static int DTNativeSerialize(int[] serializationArray, int maxArrayEntries) {
        synchronized(syncObject) {
            int rval = 0;
            // Returns 0 entries written while the engine is uninitialized.
            if (fft_initialized) {
                rval = DaTunerNativeSerialize(serializationArray, maxArrayEntries);
            }
            return rval;
        }
    }

        public static void DTNativeDeserialize(int[] serializationArray) {
            synchronized(syncObject)
            {
                // Silently ignored until the engine is initialized.
                if (fft_initialized)
                {
                    DaTunerNativeDeserialize(serializationArray);
                }
            }
        }

    private static class MyDbgLog {
        void w(String id, String data) {
            Log.w(id, data);
        }

        /**
         * Logs under a fixed tag when the condition is false and returns normally, so callers must
         * gate the work themselves.
         */
        void assertWarn(boolean assertTrue, String data) {
            if (!assertTrue) {
                Log.w("Assertion failed!", data);
            }
        }
    }

    /**
     * Its declared field count sets the flattening stride in DTNativeAddNoteNodes, so its fields
     * must stay in step with the NOTENODE constants.
     */
    public static class DaTunerInstrumentTemperamentNoteNode {
        public double startFreqHzRelTo440Hz;
        public int note;
        public int startOctave;
        public int numOctaves;
        public int myKey;
    }

    /**
     * These public helpers take no lock and check no flags. They need only the loaded library.
     */
    public static native void doRealForwardFftDouble(double[] inAry, double[] wndAry, double[] winAry, int fftSize, int[] paramAry, double[] outAry, double[] outStartEndAry);

    public static native void doRealForwardFft(short[] inAry, long[] wndAry, long[] winAry, int fftSize, int[] paramAry, short[] outAry, short[] outStartEndAry, int instrumentMapLen);

    public static native void mulArraysDouble(double[] a, double[] b, double[] out, int aLen, int bLen);

    public static native void mulArrays(short[] a, short[] b, short[] out, int aLen, int bLen);

    public static native void calculate10log10(double[] dIn, double[] dOut, int len);

    public static native void getPower(double[] dInRe, double[] dInImg, double[] dOut, int len);

    public static native int getPeakValueIdxDouble(boolean isInt, double[] dIn, int len, int startOffset);

    public static native int getPeakValueIdxShort(boolean isInt, short[] dIn, int len, int startOffset);

    public static native int getPeakValueIdxInt(boolean isInt, int[] dIn, int len, int startOffset);

    public static native int getPeakValueIdxLong(boolean isInt, long[] dIn, int len, int startOffset);

    public static native int aMemCpyToDbl(double[] dOut, int dOffset, short[] dIn, int len, int sOffset);

    public static native int aMemCpyToFloat(float[] dOut, int dOffset, short[] dIn, int len, int sOffset);

    /**
     * The private natives are reached only through the synchronized, flag-checked wrappers above.
     */
    private static native boolean DaTunerAddInstrumentNotes(double[] doubleAry, int numFieldsPerNode, int numNodes);

    private static native int DaTunerNativeInit(double fFS, double fAReference, int decimation, int fftSize, int oversampling, int averagingMs, double averagingMinPercent, double selectivityInCents, double dcRemovalHpfFreq);

    private static native int DaTunerNativeChangeThreshold(boolean useAutoThreshold, double fAutoThresholdDbAboveTrigger, double fManualThresholdDBFS);

    private static native int DaTunerNativeInitDbMonitor(boolean useAutoThreshold, double fAutoThresholdDbAboveTrigger, double fManualThresholdDBFS, double fHysteresisDb, double fSlowEnvelopeLpfFreq, double fFastEnvelopeLpfFreq, double fNoiseFloorDbUpPerSecond, double fNoiseFloorDbDnPerSecond);

    private static native void DaTunerChangeFS(double newFsHz, int newDecimationRatio);

    private static native void DaTunerUseFixedPointDecimation(boolean useFixedPoint);

    private static native void DaTunerUseFftNrTrigger(boolean useFftNrTrigger);

    private static native void DaTunerNativeSetDCRemovalHpfFreq(double dcRemovalHpfFreq);

    private static native boolean DaTunerNativeChangeFFTSize(int newFftSize);

    private static native void DaTunerChangeOversampling(int newOversampling);

    private static native int DaTunerNativeSendAudio(short[] inSound, int numSamples);

    private static native int DaTunerNativeSendAudioFloat(float[] pcmInAry, int nLen);

    private static native int DaTunerNativePoll(int timeStampMs, double[] pollResultsAry);

    private static native int DaTunerNativePollProcess(int timeStampMs, double[] pollResultsAry);

    private static native boolean DaTunerNativePollPrepare();

    private static native void DaTunerNativeLoad();

    private static native boolean DaTunerChangeRefFreq(double refFreq);

    private static native boolean DaTunerChangeMaxLatency(int newMaxLatencyMs);

    private static native boolean DaTunerConfigureIirLock(double freq, int numHarmonics, double bwInCents);

    private static native boolean DaTunerCommitInstrumentNotes();

    private static native int DaTunerGetNearestNoteKey(double frequency);

    private static native int DaTunerNativeGetSerializeSize();

    private static native int DaTunerNativeSerialize(int[] serializationArray, int maxArrayEntries);

    private static native void DaTunerNativeDeserialize(int[] serializationArray);
}
