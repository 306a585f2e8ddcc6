/*
 * Connects a telephony audio pipeline to Java Sound. It lists the mixers and keeps one source
 * (playback) line and one target (capture) line, each chosen by mixer name. A Player thread reads
 * 8 kHz 16-bit frames from the stream given to startPlayback, runs them through a SignalProcessor,
 * resamples them to the 48 kHz line format and writes them out. A Recorder thread does the reverse
 * toward the stream given to startCapture. The streams, the playing/recording flags, mute, vad and
 * the level fields are plain fields shared between callers and both threads, while a daemon timer
 * re-scans mixers and reselects lines when the list changes.
 */
package smile.cti.phone.audio.impl;

import com.smile.telephony.PipeInputStream;
import com.smile.telephony.audio.SignalProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import smile.cti.phone.audio.AudioSystem;
import smile.util.ResourceStore;

public class AudioDevice implements AudioSystem{

    public static final int MAIN_LINE=0;
    public static final int PAGING_LINE=1;

    // low-level noise played while no input data is available
    private static byte[] GAUSSIAN;

    static{
	// 300000 bytes, i.e. 150000 little-endian 16-bit samples; the length is a whole multiple of
	// the Player's 160-byte frame (1875 frames), so the wrap in Player.run never copies past the
	// end.
	GAUSSIAN=new byte[200000*3/2];
	Random r=new Random();
	for(int i=0;i<GAUSSIAN.length;){
	    // round(nextDouble()*4) is 0..4, so each sample is one of -2..2; the high byte is 0 for
	    // non-negative values and -1 for negative ones, so -1 is stored as bytes FF FF.
	    int rnd=(int)(Math.round(r.nextDouble()*4)-2);
	    GAUSSIAN[i++]=(byte)(rnd&255);
	    GAUSSIAN[i++]=(byte)(rnd>>8);
	}
    }

    /**
     * Line buffer sizes in milliseconds; Player and Recorder turn them into bytes as ms * 2 bytes
     * per sample * 48 samples per ms, so 120 gives 11520 bytes.
     */
    private int sbufSize=120;
    private int tbufSize=120;
    /**
     * Frame length in milliseconds; at 8 kHz one frame is 80 samples (160 bytes), at 48 kHz 480
     * samples (960 bytes).
     */
    private int frameTime=10;
    
    private boolean playing, recording;
    private Player player;
    private Recorder recorder;
    
    private InputStream input;
    private OutputStream output;

    private boolean released=false;
    
    private Vector lines;
    private Hashtable slines, tlines;
    private Hashtable scontrols, tcontrols;

    private SourceDataLine sLine;
    private TargetDataLine tLine;
    private String sLineName, tLineName, pLineName;

    private boolean mute=false;
    private boolean vad=true;
    /**
     * Capture level as a 0..1 fraction of the control range, kept so the Recorder can apply it
     * again after the target line is reopened.
     */
    private float recordlevel;
    private int playlevel, reclevel;

    private boolean sLineStarted, tLineStarted;
    /**
     * When true the Recorder keeps the target line open and started between captures; it is set
     * only for macOS 10.14 and later.
     */
    private boolean alwaysRunning;

    private boolean aecEnabled;
    private boolean agcPlayback;
    private boolean agcRecord;
    
    private int agcPlaybackMode=3;
    private int agcRecordMode=3;

    private int stream_delay_ms=140;

    private AudioFormat format;

    private SignalProcessor spRecord;
    private SignalProcessor spPlayback;

