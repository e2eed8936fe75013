package com.misalia.messefrankfurt.net;

import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * The elements of an entity list as the server sends them, read by Gson from a JSON array.
 */
public class ElementList extends ArrayList<JsonElement>
{
}
