package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.view.View;
import android.widget.TextView;

import smile.cti.client.MessageInfo;
import smile.ringotel.it.R;

/**
 * The day line between a chat's messages; its item is a MessageInfoDay holding the day text.
 */
public class DateLabel extends ViewHolder {
    public final View mView;

    public final TextView tvDayMessage;

    public DateLabel(final View view) {
        super(view);
        mView = view;

        tvDayMessage = view.findViewById(R.id.tvDayMessage);
    }

    public void bind(final MessageInfo item) {
        String day = item.getContent();
        tvDayMessage.setText(day == null ? "" : day);
    }

}
