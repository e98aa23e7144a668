/* 
 * This class hold basic information about a table, Table Name, 
 * Number of sensitive columns, Number of rows, Sensitive types 
 * within the table.
 *
 */
class Stat {
    /**
     * Plain holder with public fields and no validation.
     */
    public String Table_name;
    public int sens_col;
    public int rows;
    public String classes;
    
}
