/*
 * Builds the outgoing-call screen for one line, with a hang-up button and a speaker button both
 * wired to this object. create stores the line and inflates the view; for a video line it also
 * sets the local video flag and turns the speakerphone on. setSpeakerphoneOn only redraws the
 * speaker icon. onClick forwards taps to ClientSingleton as a speaker notification or a
 * disconnect.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.R;
import smile.android.api.client.CallConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

public class OutgoingCallFragment extends LinearLayout implements View.OnClickListener {
	private LineInfo currentLineInfo;
	private View mView;

	public OutgoingCallFragment(Context context) {
		super(context);
	}

	public OutgoingCallFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OutgoingCallFragment(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public OutgoingCallFragment(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public View create(LineInfo currentLineInfo_) {
		currentLineInfo=currentLineInfo_;
		mView = null;
		LayoutInflater mInflater = (LayoutInflater) ClientSingleton.getClassSingleton().getApplicationContext().
				getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// Unlike the incoming screen there is no null check, so create needs a non-null line
		// because isVideoEnabled is called on it below.
		mView = mInflater.inflate(R.layout.call_big_outgoing_layout, null,false);
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.btOutReject),R.raw.call_pbx_hang_up);
		mView.findViewById(R.id.btOutReject).setOnClickListener(this);
		mView.findViewById(R.id.btOutReject).setVisibility(View.VISIBLE);
		// The icon reflects the speaker state before the video block below may switch the speaker
		// on, so a video call can start with the plain speaker icon.
		ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.btOutSpeaker),
				ClientSingleton.getClassSingleton().isSpeakerphoneOn()?R.raw.call_pbx_speaker_on:R.raw.call_pbx_speaker);
		mView.findViewById(R.id.btOutSpeaker).setOnClickListener(this);
		if(currentLineInfo.isVideoEnabled()) {
			currentLineInfo.setMyVideoEnabledFlag(true);
			if(!ClientSingleton.getClassSingleton().isSpeakerphoneOn()) ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
		}
		ClientSingleton.toLog("BigActiveLine", "onCall mView="+mView);
		return mView;
	}


	/**
	 * Posts to the main looper so callers on any thread can update the icon, since views must be
	 * changed on the UI thread; mView is read when the task runs, so create must already have run.
	 */
	public void setSpeakerphoneOn(boolean speakerphoneOn) {
		new Handler(getContext().getMainLooper()).post(()->{
			ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView)mView.findViewById(R.id.btOutSpeaker),
					speakerphoneOn?R.raw.call_pbx_speaker_on:R.raw.call_pbx_speaker);
		});
	}
	@Override
	public void onClick(final View v) {
		final String lineName=currentLineInfo!=null?currentLineInfo.toString():"null";
		ClientSingleton.toLog(this.getClass().getSimpleName(), "onClick LineInfo()="+lineName);
		String clicked="";
		if(v.getId()==R.id.btOutSpeaker){
			// The tap does not switch audio itself; it reports GOT_SPEAKER_CALL keyed by the
			// line's hashCode, and the icon changes only when setSpeakerphoneOn is called.
			ClientSingleton.getClassSingleton().setNotificationState(CallConstants.GOT_SPEAKER_CALL, currentLineInfo.hashCode());
			clicked="btSpeaker";
		}else if (v.getId() == R.id.btOutReject){
			// Exceptions from disconnectCall are printed and swallowed, so the click is still
			// logged.
			try {
				ClientSingleton.getClassSingleton().disconnectCall(currentLineInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			clicked="btReject";
		}
		ClientSingleton.toLog(this.getClass().getSimpleName(), "onClick clicked="+clicked);
	}
	/**
	 * Detaches both listeners; needs the mView inflated by create.
	 */
	public void onDisconnect() {
		mView.findViewById(R.id.btOutSpeaker).setOnClickListener(null);
		mView.findViewById(R.id.btOutReject).setOnClickListener(null);
	}
}
