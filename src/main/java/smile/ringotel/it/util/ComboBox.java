package smile.ringotel.it.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field with a drop-down list of suggestions (Strings or objects shown by toString()) and a
 * button that opens the whole list. The selection is the suggestion whose text is in the field.
 */
public class ComboBox extends LinearLayout {

    public interface OnPropDownClickListener {
        void onPropDownClickListener();
    }

    private final AutoCompleteTextView text;
    private final List<Object> items = new ArrayList<>();
    private OnPropDownClickListener listener;

    public ComboBox(Context context) {
        this(context, null);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        text = new AutoCompleteTextView(context);
        text.setThreshold(1);
        addView(text, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton button = new ImageButton(context);
        button.setImageResource(android.R.drawable.arrow_down_float);
        button.setOnClickListener(v -> {
            text.showDropDown();
            if (listener != null)
                listener.onPropDownClickListener();
        });
        addView(button, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return text;
    }

    /**
     * The suggestion whose text is the field's, or null when the text matches none.
     */
    public Object getSelectionItem() {
        String current = text.getText().toString();
        for (Object item : items)
            if (item != null && item.toString().equals(current))
                return item;
        return null;
    }

    public void setSuggestionSource(List source) {
        items.clear();
        if (source != null)
            items.addAll(source);
        text.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>(items)));
    }

    /**
     * Puts the suggestion at this position in the field; a position outside the list is ignored.
     */
    public void setSelectedPosition(int position) {
        if (position < 0 || position >= items.size())
            return;
        text.setText(String.valueOf(items.get(position)), false);
        text.setSelection(text.getText().length());
    }

    public void setListener(OnPropDownClickListener listener) {
        this.listener = listener;
    }
}
