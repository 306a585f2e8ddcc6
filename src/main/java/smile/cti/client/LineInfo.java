/*
 * Tracks the live call state of one named phone line and tells registered listeners whenever it
 * changes. Callers push state through setState, setStateDescription, setCallProperties,
 * setSessionInfo and setCallInfo, and each of these updates shared fields such as description,
 * connectedNumber, parties, session and activity. State 0 is the reset point: it clears all
 * per-call fields and the party set so the object can be reused for the next call. toString,
 * getDescription and getPartyName build display text from the session, the parties, the
 * description and the caller name.
 */
package smile.cti.client;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import smile.cti.phone.LinePane;
import smile.util.ResourceStore;

/**
* This class represents line information of a CTI client.
*/
public class LineInfo implements LinePane
{
	/**
	 * Kept apart from video, which setCallProperties, setVideo and state 8 change; nothing else in
	 * this class reads or writes it.
	 */
	private boolean myVideoEnabledFlag = false;
	private String lineName;
	private Set<ContactInfo> parties;
	private String description;
	private String channelName;
	private String callerName;
	private String callId;
	private int state;
	private String conferenceId;
	private String conferenceOwner;
  private boolean inbound, autoanswer;
  private String connectedNumber;
  private SessionInfo session;
  private boolean video;
  /**
   * Zero means no connection time is known; it is set on the first switch to state 3 and cleared
   * only by state 0.
   */
  private long connectionStart;
  /**
   * Not cleared by state 0, so it keeps the cause of the last ended call until the next state 8.
   */
  private int lastDisconnectCause;
	private boolean recording;
  private Activity activity;
	private Map callInfo;
	private Set<LineEventListener> listeners = new HashSet<LineEventListener>();

	protected LineInfo(String lineName)
	{
		this.lineName = lineName;
		this.parties = new HashSet<ContactInfo>();
	}
  
	public void addLineEventListener(LineEventListener l)
	{
		if (!listeners.contains(l)) listeners.add(l);
	}
  
	public void removeLineEventListener(LineEventListener l)
	{
		listeners.remove(l);
	}
	
	/**
	 * Listeners are called in HashSet order; an exception from one is logged and stops delivery to
	 * the rest for this change.
	 */
	protected void notifyListeners()
	{
	
		Iterator<LineEventListener> it = listeners.iterator();
		while (it.hasNext()) // уведомить всех потребителей
		{
			try { it.next().stateChanged(this); }
			catch (Exception ex)
			{
				ResourceStore.error(this+" notifyListeners: "+ex);
				break;
			}
		}		
	}

	/**
	* return line name of this object.
	*/
	public String getName() { return lineName; }

	/**
	* return set of ContactInfo
	*/
	public Set<ContactInfo> getContacts() { return parties; }
	
	/** 
	* return state of this object.
	*/	
	public int getState() { return state; }

	public String toString()
	{
		// A group session names the line itself; otherwise 0 parties give the description (or the
		// line name when it is null), 1 party gives that contact, and more give a list such as "A,
		// B, C".
		if (session != null && session.isGroup()) return session.toString();

		int cnt = parties.size();
		if (cnt == 0) return description == null ? lineName : description;
		else if (cnt == 1) return parties.iterator().next().toString();

		// conference
		Iterator<ContactInfo> it = parties.iterator();
		String res = "";
		while (it.hasNext()) res += it.next() + ", ";
		// Removes the trailing ", " left by the loop.
		if (res.length() > 0) res = res.substring(0, res.length()-2);
		return res;
	}

	/**
	* return description (phone number) of this line, or the list of parties for a conference.
	*/
	public String getDescription()
	{
		// A conference with known parties shows the joined party list from toString instead of the
		// stored number.
		return (conferenceId != null && !parties.isEmpty()) ? toString() : description;
	}

  public boolean isVideoEnabled()
  {
		return video;
  }
  
	/**
	* return time in seconds since the connection was established
	*/
	public int getConnectionTime()
	{
		if (connectionStart == 0) return 0;
		else return (int) (System.currentTimeMillis()-connectionStart)/1000;
	}

