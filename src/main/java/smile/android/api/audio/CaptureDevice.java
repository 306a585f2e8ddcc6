/*
 * Records microphone audio on a background thread and writes fixed-length 16-bit PCM frames to an
 * output stream supplied by startCapture. Frames are converted to 8 kHz when the recorder runs at
 * another rate. The constructor starts the thread at once. capture() opens the recorder through
 * initAudioRecorder, sizes its buffers from the rate that call chose, then loops and idles until
 * both the captured flag and a stream are set. The recorder and its three effects live in static
 * fields, so every instance shares them and a static close affects any running loop. Other threads
 * steer the loop only through the volatile flags, the stream and the thread field; writeSamples is
 * a separate 8 kHz-to-player-rate path.
 */
package smile.android.api.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.smile.telephony.PipeOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.util.Utils;

/**
 * Runnable whose run() is the capture loop; restart joins a live thread before starting its
 * replacement.
 */
public class CaptureDevice implements Runnable {

    private static String LOG_TAG = "CaptureDevice";
    /**
     * Shared by all instances and by the static init and close methods; capture() reads the field
     * directly, so a close from another thread shows up there as a null recorder.
     */
    private static AudioRecord audioRecorder;
    /**
     * Bytes in one frame at the recorder rate, set in capture(); reads accumulate until exactly
     * this many bytes are buffered.
     */
    private int bufsize;

    /**
     * Starts true; closeCaptureLine clears it to end the loop, and capture() sets it true again on
     * each start.
     */
    private volatile boolean recording = true;
    /**
     * Identifies the thread allowed to run the loop; a capture thread that no longer matches this
     * value exits.
     */
    private volatile Thread thread;
    /**
     * True between startCapture and stopCapture or closeCaptureLine; while false the loop sleeps
     * one frame per pass and does not touch the recorder.
     */
    private volatile boolean isCaptured = false;
    /**
     * Destination for processed frames; this class flushes it but never closes it, and a null
     * value while capturing pauses the recorder.
     */
    private volatile OutputStream outputStream;
    private AudioDevice audioDevice;
    boolean hasNoSuppresion = false;
    /**
     * Platform effects bound to the recorder's audio session, created by initAudioRecorder and
     * released by closeAudioRecorder; each is null when unavailable or when enabling it failed.
     */
    private static AcousticEchoCanceler echoCanceler;
    private static AutomaticGainControl automaticGainControl;
    private static NoiseSuppressor noiseSuppressor;


