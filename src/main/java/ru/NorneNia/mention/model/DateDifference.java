package ru.NorneNia.mention.model;

import java.util.GregorianCalendar;

/**
 * Mutable date-difference record. Unlike the string fields, date starts as null and type starts at 1, so
 * readers must handle a missing date.
 */
public final class DateDifference {

    /**
     * Порядковый номер
     */
    private int number = 0;

    /**
     * Заголовок
     */
    private String title = "";

    /**
     * Текст
     */
    private String text = "";

    /**
     * Разница
     */
    private String difference = "";

    /**
     * Тип
     */
    private int type = 1;

    /**
     * Дата
     */
    private GregorianCalendar date = null;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setDate(GregorianCalendar date) {
        this.date = date;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setDifference(String difference) {
        this.difference = difference;
    }

    public String getDifference() {
        return difference;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the stored calendar object itself, so changes made through it change this record.
     */
    public GregorianCalendar getDate() {
        return date;
    }

}
