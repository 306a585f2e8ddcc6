/*
 * Drives alice's chat screen under Robolectric with a fake microphone, Tone, set as
 * ShadowAudioRecord's source, and a second client signed in as bob to see what arrives. The shared
 * counter heard is reset when chatWithBob opens the chat and grows with every microphone read, so
 * the tests wait on bytes recorded rather than on wall time. The first test records, sends, then
 * downloads the file at bob and reads its WAV format and samples. The second walks the
 * denied-then-granted permission path and closes a recording instead of sending it.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatSteps.bobsChatInTab;
import static smile.ringotel.it.sessions.chat.ChatSteps.list;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.android.api.util.files.FileLocation;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.holders.PlayerViewHolder;

/**
 * A voice message in alice's chat with bob: the microphone button opens the recorder panel,
 * holding its circle records, and the send button sends the recording; bob gets a WAV file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatVoiceMessageTest {

    /** The bytes the microphone has handed out. */
    private static final AtomicInteger heard = new AtomicInteger();

    /**
     * SignedInApplication.server is null if no test got as far as starting it, hence the check.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @After
    public void unplugMicrophone() {
        // Leaves no Tone behind for a recorder in the next test; chatWithBob installs a new one.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void holdingTheCircleRecordsAndSendGivesBobAPlayableRecording() throws Exception {
        // Granted before the chat opens, so the microphone tap opens the recorder at once instead
        // of asking, which is the path the second test covers.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RingotelChatActivity chat = chatWithBob();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SessionInfo bobChat = bob.getSession(bob.getContact("alice"));

        chat.findViewById(R.id.ibAudioMessage).performClick();
        View circle = chat.findViewById(R.id.circleTimerProgress);
        touch(circle, MotionEvent.ACTION_DOWN);
        // Tone gives 16-bit mono samples at 8000 Hz, which is 16000 bytes a second, so 8000 bytes
        // heard means half a second held down.
        SignedInApplication.waitOnMain("half a second spoken", () -> heard.get() >= 8000);
        touch(circle, MotionEvent.ACTION_UP);
        chat.findViewById(R.id.ibSendAudioRecord).performClick();

        RecyclerView list = list(chat);
        // Alice's own list must show the message as a player row before bob's side is checked.
        SignedInApplication.waitOnMain("the voice message in alice's chat", () -> hasPlayer(list));
        FileInfo got = waitForVoiceMessage(bob, bobChat);
        File local = bob.getFile(got);
        // Removing any copy bob already has makes loadFile fetch the file, so isLoaded and the
        // checks below concern this download.
        if (local != null) local.delete();
        bob.loadFile(got);
        SignedInApplication.waitFor("bob's download", got::isLoaded);

        try (AudioInputStream in = AudioSystem.getAudioInputStream(bob.getFile(got))) {
            AudioFormat format = in.getFormat();
            assertEquals(AudioFormat.Encoding.PCM_SIGNED, format.getEncoding());
            assertEquals(8000f, format.getSampleRate(), 0f);
            assertEquals(1, format.getChannels());
            assertEquals(16, format.getSampleSizeInBits());
            // A 44-byte WAV header is followed by 2 bytes a frame: a 16044-byte file holds (16044
            // - 44) / 2 = 8000 frames, half a second at 8000 Hz.
            assertEquals((bob.getFile(got).length() - 44) / 2, in.getFrameLength());
            // 3000 frames is 0.375 s, leaving room below the half second held for samples lost at
            // the start or the stop.
            assertTrue("about the half second or more held", in.getFrameLength() >= 3000);
            byte[] samples = in.readAllBytes();
            int peak = 0;
            // Each sample is little-endian: the low byte is masked to 0..255, the high byte is
            // shifted with its sign, and the pair is cast to short. For the bytes 0xE0, 0x2E the
            // value is 12000, the Tone's full amplitude.
            for (int i = 0; i + 1 < samples.length; i += 2) peak = Math.max(peak, Math.abs((short) ((samples[i] & 0xff) | (samples[i + 1] << 8))));
            // Tone peaks at 12000, so a peak above 5000 shows the tone was recorded rather than
            // silence.
            assertTrue("the tone is in the recording: peak " + peak, peak > 5000);
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.voice.mistakes")
    public void closingThePanelSendsNothingAndADeniedMicrophoneOpensNoRecorder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        RingotelChatActivity chat = chatWithBob();
        SessionInfo session = chat.getSessionInfo();
        int before = session.getMessages().size();

        // no microphone: the tap asks for it and opens nothing
        chat.findViewById(R.id.ibAudioMessage).performClick();
        // No circle view means the recorder panel was not shown.
        assertNull(chat.findViewById(R.id.circleTimerProgress));
        // The same request code is what the chat is handed back in onRequestPermissionsResult
        // below.
        assertEquals(PermissionRequestActivity.REQUEST_RECORD_PERMISSION, shadowOf(chat).getLastRequestedPermission().requestCode);

        // granted in the system's dialog: the recorder opens; a recording closed is not sent
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivers the answer the system dialog would give; the permission is granted on the
        // shadow first, so the app's permission state agrees with this result.
        chat.onRequestPermissionsResult(PermissionRequestActivity.REQUEST_RECORD_PERMISSION,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        View circle = chat.findViewById(R.id.circleTimerProgress);
        // A fresh Tone starts its sine at sample zero for this recording.
        ShadowAudioRecord.setSource(new Tone());
        touch(circle, MotionEvent.ACTION_DOWN);
        // 4000 bytes is a quarter second of 16-bit audio at 8000 Hz.
        SignedInApplication.waitOnMain("some speech", () -> heard.get() >= 4000);
        touch(circle, MotionEvent.ACTION_UP);
        chat.findViewById(R.id.ibCloseAudioRecord).performClick();
        assertNull(chat.findViewById(R.id.circleTimerProgress));
        // The recording file, named with the rec- prefix, must be gone from the audio store once
        // the panel closes.
        SignedInApplication.waitFor("the closed recording deleted", () -> recordings().length == 0);

        // bob's next message comes after anything alice sent: no voice message before it
        ClientConnector bob = SignedInApplication.signIn("bob");
        bob.sendMessage("still there?", bob.getSession(bob.getContact("alice")));
        // Exactly one more message than before shows bob's text arrived and nothing else was
        // added; the loop then rules out any file message among them.
        SignedInApplication.waitOnMain("bob's next message", () -> session.getMessages().size() == before + 1);
        for (Object m : session.getMessages().toArray()) assertFalse(m instanceof FileInfo);
    }

    // ---- the user's steps

    /** Alice's chat with bob opened from her chats tab, as a tap on its row opens it. */
    private static RingotelChatActivity chatWithBob() throws Exception {
        // Reset here so each test's waits count only bytes recorded since its chat opened.
        heard.set(0);
        // The source is in place before the activity exists, for any recorder it creates.
        ShadowAudioRecord.setSource(new Tone());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SessionInfo session = bobsChatInTab(main, "hi alice", "say something");
        main.onListFragmentInteraction(session);
        // The row tap starts the chat by intent; building RingotelChatActivity from that intent
        // opens it as the real start would.
        Intent open = shadowOf(main).getNextStartedActivity();
        RingotelChatActivity chat = Robolectric.buildActivity(RingotelChatActivity.class, open).setup().get();
        // The chat's history must be loaded before the test counts or adds messages.
        SignedInApplication.waitOnMain("the chat's history", () -> session.getMessages().size() >= 2);
        return chat;
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the touch is at (10, 10) with no meta state;
        // recycle returns the event to MotionEvent's pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Only attached children are examined, so a player row scrolled out of view is not found.
     */
    private static boolean hasPlayer(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildViewHolder(list.getChildAt(i)) instanceof PlayerViewHolder) return true;
        }
        return false;
    }

    /**
     * Polls bob's session until it holds a FileInfo of type MESSAGE_TYPE_AUDIO, keeping the last
     * such one. The one-element array lets the lambda hand the result out, and toArray gives a
     * copy to iterate while messages may still arrive.
     */
    private static FileInfo waitForVoiceMessage(ClientConnector cc, SessionInfo session) throws InterruptedException {
        FileInfo[] found = new FileInfo[1];
        SignedInApplication.waitFor("the voice message at bob", () -> {
            for (Object m : session.getMessages().toArray()) {
                if (m instanceof FileInfo && ((MessageInfo) m).getType() == MessageInfo.MESSAGE_TYPE_AUDIO) found[0] = (FileInfo) m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static File[] recordings() {
        // listFiles returns null when the directory does not exist or cannot be read, which is
        // taken as no recordings.
        File[] files = FileLocation.getAudioStoreDirectory().listFiles((d, n) -> n.startsWith("rec-"));
        return files == null ? new File[0] : files;
    }

    /** The microphone: a 440 Hz tone at 8000 Hz, one read every 10 ms as a device gives it. */
    private static class Tone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts samples across reads, so the sine continues without a jump from one buffer to the
         * next.
         */
        private long sample;

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            // Fills whole 16-bit samples, two bytes at a time, starting at offsetInBytes.
            for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                // At 440 Hz and 8000 samples a second, one period lasts about 18.2 samples; the
                // amplitude 12000 stays inside the short range.
                short s = (short) (12000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000.0));
                // Low byte first, then high byte: the little-endian order the first test reads
                // back.
                audioData[offsetInBytes + i] = (byte) s;
                audioData[offsetInBytes + i + 1] = (byte) (s >> 8);
            }
            try {
                // A 10 ms pause per read paces the recording like a device, so heard grows with
                // time.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the recording thread can still see it.
                Thread.currentThread().interrupt();
            }
            // Adds the whole requested size and reports it all as read.
            heard.addAndGet(sizeInBytes);
            return sizeInBytes;
        }
    }
}
