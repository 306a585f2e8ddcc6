/*
 * Shared steps for the chat tests: they sign in alice and bob, open the chat screen by a tap or a
 * direct intent, and read what the message list shows. Lookups that depend on layout run inside
 * SignedInApplication.waitOnMain conditions. When a wanted row is not bound yet, they scroll to it
 * and return false so the next poll finds it, passing results out through one-element arrays. The
 * picker helpers drain the started intents until they reach SendToSessionActivity and find rows by
 * a caller-given naming function. held and chatWith read a client's sessions directly and do not
 * go through the screen.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.diffutils.SignedInApplication;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.sendtosession.SendToSessionActivity;

/** The user's steps that the chat tests share, and what the chat screen shows. */
final class ChatSteps {

    /**
     * Static helpers only; no instances.
     */
    private ChatSteps() {
    }

    // ---- the main screen and the chat's opening

    /** bob sends alice these messages; his chat, once it is the one chat of her chats tab. */
    static SessionInfo bobsChatInTab(MainActivity main, String... messages) throws Exception {
        // alice signs in first so that bob's client can find her as a contact.
        SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SignedInApplication.waitFor("alice among bob's contacts", () -> bob.getContact("alice") != null);
        // Each message goes to bob's one-to-one session with alice.
        for (String message : messages) bob.sendMessage(message, bob.getSession(bob.getContact("alice")));
        // The layout and adapter can still be null while the main screen sets up, hence the checks
        // before counting exactly one chat.
        SignedInApplication.waitOnMain("bob's chat in the tab", () -> main.getSessionLayout() != null
                && main.getSessionLayout().getSessionsAdapter() != null
                && main.getSessionLayout().getSessionsAdapter().getValues().size() == 1);
        SessionInfo session = ((SessionInfoObject) main.getSessionLayout().getSessionsAdapter().getValues().get(0)).getSessionInfo();
        // The chat's first party must be bob, or the caller got some other chat.
        assertEquals("bob", ((ContactInfo) session.getParties().get(0)).getUserID());
        return session;
    }

    /** alice taps the chat's row in her chats tab; the chat screen opens as MainActivity starts it. */
    static RingotelChatActivity openChat(MainActivity main, String sessionId) throws InterruptedException {
        // Finds the chat's position by session id; an unbound row is scrolled to and retried, a
        // bound one is clicked once.
        SignedInApplication.waitOnMain("the chat's row", () -> {
            if (main.getSessionLayout() == null || main.getSessionLayout().getSessionsAdapter() == null) return false;
            List<SessionInfoObject> chats = main.getSessionLayout().getSessionsAdapter().getValues();
            for (int i = 0; i < chats.size(); i++) {
                if (!sessionId.equals(chats.get(i).getSessionId())) continue;
                RecyclerView.ViewHolder holder = main.getSessionLayout().getRecyclerView().findViewHolderForAdapterPosition(i);
                if (holder == null) { main.getSessionLayout().getRecyclerView().scrollToPosition(i); return false; }
                holder.itemView.performClick();
                return true;
            }
            return false;
        });
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started intent must carry the session id as the "sessionId" extra.
        assertEquals(sessionId, intent.getStringExtra("sessionId"));
        return Robolectric.buildActivity(RingotelChatActivity.class, intent).setup().get();
    }

    /** The chat screen of that session, started by its intent as the chats tab starts it. */
    static RingotelChatActivity open(String sessionId) {
        // Skips the main screen and builds the same intent the chats tab would send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingotelChatActivity.class).putExtra("sessionId", sessionId);
        return Robolectric.buildActivity(RingotelChatActivity.class, intent).setup().get();
    }

