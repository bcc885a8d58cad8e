/*
 * Base user record holding profile fields, a contact list and a DGSettingList that every
 * constructor creates, seeded with defaults under the user's token. setToken pushes the token down
 * into the settings so the user, the list and its settings agree. Contacts are filtered, merged
 * without duplicates, or replaced per device number; settings merge by key through
 * addOrUpdateSettings.
 */
package es.zenravia.daga.model;

import java.util.ArrayList;

public class DGUserBaseFlavor {
    protected int id;
    protected String token;
    /**
     * Starts empty and is swapped for a new list by replaceContactsForDevice, so a list obtained
     * earlier from getContacts stops reflecting later replacements.
     */
    protected ArrayList<DGContact> contacts = new ArrayList<DGContact>();
    protected String nickName;
    protected String name;
    protected boolean male;
    protected long birthDate;
    protected int cms;
    protected double kg;
    protected DGSettingList settings;
    /**
     * Left null by the no-argument and seven-argument constructors; getUsers creates it on first
     * call.
     */
    protected ArrayList<DGUser> users;

    /**
     * Only settings is set; id, birthDate, cms and kg keep zero, and the strings stay null.
     */
    public DGUserBaseFlavor() {
        this.settings = new DGSettingList(null, true);
    }

    public DGUserBaseFlavor(int id, String token, String nickName, String name, boolean male,
                  long birthDate, int cms, double kg, ArrayList<DGUser> users) {
        this.id = id;
        this.token = token;
        this.nickName = nickName;
        this.name = name;
        this.male = male;
        this.birthDate = birthDate;
        this.cms = cms;
        this.kg = kg;
        this.users = users;
        this.settings = new DGSettingList(token, true);
    }

    public DGUserBaseFlavor(int id, String token, String name, boolean male, long birthDate, int cms, double kg) {
        this.id = id;
        this.token = token;
        this.name = name;
        this.male = male;
        this.birthDate = birthDate;
        this.cms = cms;
        this.kg = kg;
        this.settings = new DGSettingList(token, true);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    /**
     * Also rewrites the token of every stored setting, so the settings carry the same token as the
     * user.
     */
    public void setToken(String token) {
        this.token = token;
        this.settings.setToken(token);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    /**
     * Returns the value stored through setBirthDate and the birthDate constructor argument; both use
     * one field.
     */
    public long getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(long birthDate) {
        this.birthDate = birthDate;
    }

    public int getCms() {
        return cms;
    }

    public void setCms(int cms) {
        this.cms = cms;
    }

    public double getKg() {
        return kg;
    }

    public void setKg(double kg) {
        this.kg = kg;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public ArrayList<DGUser> getUsers() {
        if (users == null) users = new ArrayList<DGUser>();
        return users;
    }

    public void setUsers(ArrayList<DGUser> users) {
        this.users = users;
    }

    public DGSettingList getSettingList() {
        return settings;
    }

    /**
     * Copies the other list's entries by key into this user's list, replacing same-key settings;
     * the DGSetting objects are then shared between both lists.
     */
    public void addOrUpdateSettings(DGSettingList settings) {
        this.settings.addOrUpdateSettings(settings.getSettings());
    }

    public ArrayList<DGContact> getContacts() {
        return contacts;
    }

    /**
     * Matches on each contact's device field and returns a fresh list, empty when nothing matches.
     */
    public ArrayList<DGContact> getContactsForDevice(int deviceType) {
        ArrayList<DGContact> contactsForDevice = new ArrayList<>();
        if (contacts != null) {
            for (DGContact contact:contacts)
            if (contact.getDevice() == deviceType) contactsForDevice.add(contact);
        }
        return contactsForDevice;
    }

    /**
     * Duplicates are judged by DGContact.equals through contains; since each accepted contact
     * joins contacts at once, a repeat within newContacts itself is skipped too.
     */
    public void addContacts(ArrayList<DGContact> newContacts) {
        for (DGContact newContact:newContacts) {
            if (!contacts.contains(newContact)) {
                contacts.add(newContact);
            }
        }
    }

    /**
     * Keeps contacts of other devices in their order, then appends newContacts without a duplicate
     * check; an empty newContacts removes every contact of deviceType.
     */
    public void replaceContactsForDevice(ArrayList<DGContact> newContacts, int deviceType) {
        ArrayList<DGContact> newList = new ArrayList<>();
        for (DGContact contact:contacts) {
            if (contact.getDevice() != deviceType) {
                newList.add(contact);
            }
        }
        newList.addAll(newContacts);
        contacts = newList;
    }
}
