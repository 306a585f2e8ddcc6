/*
 * Tells RecyclerView's DiffUtil how a contact list changed, using copies of both lists taken at
 * construction so later edits to the caller's lists do not affect the diff. Items are matched by
 * empty name for headers and by user id for contacts. Contents compare name, status and state.
 * getChangePayload reports the first changed field in the order state, status, name.
 */
package smile.android.api.util.diffutils;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.Constants;

public class ContactsDiffUtilCallback extends DiffUtil.Callback {

    private final List<ContactInfoObject> oldList = new ArrayList<>();
    private final List<ContactInfoObject> newList = new ArrayList<>();

    public ContactsDiffUtilCallback(List<ContactInfoObject> oldInfoList, List<ContactInfoObject> newInfoList) {
        oldList.clear();
        oldList.addAll(oldInfoList);
        newList.clear();
        newList.addAll(newInfoList);
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
        // 2 items are considered the same if they have the same user id.
        if(oldItemPosition<oldList.size() && newItemPosition<newList.size()){
            ContactInfoObject oldObject = oldList.get(oldItemPosition);
            ContactInfoObject newObject = newList.get(newItemPosition);
            // Headers (empty name) count as the same item only as each other; rows without a
            // user id always count as the same item.
            if (oldObject.toString().isEmpty() || newObject.toString().isEmpty()) {
                return oldObject.toString().isEmpty() && newObject.toString().isEmpty();
            }
            // User ids are looked up from the singleton on each call, not cached in the object.
            if (oldObject.getUserID()==null || newObject.getUserID()==null) {
                return true;
            }
            return oldObject.getUserID().equals(newObject.getUserID());

        }
        return false;
    }

    private boolean checkContent(Object oldItem, Object newItem){
        // A null on either side means different content.
        if(oldItem==null || newItem == null){
            return false;
        }
        ContactInfoObject oldContact = (ContactInfoObject)oldItem;
        ContactInfoObject newContact = (ContactInfoObject)newItem;
        // Only name, status and state are compared, so a change to number or phone details alone
        // does not trigger a rebind.
        return  oldContact.toString().equals(newContact.toString())
                &&
                oldContact.getStatus()==newContact.getStatus() && oldContact.getState()==newContact.getState();
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if(oldItemPosition<oldList.size() && newItemPosition<newList.size()){
                ContactInfoObject oldObject = oldList.get(oldItemPosition);
                ContactInfoObject newObject = newList.get(newItemPosition);
                // Header content always counts as unchanged, since their label is fixed by mode.
                if (oldObject.toString().isEmpty() || newObject.toString().isEmpty()) {
                return true;
            }
            return checkContent(oldList.get(oldItemPosition), newList.get(newItemPosition));
        }
        return false;
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // Payload codes: 3 = state changed, 1 = status changed, 9 = name changed
        Integer diff = -1;
        // Unlike the methods above, this has no bounds check, so positions must be valid.
        ContactInfoObject oldContact = oldList.get(oldItemPosition);
        ContactInfoObject newContact = newList.get(newItemPosition);
        if(oldContact!=null && newContact!=null){
            oldContact = oldList.get(oldItemPosition);
            newContact = newList.get(newItemPosition);
            // Only the first difference is reported; for example, a change of both state and
            // status yields only the state code. The result stays -1 when none differ.
            if(oldContact.getState()!=newContact.getState()){
                diff = Constants.UPDATE_STATE;
            }else if(oldContact.getStatus()!=newContact.getStatus()){
                diff = Constants.UPDATE_STATUS;
            }else if(!oldContact.toString().equals(newContact.toString())) {
                diff = Constants.UPDATE_NAME;
            }
        }
        return diff;
    }
}
