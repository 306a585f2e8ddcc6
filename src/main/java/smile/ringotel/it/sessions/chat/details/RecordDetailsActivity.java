/*
 * Shows a single recorded-call message as a dialog. It parses the message content JSON into
 * caller, called number, record file name and duration, then fills the labels and the editable
 * subject and comment fields. The record plays through an AudioPlayer, which calls back into
 * startPlaying, stopPlaying and setCurrentPosition; these keep a shared PlayingFile state and post
 * icon and seek-bar updates through a handler. When the record is not stored locally, it is
 * requested from the client connector with this dialog as the transfer listener. A wait dialog
 * stays up during the download, and transferEnded plays the received file. Pressing OK writes
 * subject and comment back on a background thread, then dismisses.
 */
package smile.ringotel.it.sessions.chat.details;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.client.Foreground;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.audiomessage.AudioPlayer;
import smile.android.api.util.audiomessage.AudiomessageListener;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.utils.PlayingFile;
import smile.ringotel.it.util.ComboBox;

/**
 * The connector and the AudioPlayer both report back into this one instance, so every UI change
 * made inside those callbacks is posted to a handler or to the main looper.
 */
public class RecordDetailsActivity extends AlertDialog implements FileTransferListener, AudiomessageListener, View.OnClickListener {
    private TableLayout rlPlayer1;
    private MyImageView ivPlayStop;
    private TextView tvCurrent;
    private TextView tvTime;
    private SeekBar seekBar;

    /**
     * Local record file. It stays null until it is found in local storage or received in
     * transferEnded.
     */
    private File fileRec;

    /**
     * Playback state, created on the first startPlaying call. While it is null, getCurrentPosition
     * reports 0 and stopPlaying changes nothing.
     */
    private PlayingFile pf;

    private AudioPlayer audioPlayer;

    private PopupMenu menuSubjects;
    private ProgressDialog waitDialog;
    private RelativeLayout rlSeekBarToolTip;

    /**
     * Filled from the message JSON in init; an empty name hides the player and the share button.
     */
    private String file = "";
    /**
     * Read from the JSON, then multiplied by 1000 in init, so the seek bar and time labels work in
     * milliseconds.
     */
    private int duration = 0;
    private String message = "";
    private String caller = "";
    private String called = "";

