/*
 * Escapes text put into the HTML report.
 *
 */
class StringUtil {
    
    /*
     * Escapes &, < and > so that the text cannot break the markup; quotes are
     * left as they are. A null value gives an empty string.
     */
    public static String htmlFormat(String text) {
        if (text == null) {
            return "";
        }
        // & is replaced first, or the & of each &lt; and &gt; would be escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
