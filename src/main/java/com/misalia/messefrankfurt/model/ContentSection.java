/*
 * Groups list items under a section name in insertion order; sections sort by name through
 * compareTo.
 */
package com.misalia.messefrankfurt.model;

import java.util.ArrayList;
import java.util.List;

public class ContentSection implements Comparable<ContentSection> {
    private String name;
    private List<IListContent> items;


    public ContentSection(String name) {
        this.name = name;
        this.items = new ArrayList<IListContent>();
    }

    public void add(IListContent item) {
        this.items.add(item);
    }

    public int getItemCount() {
        return this.items.size();
    }

    public IListContent getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public int compareTo(ContentSection another) {
        // Null names sort first and two null names tie. Otherwise String.compareTo applies, which
        // is case-sensitive, so "B" sorts before "a".
        return this.name == null ? (another.name == null ? 0 : -1) : (another.name == null ? 1 : this.name.compareTo(another.name));
    }
}
