/*
 * Dial-pad view that inflates a twelve-key numpad layout and types into its own dial EditText
 * without opening the system soft keyboard. Each key click looks up the key's character in a
 * SparseArray keyed by view id and inserts it at the cursor, and a long press on the 0 key puts a
 * '+' in front. The back arrow removes the character before the selection end on click and clears
 * the field on long press. A long press on the field opens a copy/paste popup that uses the system
 * clipboard, and its paste entry is shown only when the clipboard holds non-empty plain text.
 */
package smile.android.api.audio.call.fragment_calls;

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

public class MyKeyboard extends LinearLayout implements View.OnClickListener, View.OnLongClickListener{

    private LinearLayout mButton1;
    private LinearLayout mButton2;
    private LinearLayout mButton3;
    private LinearLayout mButton4;
    private LinearLayout mButton5;
    private LinearLayout mButton6;
    private LinearLayout mButton7;
    private LinearLayout mButton8;
    private LinearLayout mButton9;
    private LinearLayout mButton0;
    private LinearLayout mButtonStar;
    private LinearLayout mButtonHash;

    /**
     * Set by the three-argument constructor, which every constructor reaches, and used for the
     * clipboard service and as the popup menu's context.
     */
    private Context context;

    /**
     * Maps each key's view id to the text it inserts; every view that has this class as its click
     * listener needs an entry, because onClick inserts whatever this lookup returns.
     */
    SparseArray<String> keyValues = new SparseArray<>();

    private EditText etDialField;

    InputConnection inputConnection;

    public MyKeyboard(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    public MyKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * Both shorter constructors chain here, so init runs once per instance.
     */
    public MyKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attaching the inflated layout to this view makes the findViewById calls below search its
        // children.
        LayoutInflater.from(context).inflate(R.layout.calls_numpad_keyboard, this, true);

        mButton1 = findViewById(R.id.tv1);
        mButton2 = findViewById(R.id.tv2);
        mButton3 = findViewById(R.id.tv3);
        mButton4 = findViewById(R.id.tv4);
        mButton5 = findViewById(R.id.tv5);
        mButton6 = findViewById(R.id.tv6);
        mButton7 = findViewById(R.id.tv7);
        mButton8 = findViewById(R.id.tv8);
        mButton9 = findViewById(R.id.tv9);
        // The 0, star and hash keys use ids tv110, tv10 and tv111; keyValues below repeats this
        // pairing, so a change to one must be matched in the other.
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

        // Only the 0 key gets this class's long-click handler, which is why onLongClick adds '+'
        // without checking which view was pressed.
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
        etDialField.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clipboardMenu();
                return true;
            }
        });
        // These settings let the field be focused and selected for copy and paste, while
        // setShowSoftInputOnFocus(false), available only from API 21, stops focus from opening the
        // system keyboard, leaving the numpad as the input.
        etDialField.setOnKeyListener(null);
        etDialField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etDialField.setTextIsSelectable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etDialField.setShowSoftInputOnFocus(false);
        }

        MyImageView ivBackArrow = findViewById(R.id.ivBackArrow);
        ivBackArrow.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                etDialField.setText("");
                return true;
            }
        });
        ivBackArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace works from the selection end: with "123" and the cursor at 3 it
                // deletes range 2..3, giving "12" with the cursor at 2. At position 0 nothing
                // happens, and with a range selected only the character before its end goes.
                final int start = etDialField.getSelectionEnd();
                if (start > 0)
                {
                    etDialField.setText(etDialField.getText().delete(start-1, start));
                    // setText resets the cursor, so it is put back where the deleted character
                    // was.
                    etDialField.setSelection(start-1);
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        String value = keyValues.get(view.getId());
        if (etDialField.getText() == null) {
            etDialField.setText(value);
        } else {
            // Text is inserted at the selection start, so a selected range is kept, not replaced.
            etDialField.getText().insert(etDialField.getSelectionStart(), value);
        }
    }

    public EditText getEditText() {
        return etDialField;
    }

    /**
     * Always inserts at position 0, whatever the cursor: "123" becomes "+123", and a second long
     * press gives "++123". Returning true consumes the press, so the 0 key's click does not also
     * insert "0".
     */
    @Override
    public boolean onLongClick(View v) {
        if (etDialField.getText() == null) {
            etDialField.setText("+");
        } else {
            etDialField.getText().insert(0, "+");
        }
        return true;
    }

    /**
     * Replaces the whole field with the first clip item's text; it is reached only from the paste
     * menu entry, which is shown only when isHasData found usable text as the menu was built.
     */
    private void getFromClip()
    {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        ClipData.Item item = clipData.getItemAt(0);
        String text = item.getText().toString();
        etDialField.setText(text);
    }

    private void setToClip()
    {
        // An empty field returns early, so the existing clipboard content is left in place.
        if (etDialField.getText().toString().length() == 0)
        {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text Ringotel", etDialField.getText().toString());
        clipboard.setPrimaryClip(clip);
    }

    private void clipboardMenu()
    {
        // Creating the instance of PopupMenu
        PopupMenu popup = new PopupMenu(context, etDialField);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.copy_past_menu, popup.getMenu());

        // Paste visibility is worked out once, when the menu opens, not when an item is tapped.
        popup.getMenu().findItem(R.id.action_past).setVisible(isHasData());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_past)
                {
                    getFromClip();
                }
                else if (item.getItemId() == R.id.action_copy)
                {
                    setToClip();
                }
                return true;
            }
        });

        popup.show();//showing popup menu
    }

    /**
     * Returns true only if a primary clip exists, is described as plain text, has at least one
     * item, and that first item has non-empty text; a clip whose description lacks plain text is
     * rejected even if its item carries text.
     */
    private boolean isHasData()
    {
        boolean hasData = false;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // No data on the clipboard means nothing to paste.
        // If it does contain data, decide if you can handle the data.
        if (!clipboard.hasPrimaryClip()) {
            hasData = false;

        } else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {

            // The clipboard content is not plain text.
            hasData = false;
        }
        else
        {
            ClipData clipData = clipboard.getPrimaryClip();
            if (clipData.getItemCount() == 0)
            {
                return false;
            }
            ClipData.Item item = clipData.getItemAt(0);

            if (item.getText() != null && item.getText().length() != 0)
            {
                hasData = true;
            }
        }
        return hasData;
    }
}
