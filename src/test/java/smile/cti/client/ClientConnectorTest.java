/*
 * Integration tests of ClientConnector over the network against a StubServer that is started for
 * each test and stopped after it. Each connector gets a distinct package name from a shared
 * counter and its own files folder under the temporary folder. A listener proxy turns every
 * ClientEventListener call into a text entry such as "initCompleted true". Tests sign clients in,
 * act through one of them and poll with await until the effect shows at the other client or at the
 * server.
 */
package smile.cti.client;

import static smile.android.api.util.diffutils.SignedInApplication.busyLine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.StubServer;

/**
 * Two clients against the stub server (stubs/server), each through its own ClientConnector as
 * the app's Connector drives it: address, sign-in, then requests and the server's pushes.
 */
public class ClientConnectorTest {

    /**
     * Supplies the names "test1", "test2" and so on; being static, the count runs across all tests
     * of the class.
     */
    private static final AtomicInteger RUN = new AtomicInteger();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StubServer server;
    /**
     * These are synchronized lists because the proxy may add entries while the test thread polls
     * them with contains.
     */
    private final List<String> aliceEvents = Collections.synchronizedList(new ArrayList<>());
    private final List<String> bobEvents = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void home() throws Exception {
        // the connectors keep their settings under user.home
        File home = Files.createTempDirectory("connector").toFile();
        // This is a new empty directory, so no login kept by an earlier run is found; the
        // init(false) check in the sign-in test depends on that.
        System.setProperty("user.home", home.getPath());
    }

    @Before
    public void start() throws Exception {
        // Each test gets a new server that reads its users from stubs/server/users.txt; stop takes
        // it down again after the test.
        server = StubServer.start(0, new File("stubs/server/users.txt"));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A fresh connector (its own package name) that records what its listener is told. */
    private ClientConnector client(List<String> events) {
        ClientConnector c = ClientConnector.getInstance("test" + RUN.incrementAndGet());
        c.setClientEventListener((ClientEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ClientEventListener.class}, (proxy, method, args) -> {
                    // Only args[0] is kept, and only when it is not null. A call with no arguments
                    // gives just the method name, while contactStateChanged gives the name
                    // followed by the contact's toString.
                    events.add(method.getName() + (args != null && args[0] != null ? " " + args[0] : ""));
                    return null;
                }));
        c.setServerAddress("127.0.0.1:" + server.getPort());
        // Each connector gets a folder named after its application name inside the temporary
        // folder, which the rule deletes after the test.
        File files = new File(folder.getRoot(), c.getApplicationName());
        files.mkdirs();
        c.setFilesDir(files);
        return c;
    }

    private ClientConnector signedIn(String user, List<String> events) throws Exception {
        ClientConnector c = client(events);
        // The password is the user name followed by "123", the same pattern
        // SignedInApplication.signIn uses.
        c.signIn(user, (user + "123").toCharArray(), null, true);
        return c;
    }

