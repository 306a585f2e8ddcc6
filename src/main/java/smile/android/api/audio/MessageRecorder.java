/*
 * Records microphone audio into a 16-bit mono WAV file at 8000 Hz in the audio store directory.
 * start() launches a high-priority thread running doBackgroundRecorder. That thread writes a
 * 44-byte header with zero sizes, reads 10 ms frames from AudioRecord, resamples them from the
 * device recorder rate to 8000 Hz, appends them, and tracks the peak sample as the amplitude.
 * stop() clears the recording flag, polls until the thread has patched the header sizes and closed
 * the file, then closes the capture device and returns the file path. setPause keeps the loop
 * running but stops it from reading.
 */
package smile.android.api.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;

public class MessageRecorder {

    public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}

    ;
    private boolean recording = false;
    /**
     * These format values must match the header written in run: 16 bits per sample, 1 channel.
     */
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    short bitsPerSample = 16;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    short nChannels = 1;

    private String fileName;
    private RandomAccessFile randomAccessWriter;
    private Resampler resamplerRecord;
    private int payloadSize;
    private File file;
    /**
     * Output rate written into the header and used as the resampling target. At 8000 Hz mono
     * 16-bit, the byte rate is 16000 per second.
     */
    private int sampleRate = 8000;
    private int TIMER_INTERVAL = 120;
    /**
     * Peak sample of the last written frame, reset for each frame. Negative samples never raise
     * it, so an all-negative frame reports 0.
     */
    private int cAmplitude = 0;
    /**
     * Frame length in milliseconds, used both for the read size and for the sleep while paused or
     * idle.
     */
    private int frameTime = 10;
    /**
     * stop() waits while this is false. It is false from start() until the recording thread ends.
     */
    private boolean stopped = true;
    private boolean pause = false;

    private AudioRecord audioRecorder;

    /**
     * Only obtains the AudioRecord from CaptureDevice; capture begins on the thread started by
     * start().
     */
    public MessageRecorder(String fileName) {
        this.fileName = fileName;
        audioRecorder = CaptureDevice.initAudioRecorder();
        ClientSingleton.toLog("MessageRecorder","fileName="+fileName);
    }

    public void setPause(boolean b) {
        pause = b;
    }

    public void start() {
        recording = true;
        pause = false;
        // Cleared before the thread starts, so a stop() called right after start() still waits for
        // the thread.
        stopped = false;
        Thread thread = new Thread(null, doBackgroundRecorder, "doBackgroundRecorder");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public int getAmplitude() {
        return cAmplitude;
    }

    /**
     * Polls every 10 ms until the thread sets stopped. An interrupt is logged and waiting
     * continues. It returns "" when the file was never created.
     */
    public String stop() {
        recording = false;
        while (!stopped) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                ClientApplication.errorToLog(e);
            }
        }
        CaptureDevice.closeAudioRecorder();
        if (file == null) return "";
        ClientSingleton.toLog("MessageRecorder","file.getAbsolutePath()="+file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    private Runnable doBackgroundRecorder = new Runnable() {

        @Override
        synchronized public void run() {

            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                ClientSingleton.toLog("MessageRecorder","doBackgroundRecorder audioRecorder="+String.valueOf(audioRecorder));
                // Samples per millisecond at the device rate. For example, 48000 Hz gives 48, so
                // datalength = 10 * 16 * 48 / 8 = 960 bytes, which is 10 ms of mono 16-bit audio.
                int samples = (int) (AudioDevice.currentRecorderSampleRate / 1000f);

                int datalength = frameTime * bitsPerSample * samples / 8;
                byte[] data = new byte[datalength];

                int datalengthr = frameTime * bitsPerSample;
                byte[] datar = new byte[datalengthr];
                // Resampling ratio from device rate to output rate. For example, 8000 / 48000 ≈
                // 0.1667.
                double rate =  ((double) sampleRate) / AudioDevice.currentRecorderSampleRate;

                resamplerRecord = new Resampler(true, rate, rate);
                resamplerRecord.setRate(rate);
                payloadSize = 0;
                file = new File(FileLocation.getAudioStoreDirectory(), fileName + ".wav");
                randomAccessWriter = new RandomAccessFile(file, "rw");
                // Truncates any earlier file with the same name before the header is written.
                randomAccessWriter.setLength(0);
                // RandomAccessFile writes big-endian, so numeric fields pass through reverseBytes
                // to get the little-endian order WAV uses. The zero sizes at offsets 4 and 40 are
                // filled in after recording.
                randomAccessWriter.writeBytes("RIFF");
                randomAccessWriter.writeInt(0);
                randomAccessWriter.writeBytes("WAVE");
                randomAccessWriter.writeBytes("fmt ");
                randomAccessWriter.writeInt(Integer.reverseBytes(16));
                randomAccessWriter.writeShort(Short.reverseBytes((short) 1));
                randomAccessWriter.writeShort(Short.reverseBytes(nChannels));
                randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate));
                // Byte rate = 8000 * 16 * 1 / 8 = 16000. The next field, block align, = 1 * 16 / 8
                // = 2.
                randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate * bitsPerSample
                        * nChannels / 8));
                randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels * bitsPerSample / 8)));
                randomAccessWriter.writeShort(Short.reverseBytes(bitsPerSample));
                randomAccessWriter.writeBytes("data");
                randomAccessWriter.writeInt(0);
                ClientSingleton.toLog("MessageRecorder","Recorder run file=" + file + " audioRecorder.getState()=" + audioRecorder.getState() + " frameTime=" + frameTime + " samples=" + samples + " data=" + datalength + " datar=" + datalengthr);
                stopped = false;
                audioRecorder.startRecording();

                while (recording) {
                    try {
                        // While paused, the loop sleeps one frame and skips the read, so paused
                        // audio is never written to the file.
                        if (pause) try {
                            Thread.sleep(frameTime);
                            continue;
                        } catch (Exception e) {
                        }
                        int bytesRead = audioRecorder.read(data, 0, datalength);
                        // An empty or failed read sleeps one frame and retries.
                        if (bytesRead <= 0) {
                            try {
                                Thread.sleep(frameTime);
                            } catch (Exception e) {
                            }
                        } else {
                            // payloadSize counts the resampled bytes actually written, which later
                            // go into the header sizes.
                            byte[] resampled = resamplerRecord.process16(data, bytesRead);
                            randomAccessWriter.write(resampled);
                            payloadSize += resampled.length;
                            int sample = 0;
                            cAmplitude = 0;
                            for (int i = 0; i < resampled.length / 2; i++) {
                                sample = getShort(resampled[(i * 2)], resampled[(i * 2) + 1]);
                                if (sample > cAmplitude) cAmplitude = sample;
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions inside the loop are logged and recording continues; it stops
                        // only when audioRecorder is null.
                        if (audioRecorder == null) recording = false;
                        ClientApplication.errorToLog(e);
                    }
                }

                // stop
                audioRecorder.stop();
                try {
                    randomAccessWriter.seek(4); // Write size to RIFF header
                    // RIFF size is the data size plus the 36 remaining header bytes, i.e. the file
                    // length minus 8. For example, 16000 data bytes give 16036.
                    randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));

                    randomAccessWriter.seek(40); // Write size to Subchunk2Size
                    // field
                    randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));

                    randomAccessWriter.close();
                } catch (IOException ioe) {
                    ClientSingleton.toLog(toString(), "MessageRecorder I/O exception occured while closing output file");
                }
                ClientSingleton.toLog("MessageRecorder","Thread stop");
            } catch (Exception e) {
                // A failure during setup or teardown logs the error and closes the file if it was
                // opened.
                ClientApplication.errorToLog(e);
                if (randomAccessWriter != null) try {
                    randomAccessWriter.close();
                } catch (IOException ioe) {
                    ClientApplication.errorToLog(ioe);
                }
            }
            // Set last so that stop(), which waits on this flag, closes the capture device only
            // after the file is finished.
            stopped = true;
        }
    };

    // Little-endian 16-bit sample from two bytes
    private short getShort(byte low, byte high) {
        // Masking the low byte avoids sign extension, while the shifted high byte carries the
        // sign. For example, low 0x34 and high 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give -1.
        return (short) ((low & 0xff) | (high << 8));
    }
}