    private final static String CHAR_RU=new String("аеиоуэюясвк");
    private final static String[] CHARSETS={"ISO8859_1","UTF8","Unicode","Cp1251","KOI8_R"};

    
    /**
     * The Player and Recorder threads are started as a side effect of setSourceLine and
     * setTargetLine, not directly here.
     */
    public AudioDevice(){
	// 48 kHz, 16 bit, 1 channel, signed, little endian
	format = new AudioFormat(48000, 16, 1, true, false);

	// Frame size 8*frameTime = 80 samples is 10 ms at 8000 Hz; the record side resamples 48 kHz
	// down to 8 kHz, the playback side 8 kHz up to 48 kHz.
	spRecord=SignalProcessor.getInstance(8*frameTime,8000,(int)format.getSampleRate());
	spRecord.setResampler((int)format.getSampleRate(),8000);
	spRecord.setFilter();
	spRecord.setNoiseSuppression(2);
	spRecord.setEchoCancellation(stream_delay_ms);

	spPlayback=SignalProcessor.getInstance(8*frameTime,8000,(int)format.getSampleRate());
	spPlayback.setResampler(8000,(int)format.getSampleRate());
	spPlayback.setNoiseSuppression(1);
	spPlayback.setVAD(1);
	// Any failure of the AGC setup, even a Throwable from the processor, is ignored and
	// construction carries on.
	try{
	    spPlayback.setAGCLevel(3);
	    spPlayback.setAGCCompressionGain(12);
	    spRecord.setAGCLevel(6);
	    spRecord.setAGCCompressionGain(18);
	}
	catch(Throwable t){}

	findAudioDevices();

	// Tries each mixer name for both directions and stops at the first that yields a source line;
	// if that mixer's target line fails, sLine is already set, so the loop still stops and the
	// fallback below looks for a capture line elsewhere.
	for(int i=0;i<lines.size();i++){
	    String name=(String)lines.get(i);
	    try{
		setSourceLine(name);
		setTargetLine(name);
	    }
	    catch(Exception e){
		ResourceStore.toLog(name+": "+e);
	    }
	    if(sLine!=null)
		break;
	}
	if(tLine==null){
	    for(int i=0;i<lines.size();i++){
		String name=(String)lines.get(i);
		try{
		    setTargetLine(name);
		    break;
		}
		catch(Exception e){
		    ResourceStore.toLog(name+": "+e);
		}
	    }
	}
	// The paging name defaults to the chosen playback mixer; setPagingLine only records a name.
	pLineName=sLineName;

	// 0.5 is below 1 in magnitude, so setFloatControlLevel reads it as half of the record
	// control's range.
	setCaptureLevel(0.5F);

	String os=System.getProperty("os.name").toLowerCase();
	String vers=System.getProperty("os.version");
	// E.g. "10.15.7" is cut to "10.15", giving major 10 and minor 15 >= 14, so alwaysRunning is
	// true. A version with no dot makes substring throw, which is logged and leaves alwaysRunning
	// false.
	if(os.indexOf("mac os")!=-1){
	    int i1=vers.indexOf('.'), i2;
	    try{
		if((i2=vers.indexOf('.', i1+1))!=-1)
		    vers=vers.substring(0, i2);
		alwaysRunning=Integer.parseInt(vers.substring(0, i1))>10 ||
		    Integer.parseInt(vers.substring(0, i1))==10 && Integer.parseInt(vers.substring(i1+1))>=14;
	    }
	    catch(Exception e){
		ResourceStore.error("version="+vers, e);
	    }
	}
	ResourceStore.toLog("os "+os+" version "+vers+" ar="+alwaysRunning+" lines="+lines);

	TimerTask task=new TimerTask(){
		public void run(){
		    try{
			checkLines();
		    }
		    catch(Exception e){
			e.printStackTrace();
		    }
		}
	    };
	// Daemon timer, so it does not keep the JVM alive; first run after 5 s, then every 3 s.
	new Timer(true).scheduleAtFixedRate(task, 5000, 3000);

	ResourceStore.toLog("lines="+lines
			    +"\nslines="+slines
			    +"\ntlines="+tlines
			    +"\nscontrols="+scontrols
			    +"\ntcontrols="+tcontrols);
    }

    /**
     * Does nothing unless findAudioDevices reports a changed mixer list; the current playback
     * mixer is then tried first so an unchanged choice is kept.
     */
    private void checkLines(){
	if(!findAudioDevices())
	    return;
	Vector l=(Vector)lines.clone();
	if(sLineName!=null && l.remove(sLineName))
	    l.insertElementAt(sLineName, 0);

	for(int i=0;i<l.size();i++){
	    String name=(String)l.get(i);
	    try{
		setSourceLine(name);
		setTargetLine(name);
		return;
	    }
	    catch(Exception e){
		ResourceStore.toLog(name+": "+e);
	    }
	    // setSourceLine succeeded for this name but setTargetLine threw, so playback stays here
	    // and only a capture line is sought in the next loop.
	    if(sLine!=null && sLine==slines.get(name))
		break;
	}
	for(int i=0;i<l.size();i++){
	    String name=(String)l.get(i);
	    try{
		setTargetLine(name);
		break;
	    }
	    catch(Exception e){
		ResourceStore.toLog(name+": "+e);
	    }
	}
    }

    public void finalize(){
	stopPlayer();
	stopRecorder();
    }

    public String getSourceLineName(){
	return sLineName;
    }

    public String getTargetLineName(){
	return tLineName;
    }

    public String getPagingLineName(){
	return pLineName;
    }

    /**
     * Throws without touching state if the name is unknown; the running Player is stopped only
     * when the line object changes, and a new Player starts whenever none exists.
     */
    public void setSourceLine(String name) throws LineUnavailableException{
	SourceDataLine line=(SourceDataLine)slines.get(name);
	if(line==null)
	    throw new LineUnavailableException(name+" source line not available");

	if(line!=sLine){
	    if(sLine!=null)
		stopPlayer();
	    sLine=line;
	}
	if(player==null)
	    startPlayer();
	sLineName=name;
	ResourceStore.toLog("setSourceLine "+name+" line="+sLine);
    }

