/*
 * Adds an app-lock authentication step on top of the permission-handling activity.
 * checkBionicPermission picks a path by platform level: the BiometricPrompt dialog from Android 9,
 * launching FingerprintActivity for a result on Android 6 to 8, and nothing below that. When the
 * needed permission is missing it is requested first, and onRequestPermissionsResult picks up the
 * same path once it is granted. Prompt callbacks act on the application's current MainActivity,
 * exiting it on error or failure and refreshing its sessions view on success.
 */
package smile.ringotel.it;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.fingerprint.FingerprintActivity;

public class BaseActivity extends PermissionRequestActivity {

    /**
     * Both permission requests use this request code, so onRequestPermissionsResult can resume
     * either path.
     */
    public static final int REQUEST_BIONIC_PERMISSION = 1154;
    public static boolean AUTHENTICATE_SUSSES = true;
    /**
     * Request code under which FingerprintActivity's result is returned to the application's
     * current activity.
     */
    public static final int REQUEST_FINGERPRINT_ACTIVITY = 1355;

    /**
     * Non-null from the moment the prompt is built until a successful authentication. Error and
     * failure leave it set.
     */
    private BiometricPrompt biometricPrompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void checkBionicPermission( ) {

        Log.e( getClass( ).getSimpleName( ), "checkBionicPermission Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT );
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) { // Android 9.0
            biometricAuthenticationDialog();
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // If the service is unavailable or there is no fingerprint hardware, the method ends
            // without any action.
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                // Device doesn't support fingerprint authentication
            } else {
                // Device support fingerprint authentication
                int bionicPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT);
                List<String> listPermissionsNeeded = new ArrayList<>();
                if (bionicPermissionResult != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.USE_FINGERPRINT);
                }
                Log.e( getClass( ).getSimpleName( ), "checkBionicPermission listPermissionsNeeded=" + listPermissionsNeeded );
                if (!listPermissionsNeeded.isEmpty()) {
                    // Returns here. The flow continues in onRequestPermissionsResult under
                    // REQUEST_BIONIC_PERMISSION.
                    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_BIONIC_PERMISSION);
                    return;
                }
                Intent intent = new Intent(this, FingerprintActivity.class);
                // The fingerprint screen is started from the application's current activity, so
                // its result goes to that activity, which need not be this one.
                MobileApplication.getInstance().getActivity().startActivityForResult( intent, REQUEST_FINGERPRINT_ACTIVITY );
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The map is first seeded with the permission for this platform level marked as granted,
        // then overwritten by the actual results. A permission absent from the results therefore
        // counts as granted. Example: on Android 9, a result that denies only USE_FINGERPRINT
        // still leaves USE_BIOMETRIC granted.
        Map<String, Integer> perms = new HashMap<>();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            perms.put( Manifest.permission.USE_BIOMETRIC, PackageManager.PERMISSION_GRANTED );
        } else {
            perms.put( Manifest.permission.USE_FINGERPRINT, PackageManager.PERMISSION_GRANTED );
        }
        // Relies on permissions and grantResults having the same length, as the platform supplies
        // them.
        for ( int i = 0; i < permissions.length; i++ ) {
            perms.put( permissions[i], grantResults[i] );
        }
        ClientSingleton.toLog( "Chat Permissions : ", "requestCode perms=" + perms );

        if ( requestCode == REQUEST_BIONIC_PERMISSION ) {
            // An empty grantResults, which the platform sends when the request is interrupted or
            // cancelled, stops the flow here.
            if ( grantResults.length > 0 ) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    if (perms.get(Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED) {
                        biometricAuthenticationDialog();
                    }
                } else {
                    if (perms.get(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(this, FingerprintActivity.class);
                        MobileApplication.getInstance().getActivity().startActivityForResult( intent, REQUEST_FINGERPRINT_ACTIVITY );
                    }
                }
            }
        }
    }

    private void biometricAuthenticationDialog() {
        // This check only logs. The switch below decides whether to request the permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_BIOMETRIC) != PackageManager.PERMISSION_GRANTED) {
            Log.d("MY_APP_TAG", "biometricPrompt != PackageManager.PERMISSION_GRANTED");
        }
        BiometricManager biometricManager = BiometricManager.from(this);
        // BIOMETRIC_SUCCESS reaches the prompt only once the permission is held. The three listed
        // error codes return early, and any other code falls out of the switch and shows the
        // prompt anyway.
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                int bionicPermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.USE_BIOMETRIC);
                List<String> listPermissionsNeeded = new ArrayList<>();
                if (bionicPermissionResult != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(Manifest.permission.USE_BIOMETRIC);
                }
                Log.e(getClass().getSimpleName(), "checkBionicPermission listPermissionsNeeded=" + listPermissionsNeeded);
                if (!listPermissionsNeeded.isEmpty()) {
                    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_BIONIC_PERMISSION);
                    return;
                }
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                return;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("MY_APP_TAG", "No biometric features available on this device.");
                return;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("MY_APP_TAG", "The user hasn't associated any biometric credentials with their account.");
                return;
        }

        // The main-thread executor makes the callbacks run on the UI thread, where they can show
        // toasts and touch views.
        Executor executor = ContextCompat.getMainExecutor(this);

        biometricPrompt = new BiometricPrompt(BaseActivity.this, executor,
                new BiometricPrompt.AuthenticationCallback() {

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // Any error, including the user pressing the Close button, exits the main
                        // activity.
                        super.onAuthenticationError(errorCode, errString);
                        ((MainActivity)MobileApplication.getInstance().getActivity()).doOnExit();
                        Toast.makeText(getApplicationContext(),
                                "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // Clearing the field makes isBiometricPromptVisible report false.
                        biometricPrompt = null;
                        ((MainActivity)MobileApplication.getInstance().getActivity()).refreshSessionLayout();
                        Toast.makeText(getApplicationContext(),
                                "Authentication succeeded!", Toast.LENGTH_SHORT).show();
                    }

                    @SuppressLint("MissingPermission")
                    @Override
                    public void onAuthenticationFailed() {
                        // The library calls this for each unrecognised attempt while the dialog
                        // stays open. Here the first such attempt already exits the main activity.
                        super.onAuthenticationFailed();
                        ((MainActivity)MobileApplication.getInstance().getActivity()).doOnExit();
                        Toast.makeText(getApplicationContext(), "Authentication failed",
                                Toast.LENGTH_SHORT).show();
                    }
                });

        ((MainActivity)MobileApplication.getInstance().getActivity()).refreshSessionLayout();

        // PromptInfo needs the negative button text when device credentials are not allowed; build
        // throws without it.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.title_fingerprint))
                .setSubtitle(getString(R.string.desc_fingerprint))
                .setNegativeButtonText(getString(R.string.close))
                .build();
        Log.e("MY_APP_TAG", ">biometricPrompt.authenticate(promptInfo)");
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * True from the moment a prompt is built until a successful authentication.
     */
    public boolean isBiometricPromptVisible( ) {
        return biometricPrompt != null;
    }
}
