/*
 * Edits one SIP account description held in a ConnectionInfo. newInstance stores the object as a
 * serializable argument, onCreate reads it back, and onCreateView inflates the form and copies the
 * object's fields into the inputs. getConnectionInfo later copies the inputs back into that same
 * object and returns it, so it needs the view to exist and the fragment to be attached to an
 * activity. Without an argument, the form keeps its layout defaults and a blank ConnectionInfo is
 * created to receive the input.
 */
package smile.ringotel.it.fragments.sipaccount;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.util.ConnectionInfo;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SipAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SipAccountFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";

    private View mView;
    private ConnectionInfo connectionInfo;

    public SipAccountFragment() {
        // Required empty public constructor
    }

    public static SipAccountFragment newInstance(ConnectionInfo connInfo) {
        SipAccountFragment fragment = new SipAccountFragment();
        Bundle args = new Bundle();
        // A null connInfo leaves the bundle empty, so onCreate finds no value and connectionInfo
        // stays null until setInfo replaces it.
        if(connInfo!=null) args.putSerializable(ARG_PARAM1, connInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            connectionInfo = (ConnectionInfo)getArguments().getSerializable(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_sip_account, container, false);

        setInfo();

        return mView;

    }

    private void setInfo(){
        // Creating an empty object here keeps getConnectionInfo from failing on a new account, and
        // the early return leaves every input as inflated.
        if(connectionInfo==null) {
            connectionInfo = new ConnectionInfo();
            return;
        }

        // With no name, the field falls back to the object's toString text.
        if(connectionInfo.getName()!=null){
            ((TextInputEditText)mView.findViewById(R.id.etName)).setText(connectionInfo.getName());
        }else{
            ((TextInputEditText)mView.findViewById(R.id.etName)).setText(connectionInfo.toString());
        }

        MobileApplication.toLog(toString(), "connectionInfo.getTransport()="+connectionInfo.getTransport());

        // Only the exact string "TLS" selects the TLS button; any other transport, or null,
        // selects UDP.
        if("TLS".equals(connectionInfo.getTransport())) {
            ((AppCompatRadioButton)mView.findViewById(R.id.radio_tls)).setChecked(true);
        }else {
            ((AppCompatRadioButton)mView.findViewById(R.id.radio_udp)).setChecked(true);
        }

        if(connectionInfo.getServer()!=null){
            ((TextInputEditText)mView.findViewById(R.id.etDomain)).setText(connectionInfo.getServer());
        }
        if(connectionInfo.getUserName()!=null){
            ((TextInputEditText)mView.findViewById(R.id.etUserName)).setText(connectionInfo.getUserName());
        }
        if(connectionInfo.getAuthName()!=null){
            ((TextInputEditText)mView.findViewById(R.id.etAuthName)).setText(connectionInfo.getAuthName());
        }
        if(connectionInfo.getPassword()!=null){
            ((TextInputEditText)mView.findViewById(R.id.etPassword)).setText(connectionInfo.getPassword());
        }
        // Any exception while setting the expiry leaves that field as inflated instead of aborting
        // the rest of the form.
        try {
            ((TextInputEditText) mView.findViewById(R.id.etExpires)).setText(connectionInfo.getExpires());
        }catch (Exception ex){
        }

        if(connectionInfo.getProxy()!=null){
            ((TextInputEditText)mView.findViewById(R.id.etProxy)).setText(connectionInfo.getProxy());
        }

        ((SwitchCompat)mView.findViewById(R.id.switch_enable)).setChecked(connectionInfo.isEnabled());
        ((SwitchCompat)mView.findViewById(R.id.switch_default)).setChecked(connectionInfo.isDefault());

    }

    public ConnectionInfo getConnectionInfo(){

        boolean isTLS = ((AppCompatRadioButton)mView.findViewById(R.id.radio_tls)).isChecked();

        // Text fields are copied as entered, so a cleared input stores an empty string rather than
        // null.
        connectionInfo.setName(((TextInputEditText)mView.findViewById(R.id.etName)).getText().toString());
        // The transport is written from a string resource, so setInfo selects TLS for it again
        // only if that resource's text is exactly "TLS".
        connectionInfo.setTransport(isTLS?getActivity().getString(R.string.sip_secure_tls):getActivity().getString(R.string.sip_secure_udp));
        connectionInfo.setServer(((TextInputEditText)mView.findViewById(R.id.etDomain)).getText().toString());
        connectionInfo.setUserName(((TextInputEditText)mView.findViewById(R.id.etUserName)).getText().toString());
        connectionInfo.setAuthName(((TextInputEditText)mView.findViewById(R.id.etAuthName)).getText().toString());
        connectionInfo.setPassword(((TextInputEditText)mView.findViewById(R.id.etPassword)).getText().toString());
        // An empty expiry field keeps the previous value. A non-numeric one makes Integer.parseInt
        // throw NumberFormatException out of this method, after name through password have already
        // been written into the object.
        if(((TextInputEditText)mView.findViewById(R.id.etExpires)).getText().length()!=0)
            connectionInfo.setTExpires(Integer.parseInt(((TextInputEditText)mView.findViewById(R.id.etExpires)).getText().toString()));
        connectionInfo.setProxy(((TextInputEditText)mView.findViewById(R.id.etProxy)).getText().toString());
        connectionInfo.setEnabled(((SwitchCompat)mView.findViewById(R.id.switch_enable)).isChecked());
        connectionInfo.setDefault(((SwitchCompat)mView.findViewById(R.id.switch_default)).isChecked());

        return connectionInfo;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
