package ru.NorneNia.mention;

import android.content.Context;

/**
 * Stand-in for the app's hidden string table. The real texts behind the numbers are not part of
 * this source: each number gives a token made from itself, distinct per number, so that every
 * sender and reader of an extra (and every log tag) still meet.
 */
public class SignedStringDecoder {

    public SignedStringDecoder(Context context) {
    }

    public String getString(int index) {
        return "s" + index;
    }
}
