/**
 * Extends Dataset with a sample count, technology, title, name and a file-type text, while the
 * stable id and description stay in the superclass and the methods here that handle them just
 * delegate to it. The constructor starts the file-type text empty. addFileType appends each type
 * followed by a semicolon, so adding "BAM" then "VCF" gives "BAM;VCF;", with a trailing separator.
 * setTheFileTypes replaces the whole text. No setter checks its value, so the sample count can be
 * set to any int, including zero or negative.
 */
class Website_Dataset extends Dataset {
    private int theSampleCount;
    private String theTechnology;
    private String theTitle;
    private String theName;
    private String theFileTypes;

    public Website_Dataset(String stable_id, String description, int sample_count,
                           String technology, String title, String name, String fileTypes) {
        super(stable_id, description);
        theSampleCount = sample_count;
        theTechnology = technology;
        theTitle = title;
        theName = name;
        theFileTypes = "";
    }

    public String getTheFileTypes() {
        return theFileTypes;
    }

    public String getTheName() {
        return theName;
    }

    public String getTheTitle() {
        return theTitle;
    }

    public void addFileType(String file) {
        theFileTypes += file + ";";
    }

    public String getTheDescription() {
        return super.getTheDescription();
    }

    public String getTheStableId() {
        return super.getTheStableId();
    }

    public int getTheSampleCount() {
        return theSampleCount;
    }

    public String getTheTechnology() {
        return theTechnology;
    }

    public void setTheFileTypes(String theFileTypes) {
        this.theFileTypes = theFileTypes;
    }

    public void setTheSampleCount(int theSampleCount) {
        this.theSampleCount = theSampleCount;
    }

    public void setTheTechnology(String theTechnology) {
        this.theTechnology = theTechnology;
    }

    public void setTheName(String theName) {
        this.theName = theName;
    }

    public void setTheTitle(String theTitle) {
        this.theTitle = theTitle;
    }

    public void setTheDescription(String theDescription) {
        super.setTheDescription(theDescription);
    }

    public void setTheStableId(String theStableId) {
        super.setTheStableId(theStableId);
    }
}
