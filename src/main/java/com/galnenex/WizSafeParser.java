package com.galnenex;

import java.util.ArrayList;

//-------------------------------------------
//서버가 보낸 XML 응답 파서
//-------------------------------------------
public class WizSafeParser {

	//tag(예: "<RESULT_CD>")와 닫는 태그 사이의 값, 없으면 null
	public static String xmlParser_String(ArrayList<String> lines, String tag) {
		// The tag must start with "<"; "<title>" gives the closing tag "</title>". An empty tag
		// throws here.
		String closeTag = "</" + tag.substring(1);
		StringBuilder xml = new StringBuilder();
		for (String line : lines) {
			// The lines are joined with '\n', so a value spanning lines keeps its line break. Only
			// the first occurrence of the tag counts.
			xml.append(line).append('\n');
		}
		int start = xml.indexOf(tag);
		if (start < 0) {
			return null;
		}
		start += tag.length();
		int end = xml.indexOf(closeTag, start);
		if (end < 0) {
			return null;
		}
		return xml.substring(start, end);
	}
}