	public long getConnectionStartTimestamp()
	{
		return connectionStart;
	}

	/**
	* return true if conversation is recording
	*/
	public boolean isRecording()
	{
		return recording;
	}

	/**
	* set conversation's recording flag
	*/
	public void setRecording(boolean recording)
	{
		this.recording = recording;
		// Unlike notifyListeners, a failing listener here is printed and the loop goes on to the
		// rest.
		Iterator<LineEventListener> it = listeners.iterator();
		while (it.hasNext()) // уведомить всех потребителей
		{
			try { it.next().setRecording(this, recording); }
			catch (Exception ex) { ex.printStackTrace(); }
		}
	}

	/**
	* set activation state of this object and notify the listeners
	*/	
	public void setActive(boolean value)
	{
		// Only toggles between states 3 and 4; any other state is left alone and no one is
		// notified.
		if (value && this.state == 4) // вернуть основное 
		{
			this.state = 3;
			notifyListeners();
		}
		else if (!value && this.state == 3)
		{
			this.state = 4;
			notifyListeners();
		}
	}
	
	/**
	* set state of this object and notify the listeners
	*/	
	public void setState(int state, String description)
	{
		this.description = description;
		// On state 8 a description that does not parse as an integer, such as "busy", gives cause
		// 16 when a connection had started and 0 otherwise.
		if (state == 2 || state == 1) connectedNumber = description;
		else if (state == 8)
		{
			video = false;
			try { lastDisconnectCause = Integer.parseInt(description); }
			catch (Exception e) { lastDisconnectCause = connectionStart > 0 ? 16 : 0; }
		}
		setState(state);
	}

	/**
	* set state of this object and notify the listeners
	*/	
	public void setState(int state)
	{
		this.state = state;

		if (this.state == 1)
		{
          inbound = false;
          // State 1 without a connected number, or with one starting "PICKUP*", is stored but
          // listeners are not told.
          if (this.connectedNumber == null || this.connectedNumber.startsWith("PICKUP*")) return;
		}
		else if (this.state == 2) inbound = true;
		else if (this.state == 3 && connectionStart == 0) connectionStart = System.currentTimeMillis();
		else if (this.state == 0)
		{
			// State 0 clears every per-call field so the next call starts clean; inbound, video
			// and lastDisconnectCause are kept.
			recording = false;
            autoanswer = false;
            connectionStart = 0;
			conferenceId = null;
			conferenceOwner = null;
			connectedNumber = null;
			description = null;
			channelName = null;
			callerName = null;
			callId = null;
			callInfo = null;
          	activity = null;
            session = null;
			parties.clear();			
		}

		notifyListeners();
		// Listeners see 9 for this one notification, after which the stored state reads back as 3.
		if (this.state == 9) this.state = 3;
    }  
    
	/**
	* set description of this object
	*/	
	public void setStateDescription(String description)
	{
		this.description = description;
		// autoanswer stays set until a later state 0 clears it.
		if (description != null && description.startsWith("push")) autoanswer = true;
	}

	public void setCallProperties(Map map)
	{
		video = map.get("cti.VideoCodec") != null;
		callId = (String) map.get("cti.CallID");
		// Only an explicit Boolean.FALSE counts as inbound; a missing key means outbound.
		boolean isInbound = Boolean.FALSE.equals(map.get("cti.OffHook"));

		if (isInbound)
		{
			callerName = (String) map.get("cti.CallingName");
			if (callerName != null)
			{
				// Splits at the first colon: "sales:John" gives channel "sales" and caller "John".
				// When the call is not inbound, the earlier caller and channel values are kept.
				int pos = callerName.indexOf(":");
				if (pos != -1)
				{
					channelName = callerName.substring(0, pos);
					callerName = callerName.substring(pos+1);
				}				
			}
		}
		ResourceStore.toLog(this+" setCallProperties isInbound="+isInbound+" video="+video+" callId="+callId+" callerName="+callerName+" channelName="+channelName);
	}
  
