/**
 * Record for one archived file: its box, stable id, name, archive status and object accession, all
 * settable after construction. Instances compare and sort by stable id alone through compareTo,
 * which throws NullPointerException if either id is null. toString joins stable id, name and box
 * with single spaces, so ids "F1", "a.bam" and "b2" give "F1 a.bam b2". Main builds one per row of
 * the archive and audit queries and keys its maps by the same stable id.
 */
class EGA_File implements Comparable<EGA_File> {
    private String theStableId;
    private String theName;
    private String theBox;
    private int theArchiveStatus;
    private String theObjectAccession;
    public EGA_File(String box,String stable_id, String name,int status,String obj){
        this.theBox=box;
        this.theName=name;
        this.theStableId=stable_id;
        this.theArchiveStatus=status;
        this.theObjectAccession=obj;

    }

    public void setTheStableId(String theStableId) {
        this.theStableId = theStableId;
    }

    public String getTheObjectAccession() {
        return theObjectAccession;
    }

    public void setTheObjectAccession(String theObjectAccession) {
        this.theObjectAccession = theObjectAccession;
    }

    public String getTheStableId() {
        return theStableId;
    }

    public int getTheArchiveStatus() {
        return theArchiveStatus;
    }

    public void setTheArchiveStatus(int theArchiveStatus) {
        this.theArchiveStatus = theArchiveStatus;
    }

    public void setTheBox(String theBox) {
        this.theBox = theBox;
    }

    public String getTheBox() {
        return theBox;
    }

    public String getTheName() {
        return theName;
    }

    public void setTheName(String theName) {
        this.theName = theName;
    }

    @Override
    public int compareTo(EGA_File o) {
      return this.theStableId.compareTo(o.getTheStableId());
    }

    @Override
    public String toString() {
        return this.theStableId+" "+this.theName+" "+this.theBox;
    }
}
