package smile.ringotel.it.settings.webview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import smile.ringotel.it.R;

/**
 * A web page inside the app. Extras: "url" (String) is the page to open; without it, "policy"
 * (boolean) opens the privacy policy and "onlineconnection" (boolean) the online connection page.
 */
public class WebviewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);

        boolean policy = getIntent().getBooleanExtra("policy", false);
        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty())
            url = getString(policy ? R.string.webview_policy_url : R.string.webview_online_connection_url);

        Toolbar toolbar = findViewById(R.id.webviewToolbar);
        toolbar.setTitle(policy ? R.string.webview_policy_title : R.string.webview_online_connection_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final View progressBar = findViewById(R.id.webviewProgressBar);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open in this page, not in a browser; the progress bar shows while a page loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes to the previous page first, then leaves.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }
}
