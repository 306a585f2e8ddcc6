/*
 * Checks the SMS path from the create-chat screen to a chat that the server keeps. smsTrunk gives
 * alice an SMS-enabled SIP account and waits until the application reports an SMS trunk; the
 * second test shows the typed number is not offered without one. createSession and started follow
 * each screen change by polling the source activity's shadow for the intent, then building the
 * target with Robolectric. smsChat finds the SMS session among the external sessions by a name
 * equal to NUMBER. texts collects the visible texts of a view tree.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.util.diffutils.SignedInApplication.mainScreen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * A first SMS to a typed number: the create-chat screen offers the typed text as a number when
 * alice has an SMS trunk, the SMS screen sends it and the new SMS chat opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class SmsChatTest {

    /**
     * The same digits are typed into the search box, shown as the recipient and the chat title,
     * and used as the SMS session's name.
     */
    private static final String NUMBER = "380501234567";

    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void aTypedNumberAndTextOpenAnSmsChatThatTheServerKeeps() throws Exception {
        MainActivity main = mainScreen();
        // The trunk is set before the create screen opens, because the offer of the typed number
        // depends on it.
        smsTrunk(SignedInApplication.alice());
        CreateSessionActivity create = createSession(main);

        ((EditText) create.findViewById(R.id.etSearch)).setText(NUMBER);
        // enteredContact offers the typed text as someone to write to. Its card then starts the
        // SMS screen.
        assertEquals(View.VISIBLE, create.findViewById(R.id.enteredContact).getVisibility());
        create.findViewById(R.id.card_view).performClick();
        CreateSessionForSMS sms = started(create, CreateSessionForSMS.class);
        // The number reaches the SMS screen through the intent and is shown as the recipient.
        assertEquals(NUMBER, ((TextView) sms.findViewById(R.id.tvUserName)).getText().toString());

        ((EditText) sms.findViewById(R.id.etChatMessage)).setText("see you at noon");
        sms.findViewById(R.id.ivSendSmsButton).performClick();
        RingotelChatActivity chat = started(sms, RingotelChatActivity.class);
        // The chat's messages show up asynchronously, so the visible texts of the whole window are
        // polled until the sent one appears.
        SignedInApplication.waitOnMain("the message in the chat", () -> texts(chat.getWindow().getDecorView()).contains("see you at noon"));
        assertEquals(NUMBER, ((TextView) chat.findViewById(R.id.tvChatTitle)).getText().toString());

        // the server keeps the SMS chat: a second sign-in of alice gets it with the message
        ClientConnector again = SignedInApplication.signIn("alice");
        // The second connector receives its sessions asynchronously, so this waits until the SMS
        // chat is among them.
        SignedInApplication.waitFor("the kept SMS chat", () -> smsChat(again) != null);
        SessionInfo kept = smsChat(again);
        // The kept chat is external, and its only message is the text that was sent.
        assertTrue(kept.isExternal());
        List<String> contents = new ArrayList<>();
        for (MessageInfo m : kept.getMessages()) contents.add(String.valueOf(m.getContent()));
        assertEquals(List.of("see you at noon"), contents);
        again.onExit();
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox")
    public void noNumberIsOfferedWithoutAnSmsTrunkAndNoSmsGoesWithoutText() throws Exception {
        MainActivity main = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        CreateSessionActivity create = createSession(main);
        ((EditText) create.findViewById(R.id.etSearch)).setText(NUMBER);
        // Without an SMS trunk, the typed number is not offered.
        assertEquals(View.GONE, create.findViewById(R.id.enteredContact).getVisibility());

        smsTrunk(alice);
        // The SMS screen is built directly, with the number as its "contactId" extra, because the
        // create screen offers no number here.
        Intent intent = new Intent(main, CreateSessionForSMS.class).putExtra("contactId", NUMBER);
        CreateSessionForSMS sms = Robolectric.buildActivity(CreateSessionForSMS.class, intent).setup().get();
        // The message box is left empty, so Send is tapped with no text.
        sms.findViewById(R.id.ivSendSmsButton).performClick();
        SignedInApplication.waitOnMain("the click handled", () -> true);
        // No chat screen starts, and alice's connector gets no SMS chat for the number.
        assertNull(shadowOf(sms).getNextStartedActivity());
        assertNull(smsChat(alice));
    }

    /** Gives alice an SIP account marked for SMS, as the settings' account call does. */
    private static void smsTrunk(ClientConnector alice) throws Exception {
        // The "sms" flag marks this account as an SMS trunk. The port is the SIP port of the
        // server that SignedInApplication runs.
        Map<String, Object> account = new HashMap<>();
        account.put("name", "sms-line");
        account.put("user", "5001");
        account.put("auth", "5001");
        account.put("pass", "secret5001");
        account.put("domain", "127.0.0.1");
        account.put("port", SignedInApplication.server.getSipPort());
        account.put("sms", true);
        alice.setSIPAccount(account);
        // Waits until MobileApplication reports an SMS trunk, which is the state the create
        // screen's offer needs.
        SignedInApplication.waitFor("the SMS trunk", MobileApplication::hasSMSTrunks);
    }

    /** The chats tab's button, then the action panel's new chat: the create-chat screen. */
    private static CreateSessionActivity createSession(MainActivity main) throws InterruptedException {
        main.findViewById(R.id.fabMain).performClick();
        SignedInApplication.waitOnMain("the action panel", () -> main.findViewById(R.id.rlButtonActions).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.ivCreateUserSession).performClick();
        return started(main, CreateSessionActivity.class);
    }

    /** The activity of that class that the given one started, created as the system would. */
    private static <T extends Activity> T started(Activity from, Class<T> type) throws InterruptedException {
        // Peeking leaves the intent queued while the poll checks that its component is the wanted
        // class.
        SignedInApplication.waitOnMain(type.getSimpleName() + " started", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
        // getNextStartedActivity then takes the intent off the queue, so the next call sees only
        // later starts.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static SessionInfo smsChat(ClientConnector cc) {
        // Matches by name, because the test never learns the SMS session's id.
        for (SessionInfo s : cc.getSessions()) if (s.isExternal() && NUMBER.equals(s.getName())) return s;
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) texts.add(((TextView) view).getText().toString());
        // Walks the tree depth first, so texts come in view order. isShown also checks ancestors,
        // so texts under a hidden parent are left out.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
