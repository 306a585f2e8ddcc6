/*
 * Shows a location message with a pointer icon at size 44. Its text is the "my location is" string
 * followed by the location text that ClientUtils finds for the message id. If the content does not
 * start with LOCATION_PREFIX but contains "]", everything up to and including the last "]" is kept
 * in front, followed by a colon.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import smile.android.api.client.ClientUtils;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class LocationViewHolder extends BaseHolder {

    final public LinearLayout llDesc;
    public final LinearLayout llMessage;
    final public MyImageView ivDesc;

    public LocationViewHolder(View itemView, ChatListViewAdapterR chatListViewAdapter) {
        super(itemView, chatListViewAdapter);
        llDesc = itemView.findViewById(R.id.llDesc);
        ivDesc = itemView.findViewById(R.id.ivDesc);
        llMessage = itemView.findViewById(R.id.llMessage);
        // The message area fills the row's width and wraps its height, so the multi-line location
        // text is not clipped.
        llMessage.getLayoutParams().height= ViewGroup.LayoutParams.WRAP_CONTENT;
        llMessage.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    public void bind() {
        super.bind();
        MobileApplication.setSvgToView(ivDesc, R.raw.pointer, 44);
        String locationMessage = ClientUtils.getLocationMessage(mItem.getId());
        // For example, content "[Name] ..." becomes "[Name]:" plus the "my location is" string, a
        // newline and the location. Content that starts with the prefix, or has no "]", gets only
        // the string, a newline and the location.
        if(!mItem.getContent().startsWith(ClientSingleton.LOCATION_PREFIX) && mItem.getContent().lastIndexOf("]")!=-1){
            setContent(mItem.getContent().substring(0, mItem.getContent().lastIndexOf("]")+1)+":"+ MobileApplication.getApplicationString(R.string.my_location_is)+"\n"+locationMessage);
        }else {
            setContent(MobileApplication.getApplicationString(R.string.my_location_is) + "\n" + locationMessage);
        }
    }
}
