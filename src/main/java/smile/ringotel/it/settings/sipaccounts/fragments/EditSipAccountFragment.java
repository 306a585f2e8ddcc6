/*
 * Shows a form for one SIP account's name, user, domain, auth and password, filled from a map
 * given through setTrunk, and writes the edited text back into a map when getTrunk is called.
 * setTrunk should come before the view is created, since onCreateView reads the map only once.
 * getTrunk needs onCreateView to have run, because it reads the fields through mView. A tap on the
 * show-password row switches between masked and plain password text and swaps the eye icon to
 * match.
 */
package smile.ringotel.it.settings.sipaccounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EditSipAccountFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditSipAccountFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private View mView;
    /**
     * Raw map keyed by "name", "user", "domain", "auth" and "pass"; getTrunk returns this same
     * instance, so a non-empty map handed to setTrunk is updated in place.
     */
    private Map trunk = new HashMap();
    /**
     * False means the password is masked; the click listener flips this flag only after changing
     * the transformation.
     */
    private boolean isShowPassword = false;

    public EditSipAccountFragment() {
        // Required empty public constructor
    }

    public static EditSipAccountFragment newInstance() {
        return new EditSipAccountFragment();
    }

    /**
     * A null argument is replaced by an empty map, so the reads in onCreateView and the puts in
     * getTrunk never meet null.
     */
    public void setTrunk(Map trunk){
        this.trunk = trunk;
        if (this.trunk == null){
            this.trunk = new HashMap();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_edit_sip_account, container, false);

        // A non-empty map fills every field from its keys, each value cast to String; an empty map
        // means a new account, so all five fields are cleared.
        if (trunk != null && !trunk.isEmpty()) {

            ((AppCompatEditText) mView.findViewById(R.id.etName)).setText((String) trunk.get("name"));
            ((AppCompatEditText) mView.findViewById(R.id.etUser)).setText((String) trunk.get("user"));
            ((AppCompatEditText) mView.findViewById(R.id.etDomain)).setText((String) trunk.get("domain"));
            ((AppCompatEditText) mView.findViewById(R.id.etAuth)).setText((String) trunk.get("auth"));
            ((AppCompatEditText) mView.findViewById(R.id.etPassword)).setText((String) trunk.get("pass"));

        } else {
            // A fresh map replaces the empty one, so getTrunk later returns a different object
            // than the one passed to setTrunk.
            trunk = new HashMap();

            ((AppCompatEditText) mView.findViewById(R.id.etName)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etUser)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etDomain)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etAuth)).setText("");
            ((AppCompatEditText) mView.findViewById(R.id.etPassword)).setText("");

        }

        MyImageView showPasswordIcon = mView.findViewById(R.id.ibShowPassword);

        ((EditText) mView.findViewById(R.id.etPassword)).setTransformationMethod(new PasswordTransformationMethod());
        // The icon follows the flag: a crossed eye while the password is shown, a plain eye while
        // it is masked.
        showPasswordIcon.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap((isShowPassword?R.raw.eye_crossed_dark:R.raw.eye)));
        mView.findViewById(R.id.llShowPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: starting masked with the flag false, the first tap sets a null
                // transformation so the text shows plainly, then the flag becomes true and the
                // crossed-eye icon is drawn; a second tap masks the text again.
                if (isShowPassword){
                    ((EditText) mView.findViewById(R.id.etPassword)).setTransformationMethod(new PasswordTransformationMethod());
                }else{
                    ((EditText) mView.findViewById(R.id.etPassword)).setTransformationMethod(null);
                }
                isShowPassword = !isShowPassword;
                ((MyImageView) mView.findViewById(R.id.ibShowPassword)).setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap((isShowPassword?R.raw.eye_crossed_dark:R.raw.eye)));
            }
        });


        return mView;
    }

    /**
     * Copies the current text of all five fields into trunk under the same keys that onCreateView
     * reads, then returns that map; empty fields are stored as empty strings.
     */
    public Map getTrunk(){
        trunk.put("name", ((AppCompatEditText) mView.findViewById(R.id.etName)).getText().toString());
        trunk.put("user", ((AppCompatEditText) mView.findViewById(R.id.etUser)).getText().toString());
        trunk.put("domain", ((AppCompatEditText) mView.findViewById(R.id.etDomain)).getText().toString());
        trunk.put("auth", ((AppCompatEditText) mView.findViewById(R.id.etAuth)).getText().toString());
        trunk.put("pass", ((AppCompatEditText) mView.findViewById(R.id.etPassword)).getText().toString());
        return trunk;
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
