/*
 * Gson model of a user profile. Every field carries @Expose, so it is kept even when Gson is set
 * to skip unannotated fields. Fields without @SerializedName use their own spelling as the JSON
 * key, for example PhoneNumber. The first and last names come from the nested User, while the
 * middle name, contact, passport, company and verification data sit directly here. The getters and
 * setters pass values through unchanged; getFullName and getFormatedPhoneNumber build display text
 * from those values.
 */
package com.jalnodex.app.serializers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserProfile {
    @Expose
    private long id;

    /**
     * This is the only name part stored on the profile. The first and last names are read from
     * user in getFullName.
     */
    @Expose
    private String MiddleName;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The key is given explicitly as "User". getFullName dereferences this field, so it must be
     * set before that call.
     */
    @Expose
    @SerializedName("User")
    private User user;

    /**
     * getFormatedPhoneNumber adds the leading "+" itself, so a code that already contains one
     * would show it twice.
     */
    @Expose
    private String ISDCode;

    @Expose
    private String PhoneNumber;

    @Expose
    private String ProfileImg;

    @Expose
    private String ProfileType;

    @Expose
    private int UserType;

    /**
     * Nested object mapped from the "CompanyDetails" key. It may be null when the JSON has no such
     * key.
     */
    @Expose
    @SerializedName("CompanyDetails")
    private CompanyDetails companyDetails;

    @Expose private String PassportNo;

    @Expose private String IssueCountry;

    @Expose private String Gender;

    @Expose private String PlaceOfBirth;

    @Expose private String PlaceOfIssue;

    @Expose private Date DateOfBirth;

    @Expose private Date DateOfIssue;

    @Expose private Date DateOfExpiry;

    /**
     * When a boolean key is absent from the JSON, the field stays at the Java default of false.
     */
    @Expose private boolean ChangePassword;

    @Expose private boolean EmailVerified;

    @Expose private boolean PhoneVerified;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMiddleName() {
        return MiddleName;
    }

    public void setMiddleName(String middleName) {
        MiddleName = middleName;
    }

    /**
     * The middle name goes between the first and last names only when it is non-null and
     * non-empty. For first "A", middle "B" and last "C" the result is "A B C"; with an empty
     * middle name it is "A C", with no double space. A null user throws NullPointerException, and
     * a null first or last name appears as the text "null".
     */
    public String getFullName(){
        if (MiddleName != null && !MiddleName.isEmpty())
            return user.getFirstName() + " " + MiddleName + " " + user.getLastName();
        else
            return user.getFirstName() + " " + user.getLastName();
    }


    public String getISDCode() {
        return ISDCode;
    }

    public void setISDCode(String ISDCode) {
        this.ISDCode = ISDCode;
    }

    public String getPhoneNumber() {
        return PhoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        PhoneNumber = phoneNumber;
    }

    public String getProfileImg() {
        return ProfileImg;
    }

    public void setProfileImg(String profileImg) {
        ProfileImg = profileImg;
    }

    public String getProfileType() {
        return ProfileType;
    }

    public void setProfileType(String profileType) {
        ProfileType = profileType;
    }

    public int getUserType() {
        return UserType;
    }

    public void setUserType(int userType) {
        UserType = userType;
    }

    public CompanyDetails getCompanyDetails() {
        return companyDetails;
    }

    public void setCompanyDetails(CompanyDetails companyDetails) {
        this.companyDetails = companyDetails;
    }

    public String getPassportNo() {
        return PassportNo;
    }

    public void setPassportNo(String passportNo) {
        PassportNo = passportNo;
    }

    public String getIssueCountry() {
        return IssueCountry;
    }

    public void setIssueCountry(String issueCountry) {
        IssueCountry = issueCountry;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        Gender = gender;
    }

    public String getPlaceOfBirth() {
        return PlaceOfBirth;
    }

    public void setPlaceOfBirth(String placeOfBirth) {
        PlaceOfBirth = placeOfBirth;
    }

    public String getPlaceOfIssue() {
        return PlaceOfIssue;
    }

    public void setPlaceOfIssue(String placeOfIssue) {
        PlaceOfIssue = placeOfIssue;
    }

    public Date getDateOfBirth() {
        return DateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        DateOfBirth = dateOfBirth;
    }

    public Date getDateOfIssue() {
        return DateOfIssue;
    }

    public void setDateOfIssue(Date dateOfIssue) {
        DateOfIssue = dateOfIssue;
    }

    public Date getDateOfExpiry() {
        return DateOfExpiry;
    }

    public void setDateOfExpiry(Date dateOfExpiry) {
        DateOfExpiry = dateOfExpiry;
    }

    public boolean isChangePassword() {
        return ChangePassword;
    }

    public void setChangePassword(boolean changePassword) {
        ChangePassword = changePassword;
    }

    public boolean isEmailVerified() {
        return EmailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        EmailVerified = emailVerified;
    }

    public boolean isPhoneVerified() {
        return PhoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        PhoneVerified = phoneVerified;
    }

    /**
     * String concatenation turns a null part into "null". For ISDCode "44" and PhoneNumber
     * "5550100" the result is "+44-5550100".
     */
    public String getFormatedPhoneNumber(){
        return "+" + ISDCode + "-" + PhoneNumber;
    }
}
