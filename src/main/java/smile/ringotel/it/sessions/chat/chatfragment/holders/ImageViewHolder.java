/*
 * Shows an image or video message. The constructor makes the image view square and sets the
 * message area to the same width, both maxImageSize minus two pane margins, and hides the
 * description row. bind passes the FileInfo to the image layout on a posted runnable and shows a
 * video badge only for videos. recycled detaches the layout's resize listener, and the resize
 * callback itself does nothing.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.contentimages.ImageViewLayout;
import smile.android.api.util.threadpool.contentimages.ResizeListener;
import smile.cti.client.FileInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class ImageViewHolder extends BaseHolder implements ResizeListener {
    public final ImageViewLayout ivContentMap;
    public final MyImageView ivVideo;
    public final LinearLayout lbChatMessage;
    public final LinearLayout llDesc;
    public ImageViewHolder(View itemView, ChatListViewAdapterR chatListViewAdapter) {
        super(itemView, chatListViewAdapter);
        llDesc = itemView.findViewById(R.id.llDesc);
        ivContentMap = itemView.findViewById(R.id.ivContentMap);
        int chatImageMargin = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        ViewGroup.LayoutParams layoutParams = ivContentMap.getLayoutParams();
        // For example, a maxImageSize of 600 with a margin of 10 gives a 580 by 580 image area.
        layoutParams.width = ImageCache.maxImageSize - (chatImageMargin*2);
        ivContentMap.getLayoutParams().height = ImageCache.maxImageSize - (chatImageMargin*2);
        ivVideo = itemView.findViewById(R.id.ivVideo);
        lbChatMessage = itemView.findViewById(R.id.lbChatMessage);

        // The layout may have no description row, so it is hidden only when it exists and is
        // visible.
        if(llDesc!=null && llDesc.getVisibility()==View.VISIBLE){
            llDesc.setVisibility(View.GONE);
        }
        lbChatMessage.getLayoutParams().width = ImageCache.maxImageSize - (chatImageMargin*2);
    }

    /**
     * Removes the resize listener from the image layout, separately from bind.
     */
    public void recycled(){
        ivContentMap.removeResizeListener();
    }

    @Override
    public void bind() {
        super.bind();
        FileInfo fileInfo = (FileInfo) mItem;
        // The posted runnable reads mItem when it runs, not when it is posted. If the holder is
        // bound again first, the newer item is the one handed to the layout.
        updateImage();
        // The badge is hidden for non-video files, so a recycled row drops the previous item's
        // badge.
        if(fileInfo.isVideo()) {
            MobileApplication.setSvgToView(ivVideo, R.raw.profile_video_call);
            ivVideo.setVisibility(View.VISIBLE);
        } else {
            ivVideo.setVisibility(View.GONE);
        }
    }

    public void updateImage(){
        ivContentMap.post( () -> {
            ivContentMap.setFileInfo((FileInfo) mItem);
        });
    }

    @Override
    public void resize(int measuredWidth, int measuredHeight) {
    }

}
