/*
 * Plain data holder for a float result, two int fields and a specimen string.
 */
package MSACCESS;

public class Result {
	
	public int equipmentID;
	public float result;
	public int measureID;
    public String specimen_id;
}
