/*
 * Feeds an expandable list of SIP accounts grouped by a substring of each account's domain.
 * collectTrunks loads the accounts on a worker thread, sorts each account map into a group, and
 * adds a top-up entry when the it_domain group is absent. It then hands the finished titles and
 * map to the main thread in one swap before refreshing the list. ViewHolder binds each row,
 * showing the connection state or a balance fetched in the background, and forwards switch toggles
 * and row taps to the fragment's listener. Account maps are shared with that listener and changed
 * in place when state or balance changes.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.group_trunks;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Trunk;

    public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

        private GroupTrunkFragment groupTrunkFragment;
        /**
         * Substrings tested against an account's domain; it_domain is checked first, so a domain
         * containing both goes to that group.
         */
        private final String it_domain = "intertelecom";
        private final String ring_domain = "ringotel.co";

        /**
         * Listener reference captured at construction; bound rows send it enable toggles and edit
         * requests.
         */
        private GroupTrunkFragment.OnAccountEnabledFragmentInteractionListener mListener;
        /**
         * Group titles in the order their first account was seen; a title's index is its group
         * position.
         */
        private List<String> expandableListTitles = new ArrayList<>();
        /**
         * Maps each group title to its row maps, either account maps from the connector or the
         * single top-up entry; both this field and the titles are only replaced wholesale on the
         * main thread.
         */
        private HashMap<String, List> mValues = new HashMap<>();

        public CustomExpandableListAdapter(GroupTrunkFragment groupTrunkFragment, GroupTrunkFragment.OnAccountEnabledFragmentInteractionListener mListener) {
            this.groupTrunkFragment = groupTrunkFragment;
            this.mListener = mListener;
        }

        /**
         * The progress bar is shown only on the first load, while no groups exist yet; later
         * reloads keep the current list visible until the new data arrives.
         */
        public void collectTrunks() {
            if (mValues.size() == 0) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        groupTrunkFragment.setSipProgressBar(View.VISIBLE);
                    }
                });
            }
            // Accounts are read and grouped on a worker thread into fresh titles and values that
            // no other thread touches until they are posted.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List accounts = new ArrayList<>();
                    String it_title = MobileApplication.getInstance().getResources().getString(R.string.trunk_group_title_it);
                    try {
                        final List<String> titles = new ArrayList<>();
                        final HashMap<String, List> values = new HashMap<>();
                        List sips = ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts();
                        MobileApplication.toLog(getClass().getSimpleName(), "SIPS request mapAccount accounts=" + sips.size());
                        accounts.addAll(sips);
                        for (int i = 0; i < accounts.size(); i++) {
                            Map trunk = (Map) accounts.get(i);
                            MobileApplication.toLog(getClass().getSimpleName(), "SIPS request mapAccount " + i + " trunk=" + trunk);
                            String provider = (String) trunk.get("provider");
                            String phone = (String) trunk.get("phone");
                            String domain = (String) trunk.get("domain");
                            String group_key_trunk;
                            // A domain containing ring_domain goes to the trunk_group_title_ring
                            // group and any other domain to trunk_group_title_other; a null domain
                            // throws here, which ends the whole load in the catch below.
                            if (domain.contains(it_domain)) {
                                group_key_trunk = it_title;
                            } else if (domain.contains(ring_domain)) {
                                group_key_trunk = MobileApplication.getInstance().getResources().getString(R.string.trunk_group_title_ring);
                            } else {
                                group_key_trunk = MobileApplication.getInstance().getResources().getString(R.string.trunk_group_title_other);
                            }
                            // A title is added once, at the first account of its group, so group
                            // order follows the order of the accounts.
                            if (!titles.contains(group_key_trunk)) {
                                titles.add(group_key_trunk);
                            }

                            List group_list_trunk = values.get(group_key_trunk);
                            if (group_list_trunk == null) {
                                group_list_trunk = new ArrayList();
                                values.put(group_key_trunk, group_list_trunk);
                            }
                            group_list_trunk.add(trunk);
                        }
                        // When no account falls in the intertelecom group, the group is still
                        // added with one top-up entry. That entry is marked by its "scoreUrl" key,
                        // which getChildType, getChildView and bind check.
                        if (!titles.contains(it_title)) {
                            Map menu_item = new HashMap();
                            menu_item.put("scoreUrl", "https://easypay.ua/partners/intertelecom");
                            menu_item.put("scoreTitle", MobileApplication.getInstance().getResources().getString(R.string.menu_online_score));
                            titles.add(it_title);
                            List new_menu_list = new ArrayList();
                            new_menu_list.add(menu_item);
                            values.put(it_title, new_menu_list);
                        }
                        MobileApplication.toLog(getClass().getSimpleName(), "SIPS expandableListTitles=" + titles + "\nmValues=" + values);

                        // The swap and expansion run on the main thread, where the adapter is
                        // read; assigning both fields in one step means the list never pairs new
                        // titles with old values.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                groupTrunkFragment.setSipProgressBar(View.GONE);
                                expandableListTitles = titles;
                                mValues = values;
                                // The list view is null before onCreateView, so groups are
                                // expanded only once it exists; after each load every group starts
                                // expanded.
                                if (groupTrunkFragment.getExpandableListView() != null) {
                                    for (int i = 0; i < getGroupCount(); i++) {
                                        groupTrunkFragment.getExpandableListView().expandGroup(i);
                                    }
                                }
                                // Called after the swap so the list asks again for group and child
                                // counts.
                                notifyDataSetChanged();
                            }
                        });
                    } catch(Exception ignored) {
                        // Any failure, from the connector or a null domain, keeps the previous
                        // titles and values and only hides the progress bar.
                        ignored.printStackTrace();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                groupTrunkFragment.setSipProgressBar(View.GONE);
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public Object getChild(int listPosition, int expandedListPosition) {
            // Finds the group's list through its title; positions come from getGroupCount and
            // getChildrenCount, so they match the current data.
            return this.mValues.get(this.expandableListTitles.get(listPosition)).get(expandedListPosition);
        }

        /**
         * Caches the views of one row and the map it currently shows; the trunk field lets
         * callbacks that finish later tell whether the row has since been rebound to another map.
         */
        public class ViewHolder {
            public Trunk mItem;
            public final View mView;
            private Map trunk;
            public final LinearLayout layout_item;
            public final TextView tvTrunkName;
            public final TextView htmlScore;
            public final SwitchCompat swSwitch;
            public final TextView tvStateItem;
            public final MyImageView ivMenuOnlineScore;
            public final TextView tvMenuOnlineScore;

            public ViewHolder(View view) {
                mView = view;
                layout_item = view.findViewById(R.id.layout_item);
                tvTrunkName = view.findViewById(R.id.tvItemName);
                htmlScore = view.findViewById(R.id.tvOnline);
                swSwitch = view.findViewById(R.id.swSwitch);
                tvStateItem = view.findViewById(R.id.tvSubject);

                // findViewById gives null for views the inflated layout lacks, so only rows with
                // the top-up icon load the themed bitmap; in the other row kind the unused views
                // stay null.
                ivMenuOnlineScore = view.findViewById(R.id.ivMenuOnlineScore);
                tvMenuOnlineScore = view.findViewById(R.id.tvMenuOnlineScore);
                if (ivMenuOnlineScore != null) {
                    int srcSvg = !ClientSingleton.IS_DARK_THEME ? R.raw.menu_topup : R.raw.menu_topup_night;
                    Bitmap bmSetting = MobileApplication.getInstance().getImageCache().getSvgBitmap(srcSvg);
                    if (bmSetting != null) ivMenuOnlineScore.setImageBitmap(bmSetting);
                }
            }
            @Override
            public String toString() {
                return super.toString();
            }

            /**
             * The scoreUrl key picks the row kind: the top-up entry gets only its link, while an
             * account row gets name, state, switch, tap handler and an optional per-number top-up
             * link.
             */
            public void bind(Map trunk) {
                this.trunk = trunk;
                if (trunk.get("scoreUrl") != null) {
                    String scoreUrl =(String) trunk.get("scoreUrl");
                    String title = MobileApplication.getInstance().getResources().getString(R.string.menu_online_score);

                    setUrl(tvMenuOnlineScore, scoreUrl, title);
                } else {
                    // The name falls back from phone to user; with both missing the text is set to
                    // null.
                    String userName = (String) trunk.get("phone");
                    if (userName == null) {
                        userName = (String) trunk.get("user");
                    }
                    tvTrunkName.setText(userName);

                    // A missing state counts as 0, shown as not connected with the switch off.
                    int state_conn = 0;
                    if (trunk.get("state") != null) {
                        state_conn = (int) trunk.get("state");
                    }
                    Log.e(getClass().getSimpleName(), "trunk=" + trunk);
                    setState(state_conn);

                    // The balance is fetched once per map: a result is stored in the map itself,
                    // so later binds of the same account skip the request, while a null result
                    // leaves the key unset and the next bind asks again.
                    if (trunk.get("balance") == null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String provider = (String) trunk.get("provider");
                                String phone = (String) trunk.get("phone");
                                String domain = (String) trunk.get("domain");
                                // Accounts without a provider or a phone are never queried.
                                if (provider != null && phone != null) {
                                    try {
                                        Map balance = ClientSingleton.getClassSingleton().getClientConnector().getPhoneNumberBalance(provider, phone);
                                        MobileApplication.toLog(getClass().getSimpleName(), "iterator userId=" + phone
                                                + " provider=" + provider + " balance =" + balance);
                                        if (balance != null) {
                                            trunk.put("balance", balance);
                                        }
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                // The row may have been recycled for another account
                                                // while the request ran; the refresh is then dropped
                                                // so the other account's text stays as it is.
                                                if (ViewHolder.this.trunk != trunk) return;
                                                int state_conn = 0;
                                                if (trunk.get("state") != null) {
                                                    state_conn = (int) trunk.get("state");
                                                }
                                                setState(state_conn);
                                            }
                                        });
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }).start();
                    }

                    // The previous listener is removed and setChecked runs before this bind's
                    // listener is attached, so no listener is called here.
                    swSwitch.setOnCheckedChangeListener(null);
                    swSwitch.setChecked(state_conn == 1);
                    swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // A state of -2 is reset to 0 without telling the listener; any other
                            // toggle writes 1 or 0 into the map and hands the map and this holder
                            // to the listener.
                            if ((trunk.get("state") != null) && (int) trunk.get("state") == -2) {
                                trunk.put("state", 0);
                            } else {
                                trunk.put("state", isChecked ? 1: 0);
                                ClientSingleton.toLog(getClass().getSimpleName(), "swSwitch.isChecked()=" + swSwitch.isChecked() + " trunk=" + trunk);
                                mListener.onAccountEnabledFragmentInteractionListener(trunk, ViewHolder.this);
                            }
                        }
                    });

                    // Only maps whose adm value is 0 open the editor; taps on rows with no adm or
                    // another value do nothing.
                    layout_item.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            MobileApplication.toLog(getClass().getSimpleName(),"setOnClickListener trunk=" + trunk);
                            if ((trunk.get("adm") != null) && ((int) trunk.get("adm") == 0)) {
                                mListener.onAccountEditFragmentInteractionListener(trunk);
                            }
                        }
                    });

                    // клик по номеру пополнение счета
                    String domain = (String) trunk.get("domain");
                    // For it_domain accounts the top-up link carries the number, e.g. name 12345
                    // appends "?phone=12345", and a null or empty name leaves the plain link.
                    // Other rows hide the link view, since a recycled row may still show it.
                    if (domain.contains(it_domain)) {
                        String scoreUrl = "https://easypay.ua/partners/intertelecom" +
                                ((userName != null && !userName.isEmpty()) ? "?phone=" + userName : "");
                        String title = MobileApplication.getInstance().getResources().getString(R.string.menu_online_score);
                        setUrl(htmlScore, scoreUrl, title);

                        if (htmlScore.getVisibility() != View.VISIBLE) htmlScore.setVisibility(View.VISIBLE);
                    } else {
                        if (htmlScore.getVisibility() != View.GONE) htmlScore.setVisibility(View.GONE);
                    }
                }
            }

            /**
             * The whole title becomes one link colored with item_subject. LinkMovementMethod lets
             * a tap on the span open its URL, and it is installed only once per TextView.
             */
            private void setUrl(TextView text, String url, String title) {
                SpannableString spannableString = new SpannableString(title);
                URLSpan clickableSpan = new URLSpan(url);
                spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(groupTrunkFragment.getResources().getColor(R.color.item_subject)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setText(spannableString);
                if (!(text.getMovementMethod() instanceof LinkMovementMethod)) {
                    text.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }

            /**
             * Lays a ClickableSpan over the same range and with the same flags as the given
             * URLSpan, so a tap there also logs and sends the top_up_number tracker event.
             */
            protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
                final int start = strBuilder.getSpanStart(span);
                final int end = strBuilder.getSpanEnd(span);
                final int flags = strBuilder.getSpanFlags(span);
                ClickableSpan clickable = new ClickableSpan() {
                    public void onClick(View view) {
                        MobileApplication.toLog(toString(),"cklick" );
                        /// statistic
                        ClientApplication.sendTrackerCustomEvent("it_number_action", "top_up_number");
                    }
                };
                strBuilder.setSpan(clickable, start, end, flags);
            }

            /**
             * A stored balance wins over connection state: a balance map {balance=10,
             * currency=EUR} shows the sip_balance text followed by ": 10 EUR". Without a balance
             * value the text reads connected for state 1 and not connected otherwise. Errors, such
             * as a balance that is not a Map, are logged and leave the text unchanged.
             */
            public void setState(int state_conn) {
                try {
                    if (trunk.get("balance") != null) {
                        Map balance = (Map) trunk.get("balance");
                        if (balance.get("balance") != null) {
                            tvStateItem.setText(MobileApplication.getInstance().getResources().getString(R.string.sip_balance) + ": "
                                    + balance.get("balance") + " " + balance.get("currency"));
                        } else {
                            tvStateItem.setText( state_conn == 1 ? MobileApplication.getInstance().getResources().getString(R.string.sip_connected)
                                    : MobileApplication.getInstance().getResources().getString(R.string.sip_notconnected));
                        }
                    } else {
                        tvStateItem.setText( state_conn == 1 ? MobileApplication.getInstance().getResources().getString(R.string.sip_connected)
                                : MobileApplication.getInstance().getResources().getString(R.string.sip_notconnected));
                    }
                } catch(Exception e){
                    MobileApplication.errorToLog(e);
                }
            }
        }

        @Override
        public View getChildView(final int listPosition, final int expandedListPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            Map trunk = (Map) this.getChild(listPosition, expandedListPosition);

            // Recycled rows arrive with the matching layout because getChildType keeps the two
            // kinds apart.
            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                // the top-up entry uses its own layout
                if (trunk.get("scoreUrl") != null) {
                    convertView = layoutInflater.inflate(R.layout.switchscoreitem, parent, false);
                } else {
                    convertView = layoutInflater.inflate(R.layout.switchitem, parent, false);
                }
                // The holder is stored as the view's tag so a recycled row reuses it instead of
                // looking its views up again.
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A recycled view that carries no holder tag gets one here.
            if (holder == null) {
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.bind(trunk);
            return convertView;
        }

        /**
         * The top-up entry has a layout of its own, so the list recycles its rows apart from the
         * account rows.
         */
        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildType(int listPosition, int expandedListPosition) {
            // Must stay in 0..getChildTypeCount()-1: 1 marks the top-up entry, 0 an account.
            return ((Map) getChild(listPosition, expandedListPosition)).get("scoreUrl") != null ? 1 : 0;
        }

        @Override
        public int getChildrenCount(int listPosition) {
            // Any failure, such as a position past the titles or a title with no list, yields 0
            // children.
            int size = 0;
            try {
                String key = this.expandableListTitles.get(listPosition);
                size = this.mValues.get(key).size();
                MobileApplication.toLog(getClass().getSimpleName(), "SIPS getChildrenCount key=" + key + " size=" + size);
            } catch (Exception ignored) {
            }
            return size;
        }

        @Override
        public Object getGroup(int listPosition) {
            // Past the last title an empty string is returned instead of throwing.
            if (listPosition >= this.expandableListTitles.size()) return "";
            return this.expandableListTitles.get(listPosition);
        }

        @Override
        public int getGroupCount() {
            return this.expandableListTitles.size();
        }

        @Override
        public long getGroupId(int listPosition) {
            // Ids are plain positions, which shift when a reload changes the groups, so
            // hasStableIds reports false.
            return listPosition;
        }

        @Override
        public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            String listTitle = (String) getGroup(listPosition);

            if (convertView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                convertView = layoutInflater.inflate(R.layout.sip_list_group, parent, false);
            }
            TextView listTitleTextView = (TextView) convertView.findViewById(R.id.tvItemName);
            listTitleTextView.setText(listTitle);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int listPosition, int expandedListPosition) {
            return true;
        }


        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public long getChildId(int listPosition, int expandedListPosition) {
            // Child ids are positions within their group, so the same id repeats across groups.
            return expandedListPosition;
        }
    }