    /** The finished menu's result, handed to the chat as the host hands it. */
    static void returnResult(Activity screen, Intent request, Activity menu) {
        // The menu must have finished, then its result code and data go to the screen as an
        // activity result.
        assertTrue(menu.isFinishing());
        shadowOf(screen).receiveResult(request, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
    }

    // ---- what the chat screen shows

    static ChatMessagesPaneFragmentR fragment(RingotelChatActivity chat) {
        // Null until the fragment sits in the flChatMessages container; list and adapter pass that
        // null on.
        return (ChatMessagesPaneFragmentR) chat.getSupportFragmentManager().findFragmentById(R.id.flChatMessages);
    }

    static RecyclerView list(RingotelChatActivity chat) {
        ChatMessagesPaneFragmentR fragment = fragment(chat);
        return fragment == null ? null : fragment.getRecyclerView();
    }

    static ChatListViewAdapterR adapter(RingotelChatActivity chat) {
        RecyclerView list = list(chat);
        return list == null ? null : (ChatListViewAdapterR) list.getAdapter();
    }

    /** The messages' texts shown in the chat. */
    static List<String> texts(RingotelChatActivity screen) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list(screen);
        if (list == null) return texts;
        // Looks only at attached children, in child order, and keeps shown rows of text messages.
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof ViewHolder && ((ViewHolder) holder).mItem != null && holder.itemView.isShown()
                    && ((ViewHolder) holder).mItem.getType() == MessageInfo.MESSAGE_TYPE_TEXT) {
                texts.add(((ViewHolder) holder).mItem.getContent());
            }
        }
        return texts;
    }

    /** The shown text of the message with this text, where a user taps the message. */
    static View row(RingotelChatActivity screen, String text) throws InterruptedException {
        View[] row = new View[1];
        SignedInApplication.waitOnMain("the row of " + text, () -> {
            RecyclerView list = list(screen);
            if (list == null) return false;
            for (int i = 0; i < list.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
                // Takes the first bound row whose message content equals the text; a false result
                // makes the wait retry until its text view is shown.
                if (holder instanceof ViewHolder && ((ViewHolder) holder).mItem != null && text.equals(((ViewHolder) holder).mItem.getContent())) {
                    row[0] = textView(((ViewHolder) holder).mView, text);
                    return row[0] != null;
                }
            }
            return false;
        });
        return row[0];
    }

    private static View textView(View view, String text) {
        // Compares the trimmed text, so padding spaces in the rendered label do not break the
        // match.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString().trim())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The row of the first message that matches, the list scrolled to it. */
    static View rowOf(RingotelChatActivity chat, String what, Predicate<MessageInfo> which) throws InterruptedException {
        View[] row = new View[1];
        SignedInApplication.waitOnMain("the row of " + what, () -> {
            ChatListViewAdapterR adapter = adapter(chat);
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // Skips positions with no item and messages the predicate rejects.
                if (adapter.getItem(i) == null || !which.test(adapter.getItem(i))) continue;
                RecyclerView.ViewHolder holder = list(chat).findViewHolderForAdapterPosition(i);
                // An unbound row is scrolled to and the condition returns false; the next poll
                // gets its holder.
                if (holder == null) list(chat).scrollToPosition(i);
                return (row[0] = holder == null ? null : holder.itemView) != null;
            }
            return false;
        });
        return row[0];
    }

    /** A tap on the message's row; gives the screen it starts. */
    static Intent tap(RingotelChatActivity screen, String text) throws InterruptedException {
        row(screen, text).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        // Fails when the tap started no activity.
        assertTrue("a screen started by the tap on " + text, started != null);
        return started;
    }

    // ---- the people-and-chats picker (SendToSessionActivity)

    /** The picker the screen started last. */
    static SendToSessionActivity picker(Activity screen) {
        Intent started;
        // Discards started intents aimed at other screens; the assert fails if the queue runs out
        // before the picker appears.
        do {
            started = shadowOf(screen).getNextStartedActivity();
            assertTrue("the picker started", started != null);
        } while (started.getComponent() == null || !SendToSessionActivity.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(SendToSessionActivity.class, started).setup().get();
    }

    /** The names the picker lists, each item named by its adapter. */
    static Set<String> pickerNames(SendToSessionActivity picker, BiFunction<RecyclerView.Adapter<?>, Integer, Object> item) {
        // A set, so two items with the same name count once.
        Set<String> names = new HashSet<>();
        RecyclerView list = picker.findViewById(R.id.recyclerview);
        if (list == null || list.getAdapter() == null) return names;
        // The caller's function maps adapter and position to an item whose toString is its name.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) names.add(item.apply(list.getAdapter(), i).toString());
        return names;
    }

    /** The picker's row of that name (shown in its view nameId), the list scrolled to it. */
    static View pickerRow(SendToSessionActivity picker, BiFunction<RecyclerView.Adapter<?>, Integer, Object> item, int nameId, String name) throws InterruptedException {
        View[] row = new View[1];
        SignedInApplication.waitOnMain("the row of " + name, () -> {
            RecyclerView list = picker.findViewById(R.id.recyclerview);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                if (!name.equals(item.apply(list.getAdapter(), i).toString())) continue;
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                if (holder == null) { list.scrollToPosition(i); return false; }
                // The row's view nameId must show the same name as the item, which checks the
                // binding as well.
                assertEquals(name, ((TextView) holder.itemView.findViewById(nameId)).getText().toString());
                row[0] = holder.itemView;
                return true;
            }
            return false;
        });
        return row[0];
    }

    // ---- the clients

    static SessionInfo chatWith(ClientConnector cc, String partner) {
        // Returns the first non-group session whose single party has the partner's user id; null
        // if there is none.
        for (Iterator<SessionInfo> it = cc.getSessionInfos(); it.hasNext(); ) {
            SessionInfo session = it.next();
            if (!session.isGroup() && session.getParties().size() == 1
                    && partner.equals(((ContactInfo) session.getParties().get(0)).getUserID())) return session;
        }
        return null;
    }

    /** The number of messages the client holds of the session. */
    static int held(ClientConnector cc, String sessionId) {
        SessionInfo session = cc.getSessionInfo(sessionId);
        // -1 tells "no such session at this client" apart from a session with zero messages.
        return session == null ? -1 : session.getMessages().size();
    }

}
