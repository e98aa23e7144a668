import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/*
 * Formats sets of text for the HTML report.
 *
 */
class SetUtil {
    
    /*
     * Escapes each entry of the set and joins them with ", ".
     */
    public static String htmlFormat(Set<String> set) {
        // Entries keep the set's iteration order, and an empty set gives an empty string.
        List<String> entries = new ArrayList<String>();
        for (String entry : set) {
            entries.add(StringUtil.htmlFormat(entry));
        }
        return String.join(", ", entries);
    }
}
