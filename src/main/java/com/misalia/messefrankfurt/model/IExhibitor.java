package com.misalia.messefrankfurt.model;

import java.util.List;

/**
 * What exhibitor sorting reads from an exhibitor or an entry standing for one.
 */
public interface IExhibitor {

    List<String> getHalls();

    String getCountryISO3();

    List<String> getSpecials();
}
