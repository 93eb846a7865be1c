/*
 * Extends Dac with a title, a web address built from the stable id, and a set of contacts. The
 * stable id and description are kept by the superclass. Contacts live in a TreeMap keyed by email,
 * so lookups and both main-contact searches run in ascending email order. Adding a contact whose
 * email is already present replaces the earlier entry.
 */
import java.util.Iterator;
import java.util.TreeMap;

class Website_Dac extends Dac {
    private String theTitle;
    private String theURL;
    private TreeMap theContacts;


    public Website_Dac(String stable_id, String desc, String title) {
        super(stable_id, desc);
        theTitle = title;

        // The address is a fixed base followed by the stable id, and setTheURL can replace it
        // later.
        theURL = "https://www.ebi.ac.uk/ega/dacs/" + stable_id;

        theContacts = new TreeMap();
    }

    public void addContact(Contact c) {
        theContacts.put(c.getTheEmail(), c);
    }

    /**
     * Returns null when no contact has that email.
     */
    public Contact getContact(String email) {
        return (Contact) theContacts.get(email);
    }


    public String getTheTitle() {
        return theTitle;
    }

    public void setTheTitle(String theTitle) {
        this.theTitle = theTitle;
    }

    public String getTheURL() {
        return theURL;
    }

    public void setTheContactEmail(String theContactEmail) {

    }

    /**
     * Walks the contacts in email order and returns the name of the first one marked main, or ""
     * when none is. For example, with main contacts under a@x and b@x, a@x's name is returned.
     */
    public String getTheContactName() {
        Iterator i = theContacts.keySet().iterator();
        String mail;
        String name = "";

        while (i.hasNext()) {
            mail = (String) i.next();
            Contact c = (Contact) theContacts.get(mail);
            if (c.isMain()) {
                name = c.getTheName();
                break;
            }

        }
        return name;
    }

    /**
     * Returns the first main contact's email in email order, or "" if none is main.
     */
    public String getTheContactEmail() {
        Iterator i = theContacts.keySet().iterator();
        String mail = "";

        while (i.hasNext()) {
            mail = (String) i.next();
            Contact c = (Contact) theContacts.get(mail);
            if (c.isMain()) {
                return mail;
            }

        }
        return "";
    }


    public void setTheURL(String theURL) {
        this.theURL = theURL;
    }

}
