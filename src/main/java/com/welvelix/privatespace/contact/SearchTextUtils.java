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
		ArrayList<Token> result = TokenConverter.getInstance().tokenize(originText);
		if (result != null && result.size() > 0)
			{
			StringBuilder sb = new StringBuilder();
			for (Token record : result)
				{
				if (Token.PINYIN == record.type)
					{
					if (sb.length() > 0)
						{
						sb.append(' ');
						}
					sb.append(record.spelling);
					sb.append(' ');
					sb.append(record.text);
					}
				else
					{
					if (sb.length() > 0)
						{
						sb.append(' ');
						}
					sb.append(record.text);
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
		ArrayList<Token> result = TokenConverter.getInstance().tokenize(originText);
		if (result != null && result.size() > 0)
			{
			StringBuilder sb = new StringBuilder();
			for (Token record : result)
				{
				if (Token.PINYIN == record.type)
					{
					if (record.spelling != null && record.spelling.length() > 0)
						{
						sb.append(record.spelling.charAt(0));
						}
					else
						{
						sb.append(record.text);
						}
					}
				else
					{
					sb.append(record.text);
					}
				}
			destText = sb.toString();
			}
		return destText;
		}
	}
