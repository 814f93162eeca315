/*
 * Streams XML straight to a file while keeping a stack of open element names. A start tag stays
 * unclosed until the next text, child or end tag, which lets attributes be appended and empty
 * elements self-close. close() ends every open element and then closes the file.
 */
package com.teldenix.xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes a UTF-8 XML file element by element: startTag, then attributes, then text or child
 * elements, then endTag for the innermost open element.
 */
public class XmlWriter {
	private final BufferedWriter out;
	private final Deque<String> open = new ArrayDeque<String>();
	/**
	 * True while the last start tag still lacks its '>'; attribute() is valid only in that state,
	 * since otherwise its output lands in element content.
	 */
	private boolean tagPending;

	public XmlWriter(File file) throws IOException {
		out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}

	public XmlWriter startTag(String name) throws IOException {
		closePending();
		out.write("<" + name);
		open.push(name);
		tagPending = true;
		return this;
	}

	public XmlWriter attribute(String name, String value) throws IOException {
		out.write(" " + name + "=\"" + escape(value) + "\"");
		return this;
	}

	public XmlWriter text(String text) throws IOException {
		closePending();
		out.write(escape(text));
		return this;
	}

	public XmlWriter endTag() throws IOException {
		// ArrayDeque.pop throws NoSuchElementException when no element is open.
		String name = open.pop();
		// An element with no text or children ends as <a x="1"/>; one with content ends as
		// <a>hi</a>.
		if (tagPending) {
			out.write("/>");
			tagPending = false;
		} else {
			out.write("</" + name + ">");
		}
		return this;
	}

	public void close() throws IOException {
		while (!open.isEmpty()) {
			endTag();
		}
		out.close();
	}

	private void closePending() throws IOException {
		if (tagPending) {
			out.write(">");
			tagPending = false;
		}
	}

	private static String escape(String s) {
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
