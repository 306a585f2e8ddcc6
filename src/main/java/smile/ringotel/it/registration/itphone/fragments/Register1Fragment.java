/*
 * Shows a four-box verification-code screen for a number or email address and hands the entered
 * code to the host activity. newInstance stores the mode, number and optional code in the
 * arguments, onCreate reads them back, and onCreateView inflates the layout, sets labels for the
 * mode and fills in the boxes when a code was supplied. Typing a character in one box moves focus
 * to the next. The Next control, or the keyboard Done action on the last box, runs checkCode,
 * which warns on any empty box and otherwise passes the four joined characters to
 * onReg1NextPressed.
 */
package smile.ringotel.it.registration.itphone.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class Register1Fragment extends Fragment {

    /**
     * Mode values that select the label pair in initLabels; logImageVisibility acts only in
     * EMAIL_MODE.
     */
    public static final int AUTO_PHONE_MODE = 0;
    public static final int HANDLE_PHONE_MODE = 1;
    public static final int EMAIL_MODE = 2;

    private EditText et1, et2, et3, et4;

    private MyImageView ivLogo;

    private int mode;
    private String number;
    /**
     * Code passed in through newInstance; when it is set, onCreateView fills the four boxes from
     * it.
     */
    private String code;

    public Register1Fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment Register1Fragment.
     */
    public static Register1Fragment newInstance(int mode, String number, String code) {
        Register1Fragment fragment = new Register1Fragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("number", number);
        // A null code is left out of the arguments, so onCreate leaves the code field null and no
        // prefill happens.
        if (code != null) {
            args.putString("code", code);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. Without arguments, mode stays 0
        // (AUTO_PHONE_MODE) and number stays null.
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            number = getArguments().getString("number");
            if (getArguments().getString("code") != null) {
                code = getArguments().getString("code");
            }
        }
        super.onCreate(savedInstanceState);
    }

    public String getNumber() {
        return number;
    }

    public int getMode() {
        return mode;
    }

    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.start_activity_reg1, container, false);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        ivLogo = mView.findViewById(R.id.ivLogo);
        Bitmap bitmap = imageCache.getSvgBitmap(R.raw.it_phone_logo);
        ivLogo.setImageBitmap(bitmap);

        ((MyImageView)mView.findViewById(R.id.ivNext)).setImageBitmap(imageCache.getSvgBitmap(R.raw.reg_next));

        mView.findViewById(R.id.llNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Next control only reacts when the last box is filled; checkCode still checks
                // the other three boxes and shows a warning if any of them is empty.
                if (!et4.getText().toString().isEmpty()) {
                    checkCode();
                }

            }
        });

        et1 = ((EditText) mView.findViewById(R.id.et1));
        et2 = ((EditText) mView.findViewById(R.id.et2));
        et3 = ((EditText) mView.findViewById(R.id.et3));
        et4 = ((EditText) mView.findViewById(R.id.et4));

        // Each box holds at most one character, so a length of 1 in the watchers below means the
        // box is full.
        et1.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1)});
        et2.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1)});
        et3.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1)});
        et4.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1)});

        // Move focus to the next digit field once a digit is entered
        et1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // After any change that leaves one character in et1, focus jumps to et2. Deleting
                // a character does not move focus back.
                if (((EditText) mView.findViewById(R.id.et1)).getText().toString().length() == 1)
                {
                    mView.findViewById(R.id.et2).requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (((EditText) mView.findViewById(R.id.et2)).getText().toString().length() == 1)
                {
                    mView.findViewById(R.id.et3).requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        et3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (((EditText) mView.findViewById(R.id.et3)).getText().toString().length() == 1)
                {
                    mView.findViewById(R.id.et4).requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The last box has no focus watcher; instead the keyboard Done action submits and returns
        // true to consume the event. Other actions return false and get default handling.
        et4.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkCode();
                return true;
            }
            return false;
        });

        // Called after the fields are set up, because setCode below writes into et1 to et4 and
        // initLabels needs mView.
        initLabels(number, mode);

        if (code != null) {
            setCode(code);
        }

        return mView;
    }

    /**
     * Public so the host can switch number and mode on an existing view; it needs onCreateView to
     * have run because it reads mView. An unknown mode updates the number text but leaves both
     * labels as the layout defines them.
     */
    public void initLabels(String number, int mode) {
        this.mode = mode;
        this.number = number;
        ((TextView) mView.findViewById(R.id.tvNumber)).setText(this.number);
        switch (this.mode) {
            case AUTO_PHONE_MODE:
                ((TextView) mView.findViewById(R.id.tvLabel1)).setText(getString(R.string.registration_label_1));
                ((TextView) mView.findViewById(R.id.tvLabel11)).setText(getString(R.string.registration_label_11));
                break;
            case HANDLE_PHONE_MODE:
                ((TextView) mView.findViewById(R.id.tvLabel1)).setText(getString(R.string.registration_label_2));
                ((TextView) mView.findViewById(R.id.tvLabel11)).setText(getString(R.string.registration_label_22));
                break;
            case EMAIL_MODE:
                ((TextView) mView.findViewById(R.id.tvLabel1)).setText(getString(R.string.registration_label_3));
                ((TextView) mView.findViewById(R.id.tvLabel11)).setText(getString(R.string.registration_label_33));
                break;
        }
    }

    public void logImageVisibility(int visibility) {
        if (mode == EMAIL_MODE)
            ivLogo.setVisibility(visibility);
    }

    /**
     * The update is posted to the view's message queue, so it can be called from any thread.
     * Before onCreateView, mView is null and the call does nothing.
     */
    public void progressBarVisibility(final int visibility) {
        if (mView != null) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    mView.findViewById(R.id.progressBarReg).setVisibility(visibility);
                }
            });
        }
    }

    public void clearCode() {
        et1.setText("");
        et2.setText("");
        et3.setText("");
        et4.setText("");
    }

    /**
     * Takes the last four characters of s, one per box, so a longer string also works: for
     * "123456" the boxes get 3, 4, 5 and 6. s must have at least four characters, otherwise the
     * negative index throws ArrayIndexOutOfBoundsException. Setting et1 to et3 also fires their
     * watchers, which moves focus toward et4.
     */
    public void setCode(String s) {
        MobileApplication.toLog("CODE", "code=" + s);
        et1.setText(String.valueOf(s.toCharArray()[s.length() - 4]));
        et2.setText(String.valueOf(s.toCharArray()[s.length() - 3]));
        et3.setText(String.valueOf(s.toCharArray()[s.length() - 2]));
        et4.setText(String.valueOf(s.toCharArray()[s.length() - 1]));
    }

    public String getCode() {
        return et1.getText().toString() + et2.getText().toString() + et3.getText().toString() + et4.getText().toString();
    }

    private void checkCode() {
        String code;
        // The code is joined before the empty check but is only used once all four boxes hold a
        // character; an empty box shows an alert and nothing is sent to the listener.
        code = et1.getText().toString() + et2.getText().toString() + et3.getText().toString() + et4.getText().toString();
        if (et1.getText().toString().isEmpty() || et2.getText().toString().isEmpty() || et3.getText().toString().isEmpty() || et4.getText().toString().isEmpty()) {
            ClientSingleton.showAlert(getContext(), getString(R.string.reg5_warning2), getString(R.string.error_warning));
            return;
        }
        // mListener is set in onAttach and cleared in onDetach, so this needs the fragment to be
        // attached.
        mListener.onReg1NextPressed(code);
    }

    private OnRegistration1Listener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.e(getClass().getSimpleName(), "Registration onAttach");
        // Throws at attach time if the host does not implement OnRegistration1Listener.
        if (context instanceof OnRegistration1Listener) {
            mListener = (OnRegistration1Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e(getClass().getSimpleName(), "Registration onDetach");
        mListener = null;
    }

    public interface OnRegistration1Listener {
        void onReg1NextPressed(String code);
    }
}
