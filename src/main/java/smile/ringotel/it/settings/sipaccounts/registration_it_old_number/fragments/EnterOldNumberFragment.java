/*
 * Shows the chosen provider and a number field, and hands the typed number to the host activity
 * when the request button is tapped. The provider travels in the argument bundle built by
 * newInstance and is read back in onCreate, so it survives the framework recreating the fragment.
 * The host must implement OnFragmentInteractionListener. It is bound in onAttach and dropped in
 * onDetach, so taps while detached reach no one.
 */
package smile.ringotel.it.settings.sipaccounts.registration_it_old_number.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

/**
 * First step of bringing an existing number to a provider: the number is typed and handed to the
 * host, which checks it and asks for the code.
 */
public class EnterOldNumberFragment extends Fragment implements View.OnClickListener {

    private static final String ARG_PROVIDER = "providerHeader";

    private ProviderHeader providerHeader;
    private EditText inputNumber;

    public EnterOldNumberFragment() {
        // Required empty public constructor
    }

    /**
     * Creating the fragment here rather than with the constructor puts the header in the
     * arguments, which the framework keeps when it rebuilds the fragment.
     */
    public static EnterOldNumberFragment newInstance(ProviderHeader providerHeader) {
        EnterOldNumberFragment fragment = new EnterOldNumberFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROVIDER, providerHeader);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, as after the plain constructor, providerHeader stays null and the
            // provider label keeps its layout text.
            providerHeader = (ProviderHeader) getArguments().getSerializable(ARG_PROVIDER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.enter_old_number_fr, container, false);

        if (providerHeader != null) {
            ((TextView) view.findViewById(R.id.tvProvider)).setText(providerHeader.toString());
        }

        inputNumber = view.findViewById(R.id.etOldNumber);
        view.findViewById(R.id.bRequest).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Spaces, dashes and brackets are dropped; the host checks the length.
        if (mListener != null) {
            // Only formatting characters go, so a leading '+' and any letters stay. Example: "+7
            // (912) 345-67-89" becomes "+79123456789".
            mListener.onRequestPressed(inputNumber.getText().toString().replaceAll("[\\s()\\-]", ""));
        }
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // Failing at attach time exposes a host without the callback at once, not on the first
            // tap.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap arriving after detach does not call into an activity that is gone.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onRequestPressed(String phoneNumber);
    }
}
