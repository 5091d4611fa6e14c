package com.example.classes;

import android.text.Html;

/**
 * HTML 实体解码
 */
public class HttpUtility {
	/**
	 * Decodes every HTML entity (named and numeric) of the text; tags are kept as they are.
	 */
	public static String htmlDecode(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			int amp = s.indexOf('&', i);
			int semi = amp < 0 ? -1 : s.indexOf(';', amp);
			if (amp < 0 || semi < 0) {
				out.append(s.substring(i));
				break;
			}
			out.append(s, i, amp);
			String entity = s.substring(amp, semi + 1);
			String decoded = entity.indexOf('<') < 0 && entity.indexOf(' ') < 0
					? Html.fromHtml(entity).toString() : entity;
			out.append(decoded.isEmpty() ? entity : decoded);
			i = semi + 1;
		}
		return out.toString();
	}
}
