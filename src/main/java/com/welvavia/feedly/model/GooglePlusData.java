/*
 * Holds an account name, access token, Person and Google id as plain mutable fields, with the id
 * normally taken from the Person.
 */
package com.welvavia.feedly.model;

import com.google.android.gms.plus.model.people.Person;

/** Stores og+ data. */
public class GooglePlusData {
    String mUser;
    String mAccessToken;
    Person mPerson;
    String mGoogleId;
    
    public void setUser(String accountName) {
        mUser = accountName;
    }
    
    /**
     * Keeps the Google id in step with the Person: a non-null Person supplies its getId(), and
     * null clears the id.
     */
    public void setPerson(Person currentPerson) {
        mPerson = currentPerson;
        if (mPerson != null) {
            setGoogleId(mPerson.getId());
        } else {
            setGoogleId(null);
        }
    }
    
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }
    
    public String getUser() {
        return mUser;
    }
    
    public Person getPerson() {
        return mPerson;
    }
    
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * A value set here lasts only until the next setPerson call replaces it.
     */
    public void setGoogleId(String id) {
        mGoogleId = id;
    }
    
    public String getGoogleId() {
        return mGoogleId;
    }
}
