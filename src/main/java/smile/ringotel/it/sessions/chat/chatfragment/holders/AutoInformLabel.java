/*
 * Fills a centred notice row in the chat with who was added to or removed from a conference. The
 * text is built as small HTML with font tags and rendered through Html.fromHtml into one TextView.
 * The text colour follows the app's dark-theme flag. Messages of any other type leave the label
 * empty. The constructor gives the row's line its autoinform background once, so bind only sets
 * text.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.R;

public class AutoInformLabel extends ViewHolder {
    public final View mView;

    public final TextView tvDayMessage;
    public final LinearLayout llLine;

    public AutoInformLabel(final View view) {
        super(view);
        mView = view;

        tvDayMessage = view.findViewById(R.id.tvDayMessage);
        llLine = view.findViewById(R.id.llLine);

        llLine.setBackgroundResource(R.drawable.autoinform_line);
    }


    /**
     * Reads the message content and type on each call, so the same label can be rebound to a
     * different message.
     */
    public void bind(final MessageInfo item) {
        String mess = item.getContent();
        String color = "#455A64";

        // Dark theme swaps the slate grey for white so the notice stays readable on a dark
        // background.
        if(ClientSingleton.IS_DARK_THEME) {
            color = "#ffffff";
        }

        String message = "";

        // type 3: party added, type 4: party removed (or left, when content is empty)
        if(item.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD || item.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
            if (item.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD) {
                message = "<font color=\"" + color + "\">" +
                        ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_user_added) +
                        " </font><font color=\"" + color + "\"><b>  " + mess + "</b></font>";
            } else if(item.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
                // Empty content on a removal means the user left by themselves: the bold part
                // becomes the i_am string and the plain part the chat_user_left string, instead of
                // a removed party's name.
                if(mess.length() == 0) {
                    mess = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_user_left);
                    message = "<font color=\"" + color + "\"><b>" + ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.i_am) +
                            " </b></font><font color=\"" + color + "\">" + mess + "</font>";
                } else {
                    message = "<font color=\"" + color + "\">" +
                            ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.chat_user_removed) +
                            " </font><font color=\"" + color + "\"><b> " + mess + "</b></font>";
                }
            }
            tvDayMessage.setText(Html.fromHtml(message));
        } else {
            // Any other type clears the text, so a notice from an earlier bind does not stay on
            // screen.
            tvDayMessage.setText("");
        }

    }

}
