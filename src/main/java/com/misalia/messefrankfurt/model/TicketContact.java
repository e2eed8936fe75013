package com.misalia.messefrankfurt.model;

/**
 * The holder of a scanned ticket as the server returns it, read with Gson. The scanner adds it to
 * the address book.
 */
public class TicketContact {

    private String firstName;
    private String lastName;
    private String company;
    private String position;
    private String street;
    private String zip;
    private String city;
    private String country;
    private String phone;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public String getPosition() {
        return position;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }
}
