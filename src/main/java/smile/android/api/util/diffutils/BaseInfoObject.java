/*
 * Holds a display name and orders objects for sorted lists, choosing the rule from the runtime
 * classes of both sides. Session pairs go by the time of their last message, newest first, with
 * sessions lacking a message placed last. Contact pairs put names not starting with a "Latin"
 * character first and then compare with the default-locale Collator at primary strength. Any other
 * pair compares names ignoring case.
 */
package smile.android.api.util.diffutils;

import java.text.Collator;

import smile.cti.client.SessionInfo;

public class BaseInfoObject implements Comparable<BaseInfoObject>{

    private String name;
    /**
     * Created lazily on the first contact comparison and kept per instance.
     */
    private Collator usCollator;

    public BaseInfoObject(String name) {
        this.name = name;
    }


    @Override
    public String toString() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(BaseInfoObject obj) {
        if(this instanceof SessionInfoObject && obj instanceof SessionInfoObject){
            SessionInfo infoA = ((SessionInfoObject)this).getSessionInfo();
            SessionInfo infoB = ((SessionInfoObject)obj).getSessionInfo();
            if(infoA.getLastMessage()==null && infoB.getLastMessage()==null){
                return 0;
            }else if(infoA.getLastMessage()!=null && infoB.getLastMessage()==null){
                return -1;
            }else if(infoA.getLastMessage()==null && infoB.getLastMessage()!=null){
                return 1;
            }else if(infoA.getLastMessage()!=null && infoB.getLastMessage()!=null) {
                // For example, times 200 and 100 give -1, so the session with 200 sorts first.
                if (infoA.getLastMessage().getTime() > infoB.getLastMessage().getTime()) {
                    return -1;
                } else if (infoA.getLastMessage().getTime() < infoB.getLastMessage().getTime()) {
                    return 1;
                }
                return 0;
            }else{
                return infoA.compareTo(infoB);
            }
        }else if(this instanceof ContactInfoObject && obj instanceof ContactInfoObject){
            if(usCollator==null){
                usCollator = Collator.getInstance();
                // PRIMARY strength makes the Collator ignore differences of accent and case.
                usCollator.setStrength(Collator.PRIMARY);
            }
            String nameA = ((ContactInfoObject)this).toString();
            String nameB = ((ContactInfoObject)obj).toString();
            // For example, "Anna" against "Борис" gives 1, so the Cyrillic name sorts before the
            // Latin one.
            if(isLatin(nameA) && !isLatin(nameB)){
                return 1;
            }else if(!isLatin(nameA) && isLatin(nameB)){
                return -1;
            }
            return usCollator.compare(((ContactInfoObject)this).toString(), ((ContactInfoObject)obj).toString());

        }else{
            return toString().compareToIgnoreCase(obj.toString());
        }
    }

    /**
     * Looks only at the first character, so an empty name throws StringIndexOutOfBoundsException.
     */
    private boolean isLatin(String word){
        char code = word.charAt(0);
        // The 33..57 range covers ASCII punctuation such as '!' and '/' as well as the digits, so
        // names starting with these count as Latin too.
        return (code >= 65 && code <= 90) || (code >= 97 && code <= 122) || (code >= 33 && code <= 57);
    }
}
