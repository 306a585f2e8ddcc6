/*
 * Shows a form for requesting a phone number from a SIP provider, with a number picker, a tariff
 * picker with its price, links to tariff and terms pages, and a usage-consent checkbox. The
 * provider data either arrives ready in the ProviderHeader given to newInstance or, when its
 * provider is null, comes from a background offer request whose result is posted back to the main
 * thread. Pressing the request button checks the choice and the user's existing trunks. An
 * AsyncTask then asks the client connector for the number and opens the returned payment URL in a
 * browser. The host context must implement OnNumberRequestClickListener, which is told to close
 * once a successful answer has been handled.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.add_provider;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Package;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Provider;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;
import smile.ringotel.it.util.ComboBox;

public class NumberRequestFragment extends Fragment implements ComboBox.OnPropDownClickListener {
    /**
     * Bundle key under which newInstance stores the header and onCreate reads it back.
     */
    private static String PROVIDER_HEADER = "providerHeader";

    private ProviderHeader providerHeader;
    private OnNumberRequestClickListener mListener;
    private View mView;
    private Context context;
    /**
     * Stays null until it is copied from the header in onCreateView or filled by the offer thread
     * in getOffer; the request button does nothing while it is null.
     */
    private Provider provider = null;
    private ComboBox cbNumber, cbTariff;

    private String TAG = getClass().getSimpleName();

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NumberRequestFragment() {
    }

    /**
     * The header travels in the arguments bundle, so it is restored when the system recreates the
     * fragment; putSerializable requires ProviderHeader to be Serializable.
     */
    public static NumberRequestFragment newInstance(ProviderHeader providerHeader) {
        NumberRequestFragment fragment = new NumberRequestFragment();
        Bundle args = new Bundle();
        args.putSerializable(PROVIDER_HEADER, providerHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            providerHeader = (ProviderHeader) getArguments().getSerializable(PROVIDER_HEADER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.create_sip_number_fr, container, false);

        mView.findViewById(R.id.bRequestNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the offer is still loading or failed, the click is ignored.
                if (provider == null) {
                    return;
                }

                String package_id = null;
                String tariff = null;
                // The tariff combo holds Package objects, so its selection gives both the package
                // id and the tariff, which later becomes the price.
                Object tariffObj = cbTariff.getSelectionItem();
                if (tariffObj != null) {
                    Package pack = (Package) tariffObj;
                    package_id = pack.id;
                    tariff = pack.tariff;
                }

                String number = null;
                // The number combo is filled from provider.numbers, so its selection is cast to
                // String.
                Object numberObj = cbNumber.getSelectionItem();
                MobileApplication.toLog(this.getClass().getSimpleName(), "number=" + numberObj);
                if (numberObj != null) {
                    number = (String) numberObj;
                }

                OnNumberRequestClickListener(provider.id, number, package_id, tariff);
            }
        });

        // The combos are created after the click listener is attached, which is fine because the
        // listener reads them only when clicked.
        cbNumber = getComboBox();
        ((LinearLayout) mView.findViewById(R.id.llPhone)).addView(cbNumber);
        cbNumber.setListener(this);
        cbNumber.getAutoCompleteTextView().setHintTextColor(getResources().getColor(R.color.textColor));
        // context is set in onAttach, which the fragment lifecycle runs before onCreateView.
        cbNumber.getAutoCompleteTextView().setHint(context.getString(R.string.sip_choice_number));

        cbTariff = getComboBox();
        cbTariff.getAutoCompleteTextView().setHintTextColor(getResources().getColor(R.color.textColor));
        cbTariff.getAutoCompleteTextView().setHint(context.getString(R.string.sip_choice_tariff));
        cbTariff.getAutoCompleteTextView().addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Updates the price label each time the tariff text changes; if nothing is
                // selected, the old price stays.
                Object tariffObj = cbTariff.getSelectionItem();
                if (tariffObj != null) {
                    Package pack = (Package) tariffObj;
                    String package_id = pack.id;
                    String tariff = pack.tariff;
                    ((TextView) mView.findViewById(R.id.tvTariffPrice)).setText(tariff + " UAH");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        ((LinearLayout) mView.findViewById(R.id.llTariff)).addView(cbTariff);

        // A header carrying a provider is shown at once; otherwise the offer is fetched for
        // providerHeader.id.
        provider = providerHeader.provider;
        if (provider == null) {
            getOffer();
        } else {
            showProviderData();
        }

        return mView;
    }

    /**
     * Checks run in this order: trunk limit, then number present, then package present, then
     * consent checkbox; only when all pass is the request started.
     */
    private void OnNumberRequestClickListener(String provider_id, String number, String package_id, String tariff) {
        ContactInfo info = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
        if (info == null) {
            return;
        }

        // The trunks come from the user's info as a list of maps, each read here by its "domain"
        // key.
        List trunks = (List) info.getProperty("trunks");
        if (trunks == null) {
            return;
        }

        // keep only trunks of the number provider's domain
        for (int i = trunks.size() - 1; i >= 0; i--) {
            // Iterating from the end keeps removal from shifting indices that have not been
            // visited yet.
            Map trunk = (Map) trunks.get(i);
            String domain = (String) trunk.get("domain");
            // A trunk with no domain is kept, and so is one matching the provider's fixed domain.
            if (domain != null && !domain.equals("sip.intertelecom.ua")) {
                trunks.remove(i);
            }
        }


        MobileApplication.toLog(this.getClass().getSimpleName(), "OnNumberRequestClickListener it trunks=" + trunks);
        // The limit is five or more remaining trunks: with 5 the limit dialog is shown and nothing
        // is requested, with 4 the request goes on.
        if (trunks != null && !trunks.isEmpty() && trunks.size() > 4) {
            AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                    .setTitle(ClientSingleton.APPLICATION_NAME)
                    .setMessage(context.getString(R.string.max_sip_accaunts))
                    .setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .create();
            dialog.show();
        } else {
            if (number != null && !number.isEmpty()) {
                if (package_id == null) {
                    ClientSingleton.showAlert(context, context.getString(R.string.sip_warning_5), context.getString(R.string.warning_warning));
                } else {
                    CheckBox cbUsage = mView.findViewById(R.id.cbUssageInfo);
                    if (cbUsage.isChecked()) {
                        // The array order (provider id, number, package id, tariff) must match the
                        // indices read in asNumberRequest.doInBackground.
                        new asNumberRequest().execute(new String[][]{{
                                provider_id,
                                number,
                                package_id,
                                tariff
                        }});
                    } else {
                        ClientSingleton.showAlert(context, context.getString(R.string.create_sip_message4_warrning), context.getString(R.string.warning_warning));
                    }
                }
            } else {
                ClientSingleton.showAlert(context, context.getString(R.string.sip_warning_4), context.getString(R.string.warning_warning));
            }
        }
    }

    /**
     * Weight 1 with WRAP_CONTENT lets each combo fill the spare width of its LinearLayout row.
     */
    private ComboBox getComboBox() {
        ComboBox cb = new ComboBox(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        cb.setLayoutParams(params);
        return cb;
    }

    private void getOffer() {
        // The progress bar is hidden again on the main thread after the request finishes, whether
        // it succeeded or failed.
        mView.findViewById(R.id.sipProgressBar).setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A one-element array lets the posted Runnable read an error set inside this
                // thread, since captured locals must be effectively final.
                final String[] error = new String[1];
                try {
                    Map offer = ClientSingleton.getClassSingleton().getClientConnector().getOffer(providerHeader.id);
                    Log.e(getClass().getSimpleName(), "offer=" + offer);
                    // The field is written on this worker thread and read on the main thread
                    // inside the posted Runnable below.
                    provider = new Provider(offer);
                } catch (Exception e) {
                    e.printStackTrace();
                    error[0] = e.getMessage() != null ? e.getMessage() : e.toString();
                }

                // View and dialog work must run on the main looper, so the result is handed over
                // there.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        mView.findViewById(R.id.sipProgressBar).setVisibility(View.GONE);
                        // No offer: the progress bar is hidden, the error is shown and the form stays empty.
                        if (provider == null) {
                            ClientSingleton.showAlert(context, error[0], context.getString(R.string.error_warning));
                            return;
                        }

                        showProviderData();
                    }
                });
            }
        }).start();
    }

    private void showProviderData() {
        // A Handler made without a looper uses the calling thread's looper; both callers run on
        // the main thread, so this defers filling the views until after the current step.
        new Handler().post(new Runnable() {
            public void run() {
                try {
                    // If building the link fails, the fallback shows plain text and opens info_url
                    // in a browser on click.
                    setUrl(((TextView) mView.findViewById(R.id.tvTariffInfo)), provider.info_url, context.getString(R.string.create_sip_message3));
                } catch (Exception e) {
                    ((TextView) mView.findViewById(R.id.tvTariffInfo)).setText(context.getString(R.string.create_sip_message3));
                    mView.findViewById(R.id.tvTariffInfo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(provider.info_url));
                            startActivity(browserIntent);
                        }
                    });
                }
                try {
                    // The fallback here only adds a click handler that opens terms_url and leaves
                    // the text as it is.
                    setUrl(((TextView) mView.findViewById(R.id.tvUssageInfo)), provider.terms_url, " " + context.getString(R.string.create_sip_message4_));
                } catch (Exception e) {
                    mView.findViewById(R.id.tvUssageInfo).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(provider.terms_url));
                            startActivity(browserIntent);
                        }
                    });
                }

                cbNumber.setSuggestionSource(provider.numbers);
                // Position 0 preselects the first offered number and the first package, so the
                // form starts with a valid choice when the lists are not empty.
                cbNumber.setSelectedPosition(0);

                cbTariff.setSuggestionSource(provider.packages);
                cbTariff.setSelectedPosition(0);
                // Sets the price once by hand, not only through the text watcher, so it shows as
                // soon as the first package is preselected.
                Object tariffObj = cbTariff.getSelectionItem();
                if (tariffObj != null) {
                    Package pack = (Package) tariffObj;
                    String package_id = pack.id;
                    String tariff = pack.tariff;
                    ((TextView) mView.findViewById(R.id.tvTariffPrice)).setText(tariff + " UAH");
                }
            }
        });
    }

    @Override
    public void onPropDownClickListener() {

    }

    /**
     * Runs the number request off the main thread, shows the progress bar around it, and hands the
     * answer to postExecute on the main thread.
     */
    class asNumberRequest extends AsyncTask<String[], Void, Map> {
        String price = "";
        /**
         * Holds the message of a failed request so onPostExecute can show it instead of a generic
         * exception text.
         */
        String error = null;

        @Override
        protected Map doInBackground(String[]... params) {
            // Starts as an empty map, so a failed call still reaches onPostExecute. There the
            // missing "code" makes parseInt throw, the exception is caught, and an error dialog is
            // shown.
            Map answer = new HashMap();
            try {
                String[] param = params[0];
                // Index 3 is the tariff, kept as the price for the payment URL; indices 0 to 2 are
                // provider id, number and package id.
                price = param[3];
                answer = ClientSingleton.getClassSingleton().getClientConnector().getPhoneNumber(param[0], param[1], param[2]);
                MobileApplication.toLog(TAG, "asNumberRequest request=" + answer);
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return answer;
        }

        @Override
        protected void onPreExecute() {
            mView.findViewById(R.id.sipProgressBar).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Map result) {
            mView.findViewById(R.id.sipProgressBar).setVisibility(View.GONE);
            try {
                postExecute(price, result);
            } catch (Exception e) {
                e.printStackTrace();
                // A stored request error is preferred; otherwise the parsing or display exception
                // itself is shown.
                ClientSingleton.showAlert(context, error != null ? error : e.toString(), context.getString(R.string.error_warning));
            }
        }
    }

    private void postExecute(String price, Map result) throws Exception {
        // The answer's "code" is a numeric string: "0" means success, any other value shows the
        // answer's "text" as the error.
        int code = Integer.parseInt((String) result.get("code"));
        if (code != 0) {
            String errorMessage = (String) result.get("text");
            ClientSingleton.showAlert(context, errorMessage, context.getString(R.string.error_warning));
        } else {
            String url = (String) result.get("payment_url");
            try {
                if (price != null && !price.isEmpty()) {
                    // The price goes on as an extra query parameter, so a payment_url "P" with
                    // price "50" becomes "P&amount=50"; an empty price leaves the URL unchanged.
                    url += "&amount=" + price;
                }

                Log.e(getClass().getSimpleName(), "url=" + url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);

            } catch (Exception e) {
                ClientSingleton.showAlert(context, context.getString(R.string.no_browser), context.getString(R.string.error_warning));
            }

            // The listener is told to close even when no browser could open the URL, since the
            // number request itself succeeded.
            mListener.onCloseClickListener();
        }
    }

    /**
     * Turns the whole text into one link to url and recolors it with the app text color.
     */
    private void setUrl(TextView textView, String url, String text) {
        SpannableString spannable = new SpannableString(text);
        URLSpan span = new URLSpan(url);
        spannable.setSpan(span, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textColor)), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
        // LinkMovementMethod makes the URLSpan respond to taps; it is set only when the view lacks
        // it, so repeated calls reuse the shared instance.
        if (!(textView.getMovementMethod() instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        // The host has to implement the callback; any other host fails at once with a
        // RuntimeException.
        if (context instanceof OnNumberRequestClickListener) {
            mListener = (OnNumberRequestClickListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity, which is asked to close this screen after a successful
     * number request.
     */
    public interface OnNumberRequestClickListener {
        void onCloseClickListener();
    }


    /**
     * Posts a warning dialog to the main looper whose "yes" button opens payment_url in a browser
     * and then asks the listener to close.
     */
    private void showAlert(String errorMessage, String payment_url) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                        .setTitle(context.getString(R.string.warning_warning))
                        .setMessage(errorMessage)
                        .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int id) {
                                try {
                                    Log.e(getClass().getSimpleName(), "url=" + payment_url);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payment_url));
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    ClientSingleton.showAlert(context, getResources().getString(R.string.no_browser), getResources().getString(R.string.error_warning));
                                }

                                mListener.onCloseClickListener();
                            }
                        })
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                // When the dialog is shown, its negative button gets side margins from
                // alertdialog_margin and the item_title text color.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        Button btn = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        int margin = context.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                        layoutParams.setMargins(margin, 0, margin, 0);
                        btn.setLayoutParams(layoutParams);
                        btn.setTextColor(ContextCompat.getColor(context, R.color.item_title));
                    }
                });
                // Any exception thrown by show is caught and ignored, so no dialog appears in that
                // case.
                try {
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });
    }


}
