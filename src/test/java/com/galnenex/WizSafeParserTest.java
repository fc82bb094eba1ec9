/*
 * Checks that xmlParser_String returns the text between a tag and its closing tag, with lines
 * joined by newlines, and returns null when either tag is missing.
 */
package com.galnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;

public class WizSafeParserTest {
	/**
	 * The title spans two lines and note has no closing tag, covering the multi-line and unclosed
	 * cases.
	 */
	private static final ArrayList<String> ANSWER = new ArrayList<>(Arrays.asList(
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<RESULT>", "<RESULT_CD>0</RESULT_CD>",
			"<vedioPath>http://lecture.example.com/video/C001_L001.mp4</vedioPath>", "<title>line one", "line two</title>", "<note>open", "</RESULT>"));

	@Test
	public void readsTheTextBetweenTagAndItsClosingTag() {
		assertEquals("0", WizSafeParser.xmlParser_String(ANSWER, "<RESULT_CD>"));
		assertEquals("http://lecture.example.com/video/C001_L001.mp4", WizSafeParser.xmlParser_String(ANSWER, "<vedioPath>"));
		// Lines are joined with a newline, so text split across two lines comes back with one
		// newline between them.
		assertEquals("line one\nline two", WizSafeParser.xmlParser_String(ANSWER, "<title>"));
	}

	@Test
	public void missingTagOrClosingTagGivesNull() {
		assertNull(WizSafeParser.xmlParser_String(ANSWER, "<ERROR_MSG>"));
		assertNull(WizSafeParser.xmlParser_String(ANSWER, "<note>"));
	}
}