    private int size = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.action_button_height);

    /**
     * Bound to the looper of the thread that constructs the dialog; the player callbacks post
     * their view updates through it.
     */
    private Handler mHandler = new Handler();
    private MessageInfo messageInfo;
    private SessionInfo sessionInfo;
    private ComboBox cbtypes;

    public RecordDetailsActivity(Context context, MessageInfo messageInfo, SessionInfo sessionInfo) {
        super(context);
        this.messageInfo = messageInfo;
        this.sessionInfo = sessionInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AlertDialog sets these flags when it has no editable content, which would keep the soft
        // keyboard from opening for the subject and comment fields.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        setContentView(R.layout.record_details_player);
        rlPlayer1 = findViewById(R.id.rlPlayer1);
        tvTime = findViewById(R.id.tvTime);
        tvCurrent = findViewById(R.id.tvCurrent);

        ivPlayStop = findViewById(R.id.ivPlayStop);
        ivPlayStop.setOnClickListener(this);

        seekBar = findViewById(R.id.seekBar);
        rlSeekBarToolTip = findViewById(R.id.rlSeekBarToolTip);
        // The tooltip text starts at the left edge; updateTooltip moves it to the thumb each time
        // progress changes.
        TextView time = (TextView) rlSeekBarToolTip.findViewById(R.id.tvSeekBar);
        time.setX(0);

        Bitmap playStop = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_play_arrow, false);
        ivPlayStop.setImageBitmap(playStop);

        Bitmap close = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.chat_close, false);
        MyImageView exit = (MyImageView)findViewById(R.id.ivExit);
        exit.setImageBitmap(close);
        findViewById(R.id.ivExit).setOnClickListener(this);

        // A code of exactly 1 shows the blue star; any other code shows the night star.
        Bitmap star = MobileApplication.getInstance().getImageCache().getSvgBitmap(messageInfo.getCode() != 1 ? R.raw.mess_menu_star_night : R.raw.profile_star_blue, false);
        MyImageView ivStar = (MyImageView)findViewById(R.id.ivStar);
        ivStar.setImageBitmap(star);
        findViewById(R.id.ivStar).setOnClickListener(this);

        Bitmap share = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_profile_share, false);
        MyImageView ivShare = (MyImageView)findViewById(R.id.ivShare);
        ivShare.setImageBitmap(share);
        findViewById(R.id.ivShare).setOnClickListener(this);

        Bitmap ok = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.nav_done_night, false);
        MyImageView ivOk = (MyImageView)findViewById(R.id.ivOk);
        ivOk.setImageBitmap(ok);
        findViewById(R.id.ivOk).setOnClickListener(this);

        // Created before init because init may request the record, and the transfer callbacks that
        // follow use the player.
        audioPlayer = new AudioPlayer(this);

        // Needs the views bound above; the subject menu is attached to the arrow afterwards.
        init();

        Bitmap bmpboxarrow = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.combobox_arrow, false);
        MyImageView ivarrow = (MyImageView)findViewById(R.id.ivArrowDown);
        ivarrow.setImageBitmap(bmpboxarrow);

        initMenu(findViewById(R.id.ivArrowDown));

        findViewById(R.id.ivArrowDown).setOnClickListener(this);
    }

    private void init() {

        try {
            // If parsing fails, the fields keep their defaults: an empty file name and a duration
            // of 0, so the player row is hidden.
            JSONObject msg = new JSONObject(messageInfo.getContent());

            caller  = msg.has("caller") ? msg.getString("caller") : "";
            called  = msg.has("called") ? msg.getString("called") : "";
            file = msg.has("file") ? msg.getString("file") : "";
            duration = msg.has("duration") ? Integer.parseInt(msg.getString("duration")) : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Statuses 5 and 13 get the first label and show the caller. Every other status gets the
        // second label, and the called number replaces the caller, so shareMessages also uses that
        // number.
        if(messageInfo.getStatus() == 5 || messageInfo.getStatus() == 13) {
            message = MobileApplication.getApplicationResources().getString(R.string.session_message1);
        }
        else {
            message = MobileApplication.getApplicationResources().getString(R.string.session_message2);
            caller = called;
        }

        // For example, a duration of "42" becomes 42000, which then serves as the seek bar maximum
        // and the total time label.
        duration *= 1000;
        String life = " " + "(" + ClientSingleton.getLifeTimeString(duration) + ")";
        ((TextView)findViewById(R.id.tvMessageTime)).setText(life);

        ((TextView)findViewById(R.id.tvCallType)).setText(message);
        ((TextView)findViewById(R.id.tvCallNumber)).setText(caller);

        // Holds the subject and comment shown here; pressing OK writes the edited values back to
        // this same object.
        Activity activity = messageInfo.getActivity();

        ((EditText)findViewById(R.id.etSubject)).setText(activity.getSubject());
        ((EditText)findViewById(R.id.etComments)).setText(activity.getComment());

        // Each cursor colour sits in its own try, so a failure on one field still lets the other
        // be styled.
        try {
            MobileApplication.getInstance().setCursorColor((EditText)findViewById(R.id.etSubject),
                    getContext().getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            MobileApplication.getInstance().setCursorColor((EditText)findViewById(R.id.etComments),
                    getContext().getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }


        if(file == null || file.isEmpty()) {
            findViewById(R.id.ivShare).setVisibility(View.GONE);
        }

        // The record is looked up locally first. If it is missing, a download is started, and the
        // transfer callbacks then run the wait dialog and start playback.
        if (!file.isEmpty()) {
            fileRec = FileLocation.getFile(file, true);
            if(fileRec == null)
                ClientSingleton.getClassSingleton().getClientConnector().getRecord(file, this);
            rlPlayer1.setVisibility(View.VISIBLE);
            ivPlayStop.setVisibility(View.VISIBLE);

        } else {
            rlPlayer1.setVisibility(View.GONE);
            ivPlayStop.setVisibility(View.GONE);
        }
        // The progress range is 0 to the duration in milliseconds, so progress values go straight
        // to getTimeString and setPlayerCurrentPosition.
        seekBar.setMax(duration);
        seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String timeString = ClientSingleton.getTimeString(i);
                updateTooltip(seekBar, timeString);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // The tooltip text is updated first and the tooltip becomes visible only after 200
                // ms, so it never appears showing a stale position.
                if (rlSeekBarToolTip.getVisibility() == View.INVISIBLE) {
                    String timeString = ClientSingleton.getTimeString(seekBar.getProgress());
                    updateTooltip(seekBar, timeString);

                    Handler hand = new Handler(ClientSingleton.getClassSingleton().getApplicationContext().getMainLooper());
                    hand.postDelayed(() -> {
                        rlSeekBarToolTip.setVisibility(View.VISIBLE);
                    }, 200);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeking happens once, when the touch ends, not on every progress change while
                // dragging.
                rlSeekBarToolTip.setVisibility(View.INVISIBLE);
                if (audioPlayer != null) {
                    // seek to position
                    audioPlayer.setPlayerCurrentPosition(seekBar.getProgress());
                }
            }
        });

        tvCurrent.setText(ClientSingleton.getTimeString(0));
        tvTime.setText(ClientSingleton.getTimeString(duration));
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        // The first progress report opens the wait dialog. Later reports do nothing while it is
        // showing. Creation is posted to the main looper because the dialog is a view operation.
        if(waitDialog == null || !waitDialog.isShowing()) {
            Handler hand = new Handler(getContext().getMainLooper());
            hand.post(() -> startReceiveFile());
        }
    }
    @Override
    public void transferStarted(FileInfo info) {

    }

    @Override
    public void transferEnded(FileInfo info) {
        // The wait dialog is closed on every outcome, including the early return and exceptions
        // below.
        Handler hand = new Handler(getContext().getMainLooper());
        hand.post(() -> closeWaitDialog());
        try {
            // When an activity other than the one this dialog shows over is resumed, the downloaded
            // record is not played and the player is released instead.
            if(Foreground.currentResumedActivity != null &&
                    !(Foreground.currentResumedActivity == ((android.content.ContextWrapper) getContext()).getBaseContext())) {
                if (audioPlayer != null) {
                    audioPlayer.onExit();
                }
                return;
            }
            // The received file replaces fileRec, so later play presses use it without downloading
            // again. startPlaying then sets the state and the pause icon using the media duration.
            fileRec = ClientSingleton.getClassSingleton().getClientConnector().getFile(info);
            audioPlayer.playWavFile(fileRec);
            startPlaying("", (int) info.getMediaDuration());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivExit:
                // Releases the player before dismissing, so audio does not keep playing after the
                // dialog closes.
                audioPlayer.onExit();
                dismiss();
                break;
            case R.id.ivOk:
                if(audioPlayer!=null){
                    audioPlayer.onExit();
                }
                String comments = ((EditText)findViewById(R.id.etComments)).getText().toString();
                String subject = ((EditText)findViewById(R.id.etSubject)).getText().toString();
                // Saves only when at least one field has text; clearing both fields leaves the
                // stored activity unchanged.
                if(!comments.isEmpty() || !subject.isEmpty()) {
                    // The network update runs off the UI thread. The dialog dismisses after 200 ms
                    // whether or not the update has finished.
                    new Thread( () -> {
                        Activity activity = messageInfo.getActivity();
                        activity.setSubject(subject);
                        activity.setComment(comments);
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().updateActivity(activity);
                            {
                                messageInfo.getActivity();// reload activity
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();

                }
                mHandler.postDelayed(() -> {
                    dismiss();
                }, 200);
                break;
            case R.id.ivArrowDown:
                menuSubjects.show();
                break;
            case R.id.ivPlayStop:
                // A known local file is checked for existence, and a missing one is downloaded
                // again. Otherwise the button toggles by pf.playing, and a failed play also falls
                // back to a fresh download.
                if(file.length() == 0 || fileRec != null) {
                    if (!fileRec.exists()) {
                        getRecord();
                    } else {
                        if (pf != null && pf.playing) {
                            audioPlayer.stopPlay();
                        } else {
                            try {
                                audioPlayer.playWavFile(fileRec);

                            } catch (Exception e) {
                                e.printStackTrace();
                                getRecord();
                            }
                        }
                    }
                } else {
                    getRecord();
                }
                break;
            case R.id.ivStar:
                makeStarMessages();
                break;

            case R.id.ivShare:
                shareMessages();
                break;
        }
    }

    /**
     * Shows the wait dialog before requesting the record; transferEnded closes it once the
     * transfer finishes.
     */
    private void getRecord(){
        Handler hand = new Handler(getContext().getMainLooper());
        hand.post(() -> startReceiveFile());
        ClientSingleton.getClassSingleton().getClientConnector().getRecord(file, this);
    }

    @Override
    public int getCurrentPosition(String filepath) {
        int res = 0;
        if(pf != null)
            res = pf.current;
        return res;
    }

    @Override
    public void setCurrentPosition(String filepath, int current) {
        if(pf != null)
            pf.current = current;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(current);
                tvCurrent.setText(ClientSingleton.getTimeString(current));
            }
        });
    }

    @Override
    public void startPlaying(String filepath, int duration) {
        // Created only once, so a later startPlaying after a stop keeps the stored position
        // instead of resetting it to 0.
        if(pf == null) {
            pf = new PlayingFile();
            pf.current = 0;
        }
        pf.playing = true;
        pf.duration = duration;
        // pf.playing has just been set to true, so this always shows the pause icon.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap playStop = MobileApplication.getInstance().getImageCache().getSvgBitmap(
                        pf.playing ? R.raw.ic_pause : R.raw.ic_play_arrow, false);
                ivPlayStop.setImageBitmap(playStop);
            }
        });
    }

    @Override
    public void stopPlaying(String filepath) {
        // Only the playing flag is cleared; pf.current keeps the last position.
        if(pf != null)
            pf.playing = false;
        mHandler.post(() -> {
            Bitmap playStop = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_play_arrow, false);
            ivPlayStop.setImageBitmap(playStop);
        });
    }


    private void makeStarMessages() {
        // Toggles bit 0 of the message code. A code of 3 has the bit set and sends 0 (unstar); a
        // code of 2 sends 1 (star).
        int code =0;
        int code1 = messageInfo.getCode();
        if((code1 & 1) == 1) {
            code = 0;
        } else {
            code = 1;
        }
        SendRequest.markMessage(ClientSingleton.getClassSingleton().getApplicationContext(), sessionInfo, messageInfo, code);
        // After 250 ms the icon is chosen from whatever code messageInfo holds at that moment,
        // checked by bit 0 instead of the exact comparison used in onCreate.
        Handler h = new Handler();
        h.postDelayed(() -> {
            Bitmap star = MobileApplication.getInstance().getImageCache().getSvgBitmap((messageInfo.getCode() & 1) == 1 ? R.raw.mess_menu_star : R.raw.mess_menu_star_night);
            MyImageView ivStar = (MyImageView)findViewById(R.id.ivStar);
            ivStar.setImageBitmap(star);
        }, 250);
    }

    private void shareMessages() {
        // Builds text such as "label : number" plus a newline, followed by the subject id when one
        // is present.
        String resp;

        resp = message + " : " + caller;
        resp += "\n";
        if (messageInfo.getSubjectId() != null && (messageInfo.getSubjectId().length() > 0)) {
            resp += messageInfo.getSubjectId();
        }

        // The local record file is handed over together with the text.
        ClientSingleton.getClassSingleton().shareIntentSpecificApps(ClientSingleton.getClassSingleton().getContextWithUpp(), fileRec, resp);
    }

    private void initMenu(View v) {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        // Subject lists differ by session status: a non-negative status asks for list 0, a
        // negative status for list 1.
        List<String> subjects = clientConnector.getActivitySubjects(sessionInfo.getStatus() >= 0 ? 0 : 1);
        menuSubjects = new PopupMenu(getContext(), v);
        for (int i = 0; i < subjects.size(); i++) {
            menuSubjects.getMenu().add(subjects.get(i));
        }

        menuSubjects.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((EditText)findViewById(R.id.etSubject)).setText(item.getTitle());
                return true;
            }
        });
    }


    @Override
    public void onStop(){
        super.onStop();
        // The player is released whenever the dialog stops, not only when it is closed with a
        // button.
        audioPlayer.onExit();
    }

    private void closeWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            // Cleared so that the next startReceiveFile builds a fresh progress dialog.
            waitDialog = null;
        }
    }

    public void startReceiveFile() {
        // One progress dialog is reused, and show is skipped while it is already visible, so
        // repeated calls never stack dialogs.
        if (waitDialog == null) {
            waitDialog = new ProgressDialog(getContext(), R.style.ProgressDialogStyle);
            waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
        }

        if (!waitDialog.isShowing()) {
            waitDialog.setMessage(getContext().getString(R.string.wait_load_record));
            waitDialog.show();

        }
    }

    private void updateTooltip(final SeekBar seekBar, String timeString)
    {
        final float width = 10;
        final TextView tvProgress = (TextView) this.rlSeekBarToolTip.findViewById(R.id.tvSeekBar);
        final View vArrow = this.rlSeekBarToolTip.findViewById(R.id.vArrow);
        // This is the track width without padding, used to place the thumb proportionally.
        final int absoluteWidth = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        // Example: width 1000 with 20 px padding on each side gives 960. A max of 60000 with
        // progress 30000 gives 480. The result is 20 + 480 + 30 (10 dp at 480 dpi) = 530.
        final int textViewPosition = seekBar.getPaddingLeft() + (seekBar.getMax() > 0 ? (absoluteWidth * seekBar.getProgress()) / seekBar.getMax() : 0) + Math.round(convertDpToPixel(width, ClientSingleton.getClassSingleton().getApplicationContext()));
        tvProgress.setText(timeString);
        // Posted so that tvProgress.getWidth reflects the new text after layout.
        tvProgress.post(new Runnable()
                        {
                            public void run()
                            {
                                final Display display = ((WindowManager) ClientSingleton.getClassSingleton().getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                Point size = new Point();
                                display.getSize(size);

                                // The arrow sits under the thumb, shifted back by the thumb
                                // offset.
                                vArrow.setX(textViewPosition - seekBar.getThumbOffset());

                                // If the centered text would run past the left edge, it aligns 20
                                // px left of the arrow. If it would run past the screen's right
                                // edge, it ends just past the arrow. Otherwise it is centered on
                                // the thumb.
                                final int minX = textViewPosition - tvProgress.getWidth() / 2 - seekBar.getPaddingLeft();
                                if(minX < 0)
                                    tvProgress.setX(vArrow.getX()-20);
                                else if (textViewPosition + tvProgress.getWidth()/2 + seekBar.getPaddingRight() > size.x)
                                    tvProgress.setX(vArrow.getX() - tvProgress.getWidth() + 20 + vArrow.getWidth() );
                                else
                                    tvProgress.setX(textViewPosition - tvProgress.getWidth() / 2f);
                            }
                        }
        );
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by density relative to 160 dpi; for example, 10 dp at 320 dpi gives 20 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

}
