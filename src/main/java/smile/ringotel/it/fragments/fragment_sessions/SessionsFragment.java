/*
 * Shows the chat sessions in a RecyclerView and lets the user start new sessions from a panel of
 * create buttons. onViewCreated calls create, which sets up the footer logo and builds a
 * SessionsRecyclerViewAdapter with the hosting MainActivity as its click listener. It then wires a
 * scroll listener that hides or shows the activity's views, prepares the create-session panel and
 * asks the adapter for a first list. The adapter calls back into this fragment to toggle the
 * progress bar and hide the logo. Outside events reach single rows through the updateHolder
 * methods, which only touch rows that have a holder on screen.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_sessions.createsession.CreateSessionActivity;
import smile.ringotel.it.fragments.fragment_sessions.holder.ViewHolder;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.PRCreateSessionActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewGroupSessionActivity;

public class SessionsFragment extends BaseFragment {


    /**
     * Panel holding the create-session buttons. It is assigned in initImages, so it stays null
     * until create has run, and it starts hidden.
     */
    private LinearLayout      rlButtonActions;

    private SessionsRecyclerViewAdapter sessionsRecyclerViewAdapter;
    private RecyclerView                recyclerView;

    /**
     * Root view kept from onViewCreated so hideLogo can find the logo later; it is null before
     * that.
     */
    private View mView;
    private int  currentTab;
    private boolean isAttach = false;

    public static SessionsFragment newInstance()
    {
        return new SessionsFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with attachToRoot false because the fragment system adds the returned view to
        // the container itself.
        View view =  inflater.inflate(R.layout.fragment_tab_sessions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        mView = view;

        // All setup happens here, after the view exists, because create looks its child views up
        // by id.
        create(view);
    }

    @Override
    public void updateFragment() {
        // An empty search string rebuilds the full, unfiltered list. Nothing happens before create
        // has built the adapter.
        if(sessionsRecyclerViewAdapter != null) sessionsRecyclerViewAdapter.updateSessionInfoList("");
    }

    public void create(View view)
    {
        // When the pane is hidden the logo is made INVISIBLE, so it keeps its space. hideLogo only
        // acts on a VISIBLE logo, so it leaves this one alone.
        if (MobileApplication.isHidePane())
        {
            view.findViewById(R.id.ivBottomLogo).setVisibility(View.INVISIBLE);
        }
        else
        {
            Bitmap logoBitmap = ClientSingleton.getClassSingleton().getImageCache().getCallLogo(R.raw.ic_logo_footer);
            ((MyImageView) view.findViewById(R.id.ivBottomLogo)).setImageBitmap(logoBitmap);
        }

            MainActivity context = getMainActivity();

            // The RecyclerView must be assigned before the adapter is built, because the adapter
            // constructor reads it through getRecyclerView.
            recyclerView = (RecyclerView) view.findViewById(R.id.sessionsrecycler0);
            sessionsRecyclerViewAdapter = new SessionsRecyclerViewAdapter(getMainActivity(), SessionsFragment.this);
            try
            {
                MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(recyclerView);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(sessionsRecyclerViewAdapter);
                recyclerView.setHasFixedSize(true);
                recyclerView.setDrawingCacheEnabled(false);
                recyclerView.setOnScrollListener(new HidingScrollListener()
                {
                    @Override
                    public void onHide()
                    {
                        context.hideViews(null);
                    }

                    @Override
                    public void onShow()
                    {
                        context.showViews(null);
                    }

                    @Override
                    public void onStateIdle()
                    {
                        // Counts the rows that are fully on screen. For example, first 0 and last
                        // 4 give 5. When the adapter holds no more rows than that, the whole list
                        // fits and no scroll can bring the hidden views back, so they are shown
                        // here.
                        int countItems =  ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() - ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() + 1;

                        if (sessionsRecyclerViewAdapter.getItemCount() <= countItems) context.showViews(null);
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        initImages(view);

         // Starts the first background list build; the adapter shows the progress bar while its
         // list is still empty.
         updateFragment();

    }

    /**
     * Opens the create-session panel and hides the activity's main button in its place.
     * rlButtonActions is set in initImages, so this must only be called after create has run.
     */
    public void setRlButtonActionsVisibility()
    {
        rlButtonActions.setVisibility(View.VISIBLE);
        getMainActivity().setMainFabVisibility(View.GONE);
    }

    public int getCurrentTab()
    {
        return currentTab;
    }

    public SessionsRecyclerViewAdapter getSessionsAdapter()
    {
        return sessionsRecyclerViewAdapter;
    }

    public RecyclerView getRecyclerView()
    {
        return recyclerView;
    }

    /**
     * Delegates to the activity. The adapter calls this with VISIBLE when a build starts on an
     * empty list and with GONE once a build has been applied.
     */
    public void setSessionProgressBarVisibility(int visibility)
    {
        getMainActivity().setProgressBarVisibility(visibility);
    }

    /**
     * The adapter calls this once a non-empty list is shown. It takes the logo out of the layout
     * with GONE.
     */
    public void hideLogo()
    {
        if (mView != null && mView.findViewById(R.id.ivBottomLogo).getVisibility() == View.VISIBLE)
        {
            mView.findViewById(R.id.ivBottomLogo).setVisibility(View.GONE);
        }
     }

    /**
     * Looks the row up by contact id, which the adapter maps only for sessions with exactly one
     * party. A row that has no holder on screen is left as is and is redrawn when it is next
     * bound.
     */
    public void updateHolderState(final String sessionId)
    {
        int position = sessionsRecyclerViewAdapter.getContactPosition(sessionId);
        if(position != -1)
        {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder == null) return;
            holder.updateSessionState();
        }
    }

    /**
     * Same contact-id lookup as updateHolderState, but refreshes the row's last-message text
     * instead of its state.
     */
    public void updateHolderStatus(final String sessionId)
    {
        int position = sessionsRecyclerViewAdapter.getContactPosition(sessionId);
        if(position != -1)
        {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder == null) return;
            holder.updateLastMessage();
        }
    }

    /**
     * Looks the row up by session id and refreshes only the part named by eventType. An unknown
     * event type, or a row with no holder on screen, changes nothing.
     */
    public void updateHolder(final String sessionId, int eventType)
    {
        if(sessionsRecyclerViewAdapter == null) return;
        int position = sessionsRecyclerViewAdapter.getPosition(sessionId);
        if(position != -1)
        {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder == null) return;
            // eventType selects which part of the holder gets refreshed
            switch (eventType)
            {
                case Constants.UPDATE_AVATAR:
                case Constants.LOAD_NEW_AVATAR:
                {
                    holder.updateAvatar();
                    break;
                }
                case Constants.NEW_COUNT:
                {
                    holder.setNewCount();
                    break;
                }
                case Constants.UPDATE_STATE:
                {
                    holder.updateSessionState();
                    break;
                }
                case Constants.UPDATE_LAST_MESSAGE:
                {
                    holder.updateLastMessage();
                    break;
                }
                case Constants.NAME_CHANGED:
                {
                    holder.nameChanged();
                    break;
                }
                case Constants.NO_DISTURB:
                {
                    holder.noDisturb();
                    break;
                }
            }
        }
    }

    /**
     * Walks every adapter position but refreshes the unread count only on rows that currently have
     * a holder, that is, rows laid out on screen.
     */
    public void updateCountHolder()
    {
        if(sessionsRecyclerViewAdapter == null) return;
        for(int i = 0; i < sessionsRecyclerViewAdapter.getItemCount(); i++)
        {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null)
            {
                holder.setNewCount();
            }
        }
    }


    /**
     * The adapter calls this listener, here the hosting MainActivity. It calls onAvatarPressed on
     * an avatar tap and onListLongPressed on a long press. It calls onListFragmentInteraction on a
     * row tap, unless ifContactWaitAuth returns true for that session.
     */
    public interface OnListFragmentInteractionListener
    {
        void onAvatarPressed(SessionInfo itemInfo);

        void onListFragmentInteraction(SessionInfo itemInfo);

        void onListLongPressed(SessionInfo item);
    }

    /**
     * Closes the panel and is null-checked, so it can run before create. It does not restore the
     * main button.
     */
    public void hideRlButtonActions()
    {
        if (rlButtonActions != null && rlButtonActions.getVisibility() != View.GONE)
        {
            rlButtonActions.setVisibility(View.GONE);
        }
    }

    /**
     * Each create button opens its screen, then closes the panel and brings back the main button,
     * the reverse of setRlButtonActionsVisibility. Tapping the panel background or the close icon
     * only closes it.
     */
    private void initImages(View view)
    {
        MainActivity mainActivity = getMainActivity();
        rlButtonActions = (LinearLayout) view.findViewById(R.id.rlButtonActions);

        rlButtonActions.setOnClickListener(clickedView -> {
            if (rlButtonActions.getVisibility() == View.VISIBLE)
            {
                rlButtonActions.setVisibility(View.GONE);
                mainActivity.setMainFabVisibility(View.VISIBLE);
            }
        });
        // The panel starts closed; in this fragment only setRlButtonActionsVisibility opens it.
        rlButtonActions.setVisibility(View.GONE);

        MyImageView ivCreateUserSession = (MyImageView) view.findViewById(R.id.ivCreateUserSession);
        MobileApplication.setSvgToView(ivCreateUserSession, R.raw.ic_chat_white);

        ivCreateUserSession.setOnClickListener(clickedView -> {
            Intent intent = new Intent(mainActivity, CreateSessionActivity.class);
            mainActivity.startActivity(intent);
            if (rlButtonActions.getVisibility() == View.VISIBLE)
            {
                rlButtonActions.setVisibility(View.GONE);
                mainActivity.setMainFabVisibility(View.VISIBLE);
            }
        });
        MyImageView ivCreatePublicSession = (MyImageView) view.findViewById(R.id.ivCreatePublicSession);
        MobileApplication.setSvgToView(ivCreatePublicSession, R.raw.channel_fab);

        ivCreatePublicSession.setOnClickListener(clickedView -> {
            Intent intent = new Intent(mainActivity, PRCreateSessionActivity.class);
            // Only this button puts isPublicChannel, set to true, on its intent; the same activity
            // class is not opened anywhere else in this fragment.
            intent.putExtra("isPublicChannel", true);
            mainActivity.startActivity(intent);
            if (rlButtonActions.getVisibility() == View.VISIBLE)
            {
                rlButtonActions.setVisibility(View.GONE);
                mainActivity.setMainFabVisibility(View.VISIBLE);
            }
        });
        MyImageView ivCreateGroupSession = (MyImageView) view.findViewById(R.id.ivCreateGroupSession);
        MobileApplication.setSvgToView(ivCreateGroupSession, R.raw.ic_add_group_white);
        ivCreateGroupSession.setOnClickListener(clickedView -> {
            Intent mainIntent = new Intent(mainActivity, PRNewGroupSessionActivity.class);
            mainActivity.startActivity(mainIntent);
            if (rlButtonActions.getVisibility() == View.VISIBLE)
            {
                rlButtonActions.setVisibility(View.GONE);
                mainActivity.setMainFabVisibility(View.VISIBLE);
            }
        });

        MyImageView ivClose = (MyImageView) view.findViewById(R.id.ivClose);
        MobileApplication.setSvgToView(ivClose, R.raw.ic_fab_close);

        ivClose.setOnClickListener(clickedView -> {
            if (rlButtonActions.getVisibility() == View.VISIBLE)
            {
                rlButtonActions.setVisibility(View.GONE);
                mainActivity.setMainFabVisibility(View.VISIBLE);
            }
        });
    }

}
