/*
 * Shows a file message. After the base binding it sets a file-type icon from the content's
 * extension, or a generic icon chosen by theme when none is found. Content ending in .vcf is shown
 * as an underlined contact name after a label chosen by status. Any other FileInfo shows its file
 * name with everything up to the first "-" removed. Items that are not FileInfo show their raw
 * content.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.client.ClientUtils;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.FileInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class FileViewHolder extends BaseHolder {
    final public LinearLayout llDesc;
    final public LinearLayout llMessage;
    final public MyImageView ivDesc;

    public FileViewHolder(View itemView, ChatListViewAdapterR chatListViewAdapter) {
        super(itemView, chatListViewAdapter);
        llDesc = itemView.findViewById(R.id.llDesc);
        llDesc.setVisibility(View.VISIBLE);
        llMessage = itemView.findViewById(R.id.llMessage);
        ivDesc = itemView.findViewById(R.id.ivDesc);
    }

    @Override
    public void bind() {
        super.bind();
        String str = mItem.getContent();
        // The description row is made visible again on each bind if anything hid it.
        if(llDesc.getVisibility()!=View.VISIBLE){
            llDesc.setVisibility(View.VISIBLE);
        }

        Bitmap fileExtBitmap = ClientUtils.getFileExtBitmap(ClientSingleton.getClassSingleton().getApplicationContext(), ClientUtils.getFileType(str));
        if(fileExtBitmap!=null){
            ivDesc.setImageBitmap(fileExtBitmap);
        }else {
            MobileApplication.setSvgToView(ivDesc, ClientSingleton.IS_DARK_THEME == false ? R.raw.file : R.raw.file_night);
        }

        // For a vCard the name is the part before the last "!" or, when there is no "!", the part
        // after the last "-", and underscores become spaces. For example, "Contact_Name!42.vcf"
        // gives "Contact Name", and "42-Contact_Name.vcf" gives "Contact Name.vcf".
        if(str.endsWith(".vcf")){
            if (str.lastIndexOf("!")!=-1){
                str = str.substring(0, str.lastIndexOf("!")).trim();
            }else if (str.lastIndexOf("-")!=-1){
                str = str.substring(str.lastIndexOf("-")+1).trim();
            }
            final String message = str.replace("_", " ");
            // Status 1 or 2 selects the chat_contact_phone label, and any other status selects
            // chat_contact_phone_.
            final boolean isPhoneStatus = mItem.getStatus() == 1 || mItem.getStatus() == 2;
            // The text is built on the message view's queue. The underline span starts after the
            // "label: " prefix, so only the name is underlined.
            tvMessage.post(new Runnable() {
                @Override
                public void run() {
                    String strContact = ClientSingleton.getClassSingleton().getApplicationContext().getString(isPhoneStatus ? R.string.chat_contact_phone: R.string.chat_contact_phone_)+": ";
                    int start = strContact.length();
                    strContact+=message;
                    SpannableString spanString = new SpannableString(strContact);
                    spanString.setSpan(new UnderlineSpan(), start, spanString.length(), 0);
                    tvMessage.setText(spanString);
                }
            });

        }else {
            // For a FileInfo the shown text is the file name after its first "-". For example,
            // "17-report.pdf" becomes "report.pdf", and a name without "-" is shown whole.
            if(mItem instanceof FileInfo){
                FileInfo fileInfo = (FileInfo) mItem;
                str = fileInfo.getFilename();
                Log.e(getClass().getSimpleName(), "fileInfo="+str +" file="+fileInfo.getFilePath());
                int index = str.indexOf("-");
                if(index!=-1){
                    str = str.substring(index+1);
                }
            }
            setContent(str);
        }
    }
}
