/*
 * Implements a phone dial pad as a custom layout whose twelve key views each insert their
 * character into an edit field at the cursor. init inflates the layout, wires the keys, the back
 * arrow and the field, and fills keyValues, which onClick uses to turn a view id into a character.
 * Long-pressing the field opens a copy/paste popup backed by the system clipboard, and the paste
 * entry is shown only when isHasData finds non-empty plain text there. The system soft keyboard is
 * suppressed so that the pad is the input source.
 */
package smile.android.api.audio.call.keyboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import smile.android.api.R;
import smile.android.api.util.images.MyImageView;

public class CallKeyboard extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Key views; all twelve use this object as their click listener, and the 0 key also uses it as
     * its long-click listener.
     */
    private LinearLayout mButton1, mButton2, mButton3, mButton4, mButton5,
            mButton6, mButton7, mButton8, mButton9, mButton0, mButtonStar,
            mButtonHash;
    private EditText etDialField;

    /**
     * Maps a key view's id to the character it types; it must hold every id registered with
     * setOnClickListener(this), or onClick would insert null.
     */
    SparseArray<String> keyValues = new SparseArray<>();
    InputConnection inputConnection;
    private Context context;
    public CallKeyboard(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    public CallKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public CallKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attaching to this layout makes the inflated views its children, so the findViewById
        // calls below work; they must run after this line.
        LayoutInflater.from(context).inflate(R.layout.numpad_keyboard_call, this, true);

        mButton1 = findViewById(R.id.tv1);
        mButton2 = findViewById(R.id.tv2);
        mButton3 = findViewById(R.id.tv3);
        mButton4 = findViewById(R.id.tv4);
        mButton5 = findViewById(R.id.tv5);
        mButton6 = findViewById(R.id.tv6);
        mButton7 = findViewById(R.id.tv7);
        mButton8 = findViewById(R.id.tv8);
        mButton9 = findViewById(R.id.tv9);
        // The 0, star and hash keys use ids tv110, tv10 and tv111, and keyValues below keys them
        // the same way.
        mButton0 = findViewById(R.id.tv110);
        mButtonStar = findViewById(R.id.tv10);
        mButtonHash = findViewById(R.id.tv111);

        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButton0.setOnClickListener(this);
        mButtonStar.setOnClickListener(this);
        mButtonHash.setOnClickListener(this);
        // The 0 key is the only view whose long press reaches onLongClick, which prepends "+".
        mButton0.setOnLongClickListener(this);

        keyValues.put(R.id.tv1, "1");
        keyValues.put(R.id.tv2, "2");
        keyValues.put(R.id.tv3, "3");
        keyValues.put(R.id.tv4, "4");
        keyValues.put(R.id.tv5, "5");
        keyValues.put(R.id.tv6, "6");
        keyValues.put(R.id.tv7, "7");
        keyValues.put(R.id.tv8, "8");
        keyValues.put(R.id.tv9, "9");
        keyValues.put(R.id.tv110, "0");
        keyValues.put(R.id.tv10, "*");
        keyValues.put(R.id.tv111, "#");

        etDialField = findViewById(R.id.tvDialField);
        etDialField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createPopup();
                return true;
            }
        });

        etDialField.setOnKeyListener(null);

        // A text input type keeps the field editable with a visible cursor; turning off
        // showSoftInputOnFocus (only on API 21 and up) stops the system keyboard from covering the
        // pad.
        etDialField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etDialField.setTextIsSelectable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etDialField.setShowSoftInputOnFocus(false);
        }


        MyImageView ivBackArrow = findViewById(R.id.ivBackArrow);
        ivBackArrow.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                etDialField.setText("");
                return true;
            }
        });
        ivBackArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace deletes the character before the selection end; e.g. "123" with the
                // cursor at 3 gives delete(2,3), so "12" with the cursor moved back to 2. setText
                // resets the cursor, so setSelection restores it, and at position 0 nothing
                // happens.
                int cursorPosition = etDialField.getSelectionEnd();
                if (cursorPosition > 0) {
                    etDialField.setText(etDialField.getText().delete(cursorPosition - 1, cursorPosition));
                    etDialField.setSelection(cursorPosition - 1);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Inserts at the selection start; e.g. "12" with the cursor at 1 and key 5 gives "152". A
        // selected range is not replaced.
        String keyValue = keyValues.get(view.getId());
        if(etDialField.getText() == null) {
            etDialField.setText(keyValue);
        } else {
            etDialField.getText().insert(etDialField.getSelectionStart(), keyValue);
        }
    }

    public EditText getEditText() {
        return etDialField;
    }

    @Override
    public boolean onLongClick(View view) {
        // Always inserts at index 0, whatever the cursor position, so each long press adds another
        // "+".
        if (etDialField.getText() == null) {
            etDialField.setText("+");
        } else {
            etDialField.getText().insert(0, "+");
        }
        return true;
    }

    /**
     * Replaces the whole field with the text of the first clip item rather than inserting at the
     * cursor.
     */
    private void getFromClip() {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        ClipData.Item item = clip.getItemAt(0);

        String copiedString  = item.getText().toString() ;

        etDialField.setText(copiedString);
    }

    private void setToClip() {
        // An empty field is not copied, so the clipboard keeps its previous contents.
        if (etDialField.getText().toString().length() == 0) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text Dialer", etDialField.getText().toString());
        clipboard.setPrimaryClip(clip);
    }

    private void createPopup() {
        PopupMenu popup = new PopupMenu(context, etDialField);
        popup.getMenuInflater().inflate(R.menu.copy_past_menu, popup.getMenu());

        // Paste visibility is decided once, when the popup is built.
        MenuItem menuItem = popup.getMenu().findItem(R.id.action_past);
        menuItem.setVisible(isHasData());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_past) {
                    getFromClip();
                } else if(item.getItemId() == R.id.action_copy) {
                    setToClip();
                }
                return true;
            }
        });

        popup.show();
    }

    private boolean isHasData() {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        boolean hasData = false;

        // Paste is offered only when the clipboard holds non-empty plain text
        if (clipboard.hasPrimaryClip()) {

            if (clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData clip = clipboard.getPrimaryClip();

                // A clip with no items means there is nothing to paste.
                if (clip.getItemCount() == 0) {
                    return false;

                }
                ClipData.Item item = clip.getItemAt(0);
                if (item.getText() == null || item.getText().length() == 0) {
                    hasData = false;
                } else {
                    hasData = true;
                }
            }
        } else {

            // The clipboard is empty
            hasData = false;
        }
        return hasData;
    }



}
