/*
 * Wraps a ContactInfo as a list row or, when built from a mode, as a section header with an empty
 * name and a localized label. update copies number, state, user id, phone details, the phone-kind
 * flag and description from the ContactInfo. getStatus and getUserID instead query the client
 * singleton on each call. Headers have a null contactInfo, and ContactsDiffUtilCallback tells them
 * apart by their empty name.
 */
package smile.android.api.util.diffutils;

import java.util.List;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;

public class ContactInfoObject extends BaseInfoObject{

    /**
     * Header modes 0 to 3, each mapped to its own label; INDEXES_SIZE equals the number of modes.
     */
    public static final int PARKING_SLOTS_MAP = 0;
    public static final int FAVORITES_MAP = 1;
    public static final int MEMBERS_MAP = 2;
    public static final int OTHERS_MAP = 3;
    public static final int INDEXES_SIZE = 4;

    private String number;
    private int state;
    private int status;
    private ContactInfo contactInfo;
    private String groupName = "";
    private boolean isPhone;
    private List<ContactInfo.Detail> detailList;
    /**
     * Stays -1 for contact rows, so isHideLine is false for them.
     */
    private int mode = -1;
    private String label;
    private String userId="";

    public ContactInfoObject(int mode) {
        super("");
        this.mode = mode;
        label="";
        // A mode outside 0 to 3 leaves the label empty.
        switch (this.mode){
            case MEMBERS_MAP:
                label=ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_my_team);
                break;
            case OTHERS_MAP:
                label=ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_phones);
                break;
            case PARKING_SLOTS_MAP:
                label=ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_parking);
                break;
            case FAVORITES_MAP:
                label=ClientSingleton.getClassSingleton().getResources().getString(R.string.contact_title_favorite);
                break;
        }
    }

    public ContactInfoObject(ContactInfo info) {
        // The name is taken once from info.toString(). update does not change it, so a renamed
        // contact needs setName.
        super(info.toString());
        update(info);
    }

    public void update(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
        this.number = contactInfo.getNumber();
        this.status = contactInfo.getStatus();
        this.state = contactInfo.getState();
        this.userId = ClientSingleton.getClassSingleton().getUserID(contactInfo);
        detailList = contactInfo.getPhoneDetails();
        // A missing "kind" property gives false.
        isPhone = contactInfo.getProperty("kind") != null && contactInfo.getProperty("kind").equals("phone");
        groupName = contactInfo.getDescription();
    }

    public boolean isHideLine() {
        return mode==PARKING_SLOTS_MAP;
    }

    public String getLabel() {
        return label;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public List<ContactInfo.Detail> getDetailList() {
        return detailList;
    }

    public String getNumber() {
        return number;
    }

    public int getState() {
        return state;
    }

    /**
     * Read from the singleton at call time rather than the value copied in update, so the diff
     * callback compares current statuses.
     */
    public int getStatus() {
        return ClientSingleton.getClassSingleton().getContactStatus(contactInfo);
    }

    /**
     * Valid only for contact rows; a header has no ContactInfo to query.
     */
    public boolean isFavorite(){
        return contactInfo.isFavorite();
    }
    public boolean isMemberOfList(){
        return ClientSingleton.getClassSingleton().isMemberOfList(contactInfo);
    }

    @Override
    public int hashCode() {
        // Headers fall back to the identity hash; rows hash like their ContactInfo.
        return contactInfo!=null ? contactInfo.hashCode() : super.hashCode();
    }

    public String getUserID() {
        return ClientSingleton.getClassSingleton().getUserID(contactInfo);
    }

    public boolean isPhone() {
        return isPhone;
    }

    public String getGroupName() {
        return groupName;
    }
    public boolean isParkingSlot(){
        return contactInfo.isSlot();
    }
}
