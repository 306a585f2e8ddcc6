/*
 * Runs a sign-in screen with three panes (server domain entry, login form and QR scanner) inside
 * one inflated view, switching between them by posting messages to a main-looper Handler whose
 * callback shows, hides and relabels the views. The domain pane writes the connection address into
 * ClientSettings. The login pane validates its fields and runs a background sign-in task while a
 * worker thread animates a progress bar. The QR pane waits for its container to be laid out, then
 * builds a barcode detector and camera source and passes each detected barcode to the host, which
 * may call setRegistrationData to fill the fields and sign in automatically. The pane handlers,
 * click handler and sign-in task share currentLayout, buttonPraeesd, running and the camera
 * fields, and the host must be a MainActivity that implements OnFragmentInteractionListener.
 */
package smile.ringotel.it.registration.ringophone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import org.json.smile.JSONException;
import org.json.smile.JSONObject;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeGraphicTracker;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.BarcodeTrackerFactory;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.camera.CameraSource;
import smile.ringotel.it.registration.ringophone.qr_reader.utils.camera.CameraSourcePreview;

/**
 * The fragment is its own click, touch, barcode and global-layout listener; its onGlobalLayout is
 * registered only on the QR container, while keyboard detection uses a separate anonymous listener
 * on the logo layout.
 */
