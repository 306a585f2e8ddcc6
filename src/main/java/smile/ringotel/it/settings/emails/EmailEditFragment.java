/*
 * Edits one email channel. setEmailSettings fills the form either blank for a new channel, with
 * the delete button hidden, or from a property map, and then fetches that channel's signature in
 * the background. save() checks the required fields and uploads a new property map through the
 * client connector on a worker thread. The SSL option is held as one of two bitmaps and read by
 * comparing references. Delete asks for confirmation and passes the channel oid to the attached
 * listener. onCreateView must run before setEmailSettings or save(), because both use the views it
 * looks up.
 */
package smile.ringotel.it.settings.emails;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * Фрагмент с настройками почтового ящика
 */

public class EmailEditFragment extends Fragment {

    /**
     * Id of the channel being edited, taken from the map's "oid" entry in setEmailSettings; while
     * it is null the delete button returns without showing a dialog.
     */
    String oid;
    private EditText etName;
    private EditText etMailServer;
    private EditText etAddress;
    private RadioButton rb_imap;
    private RadioButton rb_pop3;
    private EditText etPassword;
    private MyImageView cb_ssl;
    private FloatingActionButton fab;
    /**
     * Always refers to either check or uncheck; SSL counts as on only when this is the same object
     * as check.
     */
    private Bitmap currentSSL;
    private Bitmap check, uncheck;
    EditText etSignature;

    public static EmailEditFragment newInstance() { return new EmailEditFragment(); }

    public EmailEditFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Заполним разметку

        View view = inflater.inflate(R.layout.emailedit, container, false);

        // Получим элементы разметки

        etName = (EditText) view.findViewById(R.id.etName);
        etPassword = (EditText) view.findViewById(R.id.etPassword);
        etAddress = (EditText) view.findViewById(R.id.etAddress);
        etMailServer = (EditText) view.findViewById(R.id.etMailServer);
        etSignature = (EditText) view.findViewById(R.id.etSignature);

        rb_imap = (RadioButton)view.findViewById(R.id.rb_imap);
        rb_pop3 = (RadioButton)view.findViewById(R.id.rb_pop3);

        // Переключатель SSL

        cb_ssl = (MyImageView)view.findViewById(R.id.ivSSL);
        // The click toggles between the two bitmaps. It cannot run before check and uncheck are
        // loaded just below, because clicks arrive only after onCreateView returns.
        cb_ssl.setOnClickListener(clickedView -> {
            currentSSL = (currentSSL == check) ? uncheck : check;
            cb_ssl.setImageBitmap(currentSSL);
        });

