/*
 * Turns a session's JSON message body into display text plus a call duration, returned together as
 * a Pair. Bodies containing a "number" key become the message text and the number on two lines.
 * Bodies with "caller" or "called" keys are call records, whose text comes from a cause code, a
 * fixed string resource or a party name, depending on the message type, the duration and
 * shouldReturnCallDurationOrCause. Any other body yields empty text and duration 0. String
 * resources are fetched through ClientSingleton's application context.
 */
package smile.android.api.util.diffutils.parserutils;

import androidx.core.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;

public class JsonMessageParser {

    /**
     * Detection is by substring, so a "number" key wins even if caller or called keys also appear.
     * Only call records are parsed strictly: a malformed body or a missing duration there throws
     * JSONException to the caller, while "number" bodies fall back to cutting the raw string.
     */
    public static Pair<String, Integer> getMessageString(String textJsonString,
                                                         int nMessageType,
                                                         boolean shouldReturnCallDurationOrCause) throws JSONException {
        String messageText = "";
        int nCallDuration = 0;
        if (textJsonString.contains("\"number\"")) {

            String messageRealText;
            String messageDestNumber;
            try {
                JSONObject textJsonObject = new JSONObject(textJsonString);
                messageRealText = textJsonObject.getString("text");
                messageDestNumber = textJsonObject.getString("number");
            } catch (JSONException e) {
                // Not valid JSON: cut the text and number out of the raw string
                String strippedText = textJsonString.replace("{\"text\":\"", "");
                strippedText = strippedText.replace("\"}", "");
                // Example: {"text":"hi","number":"123"} is cut to hi","number":"123, and the
                // 12-character marker is found at index 2, so the text is hi and the number is
                // 123. The marker must be present; otherwise indexOf gives -1 and substring
                // throws.
                int numberIndex = strippedText.indexOf("\",\"number\":\"");
                messageRealText = strippedText.substring(0, numberIndex);
                messageDestNumber = strippedText.substring(numberIndex + 12);
            }

            // Text wrapped in braces, such as {a}{b}, becomes one line per braced part: a, a
            // newline, then b.
            if (messageRealText.startsWith("{") && messageRealText.endsWith("}")) {
                messageRealText = messageRealText.replace("}{", "\n");
                messageRealText = messageRealText.replace("{", "");
                messageRealText = messageRealText.replace("}", "");
            }

            // The number follows on a new line, preceded by a space.
            messageText = messageRealText + "\n " + messageDestNumber;
        } else if (textJsonString.contains("\"caller\"") || textJsonString.contains("\"called\"")) {

            JSONObject textJsonObject = new JSONObject(textJsonString);
            // getInt throws when duration is absent, so every call record needs it, even though
            // caller and called are each optional.
            nCallDuration = textJsonObject.getInt("duration");

            String callerText = "";
            String calledText = "";

            if (textJsonObject.has("caller")) {
                callerText = textJsonObject.getString("caller");
            }
            if (textJsonObject.has("called")) {
                calledText = textJsonObject.getString("called");
            }

            // Text is chosen here only for zero-duration calls. For any other duration messageText
            // stays empty and the fallback below fills it.
            if (nCallDuration == 0) {

                if (nMessageType == 5 ||
                        nMessageType == 12) {

                    if (nMessageType == 5) {
                        if (textJsonObject.has("cause")) {
                            int cause = textJsonObject.getInt("cause");
                            // For type 5, cause 26 sets a fixed text whatever
                            // shouldReturnCallDurationOrCause is, and returns -1 as the duration.
                            if (cause == 26) {
                                messageText = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.AnsweredElsewhere);
                                nCallDuration = -1;
                            } else if (shouldReturnCallDurationOrCause) {
                                messageText = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message3);
                            }
                        } else if (shouldReturnCallDurationOrCause) {
                            messageText = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message3);
                        }
                    } else if (shouldReturnCallDurationOrCause) {
                        messageText = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message3);
                    }
                } else {
                    // For types other than 5 and 12, the cause is mapped through
                    // getCauseDescription. With no cause field, or cause -1, the text stays empty
                    // and is filled below. Example: cause 17 gives the UserBusy string.
                    if (textJsonObject.has("cause")) {
                        int cause = textJsonObject.getInt("cause");
                        messageText = getCauseDescription(cause, nMessageType);
                    }
                }
            }

            // Fills text that is still empty. With the flag set, it uses a fixed string chosen by
            // type. Without it, it uses a party name, preferring caller for types 5 and 12 and
            // called for all others, each falling back to the other side; if both are empty, the
            // text stays empty.
            if (messageText.isEmpty()) {
                if (shouldReturnCallDurationOrCause) {
                    if (nMessageType == 12)
                        messageText = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message3);
                    else if (nMessageType == 5)
                        messageText = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message1);
                    else
                        messageText = ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.session_message2);
                } else {
                    if ((nMessageType == 12) ||
                            (nMessageType == 5)) {
                        if (callerText.isEmpty()) {
                            messageText = calledText;
                        } else {
                            messageText = callerText;
                        }
                    } else {
                        if (calledText.isEmpty()) {
                            messageText = callerText;
                        } else {
                            messageText = calledText;
                        }
                    }
                }
            }
        }

        return new Pair<>(messageText, nCallDuration);
    }

    private static String getCauseDescription(int cause, int nMessageType) {
        // -1 is checked before masking because -1 & 127 is 127, which would otherwise reach the
        // default branch.
        if (cause == -1) {
            return "";
        }

        // Only the low 7 bits carry the cause value
        switch (cause & 127) {
            // Example: cause 145 masks to 17 and returns UserBusy, the same as cause 17. Causes 16
            // and 19 share NoAnswer, and 1 and 31 share UserAbsent.
            case 1:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.UserAbsent);
            case 2:
            case 3:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.NoRouteToDestination);
            case 16:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.NoAnswer);
            case 17:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.UserBusy);
            case 19:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.NoAnswer);
            case 20:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.SubscriberAbsent);
            case 21:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.CallRejected);
            case 22:
            case 23:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.NumberChanged);
            case 26:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.AnsweredElsewhere);
            case 27:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.DestinationOutOfOrder);
            case 28:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.InvalidNumberFormat);
            case 31:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.UserAbsent);
            case 34:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.ServiceNotAvailable);
            case 55:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.UserBusy);
            case 63:
                return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.ServiceNotAvailable);
            default:
                // Unlisted causes give CallRejected for type 6 and line_message3 for every other
                // type.
                if (nMessageType == 6)
                    return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.CallRejected);
                else
                    return ClientSingleton.getClassSingleton().getApplicationContext().getString(R.string.line_message3);
        }
    }

}
