/*
 * Holds one exhibitor contact person's details and exposes them through the base model's display
 * methods: the name as title, the compartment as subtitle and the image as icon. It travels
 * between Android components as a Parcel. writeToParcel and the private Parcel constructor handle
 * the seven string fields in one fixed order, and CREATOR is how the platform rebuilds the object.
 */
package com.misalia.messefrankfurt.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact person of an exhibitor. Parcelable, so the details screen gets it as an argument.
 */
public class ExhibitorContact extends AbstractBaseModel implements Parcelable {

    public static final String TAG = "ExhibitorContact";

    private String name;
    private String compartment;
    private String position;
    private String phone;
    private String mobile;
    private String email;
    private String image;

    public String getName() {
        return name;
    }

    public String getCompartment() {
        return compartment;
    }

    public String getPosition() {
        return position;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getId() {
        // Contacts have no id of their own, so getId returns null for every contact.
        return null;
    }

    @Override
    public String getDisplayTitle() {
        return name;
    }

    @Override
    public String getDisplaySubTitle() {
        return compartment;
    }

    @Override
    public String getDisplayIconUrl() {
        return image;
    }

    @Override
    public String getContentType() {
        return TAG;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the fields hold no file descriptors or other special objects.
        return 0;
    }

    /**
     * Must write the fields in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(compartment);
        dest.writeString(position);
        dest.writeString(phone);
        dest.writeString(mobile);
        dest.writeString(email);
        dest.writeString(image);
    }

    private ExhibitorContact(Parcel in) {
        // Reads the seven strings in the order writeToParcel wrote them. A field added to one
        // method but not the other shifts every later value into the wrong field.
        name = in.readString();
        compartment = in.readString();
        position = in.readString();
        phone = in.readString();
        mobile = in.readString();
        email = in.readString();
        image = in.readString();
    }

    /**
     * Android needs this public static field named CREATOR to unparcel the class. newArray only
     * allocates an empty array of the given size.
     */
    public static final Creator<ExhibitorContact> CREATOR = new Creator<ExhibitorContact>() {
        @Override
        public ExhibitorContact createFromParcel(Parcel in) {
            return new ExhibitorContact(in);
        }

        @Override
        public ExhibitorContact[] newArray(int size) {
            return new ExhibitorContact[size];
        }
    };
}
