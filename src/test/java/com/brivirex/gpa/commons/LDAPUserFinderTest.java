package com.brivirex.gpa.commons;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LDAPUserFinderTest {

	@Test
	void mainPrintsWhetherSamplesAreWellFormed() {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			LDAPUserFinder.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = captured.toString().split("\\R");
		assertArrayEquals(new String[] { "12-Valid?true", "<data></data>-Valid?true", "<data>-Valid?false", "A-Valid?true", "@3333<-Valid?false" },
				java.util.Arrays.copyOfRange(lines, 1, lines.length));
	}

	@Test
	void echoPrefixesTheText() {
		assertEquals("[Echo]x", LDAPUserFinder.echo("x"));
	}
}
