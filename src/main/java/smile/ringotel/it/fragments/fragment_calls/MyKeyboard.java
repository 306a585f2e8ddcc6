/*
 * A dial pad view: it inflates the numpad layout into itself, maps each key's view id to a
 * character, and inserts that character at the cursor of an embedded dial field whose system
 * keyboard is suppressed. A long press on zero puts a plus sign at the front. The back arrow
 * deletes the character before the cursor, and its long press clears the field. A long press on
 * the field opens a copy and paste menu backed by the system clipboard. Every constructor ends in
 * the three-argument one, so init runs once per view.
 */
package smile.ringotel.it.fragments.fragment_calls;

import android.content.ClipData;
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

import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.R;

public class MyKeyboard extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Used for the clipboard service and as the popup's context; the three-argument constructor
     * sets it before init, and the shorter constructors assign the same value again.
     */
    private Context   context;

    private LinearLayout mButton1, mButton0, mButton2, mButton3, mButton4, mButton5;
    private LinearLayout mButton6 , mButton7, mButton8, mButton9, mButtonHash, mButtonStar;

    private EditText etDialField;
    /**
     * Keyed by the button view ids wired in init; onClick looks up the tapped view's id here, so
     * every view given this click listener needs an entry.
     */
    SparseArray<String> keyValues = new SparseArray<>();
    InputConnection inputConnection;

    public MyKeyboard( Context context ) {
        this( context, null , 0);
        this.context = context;
    }

    public MyKeyboard( Context context, AttributeSet attrs) {
        this( context, attrs, 0 );
        this.context = context;
    }

    public MyKeyboard( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        this.context = context;
        init( context, attrs );
    }

    private void init(Context context, AttributeSet attrs) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the numpad buttons its children, which is what lets the
        // findViewById calls below locate them.
        inflater.inflate(R.layout.numpad_keyboard, this, true);

        // the buttons
        mButton1 = (LinearLayout) findViewById(R.id.tv1);
        mButton2 = (LinearLayout) findViewById(R.id.tv2);
        mButton3 = (LinearLayout) findViewById(R.id.tv3);
        mButton4 = (LinearLayout) findViewById(R.id.tv4);
        mButton5 = (LinearLayout) findViewById(R.id.tv5);
        mButton6 = (LinearLayout) findViewById(R.id.tv6);
        mButton7 = (LinearLayout) findViewById(R.id.tv7);
        mButton8 = (LinearLayout) findViewById(R.id.tv8);
        mButton9 = (LinearLayout) findViewById(R.id.tv9);
        mButton0 = (LinearLayout) findViewById(R.id.tv110);
        mButtonStar = (LinearLayout) findViewById(R.id.tv10);
        mButtonHash = (LinearLayout) findViewById(R.id.tv111);

        // handle button clicks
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

        // Only the zero key gets a long-click listener, so onLongClick below serves that key
        // alone.
        mButton0.setOnLongClickListener(this);


        // Set up the KeyValues
        keyValues.put(R.id.tv1, "1");
        keyValues.put(R.id.tv2, "2");
        keyValues.put(R.id.tv3, "3");
        keyValues.put(R.id.tv4, "4");
        keyValues.put(R.id.tv5, "5");
        keyValues.put(R.id.tv6, "6");
        keyValues.put(R.id.tv7, "7");
        keyValues.put(R.id.tv8, "8");
        keyValues.put(R.id.tv9, "9");
        // Ids and characters do not follow one pattern: tv110 is zero, tv10 is star and tv111 is
        // hash, matching the button lookups above.
        keyValues.put(R.id.tv110, "0");
        keyValues.put(R.id.tv10, "*");
        keyValues.put(R.id.tv111, "#");


        etDialField = (EditText) findViewById(R.id.tvDialField);

        etDialField.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                createPopup();
                return true;
            }
        });
        etDialField.setOnKeyListener( null );

            // A text input type plus selectable text keeps a visible, movable cursor; onClick
            // inserts at its start and the back arrow deletes before its end.
            etDialField.setRawInputType( InputType.TYPE_CLASS_TEXT );
            etDialField.setTextIsSelectable( true );

        // setShowSoftInputOnFocus exists from API 21, so only from that level does focusing the
        // field stop the system keyboard from appearing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             etDialField.setShowSoftInputOnFocus( false );
        }

        MyImageView imageView = (MyImageView) findViewById( R.id.ivBackArrow );


        imageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press on the back arrow clears the whole number at once.
                etDialField.setText( "" );
                return true;
            }
        });


        imageView.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Deletion is measured from the selection end. With "123" and the cursor at 3,
                    // index 2 is removed, leaving "12" with the cursor at 2. With the cursor at 0
                    // nothing changes. With a range selected, only the character just before its
                    // end goes.
                    int selectionEnd = etDialField.getSelectionEnd();

                    // removes the character just before the cursor
                    if (selectionEnd > 0) {
                        int start = selectionEnd - 1;
                        // The cursor is set back to start explicitly after setText so repeated
                        // taps keep deleting from the same place.
                        etDialField.setText( etDialField.getText().delete( start, selectionEnd ));
                        etDialField.setSelection( start );
                    }
                }
        });
    }

    @Override
    public void onClick( View view ) {
        // The character is inserted at the selection start, so with "15" and the cursor at 1,
        // tapping 2 gives "125"; a selected range is kept and the character lands before it.
        String value = keyValues.get(view.getId());

        if (etDialField.getText() == null){
            etDialField.setText( value );
        }else {
            etDialField.getText().insert( etDialField.getSelectionStart() , value );
        }
    }

    /**
     * Callers read the dialed number through this field.
     */
    public EditText getEditText(){
        return etDialField;
    }

    @Override
    public boolean onLongClick( View view ) {
       // The plus sign goes to index 0 whatever the cursor position, so "123" becomes "+123", and
       // a second long press gives "++123".
       if (etDialField.getText() == null){
            etDialField.setText( "+" );
       }else {
            etDialField.getText().insert( 0 , "+" );
        }
        // Returning true consumes the long press, so the zero key's normal click does not also
        // insert 0.
        return true;
    }

    /**
     * Replaces the whole field with the first clip item's text; it runs only from the paste item,
     * which createPopup shows just when isHasData finds text there.
     */
    private void getFromClip(){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService( Context.CLIPBOARD_SERVICE );
        ClipData clip = clipboard.getPrimaryClip();

        String pasteData = clip.getItemAt(0).getText().toString();
        etDialField.setText( pasteData );
    }

    /**
     * Does nothing on an empty field; otherwise the entire field text, not just a selection,
     * becomes a labelled plain-text clip.
     */
    private void setToClip() {
        if ( etDialField.getText().toString().length() == 0) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService( Context.CLIPBOARD_SERVICE );
        ClipData clip = ClipData.newPlainText("Copied Text Ringotel", etDialField.getText().toString());
        clipboard.setPrimaryClip(clip);
    }

    private void createPopup(){

        PopupMenu popup = new PopupMenu( context, etDialField );
        popup.getMenuInflater().inflate( R.menu.copy_past_menu, popup.getMenu() );
        // Paste is offered only when the clipboard's first item holds non-empty text.
        popup.getMenu().findItem(R.id.action_past).setVisible( isHasData());

        popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {

                    case R.id.action_copy:
                        setToClip();
                        break;

                    case R.id.action_past:
                        getFromClip();
                        break;

                }

                // Every item, including unmatched ids, is reported as handled.
                return true;
            }
        } );

        popup.show();
    }
    /**
     * Returns false when there is no primary clip, the clip is null or has no items, or its first
     * item has no text or zero-length text; items after the first are not checked.
     */
    private boolean isHasData() {

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService( Context.CLIPBOARD_SERVICE );

        if (!(clipboard.hasPrimaryClip())) {
            return false;
        }

        ClipData clip = clipboard.getPrimaryClip();

        boolean hasData = true;
        if (clip == null || clip.getItemCount() == 0) {
            hasData = false;
        }
        else if (clip.getItemAt(0).getText() == null || clip.getItemAt(0).getText().length() == 0) {
            hasData = false;
        }

        return hasData;
    }

}
