package org.lorsanex.footstone.adapter.entity;

import java.io.Serializable;

/**
 * A row of a sectioned list: either a section header with its title, or an item holding t.
 */
public class SectionEntity<T> implements Serializable {

    public boolean isHeader;
    public String header;
    public T t;

    public SectionEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    public SectionEntity(T t) {
        this.isHeader = false;
        this.t = t;
    }
}
