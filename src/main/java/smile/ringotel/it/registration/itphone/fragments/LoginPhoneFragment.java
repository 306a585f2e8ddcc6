/*
 * Shows the login screen for entering a number, draws three logos from SVG resources through the
 * application's image cache, and forwards button presses to the host activity. onAttach captures
 * the host as the listener, onCreateView builds the views and wires up the number field and two
 * buttons, and onClick reports the typed number with a flag saying whether a new account is
 * wanted. The public helpers work on views held in fields, so they only work after onCreateView
 * has run.
 */
package smile.ringotel.it.registration.itphone.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class LoginPhoneFragment extends Fragment  implements View.OnClickListener{

    public LoginPhoneFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment LoginPhoneFragment.
     */
    public static LoginPhoneFragment newInstance() {
        return new LoginPhoneFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    private View mView;
    private boolean showKeyBoardLogin;

    private EditText inputNumber;

    private MyImageView ivLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment manager adds the view to the container
        // itself; the root is kept in mView for the later visibility helpers.
        mView = inflater.inflate(R.layout.start_activity, container, false);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        ivLogo = mView.findViewById(R.id.ivLogo);
        Bitmap bitmap = imageCache.getSvgBitmap(R.raw.it_phone_logo);
        ivLogo.setImageBitmap(bitmap);

        ((MyImageView) mView.findViewById(R.id.ivTopLogo)).setImageBitmap(imageCache.getSvgBitmap(R.raw.it_logo_ua));
        ((MyImageView) mView.findViewById(R.id.ivBottomLogo)).setImageBitmap(imageCache.getSvgBitmap(R.raw.ringotel_logo));

        inputNumber = mView.findViewById(R.id.etDAta);
        inputNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                showKeyBoardLogin = hasFocus;
            }
        });

        ((TextView) mView.findViewById(R.id.bCreateAccount)).setText(getString(R.string.registration_create_account).toUpperCase());
        ((TextView) mView.findViewById(R.id.bEnter)).setText(getString(R.string.start_button_labe12).toUpperCase());

        mView.findViewById(R.id.bCreateAccount).setOnClickListener(this);
        mView.findViewById(R.id.bEnter).setOnClickListener(this);

        return mView;
    }

    public void clearInput() {
        inputNumber.setText("");
    }

    /**
     * Hides or shows the main logo and the bottom icon row together; visibility takes the View
     * constants such as View.VISIBLE or View.GONE.
     */
    public void logImageVisibility(int visibility) {
        ivLogo.setVisibility(visibility);
        mView.findViewById(R.id.llBottomIcon).setVisibility(visibility);
    }

    @Override
    public void onClick(View v) {
        // Both buttons send the current text of the number field as it stands, even when empty.
        // The boolean is true for Create account and false for Enter, so the host chooses between
        // registration and login. mListener is null after onDetach, so a click must arrive while
        // the fragment is attached.
        switch (v.getId()) {
            case R.id.bCreateAccount:
                mListener.onRegistrationPressed(inputNumber.getText().toString(),true);
                break;
            case R.id.bEnter:
                mListener.onRegistrationPressed(inputNumber.getText().toString(),false);
                break;
        }
    }

    public void progressBarVisibility(int visibility) {
        mView.findViewById(R.id.progressBar).setVisibility(visibility);
    }

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the hosting activity does not implement the callback, instead
        // of failing later on the first click.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onRegistrationPressed(String number, boolean isNew);
    }
}
