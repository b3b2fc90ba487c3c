/*
 * Wraps a String for a sectioned list via SectionEntity: one constructor passes a header flag and
 * text, the other only the String.
 */
package com.dordevio.app.bean;

import java.io.Serializable;

import org.lorsanex.footstone.adapter.entity.SectionEntity;

public class CourseEntity extends SectionEntity<String> implements Serializable {

    public int id;

    public boolean isOpen;

    public CourseEntity(boolean isHeader, String header) {
        super(isHeader, header);
    }

    public CourseEntity(String s) {
        super(s);
    }
}
