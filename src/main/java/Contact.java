/**
 * Mutable holder for a contact's name and email plus a main flag. The constructor always sets main
 * to false, so getDac in Main calls setMain(true) to mark its contact.
 */
class Contact
{
    private String theName;
    private String theEmail;
    private boolean main;

    public Contact(String name, String email) {
        this.theEmail = email;
        this.theName = name;
        this.main = false;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }
    public void setTheName(String theName) {
        this.theName = theName;
    }
    public void setTheEmail(String theEmail) {
        this.theEmail = theEmail;
    }
    public String getTheName()
    {
        return theName;
    }
    public String getTheEmail()
    {
        return theEmail;
    }


}
