/*
 * Builds the main menu tab. It shows themed icons and the user's avatar, name and presence, and
 * routes row clicks to settings, profile, contact import, the policy page, the online-connection
 * page, a presence popup and exit. create attaches listeners and then calls updateFragment, which
 * reads the current user from the client connector to refresh presence and avatar. setState posts
 * its view changes onto the state label's queue. Presence codes are 0 offline, 1 online, 3 busy
 * and 4 away; setStates offers 1, 3 and 4 through SendRequest.setState, and the popup opens only
 * when the user is not offline.
 */
package smile.ringotel.it.fragments.fragment_menu;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.settings.SettingsActivity;
import smile.ringotel.it.settings.sipaccounts.SipAccountsActivity;
import smile.ringotel.it.settings.webview.WebviewActivity;

import static smile.android.api.mainclasses.ClientSingleton.IS_DARK_THEME;

public class MenuFragment extends BaseFragment implements View.OnClickListener {
    private AvatarImageView avatarImageView;
    /**
     * The inflated root, kept so setState and setStates can reach views later; setState does
     * nothing while it is null.
     */
    private View mView;

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_tab_menu, container, false);
        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        getArguments();
        create(view);
    }

    private void create(View view) {
        avatarImageView = view.findViewById(R.id.ivAvatar);


        (view.findViewById(R.id.llMenuSip)).setVisibility(View.GONE);
        (view.findViewById(R.id.vMenuSip)).setVisibility(View.GONE);


        // Most icons pick a day or night resource from IS_DARK_THEME; a few use one resource for
        // both themes.
        MobileApplication.setSvgToView((MyImageView) view.findViewById(R.id.ivMenuOnlineConnection), !IS_DARK_THEME ? R.raw.menu_onlineconn : R.raw.menu_onlineconn_night);
        MobileApplication.setSvgToView((MyImageView) view.findViewById(R.id.ivMenuProfile), !IS_DARK_THEME ? R.raw.menu_profile : R.raw.menu_profile_night);
        MobileApplication.setSvgToView((MyImageView) view.findViewById(R.id.ivMenuSettings), !IS_DARK_THEME ? R.raw.menu_setting : R.raw.menu_setting_night);
        MobileApplication.setSvgToView((MyImageView) view.findViewById(R.id.ivMenuPrivatePolicy), !IS_DARK_THEME ? R.raw.menu_info : R.raw.menu_info_night);
        MobileApplication.setSvgToView((MyImageView) view.findViewById(R.id.ivMenuDown), !IS_DARK_THEME ? R.raw.menu_down : R.raw.combobox_arrow_night);

        MobileApplication.setSvgToView((MyImageView) view.findViewById(R.id.ivMenuOnlineScore), !IS_DARK_THEME ? R.raw.menu_topup : R.raw.menu_topup_night);
        MobileApplication.setSvgToView((MyImageView) view.findViewById(R.id.ivMenuImportContacts), R.raw.menu_phone_contacts);
        view.findViewById(R.id.llMenuImportContacts).setOnClickListener(this);

        // The share row is hidden, and no listener is attached to it here.
        view.findViewById(R.id.llMenuShare).setVisibility(View.GONE);

        MobileApplication.setSvgToView((MyImageView) view.findViewById(R.id.ivMenuExit), R.raw.menu_exit);
        view.findViewById(R.id.llMenuExit).setOnClickListener(this);

        MobileApplication.toLog(getClass().getSimpleName(), "stop init");


        view.findViewById(R.id.llMenuOnlineConnection).setOnClickListener(this);
        view.findViewById(R.id.llMenuOnlineScore).setOnClickListener(this);

        view.findViewById(R.id.llMenuProfile).setOnClickListener(this);
        view.findViewById(R.id.llMenuSettings).setOnClickListener(this);

        view.findViewById(R.id.llMenuPrivatePolicy).setOnClickListener(this);


        view.findViewById(R.id.llMenuState).setOnClickListener(this);

        // Fills in name, presence and avatar as soon as the listeners are in place.
        updateFragment();
    }


    @Override
    public void updateFragment() {
        // Any exception, including one from a null user, is swallowed, so the menu still shows
        // without user data.
        try {
            setState();

            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
            Log.e(getClass().getSimpleName(), "contactInfo=" + contactInfo + " contactInfo.hasAvatar()=" + contactInfo.hasAvatar() + " avatarImageView=" + avatarImageView.getVisibility());

            // The avatar view draws itself from the contact it is given.
            avatarImageView.setObjectInfo(contactInfo);
        } catch (Exception e) {

        }
    }


    public void setState() throws Exception {
        if (mView == null) {
            return;
        }
        // The owner is read once, and the posted block below works on this same object.
        ContactInfo owner = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
        Log.e(getClass().getSimpleName(), "setState owner=" + owner + " state=" + owner.getState());

        // View.post runs the block on the UI thread, so setState can be called from any thread.
        mView.findViewById(R.id.tvMenuUserState).post(() -> {

            // state 0 is offline, 3 busy, 4 away
            if (owner.getState() == 0) {
                // State 0 shows the offline icon and the label for state 0.
                MobileApplication.setSvgToView((MyImageView) mView.findViewById(R.id.ivMenuState),
                        !IS_DARK_THEME ? R.raw.status_offline : R.raw.status_offline_night);

                String stateValue = MobileApplication.getResourceStateString(0);
                ((TextView) mView.findViewById(R.id.tvMenuUserState)).setText(stateValue);
            } else {
                // State 3 shows the busy icon. State 4 shows eq_online in both themes. Any other
                // nonzero state shows the online icon; state 2, for example, shows the online icon
                // with the label from getResourceStateString(2).
                MobileApplication.setSvgToView((MyImageView) mView.findViewById(R.id.ivMenuState),
                        owner.getState() == 3 ? (!IS_DARK_THEME ? R.raw.status_busy : R.raw.status_busy_night) :
                                owner.getState() == 4 ? R.raw.eq_online : (!IS_DARK_THEME ? R.raw.status_online : R.raw.status_online_night));

                String stateValue = MobileApplication.getResourceStateString(owner.getState());
                ((TextView) mView.findViewById(R.id.tvMenuUserState)).setText(stateValue);
            }

            ((TextView) mView.findViewById(R.id.tvContactName)).setText(owner.toString());

        });
    }

    private void setStates() {
        MainActivity context = getMainActivity();
        PopupMenu.OnMenuItemClickListener l;

        //creating a popup menu
        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
        // The popup is anchored at the state row and styled through a ContextThemeWrapper carrying
        // R.style.PopupMenu.
        PopupMenu popup = new PopupMenu(wrapper, mView.findViewById(R.id.llMenuState));
        //inflating menu from xml resource
        popup.getMenuInflater().
                inflate(R.menu.state_menu, popup.getMenu());

        // Each item takes its title and icon from its state code: online 1, busy 3, away 4.
        popup.getMenu().findItem(R.id.action_state_online).setTitle(MobileApplication.getResourceStateString(1));
        Bitmap bitmap = MobileApplication.getImageCache().getResourceStateBitmap(1);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        popup.getMenu().findItem(R.id.action_state_online).setIcon(bitmapDrawable);

        popup.getMenu().findItem(R.id.action_state_busy).setTitle(MobileApplication.getResourceStateString(3));
        bitmap = MobileApplication.getImageCache().getResourceStateBitmap(3);
        bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        popup.getMenu().findItem(R.id.action_state_busy).setIcon(bitmapDrawable);

        popup.getMenu().findItem(R.id.action_state_away).setTitle(MobileApplication.getResourceStateString(4));
        bitmap = MobileApplication.getImageCache().getResourceStateBitmap(4);
        bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        popup.getMenu().findItem(R.id.action_state_away).setIcon(bitmapDrawable);


        l = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each choice sends its state code with an empty string and dismisses the popup.
                switch (item.getItemId()) {
                    case R.id.action_state_online:
                        SendRequest.setState(context, 1, "");
                        popup.dismiss();
                        break;

                    case R.id.action_state_busy:
                        SendRequest.setState(context, 3, "");
                        popup.dismiss();
                        break;

                    case R.id.action_state_away:
                        SendRequest.setState(context, 4, "");
                        popup.dismiss();
                        break;
                }
                // Returns true for every item, marking the click as handled.
                return true;
            }
        };

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(l);
        popup.show();
    }

    @Override
    public void onClick(View v) {
        // Every launch below goes through the hosting MainActivity.
        MainActivity context = getMainActivity();

        Intent intent;

        switch (v.getId()) {
            case R.id.llMenuExit: {
                try {
                    // Asks the activity for its exit dialog; any exception is printed rather than
                    // rethrown.
                    context.onExitDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;

            case R.id.ivMenuDown: {
                ImageCache svgBitmapCache = MobileApplication.getInstance().getImageCache();
                // Swaps the arrow to the day resource whatever the theme, and only when the bitmap
                // loads.
                Bitmap svgBitmap = svgBitmapCache.getSvgBitmap(R.raw.menu_down, false);
                if (svgBitmap != null) {
                    ((MyImageView) context.findViewById(R.id.ivMenuDown)).setImageBitmap(svgBitmap);
                }
            }
            break;

            case R.id.llMenuImportContacts: {
                if (context.checkLoadContactBookPermission()) {
                    // Starts only once the contact book permission check passes. It uses request
                    // code SETTING_ACTIVITY_REQUEST, the same as the settings entry, so results from both arrive
                    // under one code.
                    context.startActivityForResult(
                            new Intent(context, ContactBookImportActivity.class),
                            MainActivity.SETTING_ACTIVITY_REQUEST);
                }
            }
            break;

            case R.id.llMenuProfile: {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);

                // The profile viewer gets its contact through the shared parcel slot, so it is
                // stored before launch. Starting from the fragment rather than the activity
                // delivers the PROFILE_SCROLLING_ACTIVITY result to this fragment.
                MobileApplication.getInstance().setObjectParsel(contactInfo);
                startActivityForResult(new Intent(context, RingoContactProfileViewerActivity.class), MainActivity.PROFILE_SCROLLING_ACTIVITY);
            }
            break;

            case R.id.llMenuSettings: {
                // Settings open in non-login mode, under the same request code as contact import.
                intent = new Intent(context, SettingsActivity.class);
                intent.putExtra("isLoginSetting", false);
                context.startActivityForResult(intent, MainActivity.SETTING_ACTIVITY_REQUEST);
            }
            break;

            case R.id.llMenuPrivatePolicy: {
                Locale current = Locale.getDefault();
                boolean ruLocale = "ru".equals(current.getLanguage());

                // The web view is opened with the "policy" extra set.
                intent = new Intent(context, WebviewActivity.class);
                intent.putExtra("policy", true);
                context.startActivity(intent);
            }
            break;

            case R.id.llMenuShare: {

                String url = "https://app.example/download";
                // Shares a fixed download link through onShareClick.
                onShareClick(url);
            }
            break;

            case R.id.llMenuOnlineConnection:
            // Both rows lead to the same flow in onListLongPressed.
            case R.id.llMenuOnlineScore: {
                onListLongPressed();
            }
            break;

            case R.id.llMenuSip: {
                context.startActivity(new Intent(context, SipAccountsActivity.class));
            }
            break;

            case R.id.llMenuState: {
                ContactInfo owner = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
                // The popup opens only for a known owner who is not offline; tapping while offline
                // does nothing.
                if (owner != null && owner.getState() != 0) {
                    setStates();
                }
            }
            break;
        }

    }

    /**
     * Builds a chooser around an email intent (message/rfc822). Apps that handle text/plain are
     * queried, and those whose package names contain certain substrings are wrapped as
     * LabeledIntents and passed as initial intents. The chooser therefore lists email targets plus
     * these apps, each preloaded with the link.
     */
    public void onShareClick(String urlShare) {
        MainActivity context = getMainActivity();
        Resources resources = context.getResources();

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        PackageManager pm = context.getPackageManager();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        Intent openInChooser = Intent.createChooser(emailIntent, resources.getString(R.string.app_name));

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentShareList = new ArrayList<LabeledIntent>();

        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            Log.e(getClass().getSimpleName(), "ri.activityInfo.name=" + ri.activityInfo.packageName);
            String packageName = ri.activityInfo.packageName;

            // An email package is not added as an entry; instead it becomes the target of the base
            // email intent, which gains a subject and the bare link.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.menu_share_link));
                emailIntent.putExtra(Intent.EXTRA_TEXT, urlShare);
            } else if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm") || packageName.contains("skype") || packageName.contains("whatsapp") || packageName.contains("telegram") || packageName.contains("android.messaging")) {

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Gmail gets a subject plus the bare link. Every other matched app gets one text
                // made of the share label, a colon, a newline and the link, e.g. "label:\nurl".
                if (packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.menu_share_link));
                    intent.putExtra(Intent.EXTRA_TEXT, urlShare);
                } else if (packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.menu_share_link) + ":\n" + urlShare);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.menu_share_link) + ":\n" + urlShare);
                }
                // Each app's own label and icon come from its ResolveInfo, so the chooser shows
                // them as that app.
                intentShareList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // The list becomes an array; an empty array leaves only the email targets.
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentShareList.toArray(new LabeledIntent[intentShareList.size()]));
        context.startActivity(openInChooser);
    }

    /**
     * Reads the user's "trunks" property, a list of string maps, and keeps only entries whose
     * domain is null or equals one fixed domain. If more than four remain, a limit dialog is shown
     * and nothing opens. Otherwise the online-connection web view opens at the activity's
     * providerURL. A missing user or a missing property stops the flow early.
     */
    private void onListLongPressed() {
        MainActivity context = getMainActivity();

        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
        if (contactInfo == null) {
            return;
        }

        // This is an unchecked cast; the property is expected to be a list of maps from String to
        // String.
        List<Map<String, String>> trunks = (List<Map<String, String>>) contactInfo.getProperty("trunks");

        ClientSingleton.toLog(getClass().getSimpleName(), "onlineScore trunks=" + trunks);
        if (trunks == null) return;
        // A copy is filtered, so the user's own account list stays whole.
        trunks = new ArrayList<>(trunks);

        // Walks backwards so that removing index m does not shift entries not yet visited; with
        // three entries, index 2 is checked before 1 and 0.
        for (int m = trunks.size() - 1; m >= 0; m--) {
            String domain = trunks.get(m).get("domain");
            // Entries with no domain key are kept.
            if (domain != null && !domain.equals("sip.carrier.example")) {
                trunks.remove(m);
            }
        }


        // An empty list falls through and still opens the page.
        if (trunks == null || trunks.isEmpty()) {
        } else {
            // With five matching trunks the dialog shows and the method returns; with four or
            // fewer the page opens.
            if (trunks.size() > 4) {
                AlertDialog.Builder aldialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                aldialog.setTitle(ClientSingleton.APPLICATION_NAME);
                aldialog.setMessage(context.getResources().getString(R.string.max_sip_accaunts));
                // The close button only dismisses the dialog.
                aldialog.setPositiveButton(context.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = aldialog.create();
                alert.show();

                return;
            }
        }


        Intent intent;

        intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("onlineconnection", true);
        // The page address comes from the host activity's providerURL.
        intent.putExtra("url", context.providerURL());
        context.startActivity(intent);
    }
}