    /**
     * Polls every 25 ms, up to 200 times (about 5 s), and fails with the label if the condition
     * never holds.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting for " + what);
    }


    @Test
    public void signsInWithTheRightPasswordOnly() throws Exception {
        ClientConnector alice = signedIn("alice", aliceEvents);
        assertEquals("alice", alice.getUserId());
        assertEquals(1, alice.getUserState());
        // initCompleted comes through the listener, so it is awaited and not asserted at once.
        await("init ok", () -> aliceEvents.contains("initCompleted true"));

        ClientConnector wrong = client(bobEvents);
        // the stub's certificate holds for localhost as well as 127.0.0.1: the refusal is the server's
        wrong.setServerAddress("localhost:" + server.getPort());
        try {
            // A wrong password has to throw; reaching fail means the server let bob in.
            wrong.signIn("bob", "nope".toCharArray(), null, true);
            fail("signed in with a wrong password");
        } catch (Exception e) {
            // The message is also the assertion text, so any other refusal shows what the server
            // said.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Forbidden"));
        }
        assertEquals(0, wrong.getUserState());
        // nothing was kept to sign in with, so the app shows its login form
        assertEquals(1, wrong.init(false));
    }

    @Test
    public void contactsShowPresenceAsItChanges() throws Exception {
        ClientConnector alice = signedIn("alice", aliceEvents);
        ContactInfo bob = alice.getContact("bob");
        assertNotNull(bob);
        // Before bob signs in, alice sees him at 0. The awaits below expect 1 after his sign-in, 3
        // with the text after setState, and 0 again after onExit.
        assertEquals(0, bob.getState());

        ClientConnector bobClient = signedIn("bob", bobEvents);
        await("bob online", () -> bob.getState() == 1);
        bobClient.setState(3, "in a meeting");
        await("bob busy", () -> bob.getState() == 3 && "in a meeting".equals(bob.getDescription()));
        // The entry is built from this same ContactInfo's toString, so it shows alice's listener
        // was told about this contact.
        assertTrue(aliceEvents.contains("contactStateChanged " + bob));

        bobClient.onExit();
        await("bob offline", () -> bob.getState() == 0);
    }

    @Test
    public void aMessageReachesTheOtherClientAndItsReadMarkComesBack() throws Exception {
        ClientConnector alice = signedIn("alice", aliceEvents);
        ClientConnector bob = signedIn("bob", bobEvents);
        // Bob finds this conversation by its session id in his own connector.
        SessionInfo session = alice.getSession(alice.getContact("bob"));
        alice.sendMessage("hello bob", session);

        // The session is checked first, so getLastMessage is never called on a null session.
        await("message at bob", () -> bob.getSessionInfo(session.getSessionId()) != null
                && bob.getSessionInfo(session.getSessionId()).getLastMessage() != null);
        MessageInfo received = bob.getSessionInfo(session.getSessionId()).getLastMessage();
        assertEquals("hello bob", received.getContent());
        assertEquals(MessageInfo.MESSAGE_INCOMING_NEW, received.getStatus());
        MessageInfo sent = session.getLastMessage();
        assertEquals(MessageInfo.MESSAGE_OUTGOING_NEW, sent.getStatus());

        // After sendRead, bob's copy goes from MESSAGE_INCOMING_NEW to MESSAGE_INCOMING, and
        // alice's from MESSAGE_OUTGOING_NEW to MESSAGE_OUTGOING_READ.
        bob.sendRead(bob.getSessionInfo(session.getSessionId()));
        await("read mark at alice", () -> sent.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ);
        await("read at bob", () -> received.getStatus() == MessageInfo.MESSAGE_INCOMING);
    }

    @Test
    public void aFileSentIsFetchedWhole() throws Exception {
        ClientConnector alice = signedIn("alice", aliceEvents);
        ClientConnector bob = signedIn("bob", bobEvents);
        SessionInfo session = alice.getSession(alice.getContact("bob"));
        File file = folder.newFile("notes.txt");
        // 11 bytes times 500 gives 5500 bytes, checked against the length announced at bob and
        // against the fetched file.
        byte[] bytes = "some notes\n".repeat(500).getBytes();
        Files.write(file.toPath(), bytes);

        alice.sendFile(file, session);
        await("file at bob", () -> bob.getSessionInfo(session.getSessionId()) != null
                && bob.getSessionInfo(session.getSessionId()).getLastMessage() instanceof FileInfo);
        FileInfo info = (FileInfo) bob.getSessionInfo(session.getSessionId()).getLastMessage();
        assertEquals("notes.txt", info.getFileName());
        // Bob is told about the file but has not fetched it; loadFile below does the fetching.
        assertTrue(!info.isLoaded());
        assertEquals(bytes.length, info.getFileLength());

        List<String> ended = new ArrayList<>();
        // The listener is added before loadFile, so transferEnded is seen however fast the
        // download ends.
        info.addTransfrerListener(new FileTransferListener() {
            public void transferStarted(FileInfo f) { }
            public void transferProgress(FileInfo f) { }
            public void transferEnded(FileInfo f) { ended.add(f.getFileName()); }
        });
        bob.loadFile(info);
        await("download", () -> !ended.isEmpty());
        assertTrue(info.isLoaded());
        // Compares every byte of the file bob's connector saved, not only its length.
        assertArrayEquals(bytes, Files.readAllBytes(bob.getFile(info).toPath()));
        // the sender keeps its own copy without fetching it
        await("sender's copy", () -> session.getLastMessage() instanceof FileInfo && ((FileInfo) session.getLastMessage()).isLoaded());
    }

    @Test
    public void aCallIsAnsweredHeldAndDropped() throws Exception {
        ClientConnector alice = signedIn("alice", aliceEvents);
        ClientConnector bob = signedIn("bob", bobEvents);
        List<String> aliceStates = Collections.synchronizedList(new ArrayList<>());
        List<String> bobStates = Collections.synchronizedList(new ArrayList<>());
        LineEventListener recordAlice = recorder(aliceStates), recordBob = recorder(bobStates);
        // Listeners go on every line before the call, since which line takes the call is known
        // only once it rings.
        for (LineInfo line : alice.getLines()) line.addLineEventListener(recordAlice);
        for (LineInfo line : bob.getLines()) line.addLineEventListener(recordBob);

        alice.makeCall(alice.getContact("bob"));
        // busyLine picks the line that is neither idle (0) nor ended (8); state 2 is bob's line
        // ringing.
        await("ringing at bob", () -> busyLine(bob) != null && busyLine(bob).getState() == 2);
        LineInfo ringing = busyLine(bob);
        assertTrue(ringing.isInbound());
        assertEquals("alice", ringing.getContacts().iterator().next().getUserID());
        assertEquals(1, busyLine(alice).getState());

        bob.answerCall(ringing, false);
        // Both lines must reach 3, connected, before the hold is tried.
        await("connected", () -> busyLine(alice) != null && busyLine(alice).getState() == 3 && ringing.getState() == 3);

        LineInfo calling = busyLine(alice);
        alice.holdCall(calling);
        await("held", () -> calling.getState() == 4);
        // The hold is on alice's side only, and bob's line stays at 3.
        assertEquals(3, ringing.getState());
        // setActiveLine on the held line takes it back to 3.
        alice.setActiveLine(calling);
        await("taken back", () -> calling.getState() == 3);

        bob.dropCall(ringing);
        await("idle", () -> calling.getState() == 0 && ringing.getState() == 0);
        // dedupe drops repeats in a row, so only the order is compared. Alice goes 1, 3, 4, 3,
        // then 8 with reason Normal, then 0, while bob starts at 2 and never holds.
        assertEquals(List.of("1", "3", "4", "3", "8 Normal", "0"), dedupe(aliceStates));
        assertEquals(List.of("2", "3", "8 Normal", "0"), dedupe(bobStates));

        SessionInfo session = alice.getSession(alice.getContact("bob"));
        // The call record in the session is awaited, since it may not be there yet when both lines
        // are idle.
        await("call record", () -> session.getLastCall() != null);
        assertEquals(MessageInfo.MESSAGE_CALL_OUTGOING, session.getLastCall().getStatus());
    }

    @Test
    public void aCallToAnUnknownNumberEndsWithTheServersReason() throws Exception {
        ClientConnector alice = signedIn("alice", aliceEvents);
        List<String> states = Collections.synchronizedList(new ArrayList<>());
        LineEventListener record = recorder(states);
        for (LineInfo line : alice.getLines()) line.addLineEventListener(record);

        // The stub does not know this number, so the line goes 1, then 8 with reason "Not found",
        // then 0, and the attempt still enters alice's call history for it.
        alice.makeCall("5550100");
        await("ended", () -> states.contains("0"));
        assertEquals(List.of("1", "8 Not found", "0"), dedupe(states));
        await("in the call history", () -> !alice.getCalls("5550100").isEmpty());
    }

    @Test
    public void initSignsInAgainWithWhatWasKeptAndALostServerStillCountsAsRegistered() throws Exception {
        ClientConnector alice = signedIn("alice", aliceEvents);
        // After onExit the user state is 0; init(false) then signs in again with the kept login,
        // returning 2 and state 1.
        alice.onExit();
        assertEquals(0, alice.getUserState());
        assertEquals(2, alice.init(false));
        assertEquals(1, alice.getUserState());

        // Stopping the server under a signed-in client drops the connection. init(true) then
        // returns 3 even though the user state is 0, whereas the client with nothing kept got 1.
        server.stop();
        await("connection lost", () -> alice.getUserState() == 0 && aliceEvents.contains("clientStateChanged 0"));
        assertEquals(3, alice.init(true));
    }

    /** The state getSIPAccounts shows for the account of that name, null when there is none. */
    private static Object accountState(ClientConnector c, String name) throws Exception {
        // Each account is a map, and the first one with a matching name decides, so a later
        // duplicate name is never seen.
        for (Object o : c.getSIPAccounts()) {
            Map<?, ?> account = (Map<?, ?>) o;
            if (name.equals(account.get("name"))) return account.get("state");
        }
        return null;
    }

