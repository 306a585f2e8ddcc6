/*
 * Builds the incoming-call screen for one line and turns button taps into answer or hang-up
 * requests on the shared ClientSingleton. create must run first. It stores the line, inflates the
 * layout and registers this object as the click listener. It picks the video button group or the
 * plain audio group depending on whether the line has video enabled. onClick then acts on the
 * stored line, and onDisconnect detaches the listeners from the inflated view.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.CallConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

public class IncomingCallFragment extends LinearLayout implements View.OnClickListener {
	/**
	 * Line that this screen answers or rejects; create sets it, and each button branch of onClick
	 * reads it.
	 */
	private LineInfo currentLineInfo;
	/**
	 * Root of the inflated layout; it is null until create inflates it, and onDisconnect depends
	 * on it.
	 */
	private View mView;
	public IncomingCallFragment(Context context) {
		super(context);
	}

	public IncomingCallFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IncomingCallFragment(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public IncomingCallFragment(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public View create(LineInfo currentLineInfo_) {
		currentLineInfo=currentLineInfo_;
		// The null line is stored before this return, so a later onClick logs "null"; no view is
		// inflated and mView keeps its earlier value.
		if(currentLineInfo==null) return null;
		LayoutInflater mInflater = (LayoutInflater) ClientSingleton.getClassSingleton().getApplicationContext().
				getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and attachToRoot false, so the caller must attach the returned
		// view itself.
		mView = mInflater.inflate(R.layout.call_big_incoming_layout, null,false);
		// Video calls show three buttons (reject, accept with video, accept audio only) and hide
		// llButtons; other calls hide llVideoButtons and show only reject and accept.
		if(currentLineInfo.isVideoEnabled()) {
			mView.findViewById(R.id.llButtons).setVisibility(View.GONE);
			ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btVideoReject), R.raw.call_pbx_hang_up);
			mView.findViewById(R.id.btVideoReject).setOnClickListener(this);
			ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btVideoAccept), R.raw.call_pbx_video_up);
			mView.findViewById(R.id.btVideoAccept).setOnClickListener(this);
			ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btAudioAccept), R.raw.call_pbx_pick_up);
			mView.findViewById(R.id.btAudioAccept).setOnClickListener(this);
		}else{
			mView.findViewById(R.id.llVideoButtons).setVisibility(View.GONE);
			ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btReject), R.raw.call_pbx_hang_up);
			mView.findViewById(R.id.btReject).setOnClickListener(this);
			ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.btAccept), R.raw.call_pbx_pick_up);
			mView.findViewById(R.id.btAccept).setOnClickListener(this);
		}
		return mView;
	}

	@Override
	public void onClick(final View v) {
		// The null guard covers only the log text; the branches below expect create to have stored
		// a non-null line.
		final String lineName=currentLineInfo!=null?currentLineInfo.toString():"null";
		ClientSingleton.toLog(this.getClass().getSimpleName(), "onClick LineInfo()="+lineName);
		String clicked="";
		if (v.getId() == R.id.btVideoAccept) {
			// The video flag is set before the permission check, so it stays true even when the
			// check fails and the call is not answered; the log still records btVideoAccept.
			currentLineInfo.setMyVideoEnabledFlag(true);
			// Assumes the current activity is a PermissionRequestActivity; only when
			// checkVideoPermission returns true is the video call announced, the speakerphone
			// forced on and the call answered with video.
			if( ((PermissionRequestActivity)ClientSingleton.getClassSingleton().getActivity()).
					checkVideoPermission(ClientSingleton.getClassSingleton().getContactInfo(currentLineInfo).orElse(null))) {
				ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, currentLineInfo);
				if(!ClientSingleton.getClassSingleton().isSpeakerphoneOn()) ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
				ClientSingleton.getClassSingleton().setOnAnswer(currentLineInfo, true);
			}
			clicked="btVideoAccept";
		}else if (v.getId() == R.id.btAudioAccept || v.getId() == R.id.btAccept){
			currentLineInfo.setMyVideoEnabledFlag(false);
			ClientSingleton.getClassSingleton().setOnAnswer(currentLineInfo, false);
			clicked="btAccept";
		}else if (v.getId() == R.id.btReject || v.getId() == R.id.btVideoReject){
			// Any exception from disconnectCall is printed and swallowed, so the click log below
			// still runs.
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
	 * Clears all five listeners, including those in the hidden button group; this relies on create
	 * having inflated mView.
	 */
	public void onDisconnect() {
		mView.findViewById(R.id.btVideoAccept).setOnClickListener(null);
		mView.findViewById(R.id.btAudioAccept).setOnClickListener(null);
		mView.findViewById(R.id.btAccept).setOnClickListener(null);
		mView.findViewById(R.id.btReject).setOnClickListener(null);
		mView.findViewById(R.id.btVideoReject).setOnClickListener(null);
	}
}
