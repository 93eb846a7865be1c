/**
 * Mutable pair of a stable id and a description. Both are set by the constructor and can be
 * replaced through the setters; neither value is checked for null.
 */
class Dac {
    private String theStableId;
    private String theDescription;

    public Dac(String stable_id, String desc){
        this.theStableId = stable_id;
        this.theDescription = desc;
    }


    public String getTheDescription() {
        return theDescription;
    }

    public String getTheStableId() {
        return theStableId;
    }

    public void setTheDescription(String theDescription) {
        this.theDescription = theDescription;
    }

    public void setTheStableId(String theStableId) {
        this.theStableId = theStableId;
    }
}
