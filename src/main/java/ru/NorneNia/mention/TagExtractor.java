package ru.NorneNia.mention;

/**
 * Reads the tag format that MentionExporter writes: "<tag>text</tag>".
 */
public class TagExtractor {

    /**
     * The text between the n-th (1-based) opening tag and the closing tag after it; "" when there
     * is no such pair.
     */
    public String getTagText(String text, String tag, int n) {
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        int start = -1;
        for (int i = 0; i < n; i++) {
            start = text.indexOf(open, start + 1);
            if (start < 0) return "";
        }
        start += open.length();
        int end = text.indexOf(close, start);
        if (end < 0) return "";
        return text.substring(start, end);
    }

    public int countClosingTags(String text, String tag) {
        String close = "</" + tag + ">";
        int count = 0;
        for (int i = text.indexOf(close); i >= 0; i = text.indexOf(close, i + close.length())) {
            count++;
        }
        return count;
    }
}