        check = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_check);
        uncheck = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_uncheck);

        // A new form starts with SSL off.
        currentSSL = uncheck;

        // Кнопка удаления

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        Bitmap fbBitmap = ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(R.raw.delete_night, false);
        fab.setImageBitmap(fbBitmap);
        fab.setOnClickListener(clickedView -> {

            // With no oid, for example a blank form for a new channel, there is nothing to delete.
            if (oid == null) return;

            String title = getString(R.string.email_error);
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            // The negative button only dismisses the dialog; only the positive button reaches the
            // listener.
            dialog.setTitle(ClientSingleton.APPLICATION_NAME).setMessage(title).setNegativeButton(
                    getString(R.string.settings_log_l4), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // mListener is cleared in onDetach, so confirming after the fragment has
                    // detached deletes nothing.
                    if (mListener != null) mListener.onEmailDelete(oid);
                }
            });
            dialog.create().show();


        });

        return view;

    }

    // Заполним данными настройки почтового ящика

    public void setEmailSettings(Map properties) {

        // A null map means a new channel: the fields are cleared, POP3 is preselected and the icon
        // shows the current SSL bitmap.
        if (properties == null) {

            etName.setText("");
            etMailServer.setText("");
            etAddress.setText("");
            cb_ssl.setImageBitmap(currentSSL);
            rb_imap.setChecked(false);
            rb_pop3.setChecked(true);
            etSignature.setText("");
            etPassword.setText("");

            fab.hide();

        } else {

            // Показываем кнопку удаления

            fab.show();

            // Берем данные

            oid = (String)properties.get("oid");
            etName.setText((String)properties.get("name"));
            etMailServer.setText((String)properties.get("hostname"));
            // The "profileid" value goes into the address field. save() sends it as "username",
            // and the signature lookup below uses it as the key.
            etAddress.setText((String)properties.get("profileid"));
            // A missing or false "usessl" gives uncheck; the value is cast to boolean, so it must
            // be a Boolean when present.
            currentSSL = (properties.get("usessl") != null && (boolean)properties.get("usessl")) ? check : uncheck;
            cb_ssl.setImageBitmap(currentSSL);

            String protocol = (String)properties.get("protocol");
            // A protocol other than "imap" or "pop3", or none, leaves both buttons unchecked;
            // save() would then send "pop3", since IMAP is not checked.
            rb_imap.setChecked("imap".equals(protocol));
            rb_pop3.setChecked("pop3".equals(protocol));

            // Cleared first because the fetched signature is appended to this field later, not
            // set.
            etSignature.setText("");

            // Берем подпись

            final Handler handler = new Handler();
            // The signature is fetched on a pool thread. The Handler made just above belongs to
            // the calling thread, so setEmailSettings must be called on the main thread for the
            // post to update the view.
            ThreadPoolManager.getInstance().execute(() -> {

                try {

                    final String signature = ClientSingleton.getClassSingleton().getClientConnector().
                            getEmailSignature(etAddress.getText().toString());

                    Log.e(getClass().getSimpleName(),"signature=" + signature);

                    if (signature != null) {

                        // This append runs on the handler's thread; a null signature leaves the
                        // field empty.
                        handler.post(() -> etSignature.append(signature));
                    }

                } catch (Exception e) {
                    // A failed fetch is only printed, and the signature field stays empty.
                    e.printStackTrace();
                }
            });

        }
    }

    // Сохранение настроек почтового ящика

    public boolean save() {

        // Name, address, password and server are required, while the signature is optional. Only
        // an empty string fails the check, so a field holding just spaces passes.
        if (etName.getText().toString().isEmpty() || etAddress.getText().toString().isEmpty() ||
                etPassword.getText().toString().isEmpty() || etMailServer.getText().toString().isEmpty()) {

            String title = getString(R.string.email_error);
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(),
                    R.style.AppCompatAlertDialogStyle);
            dialog.setTitle(ClientSingleton.APPLICATION_NAME).setMessage(title).setPositiveButton(
                    getString(R.string.settings_log_l4), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
            dialog.create().show();
            // false means the error dialog was shown and nothing was queued.
            return false;

        } else {

            // The fields are read on the worker thread after save() has returned. true means the
            // input passed the check and the upload was queued, not that the server accepted it;
            // a failure is shown on the activity.
            final Context context = getActivity();
            // The upload runs off the calling thread and reads the views from there, so their
            // values are the ones present when the task runs.
            ThreadPoolManager.getInstance().execute(() -> {

                try {

                    // Заполним и отправим на сервер новые настройки

                    Map properties = new HashMap();
                    properties.put("name", etName.getText().toString());
                    properties.put("hostname", etMailServer.getText().toString());
                    // Any state where IMAP is not checked, including neither button checked, is
                    // sent as "pop3".
                    properties.put("protocol", rb_imap.isChecked() ? "imap" : "pop3");
                    properties.put("username", etAddress.getText().toString());
                    properties.put("password", etPassword.getText().toString());
                    // Compared by reference: the SSL flag is true only when currentSSL is the
                    // check bitmap.
                    properties.put("usessl", currentSSL == check);

                    // The channel is written first, and the signature below is set for the same
                    // address only after this call returns without throwing.
                    ClientSingleton.getClassSingleton().getClientConnector().setEmailChannel(properties);

                    // Устанавливаем подпись
                    if (!etSignature.getText().toString().isEmpty()) {

                        // An empty signature field makes no signature call at all.
                        ClientSingleton.getClassSingleton().getClientConnector().setEmailSignature(
                                etAddress.getText().toString(), etSignature.getText().toString());
                    }

                    // Установим Email адреса

                    MobileApplication.setEmailAddressesMap();

                } catch (Exception e) {
                    // The caller has already received true, so the failure is shown in an alert.
                    e.printStackTrace();
                    // Uses the activity captured when save() ran rather than calling getActivity
                    // on the worker thread.
                    ClientSingleton.showAlert(context, e.getMessage(), context.getString(R.string.error_warning));
                }
            });

            return true;
        }

    }

    // Interaction / activity callback

    public interface OnFragmentInteractionListener {
        /**
         * Called with the channel oid after the user confirms the delete dialog.
         */
        void onEmailDelete(String oid);
    }

    /**
     * Set in onAttach and cleared in onDetach; the delete dialog checks it for null before use.
     */
    OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof EmailListFragment.OnListFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener)context;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so that a dialog confirmed later cannot call into the detached activity.
        mListener = null;

        try { // скроем клавиатуру всегда

            // getActivity may already return null here; the resulting exception is swallowed by
            // the empty catch.
            View view = getActivity().getCurrentFocus();
            Log.e(getClass().getSimpleName(), "onDetach view=" + view);
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the focused view's window token; nothing is done when
                // no view has focus.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        } catch (Exception e) {}
    }
}
