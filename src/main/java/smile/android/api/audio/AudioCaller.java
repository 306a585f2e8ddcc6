/*
 * Static helpers that start audio and video calls and send SMS through the client connector,
 * picking a phone number and a SIP trunk on the way. When a contact has several numbers, or a
 * number has several trunks, a menu dialog is posted to the main looper, and the chosen item is
 * sent on a thread-pool thread. Trunk lookups for calls also run off the caller's thread. A trunk
 * chosen for a call can be saved in ClientSettings under "keySaveTrunk" plus the number, and later
 * calls to that number reuse it. All dialogs share the static adPhones field, and the save-trunk
 * checkbox state is shared across dialogs too.
 */
package smile.android.api.audio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.contentimages.MyImageView;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AudioCaller {

    private static String TAG_LOG = AudioCaller.class.getSimpleName();
    /**
     * Checkbox state in the trunk dialog. Because it is static, it is not reset between dialogs,
     * so a box ticked once stays ticked the next time the dialog opens.
     */
    private static boolean isSaveTrunk;
    /**
     * The most recently built menu dialog. Each click handler dismisses whatever this field holds
     * when the click happens.
     */
    private static AlertDialog adPhones;
    private static AlertDialog adTrunks;

    /**
     * Calls a known contact through the connector and records the tracker event for a call to an
     * authorized party.
     */
    public static void makeCall(ContactInfo contactInfo) {
        ClientSingleton.toLog(TAG_LOG, "makeCall contactInfo=" + contactInfo);
        ClientSingleton.getClassSingleton().getClientConnector().makeCall(contactInfo);
        ClientApplication.sendTrackerCustomEvent("it_messengerAction","call_to_authorized");
    }

    public static void makeCall(String phoneNumber) {
        ClientSingleton.toLog(TAG_LOG, "makeCall number=" + phoneNumber);
        ClientSingleton.getClassSingleton().getClientConnector().makeCall(phoneNumber);
        ClientApplication.sendTrackerCustomEvent("it_trunkAction","call_to_not_authorized");;
    }

    /**
     * Trunk-specific call. A null trunk is passed on as is, which is what the multi-number menu
     * does when a number has no trunks.
     */
    private static void makeCall(String phoneNumber, String trunk) {
        ClientSingleton.toLog(TAG_LOG, "makeCall number=" + phoneNumber + " trunk=" + trunk);
        ClientSingleton.getClassSingleton().getClientConnector().makeCall(phoneNumber, trunk);
        ClientApplication.sendTrackerCustomEvent("it_trunkAction","call_to_not_authorized");;
    }

    /**
     * The activity argument is unused. The connector receives false as its second argument for
     * this session call.
     */
    public static void makeAudioCall(Activity activity, SessionInfo sessionInfo) {
        ClientSingleton.toLog(TAG_LOG, "makeCall sessionInfo=" + sessionInfo);
        ClientSingleton.getClassSingleton().getClientConnector().makeCall(sessionInfo,false);
        ClientApplication.sendTrackerCustomEvent("it_trunkAction","call_to_authorized");
    }

    public static void makeAudioCall(Activity activity, ContactInfo contactInfo) {
        ClientSingleton.toLog(TAG_LOG, "makeAudioCall contactInfo=" + contactInfo + " contactInfo.getStatus()=" + contactInfo.getStatus() +
                " contactInfo.getState()=" + contactInfo.getState() + " contactInfo.isPhone()=" + contactInfo.isPhone() + " contactInfo.isUser()=" + contactInfo.isUser());
        makeCall(contactInfo);
    }

    public static void makeAudioCall(Activity activity, String phoneNumber) {
        makeAudioCall(activity, null, phoneNumber, false);
    }

    /**
     * Decision order: a known contact wins unless isMakeDirect is set; then a trunk saved for this
     * number; then a background trunk lookup. If the lookup finds trunks, a menu is shown; if it
     * finds none, a direct call is placed when isMakeDirect is set, and otherwise an alert reports
     * that no trunk is available.
     */
    public static void makeAudioCall(Activity activity, SessionInfo sessionInfo, String phoneNumber, boolean isMakeDirect) {
        ContactInfo contactInfo = null;
        try {
            // getContactByNumber throws on a null number because it calls number.equals, so any
            // failure here leaves contactInfo null instead of aborting the call.
            contactInfo = getContactByNumber(phoneNumber);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to the only party of a one-to-one session. Sessions with zero or several
        // parties are left without a contact.
        if (contactInfo==null&&sessionInfo!=null&&sessionInfo.getParties().size()==1) {
            contactInfo = sessionInfo.getParties().get(0);
        }

        // Per-number key. For example, number "101" reads the setting "keySaveTrunk101", written
        // by showTrunkMenuForCall when the save box was ticked.
        String trunk = ClientSettings.getString("keySaveTrunk"+phoneNumber);

        ClientSingleton.toLog(TAG_LOG, "makeAudioCall contactInfo = " + contactInfo + " isMakeDirect = "+isMakeDirect+ " trunk="+trunk);

        // With isMakeDirect true, even a known contact is dialled by number, so the trunk logic
        // below applies.
        if (contactInfo!=null&&!isMakeDirect)
            makeAudioCall(activity, contactInfo);
        else {
            if (trunk!=null) {
                makeCall(phoneNumber, trunk);
            }
            else {
                // Trunk lookup talks to the connector, so it runs on the event pool.
                // showTrunkMenuForCall then either calls directly or posts its dialog to the main
                // looper.
                EventThreadPoolManager.getInstance().execute(() -> {
                    List<String> phones = new ArrayList<>();
                    phones.add(phoneNumber);
                    List<String> trunks = getPBXTrunks(phones);
                    ClientSingleton.toLog(TAG_LOG, "makeAudioCall trunks = " + trunks);
                    if (!trunks.isEmpty())
                        showTrunkMenuForCall(activity, null, trunks, phoneNumber);
                    else {
                        if (isMakeDirect) {
                            ClientSingleton.toLog(TAG_LOG, "makeAudioCall makeDirect phoneNumber = " + phoneNumber);
                            ClientSingleton.getClassSingleton().getClientConnector().makeCall(phoneNumber);
                        }
                        else
                            ClientSingleton.showAlert(activity, activity.getString(R.string.trunk_unavailable),"");
                    }
                });
            }
        }
    }

    public static void makeVideoCall(Activity activity, ContactInfo contactInfo) {
        ClientSingleton.getClassSingleton().getClientConnector().makeVideoCall(contactInfo);
    }

    public static void makeVideoCall(String phoneNumber) {
        ClientSingleton.getClassSingleton().getClientConnector().makeVideoCall(phoneNumber);
    }

    /**
     * Gathers the contact's distinct, non-empty phone details, falling back to the contact's main
     * number. With one number it goes straight to the trunk step. With several numbers it first
     * shows a number menu and looks up trunks for the number picked.
     */
    public static void makeCustomCall(Activity activity, ContactInfo contactInfo) {
        List<String> phones = new ArrayList<>();
        for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
            String key = detail.getLabel();
            ClientSingleton.toLog(TAG_LOG, "makeCustomCall label = " + key + " detail.getValue().toString()=" + detail.getValue().toString());
            String detailValue = detail.getValue().toString();
            // Skips duplicates and blanks. For example, details "100", "", "100" give a list of
            // just ["100"], which then takes the single-number path.
            if (!detailValue.isEmpty()&&!phones.contains(detailValue))
                phones.add(detail.getValue().toString());
        }

        // The list can still hold a null here if the contact has no number; that null is passed on
        // as the number to call.
        if (phones.isEmpty())
            phones.add(contactInfo.getNumber());

        ClientSingleton.toLog(TAG_LOG, "makeCustomCall numbers = " + phones);

        if (phones.size() == 1) {
            // The single-number path alerts when no trunk exists, unlike the menu path below,
            // which then calls with a null trunk.
            EventThreadPoolManager.getInstance().execute(() -> {
                List<String> trunks = getPBXTrunks(phones);
                ClientSingleton.toLog(TAG_LOG, "makeCustomCall trunks = " + trunks);
                if (!trunks.isEmpty())
                    showTrunkMenuForCall(activity, contactInfo, trunks, phones.get(0));
                else
                    ClientSingleton.showAlert(activity, activity.getString(R.string.trunk_unavailable),"");
            });
        } else {
            // The Handler puts dialog creation on the UI thread, because this method may be called
            // from any thread.
            Handler handler = new Handler(activity.getMainLooper());
            handler.post(() -> {
                adPhones = new MyMenu(activity).setMenuTitleLabel(activity.getString(R.string.action_call_action_))
                        .setItemTitles(phones).setOnItemClickListener(view -> {
                            String phoneNumber = (String) view.getTag();
                            EventThreadPoolManager.getInstance().execute(() -> {
                                // This branch calls the connector for the one chosen number
                                // directly instead of using getPBXTrunks.
                                List<String> trunks = ClientSingleton.getClassSingleton().getClientConnector().getTrunks(phoneNumber);
                                ClientSingleton.toLog(TAG_LOG, "number=" + phoneNumber + " getTrunks= " + trunks);
                                if (!trunks.isEmpty()) {
                                    try {
                                        showTrunkMenuForCall(activity, contactInfo, trunks, phoneNumber);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                        ClientSingleton.errorToLog(e);
                                    }
                                }
                                else {
                                    makeCall(phoneNumber, null);
                                }
                            });
                            // Dismisses right away. The trunk lookup started above continues on
                            // the pool and may open a second dialog.
                            adPhones.dismiss();
                        }).build();

                adPhones.setCanceledOnTouchOutside(true);
                adPhones.show();

            });
        }
    }

    /**
     * A null number ends the call silently. Otherwise it delegates to sendSMS, which picks a trunk
     * from the filtered SIP trunk list.
     */
    public static void sendITSMS(Context context, String phoneNumber, String message) {
        if (phoneNumber == null)
            return;
        sendSMS(context, phoneNumber, message);
    }

    /**
     * Sends without a trunk (null) and returns the session the connector reports, or null when the
     * number is null.
     */
    public static SessionInfo  sendShellSMS(String phoneNumber, String message) {
        if (phoneNumber == null)
            return null;

        SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phoneNumber, message, null);
        return sessionInfo;

    }

    /**
     * Uses the given phone if there is one; otherwise it uses the first party's distinct phone
     * details, then that party's main number. Several numbers bring up a menu, and the choice is
     * sent on the thread pool without a trunk.
     */
    public static void  sendShellSMS(Activity activity, SessionInfo sessionInfo, String phone, String message) {
        // Assumes the session has at least one party; an empty party list throws here.
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        List<String> phones = new ArrayList<>();
        if (phone != null) {
            phones.add(phone);
        } else {
            for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
                String key = detail.getLabel();
                String detailValue = detail.getValue().toString();
                if (!detailValue.isEmpty() && !phones.contains(detailValue))
                    phones.add(detail.getValue().toString());
            }
        }


        if (phones.isEmpty())
            phones.add(contactInfo.getNumber());
        if(phones.isEmpty())
            return;
        ClientSingleton.toLog(TAG_LOG, "sendShellSMS numbers = " + phones);
        if (phones.size() > 1) {
            Handler handler = new Handler(activity.getMainLooper());
            handler.post(() -> {
                adPhones = new MyMenu(activity).setMenuTitleLabel(activity.getString(R.string.send_sms_message))
                        .setItemTitles(phones).setOnItemClickListener(view -> {
                    String phoneNumber = (String) view.getTag();
                    ThreadPoolManager.getInstance().execute(() -> sendShellSMS(phoneNumber, message));
                    adPhones.dismiss();
                }).build();

                adPhones.setCanceledOnTouchOutside(true);
                adPhones.show();
            });
        } else {
            // A single number is sent within the existing session rather than opening a new one.
            ClientSingleton.getClassSingleton().getClientConnector().sendSMS(sessionInfo,phones.get(0), message, null);
        }
    }

    public static void sendSMS(Context context, String phoneNumber, String message) {
        if (phoneNumber == null)
            return;

        // Unlike the call paths, this trunk lookup runs on the caller's thread. When no trunk
        // passes the filter, nothing is sent and no message is shown.
        List<String> trunks = getTrunksForIT();
        ClientSingleton.toLog("AudioCaller", "sendSMS number "+phoneNumber+" trunks "+trunks);
        if (!trunks.isEmpty()) {
            showTrunkMenuForSms(context, trunks, phoneNumber, message);
        }
    }

    /**
     * One trunk sends immediately on the current thread; several trunks bring up a menu, and the
     * choice is sent on the thread pool. Either way the resulting session is handed over the same
     * way afterwards.
     */
    static void showTrunkMenuForSms(Context context, List<String> trunks, String phoneNumber, String message) {
        if (trunks.size() == 1) {
            ClientSingleton.toLog(TAG_LOG, "sendSMS phoneNumber=" + phoneNumber + " sms=" +
                    message + " trunks.get(0).toString()=" + trunks.get(0));
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phoneNumber, message, trunks.get(0));
            // The session is placed in the singleton before the broadcast, so the receiver of
            // OPEN_SESSION_AFTER_SMS can pick it up from there. The order matters.
            ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
            ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(new Intent(Constants.OPEN_SESSION_AFTER_SMS));
            ClientApplication.sendTrackerCustomEvent("it_trunkAction","send_SMS");;
        } else {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                adPhones = new MyMenu(context).setMenuTitleLabel(context.getString(R.string.send_sms_message))
                                    .setItemTitles(trunks).setOnItemClickListener(view -> {
                    String trunk = (String) view.getTag();
                    ThreadPoolManager.getInstance().execute(() -> {
                                        ClientSingleton.toLog(TAG_LOG, "sendSMS phoneNumber=" + phoneNumber + " trunk=" + trunk + " sms=" + message);
                                        SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().sendSMS(phoneNumber, message, trunk);
                                        ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
                                        ClientSingleton.getClassSingleton().getApplicationContext().sendBroadcast(new Intent(Constants.OPEN_SESSION_AFTER_SMS));
                                        ClientApplication.sendTrackerCustomEvent("it_trunkAction","send_SMS");;
                                    });
                    adPhones.dismiss();
                }).build();

                adPhones.setCanceledOnTouchOutside(true);
                adPhones.show();
            });
        }
    }

    /**
     * Same number selection as the Activity-based sendShellSMS. For each number it tries SIP
     * trunks first, and if there are none it falls back to the system SMS app.
     */
    public static void sendSMS(Context context, SessionInfo sessionInfo, String phone, String message) {
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        List<String> phones = new ArrayList<>();
        if (phone != null) {
            phones.add(phone);
        } else {
            String key;
            for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
                key = detail.getLabel();
                ClientSingleton.toLog(TAG_LOG, "makeCustomCall label = " + key + " detail.getValue().toString()=" + detail.getValue().toString());
                String detailValue = detail.getValue().toString();
                if (!detailValue.isEmpty() && !phones.contains(detailValue))
                    phones.add(detail.getValue().toString());
            }
        }

        if (phones.isEmpty())
            phones.add(contactInfo.getNumber());

        if (phones.size() ==1) {
            List<String> trunks = getTrunksForIT();
            if (!trunks.isEmpty()) {
                showTrunkMenuForSms(context, sessionInfo, trunks, phones.get(0), message);
            } else {
                // Opens an ACTION_SENDTO "smsto:" intent with the text in the "sms_body" extra, so
                // the user finishes sending in another app.
                Uri uri = Uri.parse("smsto:" + phones.get(0));
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                smsIntent.putExtra("sms_body", message);
                context.startActivity(smsIntent);
            }
        } else {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                adPhones = new MyMenu(context).setMenuTitleLabel(context.getString(R.string.send_sms_message))
                                    .setItemTitles(phones).setOnItemClickListener(view -> {
                    String phoneNumber = (String) view.getTag();
                    // Trunk lookup and any fallback intent run on a pool thread after the dialog
                    // click.
                    ThreadPoolManager.getInstance().execute(() -> {
                        List<String> trunks = getTrunksForIT();
                        if (!trunks.isEmpty()) {
                            showTrunkMenuForSms(context, sessionInfo, trunks, phoneNumber, message);
                        } else {
                            Uri uri = Uri.parse("smsto:" + phoneNumber);
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                            smsIntent.putExtra("sms_body", message);
                            context.startActivity(smsIntent);
                        }
                    });
                    adPhones.dismiss();
                }).build();

                adPhones.setCanceledOnTouchOutside(true);
                adPhones.show();
            });
        }
    }

    /**
     * Session-bound variant: messages go into the given session, and no session is handed over or
     * broadcast afterwards.
     */
    static void showTrunkMenuForSms(Context context, SessionInfo sessionInfo, List<String> trunks, String phoneNumber, String message) {
        if (trunks.size() == 1) {
            ClientSingleton.toLog(TAG_LOG, "sendSMS phoneNumber=" + phoneNumber + " sms=" + message);
            ClientSingleton.getClassSingleton().getClientConnector().sendSMS(sessionInfo, phoneNumber, message, null);
            ClientApplication.sendTrackerCustomEvent("it_trunkAction","send_SMS");;
        } else {
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {
                adPhones = new MyMenu(context).setMenuTitleLabel(context.getString(R.string.send_sms_message))
                                    .setItemTitles(trunks).setOnItemClickListener(view -> {
                    String trunk = (String) view.getTag();
                    ThreadPoolManager.getInstance().execute(() -> {
                        ClientSingleton.toLog(TAG_LOG, "sendSMS phoneNumber=" + phoneNumber + " trunk=" + trunk + " sms=" + message);
                        ClientSingleton.getClassSingleton().getClientConnector().sendSMS(sessionInfo, phoneNumber, message, trunk);
                        ClientApplication.sendTrackerCustomEvent("it_trunkAction","send_SMS");;
                    });
                    adPhones.dismiss();
                }).build();

                adPhones.setCanceledOnTouchOutside(true);
                adPhones.show();
            });
        }
   }

    /**
     * One trunk calls immediately. With several, a trunk saved for this number is used if it is
     * still in the list, and a saved trunk that is no longer listed is cleared. Otherwise a dialog
     * offers the trunks plus a "remember" checkbox row.
     */
    private static void showTrunkMenuForCall(Context context, ContactInfo contactInfo, List<String> trunks, final String phoneNumber) {
        if (trunks.size() == 1) {
           makeCall(phoneNumber, trunks.get(0));
        } else {
            String trunk = ClientSettings.getString("keySaveTrunk"+phoneNumber);
            if (trunk!=null) {
                if (trunks.contains(trunk)) {
                    makeCall(phoneNumber, trunk);
                    return;
                }
                // saved trunk is no longer offered for this number
                ClientSettings.removeParameter("keySaveTrunk"+phoneNumber);
            }
            // Everything below builds views, so it runs on the main looper even when this method
            // was reached from a pool thread.
            Handler handler = new Handler(context.getMainLooper());
            handler.post(() -> {

               LinearLayout ll = new LinearLayout(context);
               LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
               // The row uses the button-height dimension for its horizontal margins and the
               // empty-contact dimension for its vertical margins.
               lp.leftMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
               lp.rightMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_hheight);
               lp.bottomMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);
               lp.topMargin = ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.contat_empty);
               lp.gravity = Gravity.LEFT;
               ll.setLayoutParams(lp);
               ll.setFocusable(true);
               ll.setClickable(true);

               MyImageView icon = new MyImageView(context);
               icon.setScaleType(ImageView.ScaleType.CENTER);
               LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                          ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.image_width),
                          ClientSingleton.getClassSingleton().getApplicationContext().getResources().getDimensionPixelSize(R.dimen.image_width)
               );
               icon.setLayoutParams(params);
               // The icon starts from the shared isSaveTrunk value, so it reflects whatever state
               // an earlier dialog left behind.
               icon.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(isSaveTrunk ? R.raw.ic_check_on_v2 : R.raw.ic_check_off));
               ll.addView(icon);
               ll.setOnClickListener(v-> {
                      // Tapping anywhere on the row toggles the flag and redraws the icon to
                      // match.
                      isSaveTrunk = !isSaveTrunk;
                      icon.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(isSaveTrunk ? R.raw.ic_check_on_v2 : R.raw.ic_check_off));
               });

               TextView name = new TextView(context);
               LinearLayout.LayoutParams nparams = new LinearLayout.LayoutParams(
                          LinearLayout.LayoutParams.WRAP_CONTENT,
                          LinearLayout.LayoutParams.MATCH_PARENT
               );
               nparams.gravity = Gravity.CENTER_VERTICAL;
               name.setGravity(Gravity.CENTER_VERTICAL);
               name.setLayoutParams(nparams);
               name.setText(context.getString(R.string.trunk_checkbox));
               name.setTextColor(ContextCompat.getColor(ClientSingleton.getClassSingleton().getApplicationContext(), R.color.date_start_background));
               ll.addView(name);

               adPhones = new MyMenu(context).setMenuTitleLabel(context.getString(R.string.action_call_action))
                     .setItemTitles(trunks).addExtraLabel(ll).setOnItemClickListener(view -> {
                             String chosenTrunk = (String) view.getTag();
                             ClientSingleton.toLog(TAG_LOG, "makeCustomCall trunk = " + chosenTrunk + " phoneNumber=" + phoneNumber);
                             ThreadPoolManager.getInstance().execute(() -> makeCall(phoneNumber, chosenTrunk));
                             // The trunk is saved only when the box is ticked at click time. It is
                             // never cleared here when unticked, so an older saved trunk stays
                             // until it stops being offered.
                             if (isSaveTrunk) {
                                ClientSettings.setParameter("keySaveTrunk"+phoneNumber, chosenTrunk);
                             }
                             adPhones.dismiss();
               }).build(true);

               adPhones.setCanceledOnTouchOutside(true);
               adPhones.show();
            });
        }
    }

    /**
     * Any connector failure gives an empty list rather than an exception, and no filtering is
     * applied here.
     */
    public static List<String> getIVITrunks() {
        List<String> sipTrunks = new ArrayList<>();
        try {
            sipTrunks.addAll(ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunks());
        }
        catch (Exception e) {

        }
        return sipTrunks;
    }

    /**
     * Concatenates the trunks of every number in order, without removing duplicates. Null or empty
     * results are skipped, so the result is never null.
     */
    public static List<String> getPBXTrunks(List<String> phones) {
        List<String> sipTrunks = new ArrayList<>();
        for (String phone : phones) {
            List<String> trunks = ClientSingleton.getClassSingleton().getClientConnector().getTrunks(phone);
            ClientSingleton.toLog(TAG_LOG, "number=" + phone + " getTrunks= " + trunks);
            if (trunks != null && !trunks.isEmpty())
                sipTrunks.addAll(trunks);
        }
        return sipTrunks;
    }

    /**
     * Keeps only the SIP trunk entries whose "domain" is missing or equals the fixed carrier
     * domain. Any failure gives whatever was left, or an empty list.
     */
    public static List<String> getTrunksForIT() {
        List sipTrunks = null;
        try {
            sipTrunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunks();

            // Walking backwards keeps indexes valid after a removal. Going forwards, the entry
            // after each removed one would be skipped.
            for (int i = sipTrunks.size() - 1; i >= 0; i--) {
                String domen = (String) ((Map) sipTrunks.get(i)).get("domain");
                if (domen!=null&&!domen.equals("sip.carrier.example"))
                    sipTrunks.remove(i);
            }
        }
        catch (Exception e) {

        }
        if (sipTrunks == null)
            sipTrunks = new ArrayList<>();
        // Returns a new list, so callers never hold the connector's own list.
        return new ArrayList<>(sipTrunks);
    }

    /**
     * Linear scan of all contacts. The first contact whose main number equals the number wins;
     * otherwise a contact matches if any custom detail ends with the number. Returns null when
     * none match.
     */
    public static ContactInfo getContactByNumber(String number) {
        Iterator<ContactInfo> iter = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos();
        while (iter.hasNext()) {
            ContactInfo contactInfo = iter.next();
            if (number.equals(contactInfo.getNumber()))
                return contactInfo;
            else {
                for (ContactInfo.Detail detail : contactInfo.getCustomDetails()) {
                    // Suffix match: number "1234" matches a detail "+3801234", but it also matches
                    // "991234", so the first such contact in iteration order wins.
                    if (detail != null && detail.getValue() != null && detail.getValue().toString().endsWith(number))
                        return contactInfo;
                }
            }
        }
        return null;
    }

}
