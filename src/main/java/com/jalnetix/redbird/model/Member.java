package com.jalnetix.redbird.model;

import android.content.Context;

/**
 * A member of a group.
 */
public class Member {

    private int mId;
    private String mName;
    private String mEmail;
    private String mPhone;
    private boolean mAdmin;

    /**
     * Builds a member from a picked contact's phone row (name and number, dashes stripped).
     *
     * @param context     a context
     * @param phoneRowId  the _ID of the ContactsContract phone row
     * @return the member
     */
    public static Member getMember(Context context, String phoneRowId) {
        String[] contact = Contact.getContactPhoneNumber(context, phoneRowId);
        Member member = new Member();
        member.setPhone(contact[0]);
        member.setName(contact[1]);
        return member;
    }

    /** @return the id */
    public int getId() { return mId; }

    /** @param id the id */
    public void setId(int id) { mId = id; }

    /** @return the name */
    public String getName() { return mName; }

    /** @param name the name */
    public void setName(String name) { mName = name; }

    /** @return the email */
    public String getEmail() { return mEmail; }

    /** @param email the email */
    public void setEmail(String email) { mEmail = email; }

    /** @return the phone number */
    public String getPhone() { return mPhone; }

    /** @param phone the phone number */
    public void setPhone(String phone) { mPhone = phone; }

    /** @return whether the member administers the group */
    public boolean isAdmin() { return mAdmin; }

    /** @param admin whether the member administers the group */
    public void setAdmin(boolean admin) { mAdmin = admin; }
}
