/* 
 * Stores the column details like the column name, column datatype, Class (sensitive category),
 * Number of rows in the column
 *
 */
class Column_Data {
    public String Column_name;
    public String Column_Comment;
    public String Column_type;
    public long num_rows;
    public String Class;
    public String sensitive_type;
    
    
    Column_Data(String sensitive_category, String Col_name, String Col_cmnt,
            String table_name, String Schema_name, String type, String cnt, 
            String snstv_type) {
        this.Column_name = Col_name;
        this.Column_Comment = Col_cmnt;
        this.Column_type = type;
        // cnt must be a decimal long string; otherwise NumberFormatException escapes the
        // constructor.
        this.num_rows = Long.parseLong(cnt);
        Class = sensitive_category;
        this.sensitive_type = snstv_type;
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret = false;
        if (obj instanceof Column_Data) {
            Column_Data col = (Column_Data) obj;
            // Equality looks only at Column_name, so same-named columns from different tables
            // compare equal, and every match is logged at level 1.
            if (this.Column_name.equals(col.Column_name)) {
                DBSAT_Logger.dbsat_log(1, "Entry exists for "+col.Column_name);
                ret = true;
            }
        }
        return ret;
    }
    
    @Override
        public int hashCode() {
        // The hash uses only Column_name, which keeps it consistent with equals; a null name gives
        // 31*1+0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((Column_name == null) ? 0 : Column_name.hashCode());
        return result;
    }
}
