/*
 * Holds one contact profile row: a key, a display label, a value, a detail type and an admin flag.
 * The constructor stores the key and then resolves the label by looking up a string resource whose
 * name equals the key. If no such resource exists, the label stays empty until setLabel(String)
 * replaces it.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.newprofile;

import smile.android.api.mainclasses.ClientSingleton;

public class DetailValue {
    private String key="";
    private String label="";
    private String value="";
    public static final int CONTACT_TYPE=0;
    public static final int CONTACT_JOB=1;
    public static final int CONTACT_ADDRESS=3;
    /**
     * Defaults to CONTACT_TYPE, which is the only type for which the profile adapter shows call,
     * video or mail actions.
     */
    private int detailType=CONTACT_TYPE;
    private boolean isAdmin;

    public DetailValue(String key){
        this.key=key;
        setLabel();
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDetailType() {
        return detailType;
    }

    public void setDetailType(int detailType) {
        this.detailType = detailType;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }

    public void setLabel() {
        // getIdentifier returns 0 when no string resource has the key as its name, and in that
        // case the current label is kept rather than cleared.
        int resId = ClientSingleton.getClassSingleton().getResources().getIdentifier(key, "string", ClientSingleton.getClassSingleton().getPackageName());
        if(resId!=0)
            this.label=ClientSingleton.getClassSingleton().getResources().getString(resId);
    }
}
