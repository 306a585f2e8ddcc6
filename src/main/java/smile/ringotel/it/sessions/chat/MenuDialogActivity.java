/*
 * Shows a small pop-up menu for one chat message and hands the user's choice back to the calling
 * activity as a result code, with an Intent carrying the needed data. onCreate reads the message
 * details from the launch Intent and removes each menu row whose action does not apply. It then
 * attaches one shared click listener to every image and text child of the menu. onClick maps the
 * tapped view to one of the public result constants, sets that result and closes the activity.
 * Every tap handled by onClick ends the menu, even one that matches no case.
 */
package smile.ringotel.it.sessions.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MainActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * The result constants double as setResult codes, so the caller tells actions apart by resultCode;
 * SET_CLIPPBOARD_PRESSED and GET_CLIPPBOARD_PRESSED are also the two values of the clippboardMode
 * extra.
 */
public class MenuDialogActivity extends AppCompatActivity implements View.OnClickListener {

    private int clippboardMode = SET_CLIPPBOARD_PRESSED;
    public static int SET_CLIPPBOARD_PRESSED = 1;
    public static int GET_CLIPPBOARD_PRESSED = 2;
    public static int COPY_TO_GALLERY = 3;
    public static int DIAL = 4;
    public static int SEND_FILE = 5;
    public static int MESSAGE_DELETE = 6;

    private String clippboardText = null;
    private int messageType = -1;
    private String call;
    private boolean isImage = false;
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custommenudialog);

        // The visible display frame excludes system bars, so the width is measured from the area
        // the dialog can really use.
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        LinearLayout mainScreen = (LinearLayout) findViewById(R.id.llCustomMenuDialog);
        int orientation = getResources().getConfiguration().orientation;
        // Portrait takes 95% of the frame and landscape 65%; for example a 1080 px wide frame
        // gives 1026 px, and a 2340 px one gives 1521 px.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainScreen.setMinimumWidth((int) (rectangle.width() * 0.95F));
        } else {
            mainScreen.setMinimumWidth((int) (rectangle.width() * 0.65F));
        }

        Intent intent = getIntent();
        // Missing extras fall back to copy mode and a plain text message.
        clippboardMode = intent.getIntExtra("clippboardMode", SET_CLIPPBOARD_PRESSED);
        clippboardText = intent.getStringExtra("clippboardText");
        messageType = intent.getIntExtra("messageType", MessageInfo.MESSAGE_TYPE_TEXT);
        isImage = intent.getBooleanExtra("isImage", false);

        messageId = intent.getStringExtra("messageId");
        // With no message id, the lvLL41 row is taken out of the layout, so its views can no
        // longer be tapped.
        if (messageId == null) {
            mainScreen.removeView(findViewById(R.id.lvLL41));
        }

        MyImageView ivDialogText = (MyImageView) findViewById(R.id.ivDialogText);
        TextView tvDialogText = (TextView) findViewById(R.id.tvDialogText);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        ivDialogText.setImageBitmap(imageCache.getSvgBitmap(
                !ClientSingleton.IS_DARK_THEME ? R.raw.file : R.raw.file_night));
        // The same row shows copy or paste, chosen by clippboardMode, and onClick branches on the
        // same field.
        tvDialogText.setText(clippboardMode == SET_CLIPPBOARD_PRESSED ? R.string.menu_copy : R.string.menu_paste);

        call = intent.getStringExtra("call");
        // A null or empty number removes the call row, so the DIAL branch of onClick only runs
        // with a non-empty number.
        if (call == null || call.length() == 0) {
            mainScreen.removeView(findViewById(R.id.llCall));
        }

        // Sending a file is offered only for a file message.
        if (messageType != MessageInfo.MESSAGE_TYPE_FILE) {
            mainScreen.removeView(findViewById(R.id.llSend));
        }

        // Runs after the rows are removed, so listeners are attached only to views still in the
        // layout.
        setOnClickListener();

        // Colouring the status bar needs API 21, and the system only draws that colour once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(MainActivity.statusBarColor));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED, so the caller can tell a dismissal from any of the
        // action codes.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {


        switch (view.getId()) {

            // Every case below only sets the result; the single finish() after the switch closes
            // the menu for all of them.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                break;
            case R.id.ivCall:
            case R.id.tvCall:
                Intent dial = new Intent();
                // The caller gets a ready dial URI, for example call "1001" becomes "tel:1001".
                dial.putExtra("number", "tel:" + call);
                setResult(DIAL, dial);
                break;
            case R.id.ivDelete:
            case R.id.tvDelete:
                Intent delete = new Intent();
                delete.putExtra("messageId", messageId);
                setResult(MESSAGE_DELETE, delete);
                break;

            case R.id.ivDialogText:
            case R.id.tvDialogText:

                // In paste mode the clipboard is left untouched here; reading it is left to
                // whoever handles GET_CLIPPBOARD_PRESSED.
                if (clippboardMode == SET_CLIPPBOARD_PRESSED) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", clippboardText);
                    clipboard.setPrimaryClip(clip);
                    // The text is copied before the type check, so it reaches the clipboard for
                    // every message type. A text message reports a copy. A file or file link
                    // reports COPY_TO_GALLERY only when the message is an image; otherwise no
                    // result is set.
                    if (messageType == MessageInfo.MESSAGE_TYPE_TEXT) {
                        setResult(SET_CLIPPBOARD_PRESSED);
                    } else if (messageType == MessageInfo.MESSAGE_TYPE_FILE
                            || messageType == MessageInfo.MESSAGE_TYPE_FILE_LINK) {
                        if (isImage) {
                            Intent gallery = new Intent();
                            gallery.putExtra("messageId", messageId);
                            setResult(COPY_TO_GALLERY, gallery);
                        }
                    }

                } else {
                    setResult(GET_CLIPPBOARD_PRESSED);
                }
                break;
            case R.id.ivSend:
            case R.id.tvSend:

                // Only the message id is returned; the llSend row exists only for file messages,
                // so this result comes back only for them.
                Intent send = new Intent();
                send.putExtra("messageId", messageId);
                setResult(SEND_FILE, send);
                break;

        }

        finish();
    }

    /**
     * Walks every descendant returned for the menu layout and makes this activity the click
     * handler for image and text views. Other view types get no listener.
     */
    private void setOnClickListener() {

        ArrayList<View> allChildren = MobileApplication.getInstance().getAllChildren(findViewById(R.id.llCustomMenuDialog));
        if (allChildren != null) {
            for (View view : allChildren) {

                if (view instanceof MyImageView) {
                    MyImageView imageView = (MyImageView) view;
                    imageView.setOnClickListener(this);
                    continue;
                }
                if (view instanceof MyImageView) {
                    MyImageView imageView = (MyImageView) view;
                    imageView.setOnClickListener(this);
                    continue;
                }
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setOnClickListener(this);
                    continue;
                }
            }
        }
    }
}