    /**
     * The thread starts immediately, so the recorder is opened here even though nothing is written
     * until startCapture supplies a stream.
     */
    public CaptureDevice(AudioDevice audioDevice) {
        this.audioDevice = audioDevice;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Clearing recording makes the loop return on its next pass; the shared recorder is released
     * right away, so a read in progress may fail and be caught by the loop's null-recorder check.
     * Always returns true.
     */
    public boolean closeCaptureLine() {
        recording=false;
        isCaptured=false;

        closeAudioRecorder();
        // The stream is flushed so buffered frames reach the reader, then dropped; closing it is
        // left to whoever passed it in.
        if(outputStream !=null){
            try {
                outputStream.flush();
            } catch (IOException e) {
                ClientApplication.errorToLog(e);
            }
            outputStream =null;
        }
        return true;
    }


    public void stopCapture() {

      // Unlike closeCaptureLine, the thread and recorder stay alive, so a later startCapture
      // resumes without reopening the device; clearing the flag first sends the loop to its idle
      // branch.
      isCaptured=false;
      if(outputStream !=null){
          try {
              outputStream.flush();
          } catch (IOException e) {
              ClientApplication.errorToLog(e);
          }
          outputStream =null;
      }
    }

    /**
     * Interrupt only wakes a sleep; the old loop leaves once recording is false or its thread has
     * been replaced, and it is waited for before the recorder is rebuilt.
     */
    public void restart() {
        if(thread != null && thread.isAlive()){
            Thread old = thread;
            thread=null;
            old.interrupt();
            try {
                old.join();
            } catch (InterruptedException ignored) {}
            // Closing only after join means the old loop can no longer be using the recorder when
            // it is released; the new thread's capture() then opens a fresh one.
            closeAudioRecorder();
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Effects are released before the recorder whose session they are attached to; stop() runs
     * only while recording and its exceptions are ignored so release() still happens. With nothing
     * open it only logs.
     */
    public static void closeAudioRecorder(){
        if(echoCanceler != null)   { echoCanceler.release(); echoCanceler = null; }
        if(automaticGainControl != null) { automaticGainControl.release(); automaticGainControl = null; }
        if(noiseSuppressor != null) { noiseSuppressor.release(); noiseSuppressor = null; }

        if(audioRecorder != null) {
            try {
                if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecorder.stop();
                }
            }catch(Exception ignored){}

            if(audioRecorder != null) {
                audioRecorder.release();
                audioRecorder = null;
            }
        }
        toLog("CaptureDevice close audioRecorder 1="+audioRecorder);
    }

    /**
     * The stream is stored before the flag; both are volatile, so a loop that sees isCaptured true
     * also sees this stream.
     */
    public void startCapture(OutputStream os) {
        outputStream =os;
        isCaptured=true;
    }

    /**
     * Downsampler for 44100 Hz input, built in capture() on each thread start and reset and
     * dropped when the loop exits.
     */
    private Resampler resamplerRecord = null;
    /**
     * Upsampler for writeSamples, created on its first call.
     */
    private Resampler resamplerPlayer = null;

    private void capture() {
        boolean isVAD=false;
        boolean silenceSuppressor=true;
        int j=0, k=0;
        int data;
        byte[] byteBuffer;
        byte[] datar;
        try {

            // Must run before the frame sizes below, because it sets
            // AudioDevice.currentRecorderSampleRate from the first configuration that opens.
            initAudioRecorder();
            recording = true;
            hasNoSuppresion = false;
            long t=System.currentTimeMillis();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            // Samples per millisecond, truncated: 16000 gives 16, and 44100 gives 44, not 44.1.
            int samples=(int) (AudioDevice.currentRecorderSampleRate / 1000f);

            //The channels is MONO, encoding is 16 bits per pcm
            data = audioDevice.getFrameTime() * 16 * samples/8 ;
            // With a 20 ms frame at 16000 Hz this is 20*16*16/8 = 640 bytes, i.e. 320 two-byte
            // samples; at 44100 the same frame is 20*16*44/8 = 1760 bytes.
            bufsize =data;

            byteBuffer = new byte[data];
            // Sized for one frame at 8 kHz, 16-bit mono: 20 ms gives 20*16 = 320 bytes, the target
            // buffer of myRecorderResample.
            datar = new byte[audioDevice.getFrameTime()*16];
            byte[] datar2 = new byte[data];
            // When present the property must hold a Boolean; any other type throws and the catch
            // below ends the thread.
            if(ClientSingleton.getClassSingleton().getClientConnector().getProperty("VAD")!=null){
                isVAD = (boolean) ClientSingleton.getClassSingleton().getClientConnector().getProperty("VAD");
            }
            ClientSingleton.toLog(LOG_TAG,"Recorder init capture="+audioRecorder);
            // Null means no rate and channel combination could be opened, so the thread ends
            // without capturing.
            if (audioRecorder == null) return;

            ClientSingleton.toLog(LOG_TAG,"Recorder run audioRecorder.getState()="+audioRecorder.getState()+" frameTime="+audioDevice.getFrameTime()+" samples="+samples+" data="+data+" isVad="+isVAD+"\noutputStream="+ outputStream +"\nrecording="+recording+" isCaptured="+isCaptured+" permission="+ ContextCompat.checkSelfPermission(ClientSingleton.getClassSingleton().getApplicationContext(), android.Manifest.permission.RECORD_AUDIO));
        }catch (Exception e){
            toLog("Capture Thread stop with ex audioRecorder="+audioRecorder);
            return;
        }

        // A failed start is met by one close and reopen; recording is not started again here
        // because the loop starts the recorder itself once a stream is present.
        try {
            audioRecorder.startRecording();
        }catch (Exception e){
            try {
                audioRecorder.stop();
            }catch (Exception e1){}
            try {
                closeAudioRecorder();
                initAudioRecorder();
            }catch (Exception e1){
                toLog("Capture Thread stop with ex audioRecorder="+audioRecorder);
                return;
            }
        }

        try {
            // Only 44100 gets a Resampler, with ratio 8000/44100, about 0.181; other rates rely on
            // the paths chosen inside the loop.
            if(AudioDevice.currentRecorderSampleRate == 44100){
                double ratio=8000/(double)AudioDevice.currentRecorderSampleRate;
                resamplerRecord = new Resampler(false,ratio,ratio);
                resamplerRecord.setRate(ratio);
            }
        }catch (Exception e){
            toLog("Capture Thread stop with ex audioRecorder="+audioRecorder);
            return;
        }


        // subNullInt counts consecutive empty reads for logging, filled is the byte offset into
        // the partly filled frame, and firstBufferWritten makes the first write log once.
        int subNullInt=0;
        int filled=0;
        boolean firstBufferWritten=false;

        while (true) {
            try {
                // Checked first on every pass, so closeCaptureLine and restart both stop this loop
                // within one sleep or read; the resampler is reset so the next start builds a new
                // one.
                if (!recording || thread != Thread.currentThread()) {
                    if(resamplerRecord!=null){
                        resamplerRecord.reset();
                        resamplerRecord=null;
                    }
                    toLog("Capture Thread stop audioRecorder="+audioRecorder);
                    return;
                } else if (isCaptured) {

                    // Capturing with no stream: the partial frame is discarded and the recorder
                    // stopped until a stream is set again.
                    if (outputStream == null) {
                         filled=0;
                         if(audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecorder.stop();
                        }
                        try {
                            Thread.sleep(audioDevice.getFrameTime());
                        } catch (Exception ignored) {}
                        continue;
                    } else {


                        // Restarts a recorder stopped by the branch above or left stopped by the
                        // failed start earlier; a failure is only logged and the next read decides
                        // what follows.
                        if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            try {
                                audioRecorder.startRecording();
                                ClientSingleton.toLog(LOG_TAG,"Recorder run audioRecorder.getRecordingState()="+audioRecorder.getRecordingState());
                            } catch (Exception e) {
                                ClientSingleton.toLog(LOG_TAG,"Recorder run (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)");
                            }
                        }

                        try {
                            if (recording) {

                                long frameStart = System.currentTimeMillis();
                                // Non-blocking read into the unfilled tail of the frame; it
                                // returns the bytes copied, possibly 0, or a negative error code.
                                int numBytesRead = audioRecorder.read(byteBuffer, filled, bufsize - filled,AudioRecord.READ_NON_BLOCKING);

                                // Logs once per run of empty reads: the counter climbs 1, 2, 3 on
                                // the first three, logs and becomes 4 on the fourth, then stays at
                                // 4 so later empties are silent; the next non-empty read logs the
                                // count if above two and resets it.
                                if (numBytesRead == 0) {
                                    if(subNullInt>=3) {
                                        if(subNullInt==3) {
                                            ClientSingleton.toLog(LOG_TAG, "emptyBufferCounter = " + subNullInt+ " numBytesRead="+numBytesRead);
                                            subNullInt++;
                                        }
                                    }else subNullInt++;
                                } else {
                                    if(subNullInt>2){
                                        ClientSingleton.toLog(LOG_TAG,"emptyBufferCounter = "+subNullInt+ " numBytesRead="+numBytesRead);
                                    }
                                    subNullInt = 0;
                                }

                                // Empty reads and error codes both wait half a frame, e.g. 10 ms
                                // for a 20 ms frame, instead of spinning.
                                if (numBytesRead <= 0 ) {
                                    try {
                                        Thread.sleep(audioDevice.getFrameTime() / 2);
                                    } catch (Exception ignored) {}
                                    continue;
                                }
                                // Frames are processed only when whole; since each read asks for
                                // at most the remaining bytes, filled never passes bufsize, e.g.
                                // reads of 300 and 340 bytes complete a 640-byte frame and reset
                                // filled to 0.
                                filled += numBytesRead;
                                if (filled < bufsize) continue;
                                filled = 0;

                                if (recording) {
                                    // Three paths into datar. A resampler (built for 44100)
                                    // takes the whole read buffer; other
                                    // non-8000 rates go through myRecorderResample; at 8000 the
                                    // read buffer is sent as is.
                                    if(AudioDevice.currentRecorderSampleRate == 44100 || resamplerRecord != null) {
                                        // A null or empty result skips this frame after a
                                        // one-frame sleep.
                                        datar = resamplerRecord.process16(byteBuffer,data);
                                        if (datar == null || datar.length == 0) {
                                            try {
                                                Thread.sleep(audioDevice.getFrameTime());
                                            } catch (Exception ignored) {}
                                            continue;
                                        }
                                    }else if(AudioDevice.currentRecorderSampleRate != 8000) {
                                        audioDevice.getSpRecord().myRecorderResample(byteBuffer, datar);
                                        if (datar == null || datar.length == 0) {
                                            ClientSingleton.toLog(LOG_TAG,"datar == null || datar.length == 0 :"+datar);
                                            try {
                                                Thread.sleep(audioDevice.getFrameTime());
                                            } catch (Exception ignored) {}
                                            continue;
                                        }
                                    }else{
                                        // Here datar aliases byteBuffer, so the frame must be
                                        // written before the next read overwrites it, which the
                                        // order of this loop ensures.
                                        datar=byteBuffer;
                                    }
                                }
                                if(outputStream ==null){
                                    ClientSingleton.toLog("CaptureDevice","outputStream="+ outputStream);
                                    try {
                                        Thread.sleep(audioDevice.getFrameTime());
                                    } catch (Exception ignored) {}
                                    continue;
                                }
                                // While muted, frames are still read and resampled, then discarded
                                // with no pacing sleep.
                                if(ClientSingleton.getClassSingleton().isMicrophoneMute()){
                                    ClientSingleton.toLog("CaptureDevice","isMicrophoneMute()=true");
                                    continue;
                                }
                                if(!recording) continue;

                                // Only a result of 0 is treated as silence below; any other value
                                // counts as voice.
                                int voiceActivity = audioDevice.getSpRecord().myProcess(datar);

                                // k is the silence budget: it is drawn from
                                // Utils.intRandom(50,100) at the first silent frame after speech
                                // and zeroed when speech returns. At thread start
                                // silenceSuppressor is true and k is 0, so leading silence gets no
                                // budget and is dropped at once under VAD.
                                if (voiceActivity == 0) {
                                    if(!silenceSuppressor) {
                                        k = Utils.intRandom(50,100);
                                        silenceSuppressor = true;
                                    }

                                } else if(silenceSuppressor){
                                    if(voiceActivity!=0) {
                                        silenceSuppressor = false;
                                        k=0;
                                    }
                                }

                                // with VAD, silent frames are dropped once the silence budget k is used up;
                                // one frame still gets through after every 300 silent frames
                                boolean skipWrite=false;
                                // Trace with k drawn as 70: silent frames 1 to 70 bring k down to
                                // 0 and are written, each write zeroing j; frame 71 takes k to -1
                                // and is skipped, and j counts skips from there. Streams that are
                                // not PipeOutputStream get every frame.
                                if(isVAD){

                                    if(outputStream instanceof PipeOutputStream) {
                                        if (voiceActivity == 0) {
                                            j++;
                                            if (j <= 300) {
                                                k--;
                                                if (k < 0) {
                                                    skipWrite=true;
                                                }
                                            }
                                        }
                                    }
                                }
                                if(!skipWrite) {
                                    if(!firstBufferWritten) {
                                        ClientSingleton.toLog(LOG_TAG, "CaptureDevice write first buffer");
                                        firstBufferWritten=true;
                                    }
                                    try {
                                        // j is reset even when the write throws, so a failed write
                                        // also restarts the 300-frame count.
                                        outputStream.write(datar, 0, datar.length);
                                    } finally {
                                        j=0;
                                    }
                                }

                                // Reads are non-blocking, so a frame handled faster than its
                                // duration is followed by a half-frame sleep; with 20 ms frames
                                // the loop polls about every 10 ms plus processing time.
                                long runTime=System.currentTimeMillis()-frameStart;
                                if(runTime < audioDevice.getFrameTime()) {
                                    try {
                                        Thread.sleep(audioDevice.getFrameTime()/2);
                                    } catch (Exception ignored) {}
                                }
                            }
                        } catch (Exception e) {
                            // Errors while reading or writing end the loop only when the shared
                            // recorder has been released, e.g. by closeAudioRecorder on another
                            // thread; otherwise the next pass tries again.
                            if(audioRecorder == null) recording=false;
                        }
                    }
                }else {
                    try {
                        Thread.sleep(audioDevice.getFrameTime());
                    } catch (Exception ignored) {}
                    continue;
                }
            } catch (Exception e) {
                 // Any error outside that inner block ends the thread.
                 break;
            }
        }

        toLog("Capture Thread stop with ex audioRecorder="+audioRecorder);
    }

    /**
     * Upsamples 8 kHz data to the player rate, e.g. ratio 6 for 48000 Hz. It keeps its own
     * resampler, separate from the one capture() uses.
     */
    public byte[] writeSamples(byte[] data,int data_lenght) {

        if(resamplerPlayer ==null){
            // The ratio is taken from currentPlayerSampleRate on the first call only; this
            // resampler is never rebuilt, so a later rate change is not picked up.
            double ratio=AudioDevice.currentPlayerSampleRate/(double)8000;
            resamplerPlayer = new Resampler(true,ratio,ratio);
            resamplerPlayer.setRate(ratio);
        }
        return resamplerPlayer.process16(data,data_lenght);
    }

    /**
     * Sweeps AudioDevice.sampleRecorderRates in order and, for each rate, three
     * channel-configuration values, returning the first recorder that reaches STATE_INITIALIZED.
     * On success the recorder is kept in the static field and its rate published in
     * AudioDevice.currentRecorderSampleRate; null is returned when no combination opens.
     */
    public static AudioRecord initAudioRecorder() {
        long t=System.currentTimeMillis();

        //Find a sampling frequency that will be supported on this hardware
        int maxChannelStr[] = {1,16,12};

        for (int i = 0; i < AudioDevice.sampleRecorderRates.length; i++) {
            for (int k = 0; k < 3; k++) {

                try {
                    toLog("AudioRecorder: test sampleRecorderRate=" + AudioDevice.sampleRecorderRates[i]+ "/t channel="+maxChannelStr[k]);
                    int tmpBufferSize = AudioRecord.getMinBufferSize(AudioDevice.sampleRecorderRates[i], maxChannelStr[k], AudioFormat.ENCODING_PCM_16BIT);
                    toLog("AudioRecorder: tmpBufferSize "+tmpBufferSize);

                    // ERROR_BAD_VALUE marks the combination unsupported; any other result below
                    // 2080 bytes is raised to 2080.
                    if (tmpBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        // use a buffer of at least 2080 bytes
                        if (tmpBufferSize < 2080) {
                            tmpBufferSize = 2080;
                        }
                        toLog("AudioRecorder: try to open");
                        try {
                            // VOICE_COMMUNICATION is tried first and VOICE_CALL only when that
                            // constructor throws IllegalArgumentException; a failure of the second
                            // attempt is ignored.
                            audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioDevice.sampleRecorderRates[i], maxChannelStr[k], AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize);
                        }catch(IllegalArgumentException e){
                            try {
                                audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, AudioDevice.sampleRecorderRates[i], maxChannelStr[k], AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize);
                            }catch(Exception ex){

                            }
                        }

                        // Only an initialized recorder is kept; its rate is published before the
                        // effects are attached, and the recorder is returned even if effect setup
                        // throws.
                        if ( audioRecorder!=null && audioRecorder.getState() == AudioRecord.STATE_INITIALIZED )  {
                            // check initialized
                            toLog("AudioRecorder: has found recorder settings supported by the device:\nSource   = 0\nsRate    = " + AudioDevice.sampleRecorderRates[i] + "Hz" +"\nChannel  = " + maxChannelStr[k] + "\nEncoding = " + 2 +"\ntmpBufferSize = "+tmpBufferSize);
                            AudioDevice.currentRecorderSampleRate = AudioDevice.sampleRecorderRates[i];
                            try {
                                // The model is prefixed with the manufacturer unless it already
                                // starts with it, then lower-cased and compared with five listed
                                // strings; on those models, and at API level 15 or lower, no
                                // effects are attached.
                                String model = android.os.Build.MODEL;
                                if (!model.startsWith(Build.MANUFACTURER))
                                    model = Build.MANUFACTURER + " " + model;

                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                                        && model != null && !"oukitel c8".equals(model.toLowerCase())
                                        && !"asus zenfone 5 lite".equals(model.toLowerCase())
                                        && !"lenovo tab 7".equals(model.toLowerCase())
                                        && !"htc one a9".equals(model.toLowerCase())
                                        && !"xiaomi redmi 6pro".equals(model.toLowerCase())) {
                                    toLog("AudioRecorder:  AcousticEchoCanceler.isAvailable(): "+AcousticEchoCanceler.isAvailable()+" audioRecorder.getAudioSessionId()="+audioRecorder.getAudioSessionId());
                                    if (AcousticEchoCanceler.isAvailable()) {
                                        echoCanceler = AcousticEchoCanceler.create(audioRecorder.getAudioSessionId());
                                        toLog("AudioRecorder:  echoCanceler echoCanceler=" + echoCanceler);
                                        if (echoCanceler != null) {
                                            // An effect that cannot be enabled is dropped from its
                                            // field and capture continues without it.
                                            if (echoCanceler.setEnabled(true) != AudioEffect.SUCCESS) {
                                                toLog("AudioRecorder:  echoCanceler disabled");
                                                echoCanceler = null;
                                            } else toLog("AudioRecorder:  echoCanceler echoCanceler.hasControl()=" + echoCanceler.hasControl());
                                        }
                                    }
                                    if (NoiseSuppressor.isAvailable()) {
                                        noiseSuppressor = NoiseSuppressor.create(audioRecorder.getAudioSessionId());
                                        toLog("AudioRecorder:  noiseSuppressor =" + noiseSuppressor);
                                        if (noiseSuppressor != null) {
                                            if (noiseSuppressor.setEnabled(true) != AudioEffect.SUCCESS) {
                                                toLog("AudioRecorder:  noiseSuppressor disabled");
                                                noiseSuppressor = null;
                                            }
                                        }
                                    }

                                    if (AutomaticGainControl.isAvailable()) {
                                        automaticGainControl = AutomaticGainControl.create(audioRecorder.getAudioSessionId());
                                        toLog("AudioRecorder:  automaticGainControl automaticGainControl");
                                        if (automaticGainControl != null) {
                                            if (automaticGainControl.setEnabled(true) != AudioEffect.SUCCESS) {
                                                toLog("AudioRecorder:  automaticGainControl disabled");
                                                automaticGainControl = null;
                                            }
                                        }
                                    }
                                }
                            }catch (Exception ignored){
                            }
                            return audioRecorder;
                        }
                        // A recorder that did not initialize is released before the next
                        // combination is tried.
                        if (audioRecorder != null) {
                            audioRecorder.release();
                            audioRecorder = null;
                        }
                    } else {
                        toLog("Incorrect buffer size. Continue sweeping Sampling Rate...");
                    }

                }  catch (Exception ex) {
                    // An exception skips only this combination; the sweep goes on.
                    ClientApplication.errorToLog(ex);
                    toLog("The " + AudioDevice.sampleRecorderRates[i] + "Hz Sampling Rate is not supported on this device");
                }
            }
        }

        return null;
    }

    /**
     * All logging goes through ClientSingleton under the CaptureDevice tag.
     */
    private static void toLog(String message){
        ClientSingleton.toLog(LOG_TAG,message);
    }

    @Override
    public void run() {
        // Entry point for every capture thread; the thread ends when capture() returns.
        capture();

    }
}
