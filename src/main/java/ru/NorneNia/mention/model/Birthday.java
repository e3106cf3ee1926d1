package ru.NorneNia.mention.model;

/**
 * Mutable birthday row. Flagged is a boxed Boolean that starts false; it is null only after
 * setFlagged(null), and unboxing it would then throw.
 */
public final class Birthday {

    private Boolean flagged = false;
    private int number = 0;
    private String label = "";
    private String summary = "";
    
    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public void setFlagged(Boolean flagged) {
        this.flagged = flagged;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public Boolean getFlagged() {
        return flagged;
    }

    public Birthday() {
        super();
    }

}
