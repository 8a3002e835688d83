/*
 * Walks the text once and groups characters by kind. Each Han character becomes its own token,
 * spelled by an ICU transliterator, while other runs use their text as their spelling. One
 * instance is shared and built lazily, and tokenize() keeps all its state in locals.
 */
package com.welvelix.common.text;

import android.icu.text.Transliterator;

import com.welvelix.common.text.model.Token;

import java.util.ArrayList;

/**
 * Splits a text into tokens for search: runs of Latin letters and digits, each Han character with
 * its pinyin spelling, and runs of other characters. White space separates tokens and is dropped.
 */
public class TokenConverter {

    private static TokenConverter instance;

    /**
     * The ICU chain converts Han to Latin, strips accents to plain ASCII and upper-cases the
     * result.
     */
    private final Transliterator pinyin = Transliterator.getInstance("Han-Latin/Names; Latin-Ascii; Any-Upper");

    public static synchronized TokenConverter getInstance() {
        if (instance == null) {
            instance = new TokenConverter();
        }
        return instance;
    }

    public ArrayList<Token> tokenize(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        int runType = Token.LATIN;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Type 0 marks white space, which never starts a token; any other character below
            // 0x250, such as ASCII letters, digits and punctuation, counts as LATIN.
            int type = Character.isWhitespace(c) ? 0
                    : Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN ? Token.PINYIN
                    : c < 0x250 ? Token.LATIN : Token.UNKNOWN;
            // A change of type, white space included, closes the pending run: "ab 中c" yields LATIN
            // "ab", a PINYIN token for 中, then LATIN "c".
            if (run.length() > 0 && type != runType) {
                tokens.add(new Token(runType, run.toString(), run.toString()));
                run.setLength(0);
            }
            if (type == Token.PINYIN) {
                String s = String.valueOf(c);
                tokens.add(new Token(Token.PINYIN, s, pinyin.transliterate(s)));
            } else if (type != 0) {
                run.append(c);
                runType = type;
            }
        }
        if (run.length() > 0) {
            tokens.add(new Token(runType, run.toString(), run.toString()));
        }
        return tokens;
    }
}
