/*
 * Mirrors telephony line events into a native call-UI layer and forwards UUID-keyed answer, drop,
 * hold, mute, audio-session and error handling to ServiceManager. activeCalls maps each UUID
 * returned by the native incomingCall or outgoingCall to its LineInfo, and callsOnHold holds the
 * UUIDs currently held; several UUIDs may map to one line. stateChanged routes line states to
 * handlers that register, connect, resume or end UUIDs. A repeating call-waiting tone lives in
 * callWaitingTask and is cancelled when a tracked call changes state.
 */
package net.calrora.client.ios;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.ServiceManager;
import smile.util.ResourceStore;
import smile.util.Utils;

public class CallKitAdapter implements LineEventListener {

	static {

		// A load failure is only logged; each native method then throws UnsatisfiedLinkError when
		// called, starting with init in the constructor.
		try {
			System.loadLibrary("callkit");
		} catch (Throwable t) {
			ResourceStore.toLog("CallKitAdapter - "+t.getLocalizedMessage());
		}
	}
	
	/**
	 * Raw maps, so values are cast to LineInfo when read.
	 */
	private Map activeCalls = new HashMap();
	private TimerTask callWaitingTask = null;
	private ServiceManager serviceManager;
	
	private Map callsOnHold = new HashMap();
	
	public CallKitAdapter(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
		init(serviceManager.getApplicationName(), "Callkit");
	}

	public void stateChanged ( LineInfo lineInfo) {
		// States 3 and 5 are handled alike, as are 0 and 8; other states are ignored.
		switch ( lineInfo.getState()) {
		case 3:
		case 5:
			callConnected(lineInfo);
			break;
		case 1:
			outgoingCall(lineInfo);
			break;
		case 0:
		case 8:
			callEnded(lineInfo);
			break;
		case 2:
			incomingCall(lineInfo);
			break;
		case 9: callResumed(lineInfo); break;
		}
	}
	
	public void incomingCall(LineInfo lineInfo) {
		String number = lineInfo.getConnectedNumber();
		// Characters outside letters, digits, punctuation, separators and symbols are removed
		// before the name reaches the native side.
		String name = lineInfo.getPartyName().replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "");