    public void setTargetLine(String name) throws LineUnavailableException{
	TargetDataLine line=(TargetDataLine)tlines.get(name);
	if(line==null)
	    throw new LineUnavailableException(name+" target line not available");

	if(line!=tLine){
	    if(tLine!=null)
		stopRecorder();
	    tLine=line;
	}
	if(recorder==null)
	    startRecorder();
	tLineName=name;
	ResourceStore.toLog("setTargetLine "+name+" line="+tLine);
    }

    public void setPagingLine(String name) throws LineUnavailableException{
	pLineName=name;
	ResourceStore.toLog("setPagingLine "+name);
    }

    public void startPlayer() throws LineUnavailableException{
	player=new Player();
	player.setPriority(Thread.MAX_PRIORITY);
	playing=true;
	released=false;
	player.start();
	ResourceStore.toLog("startPlayer "+player);
    }

    /**
     * Clears the flag and waits up to 500 ms for the thread to leave its loop; if it is still
     * blocked in a line call, stopping the line releases it before a further wait of up to 3 s.
     */
    public void stopPlayer(){
	ResourceStore.toLog("stopPlayer "+player);
	playing=false;
	if(player!=null){
	    try{
		player.join(500);
	    }
	    catch(InterruptedException e){}
	    if(player.isAlive()){
		sLine.stop();
		try{
		    player.join(3000);
		}
		catch(InterruptedException e){}
	    }
	}
	player=null;
    }

    public void startRecorder() throws LineUnavailableException{
	recorder=new Recorder();
	recorder.setPriority(Thread.MAX_PRIORITY);
	recording=true;
	released=false;
	recorder.start();
	ResourceStore.toLog("startRecorder "+recorder);
    }

    public void stopRecorder(){
	ResourceStore.toLog("stopRecorder "+recorder);
	recording=false;
	if(recorder!=null){
	    try{
		recorder.join(500);
	    }
	    catch(InterruptedException e){}
	    if(recorder.isAlive()){
		tLine.stop();
		try{
		    recorder.join(3000);
		}
		catch(InterruptedException e){}
	    }
	}
	recorder=null;
    }

    public float getPlaybackMinLevel(){
	FloatControl c=getPlaybackControl();
	return c==null? 0: c.getMinimum();
    }

    public float getPlaybackMaxLevel(){
	FloatControl c=getPlaybackControl();
	return c==null? 0: c.getMaximum();
    }

    public float getPlaybackControlPrecision(){
	FloatControl c=getPlaybackControl();
	return c==null? 0: c.getPrecision();
    }

    /**
     * Returns 0 when no record volume control matches the current capture mixer.
     */
    public float getRecordMinLevel(){
	FloatControl c=getRecordControl();
	return c==null? 0:
	    c!=null? c.getMinimum(): 0;
    }

    public float getRecordMaxLevel(){
	FloatControl c=getRecordControl();
	return c==null? 0:
	    c!=null? c.getMaximum(): 0;
    }

    public float getRecordControlPrecision(){
	FloatControl c=getRecordControl();
	return c==null? 0:
	    c!=null? c.getPrecision(): 0;
    }

    public void setMute(boolean b){
	mute=b;
    }

    public boolean getMute(){
	return mute;
    }

    public void setPlaybackBuffer(int size){
	sbufSize=size;
    }

    public void setRecordBuffer(int size){
	tbufSize=size;
    }

    public void setAGCRecordMode(int mode){
	agcRecordMode=mode;
    }

    public void setAGCPlaybackMode(int mode){
	agcPlaybackMode=mode;
    }

    /**
     * -1 turns the flag off, 0 selects the default 140 ms delay, any other value is used as given;
     * the value reaches the processor only while a Recorder exists.
     */
    public void setAEC(int delay){
	aecEnabled=(delay!=-1);
	if(delay==0)
	    delay=stream_delay_ms;
	if(recorder!=null)
	    recorder.setAEC(delay);
    }

    public boolean getAEC(){
	return aecEnabled;
    }

    public boolean getAGCPlayback(){
	return agcPlayback;
    }

    public boolean getAGCRecord(){
	return agcRecord;
    }

    public void setState(boolean alwaysRunning){
    }

    /**
     * Lists mixer names in scan order that have a capture line; keys made unique with trailing
     * spaces in findAudioDevices are not in lines and so never appear.
     */
    public Enumeration<String> getCaptureLines(){
	Vector v=new Vector();
	for(Enumeration ee=lines.elements();ee.hasMoreElements();){
	    String key=(String)ee.nextElement();
	    if(tlines.containsKey(key) && !v.contains(key))
		v.add(key);
	}
	return v.elements();
    }