    @Test
    public void aSipAccountSetHereIsRegisteredAtItsRegistrarUntilItIsSwitchedOff() throws Exception {
        ClientConnector alice = signedIn("alice", aliceEvents);
        Map<String, Object> account = new HashMap<>();
        account.put("name", "desk");
        account.put("user", "4001");
        account.put("auth", "4001");
        account.put("pass", "desk-secret");
        account.put("domain", "127.0.0.1");
        // The account points at the stub's own SIP port, so the registration shows up in the
        // server's binding count for 4001.
        account.put("port", server.getSipPort());
        alice.setSIPAccount(account);
        await("registered", () -> {
            // accountState throws a checked exception, which a BooleanSupplier cannot, so it is
            // wrapped in an AssertionError.
            try { return Integer.valueOf(1).equals(accountState(alice, "desk")); }
            catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals(1, server.getSipBindings("4001"));

        String oid = null;
        // The oid is looked up by name and stays null if no desk account is listed.
        for (Object o : alice.getSIPAccounts()) if ("desk".equals(((Map<?, ?>) o).get("name"))) oid = (String) ((Map<?, ?>) o).get("oid");
        // After state 0, the test waits for the server's binding count for 4001 to drop to 0 and
        // for the listed state to read 0.
        alice.setSIPAccountState(oid, 0);
        await("unregistered", () -> server.getSipBindings("4001") == 0);
        assertEquals(0, accountState(alice, "desk"));
    }

    @Test
    public void theAccountsKeptOnTheServerRegisterAtSignInAndEndAtExit() throws Exception {
        ClientConnector carol = signedIn("carol", aliceEvents);
        // No account is set here, so carol's binding for 3001 comes from her sign-in alone.
        await("registered", () -> server.getSipBindings("3001") == 1);
        carol.onExit();
        await("unregistered", () -> server.getSipBindings("3001") == 0);
    }

    @Test
    public void aConnectedCallCarriesAudioBothWaysUntilItIsHeld() throws Exception {
        ClientConnector alice = signedIn("alice", aliceEvents), bob = signedIn("bob", bobEvents);
        // One-element arrays let the playback threads made in audio add to counts that the test
        // reads.
        long[] aliceHears = new long[1], bobHears = new long[1];
        alice.setAudioSystem(audio(500, aliceHears));
        bob.setAudioSystem(audio(1000, bobHears));

        alice.makeCall(alice.getContact("bob"));
        await("ringing", () -> busyLine(bob) != null && busyLine(bob).getState() == 2);
        bob.answerCall(busyLine(bob), false);
        // 8000 bytes is about half a second of sound: 80 samples every 10 ms is 8000 samples a
        // second, at 2 bytes each, or 16000 bytes a second.
        await("audio both ways", () -> aliceHears[0] > 8000 && bobHears[0] > 8000);

        alice.holdCall(busyLine(alice));
        await("held", () -> busyLine(alice).getState() == 4);
        // The first sleep lets sound already under way run out, so only the second 300 ms window
        // has to stay silent.
        Thread.sleep(300);
        long before = bobHears[0];
        Thread.sleep(300);
        assertEquals("bob hears nothing while alice holds", before, bobHears[0]);
        alice.setActiveLine(busyLine(alice));
        // Taking the call back has to raise bob's count by another 8000 bytes over the value seen
        // during the hold.
        await("audio again", () -> bobHears[0] > before + 8000);
        alice.dropCall(busyLine(alice));
    }

    /**
     * An audio system that captures a tone of the given pitch in 10 ms frames and counts the
     * bytes of sound (not silence) that it plays.
     */
    private static smile.cti.phone.audio.AudioSystem audio(int hz, long[] heard) {
        // on[0] keeps the capture thread running and on[1] the playback thread; stopCapture and
        // stopPlayback clear them.
        boolean[] on = new boolean[2];
        return (smile.cti.phone.audio.AudioSystem) Proxy.newProxyInstance(ClientConnectorTest.class.getClassLoader(),
                new Class<?>[]{smile.cti.phone.audio.AudioSystem.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "startCapture":
                            on[0] = true;
                            java.io.OutputStream sink = (java.io.OutputStream) args[0];
                            new Thread(() -> {
                                byte[] frame = new byte[160];
                                // n counts the samples sent so far, so the sine wave carries on
                                // across frames of 80 samples each.
                                for (int n = 0; on[0]; n += 80) {
                                    for (int i = 0; i < 80; i++) {
                                        // A peak of 8000 on a 16-bit sample, stored low byte first
                                        // in two bytes.
                                        short v = (short) (8000 * Math.sin(2 * Math.PI * hz * (n + i) / 8000.0));
                                        frame[2 * i] = (byte) v;
                                        frame[2 * i + 1] = (byte) (v >> 8);
                                    }
                                    // A failing write or an interrupted sleep ends the capture
                                    // thread.
                                    try { sink.write(frame, 0, 160); Thread.sleep(10); } catch (Exception e) { return; }
                                }
                            }).start();
                            return null;
                        case "startPlayback":
                            on[1] = true;
                            java.io.InputStream source = (java.io.InputStream) args[0];
                            new Thread(() -> {
                                byte[] frame = new byte[160];
                                while (on[1]) {
                                    try {
                                        int n = source.read(frame, 0, 160);
                                        // Each 16-bit sample is rebuilt low byte first, and its 2
                                        // bytes count only when its size is above 500, so silence
                                        // adds nothing. A read of -1 adds nothing either.
                                        for (int i = 0; i + 1 < n; i += 2)
                                            if (Math.abs((short) ((frame[i] & 0xFF) | frame[i + 1] << 8)) > 500) heard[0] += 2;
                                        Thread.sleep(5);
                                    } catch (Exception e) { return; }
                                }
                            }).start();
                            return null;
                        case "stopCapture": on[0] = false; return null;
                        case "stopPlayback": on[1] = false; return null;
                        default:
                            Class<?> r = method.getReturnType();
                            // Any other method returns false for boolean, 0 for int, 0f for float,
                            // and null for every other type.
                            return r == boolean.class ? false : r == int.class ? 0 : r == float.class ? 0f : null;
                    }
                });
    }

    /** Records each state a line shows, with the reason when it ends. */
    private static LineEventListener recorder(List<String> states) {
        return new LineEventListener() {
            public void stateChanged(LineInfo line) {
                // The reason is added only for state 8, which gives entries such as "8 Normal".
                states.add(line.getState() + (line.getState() == 8 ? " " + line.getDescription() : ""));
            }
            public void setRecording(LineInfo line, boolean recording) { }
        };
    }

    private static List<String> dedupe(List<String> states) {
        List<String> out = new ArrayList<>();
        // Iterating a synchronized list needs its lock, since listener threads may still be adding
        // to it.
        synchronized (states) {
            // An entry is kept only when it differs from the one before, so 1, 1, 3, 3 becomes 1,
            // 3.
            for (String s : states) if (out.isEmpty() || !out.get(out.size() - 1).equals(s)) out.add(s);
        }
        return out;
    }
}
