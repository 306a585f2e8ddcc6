package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

/**
 * One row of a contact profile: type -5 is a divider, -10 a spacer, -1 a plain labelled value, and
 * other codes are detail kinds.
 */
public class Detail {

    public int type;
    public String typeName;
    public String value;
    public boolean isAdmin;

    public Detail(int type, String typeName, String value) {
        this.type = type;
        this.typeName = typeName;
        this.value = value;
    }
}
