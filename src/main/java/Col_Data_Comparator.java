import java.util.Comparator;

 /* 
 * Comparator for Column_Data with respect to Column_name.
 *
 */

class Col_Data_Comparator implements Comparator<Column_Data> {
    @Override
    public int compare(Column_Data col1, Column_Data col2) {
        // Ordering is case-sensitive by natural String order and throws if either Column_name is
        // null.
        return col1.Column_name.compareTo(col2.Column_name);
    }
    
}
