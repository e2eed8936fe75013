/*
 * Exposes a sort order key that callers can read and replace.
 */
package com.misalia.messefrankfurt.model;

public interface IWatchListFilter {

    String getSortOrder();

    void setSortOrder(String sortOrder);
}