  	public String getPartyName()
	{
		String res = toString();
		// Example: toString "1001", connected number "1001", caller "John" and channel "sales"
		// give "sales:John".
		if (res.equals(getConnectedNumber()) && callerName != null && callerName.length() > 0) res = callerName;
		if (channelName != null) return channelName +":"+res;
		else return res;
	}
	
	public void setVideo(boolean value)
	{
      this.video = value;
    }
  
    public boolean isAutoanswer()
    {
      return this.autoanswer;
    }
  
  protected void setSessionInfo(SessionInfo session, String connectedNumber)
  {
    // The one-argument call runs first and may set connectedNumber from the contact, but the given
    // number then overwrites both it and the description.
    setSessionInfo(session);
    this.description = connectedNumber;
    this.connectedNumber = connectedNumber;
    
    notifyListeners();
  }
  
  protected void setSessionInfo(SessionInfo session)
  {
    this.session = session;    
    if (session == null) return;
    
    // Parties are cleared only for a non-null session; a null session leaves the old parties in
    // place.
    parties.clear();

    if (session.isGroup() || session.getParties().size() != 1) return;
    
    ContactInfo contact = session.getParties().iterator().next();
    parties.add(contact);
    
    // The contact's "extension", or else "ext", replaces the number only when none is set yet or
    // it equals the contact's user id.
    if (connectedNumber != null && !connectedNumber.equals(contact.getUserID())) return;
    String phone = (String) contact.getProperty("extension");
    if (phone == null) phone = (String) contact.getProperty("ext");
    if (phone != null) connectedNumber = phone;
  }
  
  public SessionInfo getSessionInfo()
  {
    return session;
  }
  
	protected void addContactInfo(ContactInfo contact)
	{
		this.parties.add(contact);
	}

	protected boolean removeContactInfo(ContactInfo contact)
	{
		return this.parties.remove(contact);
	}

	protected boolean containsParty(String userId)
	{
    	// Looks in the session's parties, not in this line's own party set.
    	if (session == null) return false;
      
    	Iterator it = session.getParties().iterator();
    	while (it.hasNext())
    	{
        	ContactInfo party = (ContactInfo) it.next();
        	if (userId.equals(party.getUserID())) return true;
    	}
    	return false;
	}

	protected boolean containsParty(ContactInfo contactInfo)
	{
    	if (session == null) return false;
      
    	Iterator it = session.getParties().iterator();
    	while (it.hasNext())
    	{
        	Object party = it.next();
        	if (contactInfo.equals(party)) return true;
    	}
       return false;
	}
  
	protected void setConnectedNumber(String value)
	{
		this.connectedNumber = value;
  	}
  
  	public String getConnectedNumber()
	{
		return connectedNumber == null ? description : connectedNumber;
	}

	/**
	* set conference id for this extension
	*	 @param conferenceId conference id
	*	 @param conferenceOwner phone number of owner
	*/
	public void setConferenceId(String conferenceId, String conferenceOwner)
	{
		this.conferenceId = conferenceId;
		this.conferenceOwner = conferenceOwner;
		if (state != 0) notifyListeners();
	}

	public String getConferenceId()
	{
		return conferenceId;
	}

	public String getConferenceOwner()
	{
		return conferenceOwner;
	}
  
	public String getCallId()
	{
		return callId;
	}

	public int getLastDisconnectCause()
	{
		return lastDisconnectCause;
	}

  
  	/**
	* return communication direction 
	*/
	public boolean isInbound()
	{
		return inbound;
  	}
  
	/**
	* return true if is external communication
	*/
	public boolean isExternal()
	{
		return session != null && session.isExternal();
	}

	/**
	* return true if is conference communication
	*/
	public boolean isConference()
	{
		return conferenceId != null || parties.size() > 1;
	}

  
    /**
	* return activity recorder for this line
	*/
	public Activity getActivity()
	{
		// Built lazily and cached until state 0; the direction comes from inbound at the time of
		// the first call.
		if (activity != null) return activity;

    	activity = new Activity(inbound ? "inbound" : "outbound");
 		if (!parties.isEmpty()) activity.setUserId(parties.iterator().next().getUserID());
  		if (session != null) activity.setSessionId(session.getSessionId());

		return activity;
	}