public class LoginFragment extends Fragment
        implements View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, BarcodeGraphicTracker.BarcodeDetectorListener {

    /**
     * The detector and its multiprocessor are rebuilt in createCameraSource each time the QR pane
     * finishes its first layout.
     */
    private MultiProcessor	multiProcessor;
    private BarcodeDetector	barcodeDetector;

    /**
     * mQRPreview is cleared by releaseQR, while mQRCameraSource is cleared only when starting the
     * preview fails; onResume restarts scanning only while both are non-null.
     */
    private CameraSource	mQRCameraSource;
    private CameraSourcePreview	mQRPreview;

    /**
     * Set in onAttach and cleared in onDetach, so requestFocus, initQRReader and
     * createCameraSource work only while the fragment is attached.
     */
    private MainActivity	mActivity;
    /**
     * Reused on every layout pass by the keyboard listener, which fills it with the visible window
     * frame.
     */
    private Rect rect;

    /**
     * Copied from the fields in pressedOK and read later by the sign-in task on its background
     * thread.
     */
    private String userName = "";
    private String password = "";
    private String proxy;

    /**
     * Starts from the connector's savepass property (true when absent), is flipped by the save
     * checkbox and is passed to signIn.
     */
    private boolean isSaveParams = false;
    /**
     * Blocks a second sign-in while one is running; it is set just before the task starts and
     * cleared only when the sign-in result is 0.
     */
    private boolean buttonPraeesd = false;

    public Activity activity;
    public View mView;

    /**
     * Record which input has focus so that the keyboard listener can give focus back to the same
     * field after collapsing the logos.
     */
    private boolean		showKeyBoardLogin;
    private boolean		showKeyBoardDomain;
    private boolean		showKeyBoardPassword;

    private TextView		tvWork;

    private TextInputLayout inputLayoutLogin;
    private TextInputLayout inputLayoutPassword;
    private TextInputLayout inputLayoutDomain;
    private TextInputLayout inputLayoutProxy;

    private EditText	inputLogin;
    private EditText	inputPassword;
    private EditText	inputDomain;
    private EditText	inputProxy;

    public static final String BarcodeObject = "Barcode";
    /**
     * Request code passed to the Google Play services error dialog.
     */
    private static final int RC_HANDLE_GMS = 9001;
    private boolean initiated = false;
    private Handler handler = new Handler();

    private OnFragmentInteractionListener mListener;

    private boolean		isShowPassword = false;

    /**
     * Pane identifiers kept in currentLayout; the two QR values also record whether a cancelled
     * scan returns to the domain pane or the login pane.
     */
    private final int LOGIN_LAYOUT	= 0;
    private final int DOMAIN_LAYOUT	= 1;
    private final int QR_CODE_D_LAYOUT = 2;
    private final int QR_CODE_L_LAYOUT = 3;
    private int currentLayout;

    /**
     * With autoFocus set, the camera asks for continuous-picture focus; with useFlash clear, a
     * null flash mode is passed.
     */
    private boolean autoFocus = true;
    private boolean useFlash = false;
    private boolean autoCapture = true;

    /**
     * Values sent in Message.arg1 to mSwitchTabHandler; they share numbers with the pane
     * identifiers but are read only by the handler callback.
     */
    private final int ACTION_QR_READER = 0;
    private final int ACTION_LOGIN = 1;
    private final int ACTION_DOMAIN = 2;

    /**
     * The progress animation counts myProgress from 1 up to PB and wraps to 0; running is the flag
     * that stops the worker thread.
     */
    private int myProgress = 0;
    private int progressStatus = 0;
    private Handler myHandler = new Handler();
    private final int PB = 25;
    private ProgressBar progressBar;
    private boolean running = true;

    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The inflated root is kept in mView and every later view lookup, including those in
        // handlers and tasks, goes through it.
        mView = inflater.inflate( R.layout.fragment_login_ringo, container, false );
        return mView;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        rect = new Rect();
        // Both top logo views get the same cached bitmap, and the two QR icons open the scanner
        // through onClick.
        final ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView logoImageView = mView.findViewById( R.id.ivLogo );
        Bitmap communiGateLogo = imageCache.getCallLogo( R.raw.ic_logo_a );
        logoImageView.setImageBitmap( communiGateLogo );
        ( ( MyImageView ) mView.findViewById( R.id.ivBLogo ) ).setImageBitmap( communiGateLogo );
        MyImageView bvBottomLogoImageView = mView.findViewById( R.id.ivBottomLogo );
        Bitmap bottomLogo = imageCache.getCallLogo( R.raw.ic_logo_footer );
        bvBottomLogoImageView.setImageBitmap( bottomLogo );
        MyImageView ivDQRReader = ( MyImageView ) mView.findViewById( R.id.ivDQRReader );
        ivDQRReader.setImageBitmap( imageCache.getSvgBitmap( R.raw.qr_code ) );
        ivDQRReader.setOnClickListener( this );
        MyImageView ivQRReader = ( MyImageView ) mView.findViewById( R.id.ivQRReader );
        ivQRReader.setImageBitmap( imageCache.getSvgBitmap( R.raw.qr_code ) );
        ivQRReader.setOnClickListener( this );
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        // The Boolean savepass property is used only when a connector exists and has it; otherwise
        // saving defaults to true. For example, with no connector the value is true, and with
        // savepass stored as false it is false.
        isSaveParams = connector != null && connector.getProperty( "savepass" ) != null ? ( Boolean ) connector.getProperty( "savepass" ) : true;
        MyImageView saveImage = mView.findViewById( R.id.ivSave );
        MobileApplication.setSvgToView( saveImage, isSaveParams ? R.raw.ic_check_on_v2 : R.raw.ic_check_off );
        saveImage.setOnClickListener( this );
        mView.findViewById( R.id.tvSave ).setOnClickListener( this );
        inputLayoutLogin = mView.findViewById( R.id.input_layout_login );
        inputLayoutPassword = mView.findViewById( R.id.input_layout_password );
        inputLogin = mView.findViewById( R.id.etLogin );
        inputPassword = mView.findViewById( R.id.etPassword );
        // Stored credentials are prefilled only when saving is on; the password is held as a char
        // array and turned into a String for the field.
        if( isSaveParams && connector != null ) {

            String savedLogin = connector.getProperty( "login" ) != null ? ( String ) connector
                    .getProperty( "login" ) : null;

            if( savedLogin != null ) {
                inputLogin.setText( savedLogin );
            }
            char[] savedPassword = connector.getProperty( "password" ) != null ? ( char[] ) connector
                    .getProperty( "password" ) : null;
            if( savedPassword != null ) {
                inputPassword.setText( String.valueOf( savedPassword ) );
            }
        }
        inputDomain = mView.findViewById( R.id.etDomain );
        inputProxy = mView.findViewById( R.id.etProxy );
        // The IME Go action validates and submits, returning true even when validation fails so
        // that the action counts as handled; any other action falls through to default handling.
        inputPassword.setOnEditorActionListener( new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {

                if( actionId == EditorInfo.IME_ACTION_GO ) {

                    if( validateForm() ) {
                        pressedOK();
                    }
                    return true;
                }
                return false;
            }
        } );

        // Losing focus also clears that field's error text, so errors shown by validation
        // disappear once the user leaves the field.
        this.inputPassword.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                MobileApplication.toLog( toString(), "onFocusChange hasFocus=" + hasFocus );
                if( hasFocus ) {
                    showKeyBoardPassword = true;
                } else {
                    showKeyBoardPassword = false;
                    inputLayoutPassword.setErrorEnabled( false );
                }
            }
        } );

        this.inputLogin.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                MobileApplication.toLog( toString(), "onFocusChange hasFocus=" + hasFocus );
                if( hasFocus ) {
                    showKeyBoardLogin = true;
                } else {
                    showKeyBoardLogin = false;
                    inputLayoutLogin.setErrorEnabled( false );
                }
            }
        } );
        // The keyboard is detected by comparing the root height with the bottom of the visible
        // window frame on every global layout pass.
        final View activityRootView = mView.findViewById( R.id.logoLayout );
        activityRootView.setOnTouchListener( this );
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                activityRootView.getWindowVisibleDisplayFrame( rect );
                // For example, a root 2000 px high with the visible frame ending at 1200 gives a
                // difference of 800, which is above the 300 px threshold (15 percent), so the
                // keyboard counts as shown.
                int heightDiff = activityRootView.getRootView().getHeight() - ( rect.bottom );
                double keyboardThreshold = activityRootView.getRootView().getHeight() * 0.15;
                try {

                    if( heightDiff > keyboardThreshold ) {

                        // If the height of the keyboard is larger than 15% the total screen height
                        if( mView.findViewById( R.id.ivLogo ).getLayoutParams().height != 0 ) {
                            mView.findViewById( R.id.ivLogo ).getLayoutParams().height = 0;
                            mView.findViewById( R.id.logoLayout ).getLayoutParams().height = 0;
                            mView.findViewById( R.id.lPreferences ).getLayoutParams().height = 0;
                            mView.findViewById( R.id.logoBottomLayout ).getLayoutParams().height = 0;
                            // On screens shorter than 800 the spacer margin is collapsed as well,
                            // and it is restored from a dimension resource when the keyboard
                            // hides.
                            if( ClientApplication.SCREEN_HEIGHT < 800 ) {
                                mView.findViewById( R.id.margin ).getLayoutParams().height = 0;
                            }

                            // After the collapse, focus is handed back to the login or password
                            // layout according to the flags set by the focus listeners; without
                            // the login layout, the domain layout takes focus.
                            if( inputLayoutLogin != null ) {
                                inputLayoutLogin.setErrorEnabled( false );
                                inputLayoutPassword.setErrorEnabled( false );
                                if( showKeyBoardLogin ) {
                                    inputLayoutLogin.requestFocus();
                                } else if( showKeyBoardPassword ) {
                                    inputLayoutPassword.requestFocus();
                                }
                            } else {
                                inputLayoutDomain.requestFocus();
                            }
                            activityRootView.requestLayout();
                        }
                    } else {
                        // The mirror case: when the keyboard is gone, the heights go back to
                        // WRAP_CONTENT, again only when they differ, to avoid a layout loop.
                        if( mView.findViewById( R.id.ivLogo ).getLayoutParams().height != LinearLayout.LayoutParams.WRAP_CONTENT ) {
                            mView.findViewById( R.id.ivLogo ).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            mView.findViewById( R.id.logoLayout ).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            mView.findViewById( R.id.lPreferences ).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            mView.findViewById( R.id.logoBottomLayout ).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            if( ClientApplication.SCREEN_HEIGHT < 800 ) {
                                mView.findViewById( R.id.margin ).getLayoutParams().height = MobileApplication.getApplicationResources().getDimensionPixelSize( R.dimen.logo_ver_margin );
                            }
                            activityRootView.requestLayout();
                        }
                    }
                } catch( Exception e ) {
                    // Any failure during the resize is logged and ignored, so one bad layout pass
                    // does not stop later ones.
                    MobileApplication.errorToLog( e );
                }
            }
        } );
        // The focus goes to the form container rather than a text field, so the keyboard does not
        // open on start.
        mView.findViewById( R.id.lLogin ).requestFocus();
        mView.findViewById( R.id.bButton ).setOnClickListener( this );
        if( MobileApplication.isHidePane() ) {
            mView.findViewById( R.id.logoBottomLayout ).setVisibility( View.INVISIBLE );
        }
        // newInstall defaults to true, so a fresh install opens on the domain pane; saveDomain
        // sets it to false, after which the login pane opens first.
        if( ClientSettings.getBoolean( "newInstall", true ) ) {
            initDomainLayout();
        } else {
            initLoginLayout();
        }
    }

    /**
     * The switch is posted rather than run directly, so the pane change happens on the main looper
     * after the current callback returns.
     */
    private void initLoginLayout() {
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = ACTION_LOGIN;
        mSwitchTabHandler.sendMessage( message );
    }

    /**
     * Hides the keyboard, then does nothing while a sign-in is already running or when the login
     * field is empty. Otherwise it copies the credentials, sets the busy flag, makes sure the
     * login pane is showing and starts the sign-in task.
     */
    private void pressedOK() {
        softKeyDown();
        if( buttonPraeesd ) {
            return;
        }
        userName = ( ( EditText ) mView.findViewById( R.id.etLogin ) ).getText().toString();
        password = inputPassword.getText().toString();
        if( userName != null && userName.length() == 0 ) {
            return;
        }
        buttonPraeesd = true;
        initLoginLayout();
        MobileApplication.toLog( toString(), "LoginDialogActivity pressedOK" );
        new AsyckTaskClass().execute();
    }

    /**
     * Runs on every switch to the login pane, reloading the settings and eye icons and attaching
     * the click listeners again.
     */
    private void initLoginSvnImages() {
        MobileApplication.toLog( "LoginDialogActivity", "initLoginSvnImages" );
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView imageView = mView.findViewById( R.id.ibPreferences );
        imageView.setImageBitmap( imageCache.getSvgBitmap( R.raw.ic_menu_setting ) );
        imageView.setOnClickListener( this );

        MyImageView ivShowPassword = mView.findViewById( R.id.ivShowPassword );
        ivShowPassword.setImageBitmap( imageCache.getSvgBitmap( R.raw.eye ) );
        ivShowPassword.setOnClickListener( this );

        mView.findViewById( R.id.llShowPassword ).setOnClickListener( this );

        MobileApplication.toLog( "LoginDialogActivity", "initSvnImages done" );
    }

    /**
     * Only a touch whose view is lLogin hides the keyboard; returning false lets the touch
     * continue to normal handling.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        if( v.getId() == R.id.lLogin ) {
            MobileApplication.toLog( toString(), "onTouch lLoading" );
            softKeyDown();
        }
        return false;
    }

    /**
     * Login is checked before password and the check stops at the first failure, so at most one
     * field shows an error and takes focus.
     */
    private boolean validateForm() {

        if( !validateLogin() ) {
            return false;
        }

        if( !validatePassword() ) {
            return false;
        }

        return true;
    }

    /**
     * The value is trimmed, so a login of only spaces counts as empty; on failure the error is
     * shown and focus plus keyboard move to the field.
     */
    private boolean validateLogin() {
        if( inputLogin.getText().toString().trim().isEmpty() ) {
            inputLayoutLogin.setError( getString( R.string.regLoginWarning ) );
            requestFocus( inputLogin );
            return false;
        } else {
            inputLayoutLogin.setErrorEnabled( false );
        }
        return true;
    }

    private boolean validatePassword() {
        if( inputPassword.getText().toString().trim().isEmpty() ) {
            inputLayoutPassword.setError( getString( R.string.regPasswordWarning ) );
            requestFocus( inputPassword );
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled( false );
        }
        return true;
    }

    private void initDomainLayout() {
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = ACTION_DOMAIN;
        mSwitchTabHandler.sendMessage( message );
    }

    /**
     * Trims the domain and rejects an empty one. An address with no dot gets a fixed domain
     * suffix, so "office" is stored with the suffix while "office.local" is stored as typed. The
     * method then clears newInstall and stores the address and proxy, with an empty third value.
     */
    private boolean saveDomain() {

        String address = inputDomain.getText().toString().trim();
        if( address.isEmpty() ) {
            // inputLayoutDomain stays null until the domain pane has been shown once, which can be
            // the case when setRegistrationData calls this method; the error is then skipped but
            // false is still returned.
            if( inputLayoutDomain != null ) {
                inputLayoutDomain.setError( getString( R.string.regDomainWarning ) );
                requestFocus( inputDomain );
            }
            return false;
        } else {
            if( inputLayoutDomain != null ) {
                inputLayoutDomain.setErrorEnabled( false );
            }
        }
        if( !address.contains( "." ) ) {
            address += ".ringotel.co";
        }
        Log.e( toString(), "address address=" + address );
        String proxy = inputProxy.getText().toString().trim();
        ClientSettings.setParameter( "newInstall", false );
        ClientSettings.setConnectionParameters( address, proxy, "" );
        return true;
    }

    /**
     * A worker thread sleeps 80 ms per step and posts each value to the bar, so a full sweep of 25
     * steps takes about 2 seconds. Because performTask wraps to 0 on reaching PB, progressStatus
     * never reaches PB and the loop ends only when running is cleared.
     */
    private void startProgressBar() {
        myProgress = 0;
        progressBar = ( ProgressBar ) mView.findViewById( R.id.progressBar1 );
        progressBar.setMax( PB );
        running = true;
        new Thread( new Runnable() {
            @Override
            public void run() {
                while( progressStatus < PB && running ) {
                    progressStatus = performTask();
                    myHandler.post( new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress( progressStatus );
                        }
                    } );
                }
            }

            private int performTask() {
                try {
                    Thread.sleep( 80 );
                } catch( InterruptedException e ) {
                    e.printStackTrace();
                }
                myProgress++;
                if( myProgress == PB ) {
                    progressStatus = 0;
                    myProgress = 0;
                }
                return myProgress;
            }
        } ).start();
    }

    /**
     * Forces the soft input to be always visible when the view accepts focus, and then asks the
     * input method manager to show the keyboard for it.
     */
    private void requestFocus( View view ) {
        if( view.requestFocus() ) {
            mActivity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
        }
        InputMethodManager imm = ( InputMethodManager ) mActivity.getSystemService(
                Activity.INPUT_METHOD_SERVICE );
        imm.showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
    }

    private void softKeyDown() {
        ClientSingleton.getClassSingleton().moveKeyPadDown( mView );
    }

    /**
     * Clearing running ends the progress worker loop after its current sleep.
     */
    @Override
    public void onStop() {
        super.onStop();
        running = false;
    }

    @Override
    public void onClick( View v ) {

        MobileApplication.toLog( "LoginDialogActivity", "onClick v=" + v.getId() );

        switch ( v.getId() ) {
            // The settings icon hides itself and opens the domain pane; the login pane handler
            // makes it visible again.
            case R.id.ibPreferences:
                mView.findViewById( R.id.ibPreferences ).setVisibility( View.INVISIBLE );
                initDomainLayout();
                break;
            // The main button's action depends on currentLayout. On the domain pane it saves and
            // moves to login, on a QR pane it cancels the scan, returns to the pane it came from
            // and releases the preview, and on the login pane it validates and signs in.
            case R.id.bButton:
                if( currentLayout == DOMAIN_LAYOUT ) {
                    if( saveDomain() ) {
                        softKeyDown();
                        initLoginLayout();
                    }
                } else if( currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT ) {
                    mView.findViewById( R.id.llQRReader ).setVisibility( View.GONE );
                    if( currentLayout == QR_CODE_D_LAYOUT ) {
                        initDomainLayout();
                    } else {
                        initLoginLayout();
                    }
                    releaseQR();
                } else {
                    if( validateForm() ) {
                        pressedOK();
                    }
                }
                break;
            // currentLayout is set before initQRReader so that a later cancel knows which pane to
            // return to.
            case R.id.ivDQRReader:
                currentLayout = QR_CODE_D_LAYOUT;
                initQRReader();
                mView.findViewById( R.id.llDomainContent ).setVisibility( View.GONE );
                break;
            case R.id.ivQRReader:
                currentLayout = QR_CODE_L_LAYOUT;
                initQRReader();
                mView.findViewById( R.id.llLoginContent ).setVisibility( View.GONE );
                break;
            // Only the local flag and its icon change here; the value takes effect when it is
            // passed to signIn.
            case R.id.ivSave:
            case R.id.tvSave:
                isSaveParams = !isSaveParams;
                MyImageView ivSave = mView.findViewById( R.id.ivSave );
                MobileApplication.setSvgToView( ivSave, isSaveParams ? R.raw.ic_check_on_v2 : R.raw.ic_check_off );
                ivSave.setOnClickListener( this );
                break;
            case R.id.ivShowPassword:
            case R.id.llShowPassword:
                // When the password is currently shown, masking is restored; otherwise a null
                // transformation shows plain text. The icon is then chosen from the new state.
                if( isShowPassword ) {
                    inputPassword.setTransformationMethod( new PasswordTransformationMethod() );
                } else {
                    inputPassword.setTransformationMethod( null );
                }
                isShowPassword = !isShowPassword;

                ( ( MyImageView ) mView.findViewById( R.id.ivShowPassword ) ).setImageBitmap( MobileApplication.getInstance().getImageCache()
                        .getSvgBitmap( isShowPassword ? R.raw.eye_closed : R.raw.eye ) );
                break;
        }
    }

    /**
     * True while either QR pane is the current one.
     */
    public boolean isQRLayout() {
        return currentLayout == QR_CODE_D_LAYOUT || currentLayout == QR_CODE_L_LAYOUT;
    }

    class SwitchTabHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage( Message message ) {
            switch ( message.arg1 ) {
                // The fragment is registered as a layout listener on the QR container, so the
                // camera source is built in onGlobalLayout only after the container has real
                // dimensions.
                case ACTION_QR_READER:
                    mQRPreview = ( CameraSourcePreview ) mView.findViewById( R.id.rtCameraView );
                    mView.findViewById( R.id.llQRReader ).getViewTreeObserver().addOnGlobalLayoutListener( LoginFragment.this );
                    mView.findViewById( R.id.llQRReader ).setVisibility( View.VISIBLE );
                    ( ( ( Button ) mView.findViewById( R.id.bButton ) ) ).setText( R.string.chat_change_name_no );
                    break;
                // Shows only the login content, hides the QR and domain panes if needed, restores
                // the settings icon and looks up the login views again; icon setup errors are
                // printed and do not stop the switch.
                case ACTION_LOGIN:
                    mView.findViewById( R.id.llLoginContent ).setVisibility( View.VISIBLE );
                    if( mView.findViewById( R.id.llQRReader ).getVisibility() != View.GONE ) {
                        mView.findViewById( R.id.llQRReader ).setVisibility( View.GONE );
                    }
                    if( mView.findViewById( R.id.llDomainContent ).getVisibility() != View.GONE ) {
                        mView.findViewById( R.id.llDomainContent ).setVisibility( View.GONE );
                    }
                    ( ( ( Button ) mView.findViewById( R.id.bButton ) ) ).setText( R.string.start_button_labe12 );
                    currentLayout = LOGIN_LAYOUT;
                    if( mView.findViewById( R.id.ibPreferences ).getVisibility() != View.VISIBLE ) {
                        mView.findViewById( R.id.ibPreferences ).setVisibility( View.VISIBLE );
                    }
                    try {
                        initLoginSvnImages();
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                    ( ( MyImageView ) mView.findViewById( R.id.ibPreferences ) ).setOnClickListener( LoginFragment.this );
                    inputLayoutLogin = mView.findViewById( R.id.input_layout_login );
                    inputLayoutPassword = mView.findViewById( R.id.input_layout_password );
                    inputLogin = mView.findViewById( R.id.etLogin );
                    Log.v( "LoginDialogActivity", "created" );
                    break;
                case ACTION_DOMAIN:
                    mView.findViewById( R.id.llLoginContent ).setVisibility( View.GONE );
                    mView.findViewById( R.id.llDomainContent ).setVisibility( View.VISIBLE );
                    currentLayout = DOMAIN_LAYOUT;
                    // After the first setup, the stored (decrypted) address is shown without the
                    // fixed suffix, so the user sees what they typed; the button label differs
                    // between first setup and reconfiguration.
                    if( !ClientSettings.getBoolean( "newInstall", true ) ) {
                        String configAddress = ClientSettings.getDecryptParameter( "keyAddress", "" );
                        if( !configAddress.isEmpty() ) {

                            configAddress = configAddress.replace( ".ringotel.co", "" );
                            inputDomain.setText( configAddress );
                            ( ( Button ) mView.findViewById( R.id.bButton ) ).setText( R.string.chat_change_name_yes );
                        }
                    } else {
                        ( ( Button ) mView.findViewById( R.id.bButton ) ).setText( R.string.siptvnext );

                    }
                    // The domain and proxy layouts and the domain focus listener are looked up
                    // once, the first time this pane is shown.
                    if( inputLayoutDomain == null ) {
                        inputLayoutProxy = mView.findViewById( R.id.llProxy );
                        inputLayoutDomain = mView.findViewById( R.id.llDomain );
                        if( !ClientSettings.getBoolean( "newInstall", true ) ) {
                            String configAddress = ClientSettings.getDecryptParameter( "keyAddress", "" );
                            if( !configAddress.isEmpty() ) {
                                configAddress = configAddress.replace( ".ringotel.co", "" );
                                inputDomain.setText( configAddress );
                                ( ( Button ) mView.findViewById( R.id.bButton ) ).setText( R.string.chat_change_name_yes );
                            }
                        }
                        inputLayoutDomain.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange( View v, boolean hasFocus ) {
                                MobileApplication.toLog( toString(), "onFocusChange hasFocus=" + hasFocus );
                                showKeyBoardDomain = hasFocus;
                            }

                        } );
                    }
                    break;
            }
            // Returning true marks every message as handled, including ones whose arg1 matches no
            // case.
            return true;
        }

    }

    /**
     * Created by an instance initializer bound to the main looper, so pane switches run on the UI
     * thread no matter which thread sends the message.
     */
    private Handler mSwitchTabHandler;

    {
        mSwitchTabHandler = new Handler( Looper.getMainLooper(), new SwitchTabHandlerCallback() );
    }

    /**
     * Hides the keyboard and opens the QR pane only when the host reports camera permission;
     * without it nothing else happens here.
     */
    public void initQRReader() {
        Log.e( getClass().getSimpleName(), mActivity.hashCode() + " : initQRReader currentLayout=" + currentLayout );
        if( mActivity.checkCameraPermission() ) {
            softKeyDown();
            Message message = mSwitchTabHandler.obtainMessage();
            message.arg1 = ACTION_QR_READER;
            mSwitchTabHandler.sendMessage( message );
        }
    }

    /**
     * Removes itself first so that the camera source is built once per opening of the QR pane; the
     * next ACTION_QR_READER registers it again.
     */
    @Override
    public void onGlobalLayout() {
        mView.findViewById( R.id.llQRReader ).getViewTreeObserver().removeOnGlobalLayoutListener( this );
        createCameraSource();
    }

    /**
     * Builds a detector whose multiprocessor gets a tracker from BarcodeTrackerFactory for each
     * barcode, and the trackers report to onObjectDetected. If the detector is not yet operational
     * and storage is low, the scan is abandoned after 2 seconds; the camera source is still built
     * and started either way.
     */
    private void createCameraSource() {
        barcodeDetector = new BarcodeDetector.Builder( mActivity ).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory( this );

        multiProcessor = new MultiProcessor.Builder<>( barcodeFactory ).build();

        barcodeDetector.setProcessor( multiProcessor );

        if( !barcodeDetector.isOperational() ) {
            Log.w( getClass().getSimpleName(), "Detector dependencies are not yet available." );

            // Check for low storage.
            IntentFilter lowStorageFilter = new IntentFilter( Intent.ACTION_DEVICE_STORAGE_LOW );
            // Registering a null receiver returns the current sticky broadcast, so a non-null
            // result means the low-storage broadcast is active.
            boolean hasLowStorage = mActivity.registerReceiver( null, lowStorageFilter ) != null;

            if( hasLowStorage ) {
                Toast.makeText( mActivity, R.string.low_storage_error, Toast.LENGTH_LONG ).show();
                Log.w( getClass().getSimpleName(), getString( R.string.low_storage_error ) );
                mView.postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        initLoginLayout();
                        releaseQR();
                    }
                }, 2000 );
            }
        }

        // The requested preview size takes the root view's height first and its width second, with
        // the back camera at 30 fps.
        CameraSource.Builder builder = new CameraSource.Builder( mActivity, barcodeDetector )
                .setFacing( Camera.CameraInfo.CAMERA_FACING_BACK )
                .setRequestedPreviewSize( mView.findViewById( R.id.llQRReader ).getRootView().getHeight(), mView.findViewById( R.id.llQRReader ).getRootView().getWidth() )
                .setRequestedFps( 30.0f );

        // The focus mode is set only on API level 14 and above, and it is null when autoFocus is
        // off.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null );
        }

        mQRCameraSource = builder
                .setFlashMode( useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null )
                .build();
        startCameraSource();
    }

    /**
     * When Play services is unavailable, its error dialog is shown but starting the preview is
     * still attempted. If the preview fails to start, the source is released and cleared so that
     * onResume will not try to restart it.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                mActivity );
        if( code != ConnectionResult.SUCCESS ) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog( mActivity, code, RC_HANDLE_GMS );
            dlg.show();
        }
        if( mQRCameraSource != null ) {
            try {
                if( mQRPreview == null ) {
                    mQRPreview = ( CameraSourcePreview ) mView.findViewById( R.id.rtCameraView );
                }
                mQRPreview.start( mQRCameraSource );
            } catch( IOException e ) {
                ClientSingleton.toLog( getClass().getSimpleName(), "Unable to start camera source." + e );
                mQRCameraSource.release();
                mQRCameraSource = null;
            }
        }
    }

    /**
     * Detections are passed on only while a host listener is attached; the singleton's singleTone
     * is called before the barcode is handed over.
     */
    @Override
    public void onObjectDetected( Barcode barcode ) {
        if( mListener != null ) {
            ClientSingleton.getClassSingleton().singleTone();
            mListener.onQRCodeObject( barcode );
        }
    }

    /**
     * Stops the camera preview.
     */
    @Override
    public void onPause() {
        super.onPause();
        if( mQRPreview != null ) {
            mQRPreview.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if( mQRPreview != null && mQRCameraSource != null ) {
            startCameraSource();
        }
    }

    /**
     * Each of the three required keys is first checked by substring, and any missing key returns
     * silently. Text that fails to parse shows an error alert. The fields are filled on the UI
     * thread, the proxy only when present, and the domain is saved before the form is validated
     * and submitted.
     */
    public void setRegistrationData( String jsonString ) {
        try {
            if( !jsonString.contains( "domain" ) || !jsonString.contains( "username" ) || !jsonString.contains( "password" ) ) {
                return;
            }
            final JSONObject jsonObject = new JSONObject( jsonString );

            mView.post( new Runnable() {
                @Override
                public void run() {
                    try {
                        String domain = jsonObject.getString( "domain" );
                        String username = jsonObject.getString( "username" );
                        String password = jsonObject.getString( "password" );
                        String proxy = null;
                        if( jsonObject.has( "proxy" ) ) {
                            proxy = jsonObject.getString( "proxy" );
                        }
                        inputDomain.setText( domain );
                        inputLogin.setText( username );
                        inputPassword.setText( password );
                        if( proxy != null ) {
                            inputProxy.setText( proxy );
                        }
                        // The && short-circuits, so an empty domain stops the sign-in before the
                        // login fields are even validated.
                        if( saveDomain() && validateForm() ) {
                            pressedOK();
                        }
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
            } );
        } catch( JSONException e ) {
            ClientSingleton.toLog( getClass().getSimpleName(), "Error json" );
            ClientSingleton.errorToLog( e );
            ClientSingleton.showAlert( mActivity, getString( R.string.qr_code_error ), "Error", false, true );
        }
    }

    /**
     * The context is cast to MainActivity before the listener check, so the host must be a
     * MainActivity and must also implement OnFragmentInteractionListener.
     */
    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        this.mActivity = ( MainActivity ) context;
        if( context instanceof OnFragmentInteractionListener ) {
            mListener = ( OnFragmentInteractionListener ) context;
        } else {
            throw new RuntimeException( context.toString()
                    + " must implement OnFragmentInteractionListener" );
        }
    }

    /**
     * Only the preview is released and cleared; mQRCameraSource keeps its reference until
     * createCameraSource runs again.
     */
    public void releaseQR() {
        if( mQRPreview != null ) {
            mQRPreview.release();
            mQRPreview = null;
        }
    }

    /**
     * Clearing the activity and listener means late callbacks such as onObjectDetected do nothing
     * after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mListener = null;
        releaseQR();
    }

    /**
     * Callbacks the host receives for a finished sign-in, a scanned barcode and exit.
     */
    public interface OnFragmentInteractionListener {

        void onLoginOk( boolean isSaveAddres );

        void onQRCodeObject( Barcode barcode );

        void onExit();
    }

    /**
     * Sign-in task for registration
     */
    private class AsyckTaskClass extends AsyncTask<Void, Void, Integer> {

        /**
         * signIn's boolean is mapped to 1 or 0. When it throws, an alert is shown whose text
         * depends on whether the exception message contains "Forbidden"; otherwise the alert adds
         * the stored address without its suffix, and 0 is returned.
         */
        @Override
        protected Integer doInBackground( Void... params ) {
            int response = 0;
            try {
                response = MobileApplication.getInstance().signIn( userName, password, isSaveParams ) ? 1 : 0;
            } catch( Exception e ) {
                if( e.getMessage() != null && e.getMessage().contains( "Forbidden" ) ) {
                    ClientSingleton.showAlert( mActivity, getString( R.string.connect_forbidden_warning ), "Error", false, true );
                } else {
                    String configAddress = ClientSettings.getDecryptParameter( "keyAddress", "" );

                    configAddress = configAddress.replace( ".ringotel.co", "" );
                    ClientSingleton.showAlert( mActivity, getString( R.string.connect_error_warning ) + " " + configAddress, "Error", false, true );
                }
            }
            return response;
        }

        /**
         * Starts the progress animation and swaps the form for the loading view before the
         * background work begins.
         */
        @Override
        protected void onPreExecute() {
            startProgressBar();
            mView.findViewById( R.id.lLoading ).setVisibility( View.VISIBLE );
            mView.findViewById( R.id.lLogin ).setVisibility( View.GONE );
        }

        @Override
        protected void onPostExecute( Integer response ) {
            MobileApplication.toLog( "LoginFragment", "registartion " + response );
            softKeyDown();
            // On 0 the form comes back, the progress thread is stopped and buttonPraeesd is
            // cleared so the user can try again; any other result goes to the host listener.
            if( response == 0 ) {
                mView.findViewById( R.id.lLoading ).setVisibility( View.GONE );
                running = false;
                mView.findViewById( R.id.lLogin ).setVisibility( View.VISIBLE );
                buttonPraeesd = false;
            } else {
                if( mListener != null ) {
                    if( response == 1 ) {
                        mListener.onLoginOk( false );
                    } else {
                        mListener.onExit();
                    }
                }
            }
        }

    }

}
