/*
 * User model whose three constructors delegate to the base class and then replace the settings it
 * built with a fresh default-seeded DGSettingList. Each list carries the token passed to super, or
 * null for the no-argument form.
 */
package es.zenravia.daga.model;

import java.util.ArrayList;

public class DGUser extends DGUserBaseFlavor{

    public DGUser() {
        super();
        this.settings = new DGSettingList(null, true);
    }

    public DGUser(int id, String token, String nickName, String name, boolean male,
                  long birthDate, int cms, double kg, ArrayList<DGUser> users) {
        super(id, token, nickName, name, male, birthDate, cms, kg, users);
        this.settings = new DGSettingList(token, true);
    }

    public DGUser(int id, String token, String name, boolean male, long birthDate, int cms, double kg) {
        super(id, token, name, male, birthDate, cms, kg);
        this.settings = new DGSettingList(token, true);
    }



}
