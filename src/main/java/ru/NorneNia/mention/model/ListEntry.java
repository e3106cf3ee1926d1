/*
 * Holds one list row: a number, plus a title, subtitle and note that start as empty strings, and a
 * boxed selected flag that starts false. Because setSelected accepts null, callers that unbox
 * getSelected would throw.
 */
package ru.NorneNia.mention.model;

public final class ListEntry {

    private Boolean selected = false;
    private int number = 0;
    private String title = "";
    private String subtitle = "";
    private String note = "";
    
    public Boolean getSelected() {
        return selected;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getNumber() {
        return number;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getNote() {
        return note;
    }

    public ListEntry() {
        super();
    }

    
}
