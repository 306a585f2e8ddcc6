/*
 * Plays one audio file at a time through a single MediaPlayer and reports progress to an
 * AudiomessageListener, keyed by the file's absolute path. playWavFile first tears down any
 * current player. It then builds a new player and prepares it synchronously; in onPrepared the
 * player seeks to the position the listener holds, starts, and schedules mUpdateTimeTask, which
 * reports the position every 500 ms while a player and file are set. mPlayer and playingFile are
 * shared by stopPlay, onExit, the completion callback and the timer, and the listener's
 * stopPlaying is called when playback is stopped, finished or replaced.
 */
package smile.android.api.util.audiomessage;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.FileInfo;

public class AudioPlayer {
    /**
     * Null when no player is prepared; it is set in playWavFile and cleared on completion, on a
     * prepare failure, on teardown and in onExit.
     */
    private MediaPlayer mPlayer;
    private AudiomessageListener mListener;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * the timer task and its listener calls run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Its absolute path is the key for every listener call. stopPlay, onExit and completion leave
     * it set, so a later call can report a stop for the same file again.
     */
    private File playingFile;

    public AudioPlayer(AudiomessageListener listener) {
        mListener = listener;
    }



    /**
     * Resolves the FileInfo to a local File through the client connector. Any exception on the way
     * is printed and reported as false.
     */
    public boolean playWavFile(FileInfo fileInfo){
        try {
            return playWavFile(ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo));
        }catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops without releasing, so the player and playingFile stay set until the next playWavFile
     * releases them. The listener is told even if nothing was playing, as long as a file was set.
     */
    public void stopPlay(){
        if(playingFile != null){
            if(mPlayer!=null && mPlayer.isPlaying()){
                mPlayer.stop();
            }
            mHandler.removeCallbacks(mUpdateTimeTask);
            mListener.stopPlaying(playingFile.getAbsolutePath());
        }
    }

    /**
     * Unlike stopPlay, this also releases the player and nulls it, which ends the timer loop on
     * its next tick; playingFile stays set.
     */
    public void onExit(){
        if(playingFile != null){
            if(mPlayer!=null){
                if(mPlayer.isPlaying()){
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer=null;
            }
            mHandler.removeCallbacks(mUpdateTimeTask);
            mListener.stopPlaying(playingFile.getAbsolutePath());
        }
    }

    /**
     * Position poll that reposts itself, so every stop path must call removeCallbacks to end the
     * loop. An exception from getCurrentPosition is swallowed and the loop keeps running.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            if (mPlayer != null && playingFile != null) {
                try {
                    int currentDuration = mPlayer.getCurrentPosition();
                    mListener.setCurrentPosition(playingFile.getAbsolutePath(), currentDuration);
                } catch (Exception e) {}

                // Running this thread again after 500 milliseconds
                mHandler.postDelayed(this, 500);
            }else{
                mHandler.removeCallbacks(mUpdateTimeTask);
            }
        }
    };








    public boolean playWavFile(File f) {
        return playWavFile(f, false);
    }


    /**
     * Returns false for a null or missing file, or when the player cannot be prepared. Any current
     * playback is torn down first.
     * Without forceResume the file is then started again from the position the listener holds for
     * it.
     */
    public boolean playWavFile(File wavFile, boolean forceResume) {
        // A missing file returns before the current playback is touched, so that playback
        // continues.
        if(wavFile==null || !wavFile.exists())return false;

        int duration=0;
        int currentPosition=0;
        // Duration and position are read before release because they cannot be read from a
        // released player.
        if(playingFile!=null){
            if(mPlayer!=null){
                duration=mPlayer.getDuration();
                currentPosition=mPlayer.getCurrentPosition();
                if(mPlayer.isPlaying()){
                    mPlayer.stop();
                }
                mPlayer.release();
                mPlayer=null;
            }
            mHandler.removeCallbacks(mUpdateTimeTask);
            mListener.stopPlaying(playingFile.getAbsolutePath());
            // When the same file is requested again, this acts as a toggle. If forceResume is set
            // and the player had been partly played (for example duration 10000 and position
            // 4000), the call ends here with playback stopped. Otherwise it falls through and
            // starts a new player.
            if(playingFile.getAbsolutePath().equals(wavFile.getAbsolutePath())){
                playingFile=null;
                if(mPlayer!=null || (duration!=0 && currentPosition!=0 && currentPosition!=duration)){
                    if(forceResume){
                        return true;
                    }
                }
            }
        }
        if(mPlayer==null){
            playingFile = wavFile;
            mPlayer = new MediaPlayer();
            try {
                // Grants read permission to all users, not only the owner, before the file's URI
                // is handed to the player.
                playingFile.setReadable(true, false);
                mPlayer.setDataSource(ClientSingleton.getClassSingleton().getApplicationContext(), ClientSingleton.getClassSingleton().getUriFromFile(wavFile));
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // On completion the player is released and the stored position is reset to 0, so
                // the next play starts from the beginning. playingFile is kept.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mPlayer.reset();
                        mPlayer.release();
                        mPlayer=null;
                        mListener.setCurrentPosition(playingFile.getAbsolutePath(), 0);
                        mListener.stopPlaying(playingFile.getAbsolutePath());
                        mHandler.removeCallbacks(mUpdateTimeTask);
                    }
                });
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ClientSingleton.toLog("AudioPlayer", "Error what="+what+" extra="+extra);
                        // Returning false makes MediaPlayer also invoke the completion listener
                        // after an error, so an error goes through the same teardown.
                        return false;
                    }
                });
                mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Resumes from the position the listener holds, which the timer keeps
                        // current and completion resets to 0.
                        mp.seekTo(mListener.getCurrentPosition(playingFile.getAbsolutePath()));
                        mp.start();
                        try {
                            mListener.startPlaying(playingFile.getAbsolutePath(), mp.getDuration());
                            ClientSingleton.toLog("AudioPlayer", "playingFile.getAbsolutePath()="+playingFile.getAbsolutePath()+" mp.getDuration()="+mp.getDuration());
                            // The first position report comes after 100 ms; the task then reposts
                            // itself every 500 ms.
                            mHandler.postDelayed(mUpdateTimeTask, 100);

                        } catch (IllegalStateException e2) {
                        }
                    }
                });
                // Blocks while preparing. A failure releases the player, reports the stop and
                // returns false.
                mPlayer.prepare();
            } catch (Exception e) {
                // Prepare or data-source failures land here before onPrepared ever runs, so the
                // timer was never started.
                e.printStackTrace();
                mPlayer.release();
                mPlayer=null;
                mListener.stopPlaying(playingFile.getAbsolutePath());
                playingFile=null;
                return false;
            }
        }else if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer=null;
            mListener.stopPlaying(playingFile.getAbsolutePath());
            playingFile=null;
            mHandler.removeCallbacks(mUpdateTimeTask);
        }
        return true;
    }

    /**
     * The seek is applied only while playing; a paused, stopped or absent player ignores the
     * request. The timer is halted around the pause, seek and start so that no position is
     * reported mid-seek.
     */
    public void setPlayerCurrentPosition(int currentPosition){
        if(mPlayer!=null&&mPlayer.isPlaying()){
            ClientSingleton.toLog(getClass().getSimpleName(), "setPlayerCurrentPosition position="+currentPosition+" mPlayer="+mPlayer.getDuration());
            mHandler.removeCallbacks(mUpdateTimeTask);
            mPlayer.pause();
            mPlayer.seekTo(currentPosition);
            mPlayer.start();
            mHandler.postDelayed(mUpdateTimeTask, 100);
        }
    }

}
