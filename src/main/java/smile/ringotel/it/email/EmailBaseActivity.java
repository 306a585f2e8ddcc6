/*
 * Loads and displays one email's body and attachments for subclasses that supply the views. On the
 * first onResume with wvHtml and emailInfo set, it configures the WebView. If the client connector
 * already has the email's file locally it renders at once through ShowContent; otherwise loadData
 * starts a download whose transfer listener runs ShowContent when the file arrives. ShowContent
 * reads HTML, plain text and attachments off the main thread, then puts HTML into the WebView or,
 * if there is none, plain text into etEmailMessage, and passes attachments to setAttachments. The
 * pbcontaner progress view shows during loading and is hidden by the page-finished callback, by
 * the text path or by a failed download.
 */
package smile.ringotel.it.email;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * Base for the email screens. Subclasses set wvHtml, pbcontaner, emailInfo and etEmailMessage before
 * onResume, which loads the content once.
 */
public class EmailBaseActivity extends AppCompatActivity {

    private static final String CSS = "p{padding: 0; margin: 0;} " +
            "blockquote{border-left: 2px solid #ddd; margin-left: 5px; padding-left: 10px;}" +
            ".reply-cont {padding: 10px; background: white; background: transparent; }"
            ;

    /**
     * Must be set by the subclass before onResume; if it is null, no loading happens.
     */
    protected WebView wvHtml;
    /**
     * Created with the activity on the main thread, so the runnables posted from transfer
     * callbacks and from setText change the UI there.
     */
    private Handler mHandler = new Handler();

    protected LinearLayout pbcontaner;
    protected SessionInfo sessionInfo;
    protected EmailInfo emailInfo = null;
    protected String htmlBody = null;
    /**
     * Filled by ShowContent only when the email has at least one attachment, replacing earlier
     * contents; subclasses read it in setAttachments.
     */
    protected List<File> attachments = new ArrayList<>();

    public static String EMAIL_REPLY = "reply";
    public static String EMAIL_REPLY_ALL = "reply_all";
    public static String EMAIL_REPLY_FORWARD = "reply_forward";
    public static String EMAIL_REPLY_ASSIGN = "reply_assign";


    public static String EMAIL_REPLY_MODE = "emailmode";

    private Map contentMap;

    /**
     * Set true when a download is requested and reset to false by the transfer callbacks;
     * MyFileLoadAsyncTask's 3 s timer hides the progress view only if it is still true.
     */
    private boolean cancelPB = false;

    /**
     * Makes onResume fetch the content once per activity instance; later resumes only hide the
     * progress view.
     */
    private boolean isLoaded = false;


    /**
     * Held as Object: setText treats an EditText as an editable reply body and casts anything else
     * to TextView, so it must be one of those.
     */
    protected Object etEmailMessage;



