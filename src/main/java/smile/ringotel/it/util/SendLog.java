/*
 * Shows a confirmation screen that offers to send the app's log. On "yes", a background task dumps
 * the system logcat into Client.log in the app's storage directory, after a header of device and
 * app details, and returns the file path. Back on the main thread, that path is used to open an
 * ACTION_SEND chooser with the file attached, and the screen then closes. On "no" the activity
 * finishes at once; if writing the log fails it stays open.
 */
package smile.ringotel.it.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class SendLog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, otherwise Android throws, so
        // this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window leave the screen open, so only the two buttons end it.
        this.setFinishOnTouchOutside(false);
        setContentView(R.layout.send_log);
        (findViewById(R.id.btYes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dump runs off the main thread because reading the whole logcat output and
                // writing the file can take a while; each tap starts a new task.
                new ExtractAndSendLog().execute();
            }
        });
        (findViewById(R.id.btNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Kept as an inner class so it can call the activity's getPackageManager, getPackageName,
     * startActivity and finish; its result is the log path, or null on an I/O failure.
     */
    class ExtractAndSendLog extends AsyncTask<Void, Void, String> {


        @Override
        protected String doInBackground(Void... params) {
            String fullName = "";
            PackageManager pm = getPackageManager();
            PackageInfo pi = null;
            try {
                // If the lookup fails, pi stays null.
                pi = pm.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }

            String deviceModel = Build.MODEL;
            // Prefixes the manufacturer unless the model name already starts with it, e.g.
            // manufacturer "Acme" and model "X1" give "Acme X1", while model "Acme X1" stays as it
            // is.
            if (!deviceModel.startsWith(Build.MANUFACTURER)) {
                deviceModel = Build.MANUFACTURER
                        + " " + deviceModel;
            }
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            }
            String installed = "";
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
                ZipFile zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
                // The modification time of the manifest entry inside the installed APK serves as
                // the "installed" stamp; if the APK can't be opened or the entry is missing, the
                // exception is swallowed and the field stays empty.
                long time = ze.getTime();
                // getInstance gives the locale's short date and time format, which is then set to
                // the device's time zone.
                SimpleDateFormat defaultFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
                defaultFormat.setTimeZone(TimeZone.getDefault());
                installed = defaultFormat.format(new Date(time));
                zf.close();
            } catch (Exception e) {
            }
            FileWriter out = null;
            // The same fixed name is reused, so each run overwrites the previous log.
            fullName = FileLocation.getStorageDirectory() + "/Client.log";
            File dest = new File(fullName);
            MobileApplication.toLog("SEND_LOG", "fullName = " + dest);
            dest.deleteOnExit();
            InputStreamReader input = null;
            try {

                // On API 15 and older, logcat gets explicit filter specs; newer versions dump
                // without any. In both cases -d makes logcat print the current buffer and exit, so
                // the read loop below reaches end of stream, and -v time adds a timestamp to each
                // line.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    String[] cmd = {"logcat", "-d", "-v", "time", "*:v", "*:i", "*:d", "libc:v", "libc:d", "dalvikvm:v", "System.err:v", "*:s", "*:e"};
                    Process p = Runtime.getRuntime().exec(cmd);
                    input = new InputStreamReader(p.getInputStream());
                } else {
                    Process process = Runtime.getRuntime().exec("logcat -d -v time");
                    input = new InputStreamReader(
                            process.getInputStream());
                }
                out = new FileWriter(dest);
                // The header is written before the log text so the reader sees device and app
                // details first.
                out.write("Date: " + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime()) + "\n");
                out.write("------------------------------------\n");
                out.write("Android version: " + Build.VERSION.SDK_INT + "\n");
                out.write("Device: " + deviceModel + "\n");
                out.write("Arch: " + System.getProperty("os.arch") + "\n");
                out.write("CPU_ABI: " + Build.CPU_ABI + "\n");
                out.write("CPU_ABI2: " + Build.CPU_ABI2 + "\n");
                out.write("Serial: " + Build.SERIAL + "\n");
                out.write("BootLoader: " + Build.BOOTLOADER + "\n");
                out.write("Build ID: " + Build.FINGERPRINT + "\n");
                out.write("Package name: " + getPackageName() + "\n");
                out.write("App version: " + pi.versionName + "\n");
                out.write("App installed: " + installed + "\n");
                out.write("------------------------------------\n");
                char[] buffer = new char[10000];
                int len = -1;
                // Copies the logcat output in chunks of up to 10000 chars until read returns -1.
                while ((len = input.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, len);
                }
                input.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                return null;
            }

            return fullName;
        }

        @Override
        protected void onPostExecute(String fullName) {
            MobileApplication.toLog("SEND_LOG", "onPostExecute fullName = " + fullName);
            // Nothing was written, so the screen stays open.
            if (fullName == null) return;
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[]{"logs@mail.example"});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, getPackageName() + " log file");
            // The attachment is given as a content URI of the app's FileProvider, which the
            // receiving app is allowed to read.
            i.putExtra(android.content.Intent.EXTRA_STREAM, ClientSingleton.getClassSingleton().getUriFromFile(new File(fullName)));
            // Lets the receiving app read the content URI given as the attachment.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.putExtra(android.content.Intent.EXTRA_TEXT, "Log file attached.");
            MobileApplication.toLog("SEND_LOG", "intent=" + i);
            startActivity(i);
            // Closes this screen once the chooser has been started.
            finish();
            super.onPostExecute(fullName);
        }
    }
}
