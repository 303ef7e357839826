/*
 * Stand-in for the device's container ("persona") framework, which SDK 35 does not have.
 */
package android.content.pm;

public class PersonaInfo {
    public int id;

    public PersonaInfo(int id) {
        this.id = id;
    }
}