  	protected void setActivity(Activity activity)
  	{
      this.activity = activity;
    }
  
  	protected void setActivity(Map map)
  	{
      this.activity = new Activity(map);
      String userId = (String) map.get("userid");
      if (userId != null)
      {
        // Assumes a session is set whenever the map carries a userid.
        Iterator it = session.getParties().iterator();
        while (it.hasNext())
        {
          ContactInfo contact = (ContactInfo) it.next();
          if (userId.equals(contact.getUserID()))
          {
          	if (this.activity.getId() != null)
            {
              contact.addActivity(this.activity);
              if (this.activity.getSessionId() == null) this.activity.setSessionId(session.getSessionId());
            }
            break;
          }
        }
      }
    }
	  
    public Map getCallInfo()
    {
      if (callInfo == null) return null;
      
      // Writes the current activity's subject and comment into the stored map before returning it,
      // so edits to the activity show up in the returned call info.
      Map activity = (Map) callInfo.get("activity");
      activity.put("subject", this.activity.getSubject());
      activity.put("comment", this.activity.getComment());
      
      return callInfo;
    }
  
  	protected boolean setCallInfo(Map callInfo)
	{
		if (session == null) return false;
      
		// Tries three matches in turn: userid among session parties, then ext against the
		// conference id or description, then owner among session parties. It returns false,
		// leaving callInfo as it was, when no session is set or none match.
		Map activity = (Map) callInfo.get("activity");
      
      	String userId = (String) activity.get("userid");
		ResourceStore.toLog("setCallInfo line="+this+" session="+session+" userid="+userId+" description="+description);
		if (userId != null)
		{
	        Iterator it = session.getParties().iterator();
	        while (it.hasNext())
	        {
	          ContactInfo contact = (ContactInfo) it.next();
	          if (userId.equals(contact.getUserID()))
	          {
	            this.callInfo = callInfo;
	            this.activity = new Activity(activity);
	            if (this.activity.getId() != null)
	            {
	              	contact.addActivity(this.activity);
	                if (this.activity.getSessionId() == null) this.activity.setSessionId(session.getSessionId());
	                // Listeners are told only when the activity has an id, though the match still
	                // returns true.
	                notifyListeners();
	            }
	            return true;
              }
	        }
		}

		String ext = (String) activity.get("ext");
		// A leading plus is ignored, so ext "15550100" matches description "+15550100".
		if (ext != null && (ext.equals(conferenceId) || ext.equals(description) || (description != null && description.startsWith("+") && ext.equals(description.substring(1)))))
		{
	        this.callInfo = callInfo;
	        this.activity = new Activity(activity);
          	// For a conference match the activity is tagged with the session's text.
          	if (ext.equals(conferenceId)) this.activity.setExtInfo(session.toString());
	        notifyListeners();

			return true;
		}

		String owner = (String) activity.get("owner");
		if (owner != null)
		{
	        Iterator it = session.getParties().iterator();
	        while (it.hasNext())
	        {
	          ContactInfo contact = (ContactInfo) it.next();
	          if (owner.equals(contact.getUserID()))
	          {
	            this.callInfo = callInfo;
	            this.activity = new Activity(activity);
	            notifyListeners();
	            return true;
              }
	        }
		}

		return false;
    }

	@Override
	public void fireAction(String action) {
	}

	@Override
	public void showActionMenu(int x, int y, Vector menuItems) {
	}

	@Override
	public void showAnswerActionMenu(int x, int y, Vector menuItems) {
	}

	/**
	 * @return the myVideoEnabledFlag
	 */
	public boolean isMyVideoEnabledFlag() {
		return myVideoEnabledFlag;
	}

	/**
	 * @param myVideoEnabledFlag the myVideoEnabledFlag to set
	 */
	public void setMyVideoEnabledFlag(boolean myVideoEnabledFlag) {
		this.myVideoEnabledFlag = myVideoEnabledFlag;
	}
  
}