    public Enumeration<String> getPlaybackLines(){
	Vector v=new Vector();
	for(Enumeration ee=lines.elements();ee.hasMoreElements();){
	    String key=(String)ee.nextElement();
	    if(slines.containsKey(key) && !v.contains(key))
		v.add(key);
	}
	return v.elements();
    }

    public void openCaptureLine(String name) throws Exception{
	setTargetLine(name);
    }

    public void openPlaybackLine(String name) throws Exception{
	setSourceLine(name);
    }

    public void closeCaptureLine(){
	stopRecorder();
    }

    public void closePlaybackLine(){
	stopPlayer();
    }

    /**
     * Only hands the stream to the Recorder thread, which opens and starts the line on its next
     * pass.
     */
    public void startCapture(OutputStream os){
	output=os;
	ResourceStore.toLog("startCapture output="+output+" tLineStarted="+tLineStarted);
    }

    public void startPlayback(InputStream is){
	input=is;
	ResourceStore.toLog("startPlayback input="+input+" sLineStarted="+sLineStarted);
    }

    /**
     * With alwaysRunning the line stays open and the Recorder idles until a new stream is set.
     */
    public void stopCapture(){
	output=null;
	if(!alwaysRunning && tLine!=null){
	    tLine.stop();
	    tLine.close();
	}
	ResourceStore.toLog("stopCapture output="+output+" tLineStarted="+tLineStarted);
    }

    /**
     * After this the Player, seeing input null, keeps the line closed until startPlayback supplies
     * a stream.
     */
    public void stopPlayback(){
	ResourceStore.toLog("stopPlayback input="+input+" sLineStarted="+sLineStarted);
	input=null;
	if(sLine!=null){
	    sLine.stop();
	    sLine.close();
	}
    }

    /**
     * Mode 0 switches AGC off in the processor; the mode reaches it only while a Recorder exists,
     * but the flag is kept either way.
     */
    public void setCaptureAGC(boolean b){
	agcRecord=b;
	if(recorder!=null)
	    recorder.setAGC(b? agcRecordMode: 0);
    }

    public void setPlaybackAGC(boolean b){
	agcPlayback=b;
	if(player!=null)
	    player.setAGC(b? agcPlaybackMode: 0);
    }

    public void setVAD(boolean b){
	vad=b;
    }

    public int getPlaybackStreamLevel(){
	return playlevel;
    }

    public int getCaptureStreamLevel(){
	return reclevel;
    }

    /**
     * Reads the level back, so recordlevel reflects clamping and control precision.
     */
    public void setCaptureLevel(float level){
	setFloatControlLevel(getRecordControl(), level);
	recordlevel=getCaptureLevel();
    }

    public void setPlaybackLevel(float level){
	setFloatControlLevel(getPlaybackControl(), level);
    }

    public float getCaptureLevel(){
	return getFloatControlLevel(getRecordControl());
    }

    public float getPlaybackLevel(){
	return getFloatControlLevel(getPlaybackControl());
    }

    /**
     * Magnitudes below 1 are a fraction of the range, e.g. min -80, max 6 and 0.5 give -80+86*0.5
     * = -37; other values are taken as absolute and clamped, so 1.0 sets the value 1.0.
     */
    private void setFloatControlLevel(FloatControl c, float level){
	if(c==null)
	    return;
	if(Math.abs(level)<1){
	    level=c.getMinimum()+(c.getMaximum()-c.getMinimum())*level;
	    if(level>c.getMaximum())
		level=c.getMaximum();
	    else if(level<c.getMinimum())
		level=c.getMinimum();
	}
	else if(level>=c.getMaximum())
	    level=c.getMaximum();
	else if(level<=c.getMinimum())
	    level=c.getMinimum();
	c.setValue(level);
    }

    /**
     * Maps the control value back to 0..1, e.g. -37 on -80..6 gives 0.5; 0 when there is no
     * control.
     */
    private float getFloatControlLevel(FloatControl c){
	return c==null? 0:
	    (c.getValue()-c.getMinimum())/(c.getMaximum()-c.getMinimum());
    }

    private void amp(byte[] buf, double factor){
	for(int i=0;i<buf.length;i+=2){
	    int val=(int)((buf[i+1]<<8|buf[i]&0xFF)*factor);
	    buf[i]=(byte)(val&0x000000FF);
	    buf[i+1]=(byte)(val>>8);
	}
    }

    /**
     * Sums absolute sample values and divides by the byte count, which is half the mean amplitude:
     * 80 samples of 1000 in 160 bytes give 80000/160 = 500.
     */
    private int getLevel(byte[] buf){
	int r=0;
	for(int i=0;i<buf.length;i+=2)
	    r+=Math.abs(buf[i+1]<<8|buf[i]&0x00FF);
	return r/buf.length;
    }