    @Override
    public void onResume() {
        Log.e(getClass().getSimpleName(), "onResume isLoaded=" + " wv=" + wvHtml + " emailInfo=" + emailInfo);
        if (!isLoaded) {
            if (wvHtml != null && emailInfo != null) {
                try {

                    // Asks the connector for this email's local file; a null or absent file means
                    // the body has not been downloaded yet.
                    File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(emailInfo);

                    Log.e(getClass().getSimpleName(), "onResume emailInfo=" + file);
                    // File URL access is turned off for the WebView and links go to MyBrowser; the
                    // chrome client only logs, and returning false from onCreateWindow refuses new
                    // windows.
                    wvHtml.getSettings().setAllowFileAccess(false);
                    wvHtml.setWebViewClient(new MyBrowser());
                    wvHtml.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            Log.d(getClass().getSimpleName(), "WebChromeClient onProgressChanged " + newProgress);
                        }

                        @Override
                        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                            Log.d(getClass().getSimpleName(), "WebChromeClient onCreateWindow");
                            return false;
                        }

                        @Override
                        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                            Log.d(getClass().getSimpleName(), "WebChromeClient onShowCustomView");
                        }
                    });

                    if (file != null && file.exists()) {
                         new ShowContent().execute();

                    } else {
                        loadData();
                    }

                    // Set only after loading started without an exception, so a failure here lets
                    // the next onResume try again.
                    isLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            pbcontaner.setVisibility(View.GONE);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = EmailBaseActivity.this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(ContextCompat.getColor(EmailBaseActivity.this, MainActivity.statusBarColor));
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
        super.onResume();
        Window window = EmailBaseActivity.this.getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(EmailBaseActivity.this, MainActivity.statusBarColor));


    }

    /**
     * Shows progress, attaches a one-shot transfer listener to emailInfo, then asks the connector
     * to download it; the listener is added before loadFile so even a transfer that ends during
     * that call is observed.
     */
    private void loadData() {
        if (pbcontaner.getVisibility() != View.VISIBLE) {
            pbcontaner.setVisibility(View.VISIBLE);
        }
        emailInfo.addTransfrerListener(new FileTransferListener() {
            @Override
            public void transferStarted(FileInfo fileInfo) {
                cancelPB = false;
            }

            @Override
            public void transferProgress(FileInfo fileInfo) {

            }

            @Override
            public void transferEnded(FileInfo fileInfo) {
                // The listener removes itself so a later transfer of the same file does not render
                // the content again.
                fileInfo.removeTransfrerListener(this);
                boolean shown = false;
                try {
                    File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                    if (file != null && file.exists()) {
                        new ShowContent().execute();
                        shown = true;

                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // When ShowContent was started, its rendering path hides the progress view, so
                // here the view is hidden only when no file arrived or checking for it failed.
                final boolean contentShown = shown;
                mHandler.post(() -> {
                    if (!contentShown && pbcontaner.getVisibility() == View.VISIBLE) {
                        pbcontaner.setVisibility(View.GONE);
                    }
                    cancelPB = false;
                });

            }
        });

        try {
            cancelPB = true;
            ClientSingleton.getClassSingleton().getClientConnector().
                    loadFile((FileInfo) emailInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Turns every kind of line break into one marker, splits on it and rebuilds the text with CRLF
     * endings, dropping blank lines.
     */
    private void setText(String body) {

        if (body != null) {
            String patterwayWithBr = "<}{>";
                // The first two patterns match real CR/LF characters, one written with Java
                // escapes and one with regex escapes; the third matches literal two-character
                // sequences such as a backslash followed by n, as found in escaped text.
                body = body.replaceAll("(\r\n|\n\r|\r|\n)",patterwayWithBr);
                body = body.replaceAll("(\\r\\n|\\n\\r|\\r|\\n)",patterwayWithBr);
                body = body.replaceAll("(\\\\r\\\\n|\\\\n\\\\r|\\\\r|\\\\n)",patterwayWithBr);


            // Example: a, CRLF, CRLF, b becomes a<}{><}{>b and splits into a, an empty piece and
            // b; the empty piece is skipped below, so the result is a CRLF b CRLF, or >a CRLF >b
            // CRLF when quoting applies.
            String[] lines = body.split(Pattern.quote(patterwayWithBr));


            StringBuffer messageBuilder = new StringBuffer();
            for (String token : lines) {
                if (token.isEmpty()) {
                    continue;
                }
                // Quoting with > applies only when the target is an EditText, so a read-only
                // TextView shows the lines unchanged.
                if(etEmailMessage instanceof EditText){
                        // Quote every line unless the mail is being forwarded
                        if (emailInfo.getCode() != 32) {
                            messageBuilder.append(">");
                        }

                }

                messageBuilder.append(token);
                messageBuilder.append("\r\n");
            }

            String messageText = messageBuilder.toString();

            // On the main thread the EditText gets two empty lines in front of the rebuilt text, a
            // TextView gets the text alone, and the progress view is hidden in both cases.
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    if(etEmailMessage instanceof  EditText){
                        EditText editText = (EditText)etEmailMessage;
                        editText.setTextColor(ContextCompat.getColor(EmailBaseActivity.this, R.color.item_title));
                        editText.setText("\r\n\r\n" + messageText);
                    } else {
                        TextView text = (TextView)etEmailMessage;
                        text.setTextColor(ContextCompat.getColor(EmailBaseActivity.this, R.color.item_title));
                        text.setText(messageText);
                    }

                    pbcontaner.setVisibility(View.GONE);
                }
            });


        }
    }

    private String parse(String source) {
        if (source == null || source.isEmpty()) {
            return "";
        } else {


            List<String[]> replace = new ArrayList<>();

            replace.add(new String[]{"font-size:", ";", "xx-large"});

            replace.add(new String[]{"background-color:rgb(", ")", "37,43,64"});

            replace.add(new String[]{"rgb(0", ")", "255,255,255"});

            replace.add(new String[]{" color: rgb(", ")", "255,255,255"});
            replace.add(new String[]{" color:rgb(", ")", "255,255,255"});
            replace.add(new String[]{"color:#", ";", "ffffff"});

            replace.add(new String[]{"line-height:", ";", "xx-large"});


            String buf = source;


            List<Pair<Integer, Integer>> root = new ArrayList<Pair<Integer, Integer>>();


            for (String[] row : replace) {
                String orig = buf.toLowerCase();

                Log.e(getClass().getSimpleName(), "row[0]=" + row[0]);


                for (int start = 0; start != -1; ) {
                    start = orig.indexOf(row[0], start);
                    if (start != -1) {
                        int end = orig.indexOf(row[1], start + 1);
                        Pair<Integer, Integer> pair = new Pair<>(start + row[0].length(), end);
                        root.add(pair);
                        start = end;
                    }
                }


                if (!root.isEmpty()) {
                    StringBuilder sb = new StringBuilder(buf);
                    for (int i = root.size() - 1; i >= 0; i--) {
                        Pair<Integer, Integer> pair = root.get(i);
                        Log.e(getClass().getSimpleName(), "buf=" + sb.length() + " pair.first=" + pair.first + " pair.second=" + pair.second);
                        sb.replace(pair.first, pair.second, row[2]);


                    }

                    buf = sb.toString();
                    root.clear();
                }
            }


            return buf;
        }
    }


    public Context getContext() {
        return EmailBaseActivity.this;
    }


    /**
     * Requests a download of the given file off the main thread and opens it with
     * FileUtils.openFile once the transfer ends with the file on disk.
     */
    class MyFileLoadAsyncTask extends AsyncTask<File, Void, Void> {


        @Override
        protected Void doInBackground(File... params) {

            try {


                File file = params[0];


                ClientSingleton.getClassSingleton().getClientConnector().loadFile(file, new FileTransferListener() {
                    @Override
                    public void transferStarted(FileInfo fileInfo) {

                    }

                    @Override
                    public void transferProgress(FileInfo fileInfo) {

                    }

                    @Override
                    public void transferEnded(FileInfo fileInfo) {
                        try {
                            File file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                            if (file != null && file.exists()) {
                                FileUtils.openFile(EmailBaseActivity.this, file);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }
                });


                // Fallback timer: after 3 s the progress view is hidden if cancelPB is still true,
                // and the flag is then reset.
                cancelPB = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelPB) {
                            pbcontaner.setVisibility(View.GONE);
                        }
                        cancelPB = false;
                    }
                }, 3000);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPreExecute() {
            pbcontaner.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Runs as soon as the request has been issued, hiding the progress view shown in
            // onPreExecute.
            pbcontaner.setVisibility(View.GONE);


        }


    }


    /**
     * Reads the email's content in the background and renders it on the main thread.
     */
    class ShowContent extends AsyncTask<Void, Void, Object[]> {


        @Override
        protected Object[] doInBackground(Void... params) {

            Object[] result = new Object[3];
            String html = "";
            String text = "";
            List<File> atts = new ArrayList<>();

            html = emailInfo.getHtml();
            // Plain text is fetched only when there is no HTML, so the result holds either HTML or
            // text, together with the attachment list.
            if (html == null || html.isEmpty()) {
                text = emailInfo.getText();
            }
            atts = emailInfo.getAttachments();


            // Nulls are replaced with empty values so onPostExecute can cast each slot without a
            // null check.
            result[0] = html != null ? html : "";
            result[1] = text != null ? text : "";
            result[2] = atts != null ? atts : new ArrayList<>();

            return result;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pbcontaner.post(() -> {
                pbcontaner.setVisibility(View.VISIBLE);
            });
        }

        @Override
        protected void onPostExecute(final Object[] content) {
            super.onPostExecute(content);

            String html = (String) content[0];

            if (html != null && !html.isEmpty()) {

                htmlBody = html;

                if (wvHtml.getVisibility() != View.VISIBLE) {
                    wvHtml.setVisibility(View.VISIBLE);
                }

                // Loaded with no base URL and no history URL as UTF-8 text/html; the button for
                // removing the HTML body is shown only if the subclass layout contains
                // ivDeleteHtml.
                wvHtml.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

                if (findViewById(R.id.ivDeleteHtml) != null) {
                    findViewById(R.id.ivDeleteHtml).setVisibility(View.VISIBLE);

                }

            } else {
                if (wvHtml.getVisibility() != View.GONE) {
                    wvHtml.setVisibility(View.GONE);
                }

                String text = (String) content[1];
                if (text != null) {

                    htmlBody = html;
                    setText(text);
                }

            }


            List<File> atts = (List<File>) content[2];

            // Attachments are replaced only when the new list is non-empty; an exception from a
            // subclass's setAttachments is ignored so it cannot stop rendering.
            if (atts != null && !atts.isEmpty()) {
                attachments.clear();
                attachments.addAll(atts);

                try {

                    setAttachments();
                } catch (Exception e) {
                }
            }


        }


    }

    /**
     * Hook for subclasses, called after attachments has been refilled; it does nothing here.
     */
    protected void setAttachments() {

    }

    public void setViewMode(boolean checkboxVisible) {

    }


    /**
     * Keeps navigation inside this WebView: each link loads in the same view, and returning true
     * tells WebView the load is already handled.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        /**
         * Hides the progress view once the HTML body has finished rendering.
         */
        public void onPageFinished(WebView view, String url) {
            pbcontaner.setVisibility(View.GONE);
        }

        public void onReceivedError(WebView view, int errorCod, String description, String failingUrl) {
            Log.e(getClass().getSimpleName(), "onReceivedError errorCod=" + errorCod + " description="+description);
        }

        public void onLoadResource(WebView view, String url){

        }
    }
}
