/*
 * Shows a chat message together with a link preview. bind takes an array indexed by the adapter's
 * WEB_DESCRIPTION, WEB_TITLE and WEB_IMAGE constants. It overloads the base bind instead of
 * overriding it, so only calls with an array fill the preview. With an array, the title and
 * description wrap their content and missing entries become empty text. With null, both are
 * collapsed to zero height. The message content is set last in either case.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class LinkViewHolder extends BaseHolder {

    public LinearLayout llTitle;
    public TextView tvDescription;
    public MyImageView ivImage;
    public TextView tvTitle;

    public LinkViewHolder(View itemView, ChatListViewAdapterR chatListViewAdapter) {
        super(itemView, chatListViewAdapter);
        llTitle = itemView.findViewById(R.id.llTitle);
        tvTitle = itemView.findViewById(R.id.tvTitle);
        tvDescription = itemView.findViewById(R.id.tvDescription);
        ivImage = itemView.findViewById(R.id.ivImage);
    }

    public void bind(Object[] linkMessages){
        super.bind();
        Log.e("CHAT", "updateChatMessages LinkViewHolder linkMessages="+linkMessages);

        if(linkMessages !=null){
            // The heights are rewritten only when the description's height differs, and the title
            // follows the description as a pair.
            if(tvDescription.getLayoutParams().height!=ViewGroup.LayoutParams.WRAP_CONTENT){
                tvDescription.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                tvTitle.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            if (linkMessages[ChatListViewAdapterR.WEB_DESCRIPTION]!=null){
                tvDescription.setText(linkMessages[ChatListViewAdapterR.WEB_DESCRIPTION].toString());
            }else{
                tvDescription.setText("");
            }
            if (linkMessages[ChatListViewAdapterR.WEB_TITLE]!=null){
                tvTitle.setText(linkMessages[ChatListViewAdapterR.WEB_TITLE].toString());
            }else{
                tvTitle.setText("");
            }
            // The image array entry only signals that a preview exists. The bitmap itself is
            // looked up in the image cache by message id, and a cache miss or a null entry shows
            // the gallery placeholder.
            if(linkMessages[ChatListViewAdapterR.WEB_IMAGE]!=null){
                ImageCache imageCache = MobileApplication.getInstance().getImageCache();
                Bitmap bitmap = imageCache.getBitmap(mItem.getId());
                if(bitmap!=null){
                    ivImage.setImageBitmap(bitmap);
                }else{
                    MobileApplication.setSvgToView(ivImage, R.raw.ic_gallery);
                }
            }else{
                MobileApplication.setSvgToView(ivImage, R.raw.ic_gallery);
            }

        }
        else{
            // With no preview data, both text views collapse to zero height. The title container
            // is left as it is.
            if(tvDescription.getLayoutParams().height!=0){
                tvDescription.getLayoutParams().height = 0;
                tvTitle.getLayoutParams().height = 0;
            }
        }
        setContent(mItem.getContent());
    }
}