    /**
     * Returns false and leaves every map as it is when the normalised mixer names equal the
     * previous scan; otherwise rebuilds lines and all four maps from scratch.
     */
    public boolean findAudioDevices(){
	Vector l=new Vector();
	Mixer.Info[] infos = javax.sound.sampled.AudioSystem.getMixerInfo();
	for(int i=0;i<infos.length;i++)
	    l.add(checkName(infos[i].getName()));
	if(l.equals(lines))
	    return false;
	lines=l;

	slines=new Hashtable();
	tlines=new Hashtable();
	scontrols=new Hashtable();
	tcontrols=new Hashtable();

	for(int i=0;i<infos.length;i++){
	    String name=checkName(infos[i].getName());
	    ResourceStore.toLog("MIXER "+name);
	    Mixer mixer=javax.sound.sampled.AudioSystem.getMixer(infos[i]);

	    // Follows Java Sound's convention that a mixer's source lines feed into it: data lines
	    // here are playback lines, and ports here are inputs whose volume counts as a capture
	    // control. The target side mirrors this.
	    Line.Info[] lineInfos = mixer.getSourceLineInfo();
	    for(int j=0;j<lineInfos.length;j++){
		try{
		    Line ln=mixer.getLine(lineInfos[j]);
		    if(ln instanceof SourceDataLine){
			String n=name;
			// Several lines of one mixer get keys "name", "name ", "name  " and so on, so none
			// overwrites another.
			while(slines.containsKey(n))
			    n=n+" ";
			slines.put(n, ln);
			Vector vec=getControls(ln, FloatControl.Type.VOLUME);
			if(!vec.isEmpty())
			    scontrols.put(n, vec);
			ResourceStore.toLog("SourceDataLine: "+lineInfos[j]+" controls="+vec);
		    }
		    else{
			Vector vec=getControls(ln, FloatControl.Type.VOLUME);
			if(!vec.isEmpty()){
			    String n=name;
			    while(tcontrols.containsKey(n))
				n=n+" ";
			    tcontrols.put(n, vec);
			}
			ResourceStore.toLog("SourcePort: "+lineInfos[j]+" controls="+vec);
		    }
		}
		catch(Exception e){
		    ResourceStore.toLog(e.toString());
		}
	    }

	    lineInfos=mixer.getTargetLineInfo();
	    for(int j=0;j<lineInfos.length;j++){
		try{
		    Line ln=mixer.getLine(lineInfos[j]);
		    if(ln instanceof TargetDataLine){
			String n=name;
			while(tlines.containsKey(n))
			    n=n+" ";
			tlines.put(n, ln);
			Vector vec=getControls(ln, FloatControl.Type.VOLUME);
			if(!vec.isEmpty())
			    tcontrols.put(n, vec);
			ResourceStore.toLog("TargetDataLine: "+lineInfos[j]+" controls="+vec);
		    }
		    else if(ln instanceof Port && !ln.getLineInfo().matches(Port.Info.MICROPHONE)){
			Vector vec=getControls(ln, FloatControl.Type.VOLUME);
			if(!vec.isEmpty()){
			    String n=name;
			    while(scontrols.containsKey(n))
				n=n+" ";
			    scontrols.put(n, vec);
			}
			ResourceStore.toLog("TargetPort: "+lineInfos[j]+" controls="+vec);
		    }
		}
		catch(Exception e){
		    ResourceStore.toLog(e.toString());
		}
	    }
	}
	return true;
    }

    /**
     * Opens the line because some controls are only listed while open. Of the compound controls,
     * only the first one holding a matching member contributes, while plain controls of the type
     * are all added. Any exception ends the scan and returns what was found so far.
     */
    private Vector getControls(Line ln, Control.Type type){
	Vector vec=new Vector();
	try{
	    ln.open();
	    Control[] controls=ln.getControls();
	    for(int i=0,j=0;i<controls.length;i++){
		if(controls[i] instanceof CompoundControl){
		    if(j==0){
			Control[] members=((CompoundControl)controls[i]).getMemberControls();
			for(int k=0;k<members.length;k++){
			    if(members[k].getType().equals(type)){
				vec.addElement(members[k]);
				j=1;
			    }
			}
		    }
		}
		else if(controls[i].getType().equals(type))
		    vec.addElement(controls[i]);
	    }
	    // Ports that yielded a control stay open so the returned controls remain usable; data
	    // lines and ports without one are closed.
	    if(ln instanceof DataLine || vec.isEmpty())
		ln.close();
	}
	catch(Exception e){}
	return vec;
    }

