package com.welvelix.privatespace.contact;

import com.welvelix.common.text.TokenConverter;
import com.welvelix.common.text.model.Token;

import java.util.ArrayList;

public class SearchTextUtils
	{
	/**
	 * Each PINYIN token becomes its spelling followed by its text; other tokens contribute their
	 * text. Tokens are joined by single spaces. When tokenizing gives null or nothing, the input
	 * is returned unchanged.
	 */
	public static String toSpellingString(String originText)
		{
		String destText = originText;
		ArrayList<Token> tokens = TokenConverter.getInstance().tokenize(originText);
		if (tokens != null && tokens.size() > 0)
			{
			StringBuilder sb = new StringBuilder();
			for (Token token : tokens)
				{
				if (Token.PINYIN == token.type)
					{
					if (sb.length() > 0)
						{
						sb.append(' ');
						}
					sb.append(token.spelling);
					sb.append(' ');
					sb.append(token.text);
					}
				else
					{
					if (sb.length() > 0)
						{
						sb.append(' ');
						}
					sb.append(token.text);
					}
				}
			destText = sb.toString();
			}
		return destText;
		}

	/**
	 * PINYIN tokens contribute the first character of their spelling. When tokenizing gives null
	 * or nothing, the input is returned unchanged.
	 */
	public static String toInitialsString(String originText)
		{
		String destText = originText;
		ArrayList<Token> tokens = TokenConverter.getInstance().tokenize(originText);
		if (tokens != null && tokens.size() > 0)
			{
			StringBuilder sb = new StringBuilder();
			for (Token token : tokens)
				{
				if (Token.PINYIN == token.type)
					{
					if (token.spelling != null && token.spelling.length() > 0)
						{
						sb.append(token.spelling.charAt(0));
						}
					else
						{
						sb.append(token.text);
						}
					}
				else
					{
					sb.append(token.text);
					}
				}
			destText = sb.toString();
			}
		return destText;
		}
	}
