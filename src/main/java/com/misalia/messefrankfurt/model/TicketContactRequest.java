package com.misalia.messefrankfurt.model;

/**
 * The body of a ticket-contact lookup: the app's language and the account that asks.
 */
public class TicketContactRequest {

    private String lang;
    private String name;
    private String password;

    public TicketContactRequest(String lang, String name, String password) {
        this.lang = lang;
        this.name = name;
        this.password = password;
    }
}
