package com.sun.a.a;

import java.util.NoSuchElementException;
import java.util.Vector;

// Splits a line into tokens: quoted strings, "=" and runs of other non-whitespace characters
class a
{
    // text being split
    private String c;
    // length of the text
    private int    b;
    // current position in the text
    private int    a;
    // tokens to be returned before reading further
    private Vector d = new Vector();

    /**
     * A null input throws at once from length().
     */
    public a(String input)
    {
        a = 0;
        this.c = input;
        b = input.length();
    }

    private void c()
    {
        while (a < b)
            if (Character.isWhitespace(c.charAt(a)))
                a++;
            else
                break;
    }

    /**
     * Skips whitespace as a side effect, so trailing whitespace alone counts as no more tokens.
     */
    public boolean a()
    {
        if (d.size() > 0)
            return true;
        c();
        return a < b;
    }

    public String b()
    {
        int pushedBackSize = d.size();
        // Pushed-back tokens come out last in, first out.
        if (pushedBackSize > 0)
        {
            String result = (String) d.elementAt(pushedBackSize - 1);
            d.removeElementAt(pushedBackSize - 1);
            return result;
        }

        c();
        if (a >= b)
            throw new NoSuchElementException();

        int start = a;
        char first = c.charAt(start);

        // A quoted token comes back without its quotes, and a backslash makes the next character
        // literal, so "a\"b" yields a"b.
        if (first == '"')
        {
            a++;
            boolean hasQuote = false;
            while (a < b)
            {
                char p = c.charAt(a++);
                if (p == '\\')
                {
                    // a backslash at the very end has nothing to escape
                    if (a < b)
                        a++;
                    hasQuote = true;
                }
                else if (p == '"')
                {
                    if (hasQuote)
                    {
                        // drop each escape character and keep the character after it, so \\
                        // gives one backslash
                        StringBuffer sb = new StringBuffer();
                        for (int i = start + 1; i < a - 1; i++)
                        {
                            char ch = c.charAt(i);
                            if (ch == '\\')
                                ch = c.charAt(++i);
                            sb.append(ch);
                        }
                        return sb.toString();
                    }
                    else
                        return c.substring(start + 1, a - 1);
                }
            }
        }
        else if ("=".indexOf(first) >= 0)
            a++;
        else
        {
            // A run stops at '=' as well as at whitespace, so x=1 splits into x, = and 1.
            while (a < b && "=".indexOf(c.charAt(a)) < 0 && !Character.isWhitespace(c.charAt(a)))
                a++;
        }
        // Reached by '=', by plain runs, and by a quote with no closing mark, which returns the
        // rest of the text with the opening quote kept.
        return c.substring(start, a);
    }
}
