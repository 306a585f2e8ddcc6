package smile.android.api.util.files;

import java.util.HashMap;
import java.util.Map;

/**
 * MIME types of the file extensions that the chat shows or plays. The lookup is exact: callers
 * pass the extension lowercased when case must not matter.
 */
public class MimeTypeUtil {

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[][] types = {
                {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"wav", "audio/x-wav"},
                {"ogg", "audio/ogg"}, {"oga", "audio/ogg"}, {"opus", "audio/ogg"}, {"amr", "audio/amr"},
                {"3ga", "audio/3gpp"}, {"flac", "audio/flac"}, {"mid", "audio/midi"}, {"midi", "audio/midi"},
                {"wma", "audio/x-ms-wma"},
                {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"}, {"3g2", "video/3gpp2"},
                {"webm", "video/webm"}, {"mkv", "video/x-matroska"}, {"avi", "video/x-msvideo"},
                {"mov", "video/quicktime"}, {"mpeg", "video/mpeg"}, {"mpg", "video/mpeg"},
                {"wmv", "video/x-ms-wmv"}, {"flv", "video/x-flv"}, {"ts", "video/mp2ts"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"heic", "image/heic"}, {"svg", "image/svg+xml"},
                {"txt", "text/plain"}, {"csv", "text/csv"}, {"htm", "text/html"}, {"html", "text/html"},
                {"xml", "text/xml"}, {"json", "application/json"}, {"pdf", "application/pdf"},
                {"rtf", "application/rtf"}, {"zip", "application/zip"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"apk", "application/vnd.android.package-archive"}};
        for (String[] type : types) {
            TYPES.put(type[0], type[1]);
        }
    }

    /**
     * The MIME type of a file extension given without its dot, or null when it is not known.
     */
    public static String getType(String extension) {
        return extension == null ? null : TYPES.get(extension);
    }
}
