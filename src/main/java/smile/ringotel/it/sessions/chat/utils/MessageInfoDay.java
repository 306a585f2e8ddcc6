/*
 * A MessageInfo whose content is a date string tagged 1001, with a millisecond-timestamp id.
 */
package smile.ringotel.it.sessions.chat.utils;

import smile.cti.client.MessageInfo;

public class MessageInfoDay extends MessageInfo {

    public MessageInfoDay(String date) {
        super();
        super.setId(String.valueOf(System.currentTimeMillis()));
        setContent(date, 1001);
    }
}
