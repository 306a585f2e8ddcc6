/*
 * Builds the compose screen, fills it either from the email being answered or from the caller's
 * address, and on send adds the channel's signature and any quoted HTML as plain text before
 * choosing how the mail leaves. Answers go through the client connector on a background thread,
 * which then marks the email read and finishes on the main thread via mHandler; the mail-app path
 * builds a SENDTO or SEND intent with recipients, subject, text and the attachments present on the
 * device. sessionInfo, emailInfo, htmlBody, attachments and wvHtml come from EmailBaseActivity and
 * are shared with it. The To and Cc fields get live completion from AddressesPopup through
 * AddressWatcher and setAddressesPopup.
 */
package smile.ringotel.it.email;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.email.emailaddresses.AddressesPopup;

/**
 * Composer for an email. With "sessionInfo" and "emailInfo" it answers that email in the mode of
 * EMAIL_REPLY_MODE: reply, reply all and assign go into the session as a message replying to the
 * email, while forward goes out through the device's mail app, as does a new mail (optionally to
 * "emailAddress"), since the connector sends mail only within a session.
 */
public class EmailReplyActivity extends EmailBaseActivity implements View.OnClickListener {

    /**
     * Created with the activity on the main thread, so background work posts its view changes
     * through it.
     */
    private Handler mHandler = new Handler();
    /**
     * Plain reply unless the intent names another mode.
     */
    private String mode = EMAIL_REPLY;
    private EditText etTo;
    private EditText etCc;
    private EditText etSubject;
    private LinearLayout llAttachments;

