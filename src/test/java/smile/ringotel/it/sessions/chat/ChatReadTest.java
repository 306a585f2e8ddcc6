/*
 * Robolectric tests that open alice's chat with bob while both are signed in to a shared server,
 * and check what the message list shows. The first test builds a 56-message history and reconnects
 * alice so she holds only the last 50. It then opens the chat from her chats list, checks the
 * order and the day label, and checks that bob sees his last message read. It pulls to load the
 * earlier six and sees bob's next message arrive. The second test pulls on a two-message history
 * and expects the list to stay as it was. The helpers read the adapter's values and the drawn
 * rows, and pull fakes the finger drag plus the refresh callback.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatSteps.fragment;
import static smile.ringotel.it.sessions.chat.ChatSteps.held;
import static smile.android.api.util.diffutils.SignedInApplication.mainScreen;
import static smile.ringotel.it.sessions.chat.ChatSteps.open;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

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
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

/**
 * alice reads her chat with bob: the last page of the history shows, both sides under a day
 * label, scrolled to the newest; a pull at the top loads the earlier page; her reading reaches
 * bob; bob's next message comes into the open chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignedInApplication.class)
public class ChatReadTest {

    /**
     * Runs once after every test of the class, because the server is a static of the shared
     * application that both tests use.
     */
    @AfterClass
    public static void stopServer() {
        if (SignedInApplication.server != null) SignedInApplication.server.stop();
    }

    @Test
    public void historyShowsAtTheBottomAPullLoadsEarlierMessagesReadingReachesBobAndHisNewMessageComesIn() throws Exception {
        MainActivity main = mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        // bob's session with alice; its session id is the same at alice, so the test looks up her
        // side by that id.
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        // more than one page (the server gives 50 a page): 54 of bob's, alice's answer, bob's last
        for (int i = 1; i <= 54; i++) bob.sendMessage("bob " + i, bobSide);
        // All 54 must reach alice before she reads and answers, so her "see you" comes after them
        // in the history.
        SignedInApplication.waitFor("bob's messages at alice", () -> held(alice, bobSide.getSessionId()) == 54);
        SessionInfo aliceSide = alice.getSessionInfo(bobSide.getSessionId());
        // She marks the chat read before "bye" exists, so bob's "bye" stays new until she opens
        // the chat.
        alice.sendRead(aliceSide);
        alice.sendMessage("see you", aliceSide);
        bob.sendMessage("bye", bobSide);
        // 56 = 54 of bob's + "see you" + "bye".
        SignedInApplication.waitFor("bob's last at alice", () -> held(alice, bobSide.getSessionId()) == 56);
        // the network changes: the app connects again and holds the last page only
        alice.reconnect();
        // 50 is one page, so the held messages go from "bob 7" to "bye", and "bob 1" to "bob 6"
        // stay on the server.
        SignedInApplication.waitFor("the last page after the reconnect", () -> held(alice, bobSide.getSessionId()) == 50);
        MessageInfo bye = lastFrom(bob, bobSide.getSessionId(), "bye");
        assertEquals(MessageInfo.MESSAGE_OUTGOING_NEW, bye.getStatus());

        // Position 0 of the chats list is the row this test clicks, bob's chat.
        SignedInApplication.waitOnMain("bob's chat in the list", () -> main.getSessionLayout().getRecyclerView().findViewHolderForAdapterPosition(0) != null);
        main.getSessionLayout().getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric records the started intent instead of starting the screen, so the test
        // builds the chat activity from it.
        Intent open = shadowOf(main).getNextStartedActivity();
        RingotelChatActivity chat = Robolectric.buildActivity(RingotelChatActivity.class, open).setup().get();
        RecyclerView list = fragment(chat).getRecyclerView();

        // Both conditions are needed: the adapter holds the page, and the newest row is fully
        // visible at the bottom.
        SignedInApplication.waitOnMain("the history, newest at the bottom", () -> contents(list).size() == 50
                && bottomRowText(list).equals("bye"));
        List<String> shown = contents(list);
        assertEquals("bye", shown.get(0));
        assertEquals("see you", shown.get(1));
        // Newest first: "bye" 0, "see you" 1, "bob 54" 2, "bob 53" 3, and the oldest held, "bob
        // 7", at 49.
        assertEquals("bob 53", shown.get(3));
        assertEquals("bob 7", shown.get(49));
        // The adapter values put the single day label after the 50 messages, at index 50.
        assertTrue(fragment(chat).getListViewAdapter().getValues().get(50) instanceof MessageInfoDay);
        // Opening the chat sends the read mark for "bye" to bob.
        SignedInApplication.waitFor("bob sees his last message read", () -> bye.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ);

        pull(list, fragment(chat));
        // 56 = 50 + "bob 1" to "bob 6".
        SignedInApplication.waitOnMain("the earlier page", () -> contents(list).size() == 56);
        assertEquals("bob 1", contents(list).get(55));
        // The one day label moves to follow all 56 messages.
        assertTrue(fragment(chat).getListViewAdapter().getValues().get(56) instanceof MessageInfoDay);

        bob.sendMessage("one more", bobSide);
        // The new message takes position 0 and pushes the rest one further.
        SignedInApplication.waitOnMain("bob's new message in the open chat", () -> contents(list).size() == 57
                && "one more".equals(contents(list).get(0)));
        MessageInfo oneMore = lastFrom(bob, bobSide.getSessionId(), "one more");
        SignedInApplication.waitFor("bob sees it read", () -> oneMore.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ);
    }

    @Test
    @Config(instrumentedPackages = "fresh.sandbox.chat.read")
    public void aPullAtTheStartOfTheHistoryLoadsNothingMore() throws Exception {
        mainScreen();
        ClientConnector alice = SignedInApplication.alice();
        ClientConnector bob = SignedInApplication.signIn("bob");
        SessionInfo bobSide = bob.getSession(bob.getContact("alice"));
        bob.sendMessage("hi", bobSide);
        bob.sendMessage("there", bobSide);
        SignedInApplication.waitFor("bob's messages at alice", () -> held(alice, bobSide.getSessionId()) == 2);

        RingotelChatActivity chat = open(bobSide.getSessionId());
        RecyclerView list = fragment(chat).getRecyclerView();
        SignedInApplication.waitOnMain("the history", () -> contents(list).equals(List.of("there", "hi")));

        SwipeRefreshLayout swipe = pull(list, fragment(chat));
        // The refresh is over once the spinner stops and the layout is enabled again.
        SignedInApplication.waitOnMain("the spinner stopped", () -> !swipe.isRefreshing() && swipe.isEnabled());
        assertEquals(List.of("there", "hi"), contents(list));
        // The values hold the two messages plus one day label, hence the minus one.
        assertEquals(2, fragment(chat).getListViewAdapter().getValues().size() - 1);
        assertFalse(chat.isFinishing());
    }

    // ---- the user's steps and what the screen shows

    private static MessageInfo lastFrom(ClientConnector cc, String sessionId, String content) {
        // Keeps the last match in the held order, so a repeated text gives the newest; null when
        // none matches.
        MessageInfo found = null;
        for (MessageInfo m : cc.getSessionInfo(sessionId).getMessages()) if (content.equals(m.getContent())) found = m;
        return found;
    }

    /** The messages of the list, bottom (newest) first, without the day labels. */
    private static List<String> contents(RecyclerView list) {
        List<String> contents = new ArrayList<>();
        // With no adapter yet it gives an empty list, so the polling waits retry instead of
        // failing.
        if (list.getAdapter() == null) return contents;
        // Every value that is not a day label is cast to MessageInfo.
        for (Object item : ((smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR) list.getAdapter()).getValues())
            if (!(item instanceof MessageInfoDay)) contents.add(((MessageInfo) item).getContent());
        return contents;
    }

    /** The text of the row drawn lowest on screen, once the list rests at its bottom. */
    private static String bottomRowText(RecyclerView list) {
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Gives "" unless the newest row is fully visible, which makes the wait keep polling until
        // the list rests at its bottom.
        if (layout.findFirstCompletelyVisibleItemPosition() != 0) return "";
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // Matches "bye" anywhere in the row's visible texts joined by "|", so it serves only this
        // test's last message.
        return holder == null ? "" : String.join("|", texts(holder.itemView)).contains("bye") ? "bye" : "";
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only visible TextViews count, collected depth-first in view-tree order.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Scrolls to the oldest message and drags the list down with a finger, as a pull to refresh. */
    private static SwipeRefreshLayout pull(RecyclerView list, ChatMessagesPaneFragmentR fragment) throws InterruptedException {
        // The last adapter position holds the oldest message, which sits at the top of the screen.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // canScrollVertically(-1) turns false once nothing lies above, the state a pull to refresh
        // needs.
        SignedInApplication.waitOnMain("the top of the list", () -> !list.canScrollVertically(-1));
        SwipeRefreshLayout swipe = fragment.getView().findViewById(R.id.swipelayout);
        long down = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The gesture starts 20 px below the top edge, at the horizontal middle.
        float y = 20;
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 60 px, 10 ms apart, drag the finger to y = 620 before it lifts at 120 ms.
        for (int step = 1; step <= 10; step++)
            swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y + step * 60, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, y + 600, 0));
        assertTrue("the pull started the spinner", swipe.isRefreshing());
        // the spinner tells its listener when its animation ends on a drawn frame; the host draws
        // none, so the test tells the listener as that frame would
        try {
            // Reads the private listener field; if the library has no field of that name, the test
            // fails with an AssertionError.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return swipe;
    }
}
