/*
 * Drives the chat screen's e-mail rows from end to end against the shared in-process server. The
 * setup step posts two mails from bob to alice and opens her chat with him. Each test then taps
 * controls in a row and follows the activities those taps start, building each one from its intent
 * as the system would. Rows are found through ChatSteps.rowOf by message id. started() keeps
 * reading an activity's queue of started intents until one names the wanted class, so any intent
 * launched earlier does not break a test.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatSteps.open;
import static smile.ringotel.it.sessions.chat.ChatSteps.rowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.email.EmailBaseActivity;
import smile.ringotel.it.email.EmailFormActivity;
import smile.ringotel.it.email.EmailReplyActivity;

/**
 * E-mails in alice's chat with bob's channel: a mail waiting in the queue is viewed and answered
 * (the answer reaches the chat as a reply to it), a mail of hers is deleted on the server, one is
 * taken from the queue, and one forwarded through the device's mail app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatEmailTest {

    /**
     * ORDER carries a cc field, which the reader screen is expected to show in tvCc; INVOICE has
     * none, so only the order exercises that field.
     */
    private static final String ORDER = "{\"from\":\"client@shop.test\",\"to\":\"sales@example.test\",\"cc\":\"boss@shop.test\","
            + "\"subject\":\"Order 42\",\"text\":\"Where is my order?\",\"html\":\"<p>Where is my order?</p>\"}";
    private static final String INVOICE = "{\"from\":\"billing@shop.test\",\"to\":\"sales@example.test\","
            + "\"subject\":\"Invoice 7\",\"text\":\"Please find the invoice\",\"html\":\"<p>Please find the invoice</p>\"}";

    /**
     * The server is a static of SignedInApplication, so it is stopped once after every test of the
     * class; the null check covers a run in which nothing signed in.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    private ClientConnector bob;
    private String order, invoice;
    private RingotelChatActivity chat;

    /** bob's channel posts a mail waiting in the queue and one of alice's; her chat with it opens. */
    @Before
    public void twoMails() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        ClientConnector alice = SignedInApplication.alice();
        bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("bob signed in", () -> bob.getContact("alice") != null);
        // The two posts differ only in body and in their last argument: 32 for the order and 0 for
        // the invoice. The tests expect the order's row to show the not-assigned panel and to open
        // the reader with isQueue, and the invoice's row to show the assigned panel.
        order = SignedInApplication.server.post("bob", "alice", MessageInfo.MESSAGE_TYPE_EMAIL, ORDER, 32);
        invoice = SignedInApplication.server.post("bob", "alice", MessageInfo.MESSAGE_TYPE_EMAIL, INVOICE, 0);
        SessionInfo session = alice.getSession(alice.getContact("bob"));
        // The check is >= rather than == so any extra message does not stall it; waiting here
        // makes both rows exist before the chat screen opens.
        SignedInApplication.waitFor("the mails", () -> session.getMessages().size() >= 2);
        chat = open(session.getSessionId());
    }

    @Test
    public void aQueuedMailIsViewedAndAnsweredAndAnotherDeleted() throws Exception {
        View queued = row(chat, order);
        assertEquals("Order 42", ((TextView) queued.findViewById(R.id.tvEmailSubject)).getText().toString());
        assertEquals(View.VISIBLE, queued.findViewById(R.id.llNotAssigned).getVisibility());
        queued.findViewById(R.id.tvView).performClick();
        // The reader must be started for a result; its request code is checked as the literal 48.
        org.robolectric.shadows.ShadowActivity.IntentForResult viewing = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(48, viewing.requestCode);
        assertTrue(viewing.intent.getBooleanExtra("isQueue", false));
        Intent view = viewing.intent;
        EmailFormActivity reader = Robolectric.buildActivity(EmailFormActivity.class, view).setup().get();
        assertEquals("Order 42", ((TextView) reader.findViewById(R.id.tvEmailSubject)).getText().toString());
        assertEquals("client@shop.test", ((TextView) reader.findViewById(R.id.tvEmailFrom)).getText().toString());
        assertEquals("boss@shop.test", ((TextView) reader.findViewById(R.id.tvCc)).getText().toString());

        reader.findViewById(R.id.ivReply).performClick();
        // The reply screen is started by the reader, not by the chat, so the reader's queue of
        // started intents is the one polled.
        EmailReplyActivity reply = started(reader, EmailReplyActivity.class);
        assertEquals(EmailBaseActivity.EMAIL_REPLY, reply.getIntent().getStringExtra(EmailBaseActivity.EMAIL_REPLY_MODE));
        assertEquals("Re: Order 42", ((EditText) reply.findViewById(R.id.etEmailSubject)).getText().toString());
        assertEquals("client@shop.test", ((EditText) reply.findViewById(R.id.etEmailTo)).getText().toString());
        ((EditText) reply.findViewById(R.id.etEmailMessage)).setText("It ships today.");
        // Sending goes through the screen's menu item, and the answer is looked for in bob's copy
        // of the session, so it must make the round trip through the server.
        shadowOf(reply).clickMenuItem(R.id.action_send);
        SessionInfo atBob = bob.getSession(bob.getContact("alice"));
        // Only the start of the content must match the typed text. The replied-message id must
        // equal the order's, which proves the answer is threaded to that mail.
        SignedInApplication.waitOnMain("the answer in the chat, replying to the mail", () -> atBob.getLastMessage() != null
                && atBob.getLastMessage().getContent().startsWith("It ships today.") && atBob.getLastMessage().getRepliedMessage() != null
                && order.equals(atBob.getLastMessage().getRepliedMessage().getId()));
        // The reply screen finishes after the send, so this is polled on the main looper rather
        // than asserted at once.
        SignedInApplication.waitOnMain("the reply screen closed", reply::isFinishing);

        // the mail of hers is deleted on the server and goes from the chat
        View own = row(chat, invoice);
        assertEquals(View.VISIBLE, own.findViewById(R.id.llAssigned).getVisibility());
        own.findViewById(R.id.ivTrashE).performClick();
        // The chat's own SessionInfo is read, so removal is seen from alice's side; the order must
        // survive, which shows that only the tapped mail went.
        SessionInfo session = chat.getSessionInfo();
        SignedInApplication.waitOnMain("the mail gone", () -> session.getMessage(invoice) == null);
        assertTrue(session.getMessage(order) != null);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.email.assign")
    public void aQueuedMailIsTakenAnEmptyAnswerIsRefusedAndAForwardGoesToTheMailApp() throws Exception {
        // tvAssing is the row's take-from-queue control; it opens the reply screen in assign mode,
        // with the subject prefixed as for a reply.
        row(chat, order).findViewById(R.id.tvAssing).performClick();
        EmailReplyActivity assign = started(chat, EmailReplyActivity.class);
        assertEquals(EmailBaseActivity.EMAIL_REPLY_ASSIGN, assign.getIntent().getStringExtra(EmailBaseActivity.EMAIL_REPLY_MODE));
        assertEquals("Re: Order 42", ((EditText) assign.findViewById(R.id.etEmailSubject)).getText().toString());
        // nothing written: the answer is refused and nothing reaches the chat
        int before = bob.getSession(bob.getContact("alice")).getMessages().size();
        // The count taken just before, from bob's side, would rise if anything reached the server.
        shadowOf(assign).clickMenuItem(R.id.action_send);
        // A refused empty answer shows the email_empty string as the latest toast and leaves the
        // screen open.
        assertEquals(assign.getString(R.string.email_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(!assign.isFinishing());
        assertEquals(before, bob.getSession(bob.getContact("alice")).getMessages().size());

        // a forward has no address yet and is handed to the device's mail app
        row(chat, invoice).findViewById(R.id.ivForwardE).performClick();
        EmailReplyActivity forward = started(chat, EmailReplyActivity.class);
        assertEquals("Fwd: Invoice 7", ((EditText) forward.findViewById(R.id.etEmailSubject)).getText().toString());
        // A forward starts with an empty To field, so an address is typed before sending.
        assertEquals("", ((EditText) forward.findViewById(R.id.etEmailTo)).getText().toString());
        ((EditText) forward.findViewById(R.id.etEmailTo)).setText("accounts@example.test");
        // the device's mail app
        android.content.pm.ResolveInfo mailApp = new android.content.pm.ResolveInfo();
        // This registers one activity that resolves an ACTION_SENDTO intent with a mailto: URI in
        // the package manager, so a query for a mail app finds it.
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "test.mail";
        mailApp.activityInfo.name = "test.mail.Compose";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mailApp);
        shadowOf(forward).clickMenuItem(R.id.action_send);
        Intent chooser = shadowOf(forward).getNextStartedActivity();
        // (the screen's own permission request may come first)
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) chooser = shadowOf(forward).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent wrapped in the chooser carries the subject and the address array typed
        // on the screen.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Fwd: Invoice 7", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("accounts@example.test", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The count at bob is unchanged, since the forward leaves through the mail app and not
        // through the chat.
        assertEquals(before, bob.getSession(bob.getContact("alice")).getMessages().size());
    }

    // ---- the chat and its rows

    /** The row of the message, the list scrolled to it. */
    private static View row(RingotelChatActivity chat, String id) throws InterruptedException {
        // The row is matched by exact message id, not by text, as two mails may show similar
        // content.
        return rowOf(chat, id, m -> id.equals(m.getId()));
    }

    /** The activity of that type the given one starts next, started. */
    private static <T extends Activity> T started(Activity from, Class<T> type) throws InterruptedException {
        // A one-element array lets the polling lambda store the match it finds.
        Intent[] intent = new Intent[1];
        SignedInApplication.waitOnMain("the " + type.getSimpleName(), () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            // Intents for other classes are taken off the queue and discarded on each poll.
            if (next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) intent[0] = next;
            return intent[0] != null;
        });
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }
}
