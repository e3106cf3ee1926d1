/*
 * Mutable holder for a name, a description and a count. The strings start empty rather than null
 * and the count starts at zero, and no setter checks its input.
 */
package ru.NorneNia.mention.model;

public final class NamedValue{

    private String name = "";
    private String description = "";
    private int count = 0;
    
    public String getName() {
        return name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public NamedValue() {
        super();
    }

}