		String callUUID = null;
		for ( Iterator<String> iter=activeCalls.keySet().iterator(); iter.hasNext();) {
			String uuid = iter.next();
			if ( lineInfo.equals(activeCalls.get(uuid))) {
				callUUID = uuid;
				break;
			}
		}
		// A tracked line with a call id only updates its native entry; otherwise a new UUID is
		// requested and stored, so a tracked line without a call id gains a second UUID.
		if ( callUUID != null && lineInfo.getCallId() != null) {
			callUpdated(callUUID, number, name, lineInfo.isVideoEnabled() );
		}
		else {
			callUUID = incomingCall(number, name, lineInfo.isVideoEnabled());
			activeCalls.put(callUUID, lineInfo);
		}
		ResourceStore.toLog("incomingCall uuid="+callUUID+" line="+lineInfo.getName()+" name="+name+" number="+number);
	}
	
	private void outgoingCall(LineInfo lineInfo) {
		// Repeated outgoing events for a tracked line register no second UUID.
		if ( activeCalls.containsValue(lineInfo)) return;
		String number = lineInfo.getConnectedNumber();
		String name = lineInfo.toString().replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "");
		String callUUID = outgoingCall(number, name);
		activeCalls.put(callUUID, lineInfo);
		ResourceStore.toLog("outgoingCall uuid="+callUUID+" lineInfo="+lineInfo);
	}
	
	private void callConnected(LineInfo lineInfo) {

		ResourceStore.toLog("callConnected lineInfo="+lineInfo+" callid="+lineInfo.getCallId()+" activeCalls="+activeCalls+" callsOnHold="+callsOnHold);
		String toBeConnected = null;
		// Each UUID of this line is marked for connecting if the line has a call id, else ended
		// with reason 4; every other UUID not yet held is put on hold, with a 100 ms pause after
		// each request.
		for ( Iterator<String> iter=activeCalls.keySet().iterator(); iter.hasNext();) {
			String uuid = iter.next();
			if ( lineInfo.equals(activeCalls.get(uuid))) {
				if ( lineInfo.getCallId() != null)
					toBeConnected = uuid;
				else
					callEnded(uuid, 4);
			}
			else if ( ! callsOnHold.containsKey(uuid)) {
				holdAction(uuid, true);
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}

		if ( toBeConnected != null) {
			// A UUID found in callsOnHold is resumed instead of reported as newly connected.
			if ( callsOnHold.remove(toBeConnected) == null) { // Not on hold
					callConnected(toBeConnected);
			}
			else
				holdAction(toBeConnected, false);

			// For a PICKUP* number, the first tracked UUID whose line is in state 2 is re-pointed
			// to this line and reported connected; replacing an existing key's value does not
			// disturb the iteration, which stops right after.
			if ( lineInfo.getConnectedNumber().startsWith("PICKUP*")) {
				for ( Iterator<String> iter=activeCalls.keySet().iterator(); iter.hasNext();) {
					String uuid = iter.next();
					LineInfo info = (LineInfo)activeCalls.get(uuid);
					if ( info.getState() == 2) {
						activeCalls.put(uuid, lineInfo);
						callConnected(uuid);
						break;
					}
				}
			}
		}
	}

	private void callResumed(LineInfo lineInfo) {

		ResourceStore.toLog("callResumed lineInfo="+lineInfo+" activeCalls="+activeCalls+" callsOnHold="+callsOnHold);

		for ( Iterator<String> iter=activeCalls.keySet().iterator(); iter.hasNext();) {
			String uuid = iter.next();
			// At most one UUID is resumed, and only one recorded as held for this line.
			if ( lineInfo.equals(callsOnHold.get(uuid))) {
				callsOnHold.remove(uuid);
				holdAction(uuid, false);
				break;
			}
		}
	}

	private void callEnded(LineInfo lineInfo) {
		ResourceStore.toLog("callEnded activeCalls="+activeCalls+" lineInfo="+lineInfo);
		List calls = new ArrayList();
		for ( Iterator<String> iter=activeCalls.keySet().iterator(); iter.hasNext();) {
			String uuid = iter.next();
			LineInfo line = (LineInfo)activeCalls.get(uuid);
			if ( lineInfo.equals(line)) {
				// Reason 2 for inbound calls or calls with a connection time, 3 otherwise.
				int reason = lineInfo.isInbound() || lineInfo.getConnectionTime() > 0 ? 2:3;
				callEnded(uuid, reason);
				callsOnHold.remove(uuid);
				calls.add(uuid);
			}
		}
		// Removal waits until after the loop because removing through the map during key-set
		// iteration would throw ConcurrentModificationException.
		for ( int i=0; i<calls.size(); i++) {
			activeCalls.remove(calls.get(i));
		}
	}

	private String getCalledPartyName(String uuid) {
		LineInfo line = (LineInfo)activeCalls.get(uuid);
		if ( line == null)
			return null;
		return line.toString().replaceAll("[^\\p{L}\\p{N}\\p{P}\\p{Z}\\p{S}]", "");
	}
	private void answerCall(String uuid) {
		LineInfo line = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("answerCall uuid="+uuid+" lineInfo="+line);
		if ( line != null)
			serviceManager.answerCall(line.getName(), false);
	}

	private void dropCall(String uuid) {
		LineInfo line = (LineInfo)activeCalls.remove(uuid);
		ResourceStore.toLog("dropCall uuid="+uuid+" lineInfo="+line+" activeCalls="+activeCalls);
		// The line is dropped only when no other UUID still points to it, as after a PICKUP
		// re-mapping.
		if ( line != null && ! activeCalls.containsValue(line))
			serviceManager.dropCall(line);
		callsOnHold.remove(uuid);
	}

	private void setMute() {
		ResourceStore.toLog("setMute activeCalls="+activeCalls);
		// Toggles the current mute state.
		serviceManager.setMute(! serviceManager.getMute());
	}

	private void setHold(String uuid, boolean hold) {
		LineInfo line = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("setHold activeCalls="+activeCalls+" callsOnHold="+callsOnHold+" uuid="+uuid+" lineInfo="+line+" onhold="+hold);
		// Acts only when the request differs from callsOnHold; with one tracked call holdCall
		// serves both directions, with several only un-holding switches the active line, and
		// callsOnHold is updated either way.
		if ( line != null && hold != callsOnHold.containsKey(uuid)) {
			if ( activeCalls.size() == 1)
				serviceManager.holdCall(line.getName());
			else if ( ! hold)
				serviceManager.setActiveLine(line.getName());
			if ( hold)
				callsOnHold.put(uuid, line);
			else
				callsOnHold.remove(uuid);

		}
	}
	private void completionError(String uuid, int e) {
		LineInfo line = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("line "+line+" uuid="+uuid+" completionError="+e);
		if ( line != null) {
			// Only codes 3 and 4 are handled: a line with a call id is dropped and forgotten, one
			// without is rejected and its native call ended with reason 3.
			switch ( e) {
			case 3:
			case 4:
				if ( line.getCallId() != null) {
					serviceManager.dropCall(line);
					activeCalls.remove(uuid);
				}
				else {
					serviceManager.rejectCall(line);
					callEnded(uuid, 3);
				}
			break;
			}
		}
	}

	private void setAudioState(boolean state) {
		ResourceStore.toLog("setAudioState activeCalls="+activeCalls+" state="+state);
		serviceManager.setAudioSessionState(state);
	}
	
	private void callStateChanged(String uuid, int state) {
		LineInfo line = (LineInfo)activeCalls.get(uuid);
		ResourceStore.toLog("callStateChanged line "+line+" uuid="+uuid+" state="+state);
		if ( line != null) {
			// State 8 forgets the UUID and drops the line unless another UUID shares it; any state
			// of a tracked call stops the tone, and state 3 sets the line to autoconnect.
			if ( state == 8) {
				activeCalls.remove(uuid);
				callsOnHold.remove(uuid);
				if ( ! activeCalls.containsValue(line))
					serviceManager.dropCall(line);
			}
			if ( callWaitingTask != null) {
				callWaitingTask.cancel();
				callWaitingTask = null;
			}
			if ( state == 3) {
				serviceManager.setAutoconnect(line);
			}
			
		}
		else if ( state == 2){
			boolean callInProgress = false;
			for ( Iterator<String> iter=activeCalls.keySet().iterator(); iter.hasNext();) {
				String key = iter.next();
				LineInfo tracked = (LineInfo)activeCalls.get(key);
				if ( tracked.getState() == 3) {
					callInProgress = true;
					break;
				}
			}
			if ( callInProgress) {
				if ( callWaitingTask != null)
					callWaitingTask.cancel();
				callWaitingTask = new TimerTask() {
					public void run() {
						ResourceStore.toLog("Run callWaiting task");
						serviceManager.playTone("Call Waiting", false);
					}
				};
				Utils.getTimer().schedule(callWaitingTask, 500, 5000);
			}
		}
		else if( callWaitingTask != null) {
			callWaitingTask.cancel();
			callWaitingTask = null;
		}
	}

	/**
	 * incomingCall and outgoingCall return the UUIDs used as keys in activeCalls.
	 */
	private native void init(String name, String category);
	private native String  incomingCall(String number, String name, boolean video);
	private native String  outgoingCall(String number, String name);
	private native String  callConnected(String uuid);
	private native String  callEnded(String uuid, int reason);
	private native String  callUpdated(String callId, String number, String name, boolean video);
	private native String  holdAction(String uuid, boolean hold);
	
	public void setRecording(LineInfo lineInfo, boolean bool) {
	}
}
