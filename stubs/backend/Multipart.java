/*
 * Splits a multipart/form-data body on the boundary named in the Content-Type. Parts with a
 * filename go to files and fileNames, and other parts go to fields as UTF-8 text; a repeated part
 * name keeps the last part.
 */
package backend;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Part of the backend stand-in: a multipart/form-data body split into its text fields and files. */
final class Multipart {

    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    final Map<String, String> fields = new LinkedHashMap<>();
    /** part name to its bytes, and to the file name the sender gave */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileNames = new LinkedHashMap<>();

    Multipart(byte[] body, String contentType) {
        String boundary = contentType.replaceFirst(".*boundary=", "").replaceAll(";.*", "").replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length + 2; // the CRLF after the delimiter
            int next = indexOf(body, delimiter, from);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, from, headersEnd - from, StandardCharsets.UTF_8);
                byte[] content = new byte[Math.max(0, next - 2 - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                Matcher name = NAME.matcher(headers);
                Matcher fileName = FILENAME.matcher(headers);
                String partName = name.find() ? name.group(1) : "";
                if (fileName.find()) {
                    files.put(partName, content);
                    fileNames.put(partName, fileName.group(1));
                } else {
                    fields.put(partName, new String(content, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
