/*
 * Runs the package-private LineTokenizer through reflection and compares the whole token sequence
 * it gives with the expected lists.
 */
package ru.NorneNia.mention.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The line tokenizer com.sun.a.a.LineTokenizer (package-private, so reached by reflection):
 * hasMoreTokens() tells whether a token is left, nextToken() gives the next one.
 */
public class LineTokenizerTest {

    /**
     * Drains the tokenizer through hasMoreTokens and nextToken, then calls nextToken once more.
     * The expected end is a NoSuchElementException, which reflection wraps in
     * InvocationTargetException. If a token comes back instead, "<no end>" is added so the list
     * comparison fails.
     */
    private static List<String> tokens(String line) throws Exception {
        Class<?> type = Class.forName("com.sun.a.a.LineTokenizer");
        Constructor<?> constructor = type.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        Object tokenizer = constructor.newInstance(line);
        Method hasMore = type.getDeclaredMethod("hasMoreTokens");
        Method next = type.getDeclaredMethod("nextToken");
        hasMore.setAccessible(true);
        next.setAccessible(true);
        List<String> result = new ArrayList<>();
        while ((Boolean) hasMore.invoke(tokenizer)) result.add((String) next.invoke(tokenizer));
        try {
            next.invoke(tokenizer);
            result.add("<no end>");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof NoSuchElementException);
        }
        return result;
    }

    @Test
    public void splitsQuotedTokensEqualsAndRuns() throws Exception {
        // Quotes group spaces and are dropped, backslash-quote gives a literal quote, "=" is a
        // token of its own whether spaced or not, tabs separate tokens, and "" gives an empty
        // token.
        assertEquals(Arrays.asList("text/plain", "x", "=", "a b", "y", "=", "say \"hi\"", "z", "=", "", "end"),
                tokens("  text/plain x= \"a b\"\ty =\"say \\\"hi\\\"\" z=\"\" end  "));
        // Inside quotes a doubled backslash gives one backslash, so c:\\dir reads as c:\dir.
        assertEquals(Arrays.asList("p", "=", "c:\\dir \"x\""), tokens("p=\"c:\\\\dir \\\"x\\\"\""));
    }

    @Test
    public void quoteWithoutItsCloseKeepsTheRestOfTheLine() throws Exception {
        // A quote that is never closed keeps the rest of the line as one token, with its opening
        // quote and backslash unchanged.
        assertEquals(Arrays.asList("k", "=", "\"open \\\" end"), tokens("k=\"open \\\" end"));
        // A line of blanks and tabs gives no tokens, and nextToken then still throws.
        assertEquals(Arrays.asList(), tokens(" \t "));
    }
}
