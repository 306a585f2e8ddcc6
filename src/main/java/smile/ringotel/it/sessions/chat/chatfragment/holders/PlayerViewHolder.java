package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.FileInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.utils.PlayingFile;

/**
 * Chat row for an audio file. When the file is on disk it shows an inline player; otherwise it
 * shows a placeholder line with a microphone icon and the audio-message label.
 */
public class PlayerViewHolder extends BaseHolder {

    public final MyImageView ivPlayStop;
    public final TextView tvTime;
    public final SeekBar seekBar;
    public final TextView tvCurrent;
    public final LinearLayout lbChatMessage;
    public final MyImageView ivDesc;
    public final LinearLayout llDesc;
    public final LinearLayout llMessage;

    public PlayerViewHolder(View v, ChatListViewAdapterR itemsListViewAdapter) {
        super(v, itemsListViewAdapter);
        llDesc = (LinearLayout) v.findViewById(R.id.llDesc);
        ivDesc = (MyImageView) v.findViewById(R.id.ivDesc);
        ivPlayStop = (MyImageView) v.findViewById(R.id.ivPlayStop);
        tvCurrent = (TextView) v.findViewById(R.id.tvCurrent);
        seekBar = (SeekBar) v.findViewById(R.id.seekBar);
        // The player pane is ImageCache.maxImageSize minus the margin on both sides. For example,
        // 600 and 16 give 568 px. llPlayer is inherited, not found here.
        long margins = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        llPlayer.getLayoutParams().width = ImageCache.maxImageSize - ((int) margins) * 2;
        lbChatMessage = (LinearLayout) v.findViewById(R.id.lbChatMessage);
        tvTime = (TextView) v.findViewById(R.id.tvTime);
        llMessage = (LinearLayout) v.findViewById(R.id.llMessage);

        // The track and thumb are both tinted with the text colour so they follow the theme.
        seekBar.getProgressDrawable().setColorFilter(v.getContext().getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(v.getContext().getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_IN);
    }

    /**
     * A non-null playingObject supplies the live position, duration and play/pause state. With
     * null, progress is 0, the duration comes from the file's metadata and the icon is always
     * "play".
     */
    public void bind(PlayingFile playingObject) {
        super.bind();

        int current = 0;
        int max;
        FileInfo fileInfo = (FileInfo) mItem;
        File f = FileLocation.getFile(fileInfo);
        if ((f != null) && f.exists()) {
            if (llPlayer.getVisibility() == View.GONE) {
                llPlayer.setVisibility(View.VISIBLE);
            }
            tvTime.setText(ClientSingleton.getDuration(((FileInfo) mItem).getMediaDuration()));
            // The row position goes with the seek bar as its tag.
            seekBar.setTag(position);
            int id = R.raw.ic_play_arrow;
            if (playingObject != null) {
                current = playingObject.current;
                max = playingObject.duration;
                if (!ClientSingleton.IS_DARK_THEME) {
                    id = playingObject.playing ? R.raw.ic_pause : R.raw.ic_play_arrow;
                } else {
                    id = playingObject.playing ? R.raw.ic_pause_night : R.raw.ic_play_arrow_night;
                }

            } else {
                id = ClientSingleton.IS_DARK_THEME ? R.raw.ic_play_arrow_night : R.raw.ic_play_arrow;
                max = (int) fileInfo.getMediaDuration();
            }

            MobileApplication.setSvgToView(ivPlayStop, id);

            // This is posted rather than done inline, so it runs after the current bind call has
            // returned, on the thread that built the Handler.
            Handler mHandler = new Handler();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (llMessage.getVisibility() == View.VISIBLE) {
                        llMessage.setVisibility(View.GONE);
                    }
                    if (llDesc != null && llDesc.getVisibility() == View.VISIBLE) {
                        llDesc.setVisibility(View.GONE);
                    }
                }
            });

            // Max must be set before progress, because SeekBar clamps progress to the current max.
            seekBar.setMax(max);
            seekBar.setProgress(current);

            tvCurrent.setText(ClientSingleton.getTimeString(current));
            // This overwrites the duration text set above, so both labels use the same units as
            // the seek bar.
            tvTime.setText(ClientSingleton.getTimeString(max));
        } else {
            // The file is missing, so the player is swapped for the description line.
            if (llPlayer.getVisibility() != View.GONE) {
                llPlayer.setVisibility(View.GONE);
            }
            if (llMessage.getVisibility() != View.VISIBLE) {
                llMessage.setVisibility(View.VISIBLE);
            }
            if ((llDesc != null) && (llDesc.getVisibility() == View.GONE)) {
                llDesc.setVisibility(View.VISIBLE);
            }
            MobileApplication.setSvgToView(ivDesc, R.raw.mic_grey);
            setContent(MobileApplication.getApplicationString(R.string.audiomessage));
        }
    }
}
