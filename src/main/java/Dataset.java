/**
 * Mutable holder for a dataset's stable id and description. The no-argument constructor leaves
 * both null until the setters run; Main builds one from the accession and title query.
 */
class Dataset {
    private String theDescription;
    private String theStableId;
    public Dataset(String stable,String desc){
        this.theStableId=stable;
        this.theDescription=desc;

    }

    public Dataset(){

    }

    public String getTheStableId() {
        return theStableId;
    }

    public String getTheDescription() {
        return theDescription;
    }

    public void setTheStableId(String theStableId) {
        this.theStableId = theStableId;
    }

    public void setTheDescription(String theDescription) {
        this.theDescription = theDescription;
    }
}