    /**
     * The address field that the popup completes; the one last typed in.
     */
    private EditText addressField;
    private AddressesPopup addressesPopup;
    /**
     * Set while setAddressesPopup writes into a field, so AddressWatcher ignores that change
     * instead of searching again.
     */
    private boolean completing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_reply);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etTo = (EditText) findViewById(R.id.etEmailTo);
        etCc = (EditText) findViewById(R.id.etEmailCc);
        etSubject = (EditText) findViewById(R.id.etEmailSubject);
        llAttachments = (LinearLayout) findViewById(R.id.llAttachments);
        pbcontaner = (LinearLayout) findViewById(R.id.pbcontaner);
        etEmailMessage = findViewById(R.id.etEmailMessage);
        findViewById(R.id.ivDeleteHtml).setOnClickListener(this);

        addressesPopup = new AddressesPopup(this);
        etTo.addTextChangedListener(new AddressWatcher(etTo));
        etCc.addTextChangedListener(new AddressWatcher(etCc));

        Intent intent = getIntent();
        sessionInfo = (SessionInfo) intent.getSerializableExtra("sessionInfo");
        if (intent.hasExtra(EMAIL_REPLY_MODE)) {
            mode = intent.getStringExtra(EMAIL_REPLY_MODE);
        }

        // Both extras are needed to answer; a session with no email falls through to a new mail.
        if (sessionInfo != null && intent.hasExtra("emailInfo")) {
            emailInfo = (EmailInfo) intent.getSerializableExtra("emailInfo");
            // The connector's own copy of the session, as the viewer does.
            SessionInfo held = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionInfo.getSessionId());
            // The connector's instance replaces the deserialized one only when it holds that
            // session.
            if (held != null) {
                sessionInfo = held;
            }
            wvHtml = (WebView) findViewById(R.id.wvHtml);
            // The quoted email's HTML is shown with JavaScript off.
            wvHtml.getSettings().setJavaScriptEnabled(false);
            fillAnswer();
        } else {
            // A new mail: the address from the caller, if any, and nothing to quote.
            String address = intent.getStringExtra("emailAddress");
            if (address != null) {
                etTo.setText(address);
            }
            setTitle(getString(R.string.email_new));
        }
        // Hidden until a send to the session shows it.
        pbcontaner.setVisibility(View.GONE);
    }

    /**
     * Fills the address and subject fields from the email being answered.
     */
    private void fillAnswer() {
        String subject = emailInfo.getSubject();
        // The literal text "null" is taken as no subject.
        if (subject == null || "null".equals(subject)) {
            subject = "";
        }
        // The user's own channel addresses are the keys of emailAddressesMap; the values are their
        // signatures.
        List<String> own = new ArrayList<>(MobileApplication.emailAddressesMap.keySet());
        if (EMAIL_REPLY_FORWARD.equals(mode)) {
            setTitle(getString(R.string.email_forward));
            // A forward leaves To and Cc for the user to fill.
            etSubject.setText(prefixed("Fwd: ", subject));
        } else {
            setTitle(getString(EMAIL_REPLY_ALL.equals(mode) ? R.string.email_reply_all : R.string.email_reply));
            etSubject.setText(prefixed("Re: ", subject));
            // The whole From field goes in as given, display name included.
            etTo.setText(emailInfo.getFrom());
            if (EMAIL_REPLY_ALL.equals(mode)) {
                // Everyone else the email went to, without the user's own channel addresses.
                List<String> others = new ArrayList<>();
                others.addAll(splitAddresses(emailInfo.getTo()));
                others.addAll(splitAddresses(emailInfo.getCc()));
                StringBuilder cc = new StringBuilder();
                for (String address : others) {
                    // E.g. From "a@x", To "me@own, b@y" and Cc "a@x" give Cc "b@y" when me@own is
                    // a channel address: own addresses and the sender are dropped.
                    if (isOwn(address, own) || address.equalsIgnoreCase(emailInfo.getFrom())) continue;
                    if (cc.length() > 0) cc.append(", ");
                    cc.append(address);
                }
                etCc.setText(cc.toString());
            }
        }
    }

    private static String prefixed(String prefix, String subject) {
        // Case-insensitive, so "RE: hi" stays as it is and "hi" becomes "Re: hi".
        return subject.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT)) ? subject : prefix + subject;
    }

    private static List<String> splitAddresses(String addresses) {
        List<String> list = new ArrayList<>();
        if (addresses == null) return list;
        // Splits on commas or semicolons, trims, and drops empties; e.g. "a@x; ,b@y" gives [a@x,
        // b@y], and null gives an empty list.
        for (String address : addresses.split("[,;]")) {
            if (!address.trim().isEmpty()) list.add(address.trim());
        }
        return list;
    }

    private static boolean isOwn(String address, List<String> own) {
        int lt = address.lastIndexOf('<');
        int gt = address.lastIndexOf('>');
        // Takes the part inside the last angle brackets when there is one; e.g. "Ann <ann@x>"
        // compares as "ann@x".
        String bare = lt >= 0 && gt > lt ? address.substring(lt + 1, gt).trim() : address.trim();
        for (String o : own) {
            // Blank own entries are skipped; the comparison ignores case.
            if (o != null && !o.isEmpty() && bare.equalsIgnoreCase(o.trim())) return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.email_reply_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_send) {
            send();
        }
        // Every item is reported as handled.
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ivDeleteHtml) {
            // The quoted HTML is left out of the answer.
            htmlBody = null;
            wvHtml.setVisibility(View.GONE);
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setAttachments() {
        // Only a forward carries the email's attachments on.
        if (!EMAIL_REPLY_FORWARD.equals(mode)) return;
        mHandler.post(() -> {
            llAttachments.removeAllViews();
            for (File file : attachments) {
                TextView tv = new TextView(this);
                tv.setText(file.getName());
                tv.setTextColor(getResources().getColor(R.color.item_subject));
                tv.setPadding(0, 8, 0, 8);
                llAttachments.addView(tv);
            }
        });
    }

    /**
     * Puts the signature of the channel the email came to, if any, above the quoted lines.
     */
    private String withSignature(String text) {
        String signature = null;
        if (emailInfo != null) {
            // When To or Cc is null, string concatenation adds the token "null", which matches no
            // own address.
            List<String> to = splitAddresses(emailInfo.getTo() + "," + emailInfo.getCc());
            for (String address : MobileApplication.emailAddressesMap.keySet()) {
                for (String recipient : to) {
                    // The first match is kept; since the outer loop walks the own addresses, which
                    // signature wins when several match follows the map's key order.
                    if (signature == null && isOwn(recipient, Collections.singletonList(address))) {
                        signature = MobileApplication.emailAddressesMap.get(address);
                    }
                }
            }
        }
        // No change when no signature is found, it is empty, or the text already contains it.
        if (signature == null || signature.isEmpty() || text.contains(signature)) return text;
        // The quote starts at the first line that begins with ">".
        int quote = text.indexOf("\r\n>");
        String own = quote < 0 ? text : text.substring(0, quote);
        String rest = quote < 0 ? "" : text.substring(quote);
        // E.g. "Thanks  \r\n> old" with signature S gives "Thanks\r\n\r\nS\r\n\r\n> old": trailing
        // spaces go, and the signature sits between the user's lines and the quote.
        return own.replaceAll("\\s+$", "") + "\r\n\r\n" + signature + "\r\n" + rest;
    }

    private void send() {
        String text = withSignature(((EditText) etEmailMessage).getText().toString());
        // An HTML email's quote is in the WebView; it goes along as text unless it was removed.
        if (htmlBody != null && !htmlBody.isEmpty()) {
            // Html.fromHtml turns the quoted HTML into plain text.
            text = text + "\r\n\r\n" + Html.fromHtml(htmlBody).toString();
        }
        // A forward always goes through the mail app, even from a session.
        if (sessionInfo != null && emailInfo != null && !EMAIL_REPLY_FORWARD.equals(mode)) {
            sendToSession(text);
        } else {
            sendByMailApp(text);
        }
    }

    /**
     * The answer goes into the email's session as a message that replies to it; the session's
     * channel mails it to the sender.
     */
    private void sendToSession(final String text) {
        // Checked on the full text, so a signature or quote alone lets the send go on.
        if (text.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.email_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        pbcontaner.setVisibility(View.VISIBLE);
        // Runs on a new thread; the outcome comes back to the screen through mHandler.
        new Thread(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().sendMessage(text, sessionInfo, -1, null, emailInfo);
                // Marked read only when sendMessage returned without throwing.
                ClientSingleton.getClassSingleton().getClientConnector().mailRead(emailInfo, sessionInfo);
                mHandler.post(() -> {
                    setResult(RESULT_OK);
                    finish();
                });
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "send", e);
                // On failure the screen stays open with its text, so the user can try again.
                mHandler.post(() -> {
                    pbcontaner.setVisibility(View.GONE);
                    ClientSingleton.showAlert(EmailReplyActivity.this, getString(R.string.email_send_error), getString(R.string.error_warning));
                });
            }
        }).start();
    }

    /**
     * Hands the mail, with its attachments that are on the device, to the device's mail app.
     */
    private void sendByMailApp(String text) {
        // The mail app needs at least one To address; Cc is optional.
        List<String> to = splitAddresses(etTo.getText().toString());
        if (to.isEmpty()) {
            Toast.makeText(this, getString(R.string.email_no_address), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : attachments) {
            // Attachments not present on the device are left out silently.
            if (file.exists()) uris.add(ClientSingleton.getClassSingleton().getUriFromFile(file));
        }
        Intent intent;
        if (uris.isEmpty()) {
            // With no attachments, SENDTO with "mailto:" offers only mail apps; attachments need
            // SEND or SEND_MULTIPLE typed message/rfc822.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        } else {
            intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
            intent.setType("message/rfc822");
            if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Lets the chosen app read the content URIs of the attachments.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[0]));
        List<String> cc = splitAddresses(etCc.getText().toString());
        if (!cc.isEmpty()) intent.putExtra(Intent.EXTRA_CC, cc.toArray(new String[0]));
        intent.putExtra(Intent.EXTRA_SUBJECT, etSubject.getText().toString());
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Without any app to take the intent, an alert is shown and the screen stays open.
        if (!ClientSingleton.getClassSingleton().isIntentCallable(intent)) {
            ClientSingleton.showAlert(this, getString(R.string.email_no_mail_app), getString(R.string.error_warning));
            return;
        }
        startActivity(Intent.createChooser(intent, getString(R.string.email_send)));
        // Closes as soon as the chooser is shown; what the mail app then does is not followed.
        finish();
    }

    /**
     * Puts the chosen contact's address in place of the part being typed.
     */
    public void setAddressesPopup(ContactInfo contactInfo) {
        // Nothing to complete until AddressWatcher has recorded a field.
        if (addressField == null || contactInfo == null) return;
        String current = addressField.getText().toString();
        int cut = Math.max(current.lastIndexOf(','), current.lastIndexOf(';'));
        // E.g. "a@x, bo" cuts after the comma, so the field becomes "a@x, " plus the contact's
        // address plus ", "; with no separator the whole text is replaced.
        String head = cut < 0 ? "" : current.substring(0, cut + 1) + " ";
        completing = true;
        addressField.setText(head + contactInfo.getPrimaryEmail() + ", ");
        // The cursor goes to the end, ready for the next address.
        addressField.setSelection(addressField.getText().length());
        completing = false;
        addressesPopup.clear();
    }

    @Override
    public void onPause() {
        // The popup is dismissed before the window pauses so it does not stay on screen.
        addressesPopup.dismiss();
        super.onPause();
    }

    /**
     * Offers the contacts' addresses that match the part of the field after its last separator.
     */
    private class AddressWatcher implements TextWatcher {
        private final EditText field;

        AddressWatcher(EditText field) {
            this.field = field;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Ignores changes made by setAddressesPopup and any change to a field without focus.
            if (completing || !field.hasFocus()) return;
            // Remembers which field setAddressesPopup will complete.
            addressField = field;
            String current = s.toString();
            int cut = Math.max(current.lastIndexOf(','), current.lastIndexOf(';'));
            // Only the part after the last comma or semicolon is matched; e.g. "a@x, jo" searches
            // for "jo".
            String token = current.substring(cut + 1).trim();
            // An empty part, such as right after a separator, clears the suggestions.
            if (token.isEmpty()) {
                addressesPopup.clear();
                return;
            }
            if (!addressesPopup.isShowing()) {
                // Shown only once, under the field typed in; later keystrokes only refresh the
                // list.
                addressesPopup.showAsDropDown(field);
            }
            addressesPopup.collectAddresses(token);
        }
    }
}
