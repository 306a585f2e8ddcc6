/*
 * Snapshots a MessageInfo for a queue list, taking id, subject id, time and sender at construction
 * and deriving a display name, message text and icon from the message type in setMessage. Calls
 * show the caller as name and the called party as text. Comments show the channel without its
 * prefix plus a sender line. Emails show the subject, or the text when the subject is empty.
 * Otherwise the name falls back to the first recipient.
 */
package smile.android.api.util.diffutils;

import android.graphics.Bitmap;
import android.text.Html;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;

public class QueueObject implements Comparable{

    private String name;
    private String senderId;
    private String subjectId="";
    /**
     * Starts as the raw content and may end up as a String or a Spanned from Html.fromHtml.
     */
    private Object message="";
    private Bitmap bitmap=null;
    private long time=0l;
    private MessageInfo messageInfo;
    private String id;

    public QueueObject(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
        this.id=messageInfo.getId();
        subjectId=messageInfo.getSubjectId();
        time=messageInfo.getTime();
        senderId=messageInfo.getSenderId();
        setMessage();
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    public Object getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void setMessage(){
        Object msg = this.messageInfo.getContent();
        message = msg;

        // type 8: call
        if(this.messageInfo.getType()==MessageInfo.MESSAGE_TYPE_CALL){
            try {
                bitmap= ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.line_answer_blue);
                // The content is cast to String. For {"caller":"101","called":"102"} the name
                // becomes "101" and the text "102". On a JSON error the name stays null and the
                // message stays the raw content, while the icon is already set.
                JSONObject json = new JSONObject((String)msg);
                String caller=json.getString("caller");
                String called=json.getString("called");
                name = caller;
                message=called;
            } catch (JSONException e) {
            }
        }
        // type 15: comment notification
        else if(this.messageInfo.getType()==MessageInfo.MESSAGE_TYPE_COMMENT){
            try {
                JSONObject json = new JSONObject((String)msg);
                String subj=json.getString("subject");
                String text=json.getString("text");
            } catch (JSONException e) {
            }
            // The prefix up to the first colon is dropped; for example "chan:sales" becomes
            // "sales". A name without a colon is kept whole. A null channel leaves the name null
            // for the recipient fallback.
            String channel=this.messageInfo.getChannel();
            name = channel;
            if(channel!=null){
                int index = channel.indexOf(':');
                if(index!=-1){
                    name=name.substring(index+1);
                }
            }
            bitmap= ClientSingleton.getClassSingleton().getImageCache().getChannelBitmap(name, true);
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContactInfo(messageInfo.getSenderId());
            // A known sender with a non-empty name gives HTML text with the sender in blue
            // followed by the comment string in black; otherwise the plain empty-comment string is
            // used.
            if(contactInfo!=null && contactInfo.getName()!=null && !contactInfo.getName().isEmpty()){
                message = Html.fromHtml("<font color=\"blue\">"+contactInfo.toString()+" </font><font color=\"black\">"+ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.comment)+"</font>");
            }else {
                message = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.comment_empty);
            }

        }
        else if(this.messageInfo instanceof EmailInfo){
            EmailInfo emailInfo = (EmailInfo)messageInfo;
            if(emailInfo.getSubject()!=null && emailInfo.getSubject().length()>0){
                message=emailInfo.getSubject();
            }else{
                message=emailInfo.getText();
            }
            bitmap= ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_email);
        }

        // Reached when no branch set a name. The first recipient's toString is stripped of its
        // prefix up to the first colon, so "x:200" becomes "200". No recipients give an empty
        // name.
        if(name == null){
            List recepients = this.messageInfo.getRecepients();
            if(recepients!=null && recepients.size()>0){
                name=recepients.get(0).toString();
                int index = name.indexOf(':');
                if(index!=-1){
                    String proto = name.substring(0, index);
                    name = name.substring(index+1);
                }
            }else{
                name="";
            }
        }

    }

    @Override
    public int compareTo(Object obj) {
        // A case-sensitive comparison of this name against the other object's toString.
        return name.compareTo(obj.toString());
    }
}