    private FloatControl getPlaybackControl(Line ln){
	try{
	    Control[] controls=ln.getControls();
	    for(int i=0;i<controls.length;i++){
		if(controls[i] instanceof CompoundControl){
		    Control[] members=((CompoundControl)controls[i]).getMemberControls();
		    for(int k=0;k<members.length;k++){
			if(members[k].getType().equals(FloatControl.Type.VOLUME)||
			   members[k].getType().equals(FloatControl.Type.MASTER_GAIN)){
			    return (FloatControl)members[k];
			}
		    }
		}
		else{
		    if(controls[i].getType().equals(FloatControl.Type.VOLUME)||
		       controls[i].getType().equals(FloatControl.Type.MASTER_GAIN)){
			return (FloatControl)controls[i];
		    }
		}
	    }
	}
	catch(Exception e){ e.printStackTrace(); }
	return null;
    }

    /**
     * Takes the first entry, in Hashtable order, whose key matches the current playback mixer
     * name, else falls back to the source line's MASTER_GAIN.
     */
    private FloatControl getPlaybackControl(){
	if(sLine==null)
	    return null;

	FloatControl c=null;
	if(sLineName!=null){
	    for(Enumeration ee=scontrols.keys();ee.hasMoreElements();){
		String v=(String)ee.nextElement();
		int i=v.indexOf('[');
		String s=(i!=-1)? v.substring(0, i).trim(): v;
		// The key's "[...]" suffix is dropped before matching, and a "Port " prefix may be dropped
		// too: key "Port Speakers [x]" matches any line name containing "Speakers".
		if(sLineName.indexOf(s)!=-1 || v.startsWith("Port ") && sLineName.indexOf(s.substring(5))!=-1){
		    Vector vec=(Vector)scontrols.get(v);
		    if(vec!=null && !vec.isEmpty()){
			c=(FloatControl)vec.get(0);
			break;
		    }
		}
	    }
	}
	if(c==null)
	    c=(FloatControl)sLine.getControl(FloatControl.Type.MASTER_GAIN);
	return c;
    }

    private FloatControl getRecordControl(){
	if(tLineName==null)
	    return null;

	FloatControl c=null;
	for(Enumeration ee=tcontrols.keys();ee.hasMoreElements();){
	    String v=(String)ee.nextElement();
	    int i=v.indexOf('[');
	    String s=(i!=-1)? v.substring(0, i).trim(): v;
	    // c==null lets the first non-empty entry be taken even without a match, and each later
	    // matching entry overwrites it, so the result is the last match in Hashtable order, or
	    // else the first control found.
	    if(c==null || tLineName.indexOf(s)!=-1 || v.startsWith("Port ") && tLineName.indexOf(s.substring(5))!=-1){
		Vector vec=(Vector)tcontrols.get(v);
		if(vec!=null && !vec.isEmpty()){
		    c=(FloatControl)vec.get(0);
		}
	    }
	}
	return c;
    }

    /**
     * Names starting "Primary Sound" are kept verbatim; others are split on spaces, each token
     * repaired, and rejoined with single spaces.
     */
    protected static String checkName(String s){
	if(s.startsWith("Primary Sound"))
	    return s;
	StringTokenizer st=new StringTokenizer(s, " ");
	String r="";
	while(st.hasMoreTokens())
	    r+=checkToken(st.nextToken().trim())+" ";
	return r.trim();
    }

    protected static String checkToken(String s){
	s=s.replace("/", "_");
	
	for(int i=0;i<s.length();i++){
	    int c=s.charAt(i);
	    // Any ASCII letter means the token is taken as readable and returned as is.
	    if(c>=65 && c<91 || c>=97 && c<123) // 'A', ..., 'Z', 'a', ..., 'z'
		return s;
	}
	    
	// Tokens with no ASCII letter are kept only if they already contain one of the Cyrillic
	// letters in CHAR_RU. Otherwise each ordered pair of CHARSETS is tried to re-read the
	// bytes, and the first result holding such a letter wins.
	if(inChar(s, CHAR_RU))
	    return s;

	for(int i=0;i<CHARSETS.length;i++){
	    for(int j=0;j<CHARSETS.length;j++){
		if(i==j)
		    continue;
		try{
		    String decoded=new String(s.getBytes(CHARSETS[i]), CHARSETS[j]);
		    if(inChar(decoded, CHAR_RU))
			return decoded;
		}
		catch(UnsupportedEncodingException e){}
	    }
	}
	return s;
    }

    /**
     * Only s is lowercased, so chars must already be lowercase.
     */
    private static boolean inChar(String s, String chars){
	for(int j=0;j<chars.length();j++){
	    if(s.toLowerCase().indexOf(chars.charAt(j))!=-1)
		return true;
	}
	return false;
    }

    class Player extends Thread{
	int frameTime=10;
	private boolean termstop;
	/**
	 * Logged when the thread ends: 512 after end of stream, 256 after release().
	 */
	private int result=512;
	
	public void release(){
	    termstop=true;
	}

	public void setAGC(int i){
	    spPlayback.setAGC(i);
	}

	public void setNoiseSuppression(int i){
	    spPlayback.setNoiseSuppression(i);
	}

