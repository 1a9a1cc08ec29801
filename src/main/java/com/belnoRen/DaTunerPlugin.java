/*
 * Wraps the static native tuner bridge in an instance API for a caller identified by a name
 * string. Init must run first: it loads the native engine, then configures it in a fixed order
 * (engine, dB monitor, trigger, latency), because the bridge silently drops audio and returns an
 * empty poll until both engine and monitor are initialized. After that, audio pushes and
 * PollResults feed and read the engine.
 */
package com.belnoRen;

import android.util.Log;

import com.cyrolin.dsp.dspnative.NativeMethods;

public class DaTunerPlugin {
	String fromGameObject;
	
	public void Init(String fromGameObject, int sampleRate, int fftSize, int decimation, int oversampling, int averagingMs, int dcRemovalHpfFreq, int averagingMinPercent, int selectivityInCents, int useFftNrTrigger, int maxLatency)
	{
		this.fromGameObject = fromGameObject;
		NativeMethods.DTNativeLoad();
		NativeMethods.DTNativeInit(sampleRate, 440.0, decimation, fftSize, oversampling, averagingMs, averagingMinPercent, selectivityInCents, dcRemovalHpfFreq);
		// Must follow DTNativeInit: the bridge skips monitor setup unless the engine is
		// initialized, and audio and polling need both.
		NativeMethods.DTNativeInitDbMonitor(false, 0.0, 1.0, -1.0, -1.0, -1.0, -1.0, -1.0);
		NativeMethods.DTNativeUseFftNrTrigger(useFftNrTrigger != 0);
		NativeMethods.DTChangeMaxLatency(maxLatency);
		Log.d("BelnoRenPlugin", "Initted datuner with sampleRate " + sampleRate + " & decimation " + decimation + " & oversampling " + oversampling);
	}

	public void SetManualDB(float newManualDb)
	{
		// Passing false selects the manual threshold, so only newManualDb matters; it is ignored
		// until Init has run.
		NativeMethods.DTNativeChangeThreshold(false, -1.0, newManualDb);
	}
	
	public void SendAudioData(short[] inSound, int numSamples)
	{
		NativeMethods.DTNativeSendAudio(inSound, numSamples);
	}
	
	public void SendAudioDataFloat(float[] inSound, int numSamples)
	{
		NativeMethods.DTNativeSendAudioFloat(inSound, numSamples);
	}
	
	public void SetMaxLatencyMs(int maxLatency)
	{
		NativeMethods.DTChangeMaxLatency(maxLatency);
	}
	
	public double[] PollResults()
	{
		// Fifteen slots leave index 14 free for the poll's return value, past the 13 positions
		// named by the POLLRESULTS constants.
		double[] results = new double[15]; 
		int thresholdsEvents = NativeMethods.DTNativePoll(0, results);
		// The last slot holds the value returned by the poll
		results[14] = thresholdsEvents;
		return results;
	}
}
