package com.valdador.pwfl.web.dto.support;

import com.valdador.pwfl.form.stereotype.Setter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Data transfer object following format required by combo box widgets. Contains
 * a list of entries; each entry consists of 'name' (equivalent to option's
 * 'text') and 'value' for the actual value.
 */
@Setter
public class ComboBoxListResult {

    /**
     * Starts as an empty list, so entries can be added right after construction.
     */
    private List<ComboBoxListEntry> records = new ArrayList<>();

    /**
     * Add an entry to list.
     * 
     * @param name  The name of the value ('text')
     * @param value The value
     */
    public void addEntry(String name, Object value) {
        // Only the name is checked, so value may be null.
        addEntry(new ComboBoxListEntry(name, value));
    }

    /**
     * Add an entry to list.
     * 
     * @param entry Not-null.
     */
    public void addEntry(ComboBoxListEntry entry) {
        // Throws IllegalArgumentException for a null entry.
        Assert.notNull(entry, "Entry must not be null");
        records.add(entry);
    }

    /**
     * Get list of all entries.
     * 
     * @return List of entries
     */
    public List<ComboBoxListEntry> getRecords() {
        // Returns the live list, so callers' changes alter this result.
        return records;
    }

    /**
     * Single entries
     */
    @Setter
    public static class ComboBoxListEntry {

        private String name;
        private Object value;

        public ComboBoxListEntry(String name, Object value) {
            // hasText also rejects empty and whitespace-only names, despite the message.
            Assert.hasText(name, "Entry name must not be null");
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        /**
         * Skips the name check, so name may stay null.
         */
        public ComboBoxListEntry() {
        }
    }
}