	public void run(){
	    // Line buffer in bytes: 120 ms * 2 bytes * 48 = 11520.
	    int bufSize=(int)(sbufSize*format.getSampleSizeInBits()/8*(format.getSampleRate()/1000));
	    // 160 bytes is one 10 ms frame at 8 kHz; res is six times larger, 960 bytes, since 48 kHz
	    // has six output samples per input sample.
	    int len=16*frameTime;
	    byte[] buf=new byte[len];
	    byte[] res=new byte[6*len];
	    byte[] buf2=new byte[len];
	    for(int i=0;i<len;i++)
		buf2[i]=0;
	    byte[] res2=new byte[6*len];
	    for(int i=0;i<6*len;i++)
		res2[i]=0;
	    int gauss_i=0;

	    ResourceStore.toLog("Player line thread started sbuf="+sLine.getBufferSize()+
				" frameRate="+sLine.getFormat().getFrameRate()+
				" frameSize="+sLine.getFormat().getFrameSize()+
				" sampleRate="+sLine.getFormat().getSampleRate());

	    LineListener ll=new LineListener(){
		    public void update(LineEvent le){
			ResourceStore.toLog("Player Line update:"+le.getType());
			if(le.getType()==LineEvent.Type.START)
			    sLineStarted=true;
			else if(le.getType()==LineEvent.Type.STOP)
			    sLineStarted=false;
		    }
		};
	    sLine.addLineListener(ll);

	    while(playing){
		if(termstop){
		    result=256;
		    termstop=false;
		}
		try{
		    // No stream: reset the processor and close the line, then poll every 10 ms until a
		    // stream is set, the thread is stopped or release() is called.
		    if(input==null){
			ResourceStore.toLog("Player line input null");
			spPlayback.reset();
			if(sLine.isRunning())
			    sLine.stop();
			sLine.close();
			ResourceStore.toLog("Player line stopped");
			playlevel=0;
			while(playing && !termstop && input==null)
			    sleep(frameTime);
			ResourceStore.toLog("Player line continue");
			continue;
		    }
		    // Reopened on the first frame after a stream appears, with the buffer sized from
		    // sbufSize as it was at thread start.
		    if(!sLine.isOpen()){
			sLine.open(format, bufSize);
			sLine.start();
			sleep(100);
			ResourceStore.toLog("Player line started");
		    }
		    
		    int l=0;
		    // Reads until 160 bytes are in; a read of 0 keeps the partial count, and -1 marks end
		    // of stream even if some bytes were already read.
		    do{
			int r=input.read(buf, l, buf.length-l);
			if(r>0)
			    l+=r;
			else{
			    if(r==-1)
				l=-1;
			    break;
			}
		    }while(l<len);
		    
		    // End of stream drops the input, so the next pass closes the line.
		    if(l==-1){
			result=512;
			input=null;
			continue;
		    }
		    else if(l==0){
			// Nothing was available: 160 bytes of low noise are played instead, moving through
			// GAUSSIAN and restarting at 0 after 1875 frames.
			System.arraycopy(GAUSSIAN, gauss_i, buf, 0, len);
			gauss_i+=len;
			if(gauss_i>=GAUSSIAN.length)
			    gauss_i=0;
		    }
		    else if(l<len){
			// A short frame is resampled whole but only l*6 bytes are written, e.g. 100 bytes read
			// give 600 bytes out; it skips metering, processing and the echo reference.
			spPlayback.resample(buf, res);
			sLine.write(res,0,l*6);
			continue;
		    }
		    playlevel=getLevel(buf);
		    // When process returns 0 and a PipeInputStream holds more than its minimum buffered
		    // bytes, the frame is not played, which shrinks the queued backlog.
		    if(spPlayback.process(buf)==0 &&
		       input instanceof PipeInputStream &&
		       input.available()>((PipeInputStream)input).getMinBufferSize())
			continue;
		    spPlayback.resample(buf, res);
		    sLine.write(res, 0, res.length);
		    // Gives the played 8 kHz frame to the record processor, which has echo cancellation
		    // configured.
		    spRecord.render(buf);
		}
		catch(Exception e){
		    // Any error drops the input, so the next pass closes the line and waits for a new
		    // stream.
		    e.printStackTrace();
		    input=null;
		}
	    }
	    if(sLine.isRunning()){
		sLine.drain();
		sLine.stop();
		sLine.close();
	    }
	    sLine.removeLineListener(ll);
	    spPlayback.reset();
	    ResourceStore.toLog("Player line thread stopped. result="+result);
	}
    }

    class Recorder extends Thread{
	int frameTime=10;

	public void setAEC(int i){
	    spRecord.setEchoCancellation(i);
	}

	public void setAGC(int i){
	    spRecord.setAGC(i);
	}

	public void setNoiseSuppression(int i){
	    spRecord.setNoiseSuppression(i);
	}

