/*
 * An immutable triple of name, phone number and identifier with value equality, used to match
 * stored rows against address-book rows.
 */
package app.contacts;

public class ContactEntry {
    public final String name;
    public final String phoneNumber;
    public final String identifier;

    public ContactEntry(String name, String phoneNumber, String identifier) {
        // Nulls become empty strings, so equals and hashCode can call methods on every field
        // without null checks.
        if (name == null) {
            name = "";
        }
        this.name = name;
        if (phoneNumber == null) {
            phoneNumber = "";
        }
        this.phoneNumber = phoneNumber;
        if (identifier == null) {
            identifier = "";
        }
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            // Compares exact classes rather than using instanceof, so a subclass instance never
            // equals a plain ContactEntry.
            if (ContactEntry.class != obj.getClass()) {
                return false;
            }
            ContactEntry contactEntry = (ContactEntry) obj;
            if (this.name.equals(contactEntry.name) && this.phoneNumber.equals(contactEntry.phoneNumber) && this.identifier.equals(contactEntry.identifier)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal entries build the same joined string, so the hashes agree with equals; for
        // example, ("A","1","x") hashes "A_1_x".
        return (this.name + "_" + this.phoneNumber + "_" + this.identifier).hashCode();
    }
}
