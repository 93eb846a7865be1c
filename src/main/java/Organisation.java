/**
 * Holds an organisation's name and stable id as two mutable strings, set by the constructor and
 * replaceable through setters, with no checks on either value.
 */
class Organisation {
    private String theName;
    private String theStableId;

    public Organisation(String name, String id) {
        theName = name;
        theStableId = id;
    }

    public void setTheStableId(String theStableId) {
        this.theStableId = theStableId;
    }

    public void setTheName(String theName) {
        this.theName = theName;
    }

    public String getTheStableId() {

        return theStableId;
    }

    public String getTheName() {
        return theName;
    }
}