	public void run(){
	    ResourceStore.toLog("Recorder line thread started tbuf="+tLine.getBufferSize()+
				" frameRate="+tLine.getFormat().getFrameRate()+
				" frameSize="+tLine.getFormat().getFrameSize()+
				" sampleRate="+tLine.getFormat().getSampleRate()+
				" vad="+vad);
	    spRecord.setVAD(vad? 1: 0);

	    int bufSize=(int)(tbufSize*format.getSampleSizeInBits()/8*(format.getSampleRate()/1000));
	    // 16 bits * 10 ms * 48 samples per ms / 8 = 960 bytes per frame in, 160 bytes out after
	    // resampling.
	    int len=format.getSampleSizeInBits()*frameTime*(((int)format.getSampleRate())/1000)/8;
	    byte[] buf=new byte[len];
	    byte[] out=new byte[16*frameTime];

	    // silence sent periodically while muted
	    byte[] silence=new byte[16*frameTime];
	    for(int i=0;i<silence.length;i++)
		silence[i]=0;

	    int vadCount=0;
	    LineListener ll=new LineListener(){
		    public void update(LineEvent le){
			ResourceStore.toLog("Recorder Line update:"+le.getType());
			if(le.getType()==LineEvent.Type.START)
			    tLineStarted=true;
			else if(le.getType()==LineEvent.Type.STOP)
			    tLineStarted=false;
		    }
		};
	    tLine.addLineListener(ll);
	    // On alwaysRunning systems the line is opened once here and left running between captures.
	    if(alwaysRunning){
		try{
		    tLine.open(format, bufSize);
		    tLine.start();
		    ResourceStore.toLog("Recorder line started");
		}
		catch(Exception e){
		    ResourceStore.error("Recorder Line open:", e);
		}
	    }
	    while(recording){
		try{
		    if(output==null){
			ResourceStore.toLog("Recorder line input null");
			if(tLine.isOpen() && !alwaysRunning){
			    tLine.stop();
			    tLine.close();
			}
			ResourceStore.toLog("Recorder line stopped");
			reclevel=0;
			while(recording && output==null)
			    sleep(frameTime);
			    
			// The line kept running while idle, so stale buffered audio is flushed and the
			// processor reset before capture resumes.
			if(alwaysRunning){
			    setCaptureLevel(recordlevel);
			    tLine.flush();
			    spRecord.reset();
			}
			ResourceStore.toLog("Recorder line continue. isOpen="+tLine.isOpen());
			continue;
		    }
		    // After an open, the stored capture fraction is applied again to the record control.
		    if(!tLine.isOpen()){
			tLine.open(format, bufSize);
			setCaptureLevel(recordlevel);
		    }
		    if(!tLine.isActive()){
			tLine.start();
			spRecord.reset();
			ResourceStore.toLog("Recorder line started");
		    }
		    // A read of 0 bytes is retried after 10 ms with the level shown as 0.
		    if(tLine.read(buf, 0, buf.length)==0){
			reclevel=0;
			sleep(frameTime);
			continue;
		    }
		    spRecord.resample(buf, out);
		    reclevel=getLevel(out);
		    // Checked again because another thread may clear output while this frame was being
		    // read.
		    if(output==null){
			sleep(frameTime);
			continue;
		    }
		    else if(!mute){
			int r=spRecord.process(out);
			// With VAD on, frames the processor scores 0 are dropped except every 300th one, which
			// is still sent; vadCount is not reset by voiced frames.
			if(vad && r==0){
			    if(++vadCount<300)
				continue;
			    vadCount=0;
			}
			output.write(out, 0, out.length);
			// Mode 1 copies the processor's capture level to the hardware control as volume/256,
			// e.g. 128 gives half range, then writes it back to the processor.
			if(agcRecordMode==1){
			    int volume=spRecord.getSoundCaptureLevel();
			    setCaptureLevel(((float)volume)/256);
			    spRecord.setSoundCaptureLevel(volume);
			}
		    }
		    else{
			// While muted only one silent frame goes out, on every 301st muted frame, about every
			// 3 s at 10 ms per frame; this counter is shared with the VAD count.
			if(++vadCount>300){
			    output.write(silence, 0, silence.length);
			    vadCount=0;
			}
		    }
		}
		catch(Exception e){
		    // Errors are not logged; the loop pauses 10 ms and tries again.
		    try{
			sleep(frameTime);
		    }
		    catch(Exception e1){}
		}
	    }
	    // The line is closed here even when alwaysRunning kept it open during the loop.
	    spRecord.reset();
	    ResourceStore.toLog("Recorder line thread stopping. run="+tLine.isRunning());
	    if(tLine.isRunning())
		tLine.stop();
	    tLine.close();
	    tLine.removeLineListener(ll);
	    ResourceStore.toLog("Recorder line thread stopped. rel="+released);
	}
    }
}
