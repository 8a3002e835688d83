/*
 * Plain data holder with public mutable fields; type is one of LATIN, PINYIN or UNKNOWN.
 */
package com.welvelix.common.text.model;

/** A piece of a tokenized text: a Latin run, one Han character with its pinyin, or another run. */
public class Token {

    public static final int LATIN = 1;
    public static final int PINYIN = 2;
    public static final int UNKNOWN = 3;

    /**
     * TokenConverter uses 0 for white space internally but never stores it here.
     */
    public int type;
    /** The source text. */
    public String text;
    /** For PINYIN tokens the spelling in upper case Latin letters; otherwise the text. */
    public String spelling;

    public Token(int type, String text, String spelling) {
        this.type = type;
        this.text = text;
        this.spelling = spelling;
    }
}
