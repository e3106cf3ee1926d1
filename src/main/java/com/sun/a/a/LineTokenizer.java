package com.sun.a.a;

import java.util.NoSuchElementException;
import java.util.Vector;

// Splits a line into tokens: quoted strings, "=" and runs of other non-whitespace characters
class LineTokenizer
{
    // text being split
    private String text;
    // length of the text
    private int    length;
    // current position in the text
    private int    position;
    // tokens to be returned before reading further
    private Vector pushedBack = new Vector();

    /**
     * A null input throws at once from length().
     */
    public LineTokenizer(String input)
    {
        position = 0;
        this.text = input;
        length = input.length();
    }

    private void skipWhitespace()
    {
        while (position < length)
            if (Character.isWhitespace(text.charAt(position)))
                position++;
            else
                break;
    }

    /**
     * Skips whitespace as a side effect, so trailing whitespace alone counts as no more tokens.
     */
    public boolean hasMoreTokens()
    {
        if (pushedBack.size() > 0)
            return true;
        skipWhitespace();
        return position < length;
    }

    public String nextToken()
    {
        int pushedBackSize = pushedBack.size();
        // Pushed-back tokens come out last in, first out.
        if (pushedBackSize > 0)
        {
            String result = (String) pushedBack.elementAt(pushedBackSize - 1);
            pushedBack.removeElementAt(pushedBackSize - 1);
            return result;
        }

        skipWhitespace();
        if (position >= length)
            throw new NoSuchElementException();

        int start = position;
        char first = text.charAt(start);

        // A quoted token comes back without its quotes, and a backslash makes the next character
        // literal, so "a\"b" yields a"b.
        if (first == '"')
        {
            position++;
            boolean hasEscape = false;
            while (position < length)
            {
                char current = text.charAt(position++);
                if (current == '\\')
                {
                    // a backslash at the very end has nothing to escape
                    if (position < length)
                        position++;
                    hasEscape = true;
                }
                else if (current == '"')
                {
                    if (hasEscape)
                    {
                        // drop each escape character and keep the character after it, so \\
                        // gives one backslash
                        StringBuffer sb = new StringBuffer();
                        for (int i = start + 1; i < position - 1; i++)
                        {
                            char ch = text.charAt(i);
                            if (ch == '\\')
                                ch = text.charAt(++i);
                            sb.append(ch);
                        }
                        return sb.toString();
                    }
                    else
                        return text.substring(start + 1, position - 1);
                }
            }
        }
        else if ("=".indexOf(first) >= 0)
            position++;
        else
        {
            // A run stops at '=' as well as at whitespace, so x=1 splits into x, = and 1.
            while (position < length && "=".indexOf(text.charAt(position)) < 0 && !Character.isWhitespace(text.charAt(position)))
                position++;
        }
        // Reached by '=', by plain runs, and by a quote with no closing mark, which returns the
        // rest of the text with the opening quote kept.
        return text.substring(start, position);
    }
}
