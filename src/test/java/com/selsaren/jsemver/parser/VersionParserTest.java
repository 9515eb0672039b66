/*
 * Runs the ANTLR VersionLexer and VersionParser on version strings from the fullVersion rule and
 * checks the semver, prerelease and build parts of the tree. An anonymous listener gathers syntax
 * error messages into a list that each test checks at its end.
 */
package com.selsaren.jsemver.parser;

import static org.junit.Assert.assertEquals;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class VersionParserTest {
    /**
     * JUnit 4 makes a new instance for each test, so this list starts empty in every test and
     * holds only that test's errors.
     */
    private final List<String> errors = new ArrayList<>();

    private VersionParser.FullVersionContext parse(String version) {
        VersionParser parser = new VersionParser(new CommonTokenStream(new VersionLexer(CharStreams.fromString(version))));
        // Removes ANTLR's default console listener, so errors are only recorded, not printed, and
        // the tests can count them.
        parser.removeErrorListeners();
        parser.addErrorListener(new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object symbol, int line, int column, String msg, RecognitionException e) {
                errors.add(msg);
            }
        });
        // On a syntax error ANTLR's default strategy reports and recovers, still returning a
        // context, so the tests read the error list rather than catch exceptions.
        return parser.fullVersion();
    }

    private static List<String> texts(List<? extends ParseTree> trees) {
        List<String> texts = new ArrayList<>();
        // getText joins the token texts under each subtree, giving element texts such as "rc" or
        // "1".
        for (ParseTree tree : trees) texts.add(tree.getText());
        return texts;
    }

    @Test
    public void aPlainVersionParses() {
        VersionParser.SemverContext semver = parse("4.2.0").semver();
        assertEquals(List.of("4", "2", "0"), List.of(semver.major.getText(), semver.minor.getText(), semver.patch.getText()));
        assertEquals(List.of(), errors);
    }

    @Test
    public void prereleaseAndBuildElementsParse() {
        // A trailing newline is part of this input and must parse without error, as the last
        // assertion checks.
        VersionParser.FullVersionContext version = parse("10.3.12-rc.1+build.5a\n");
        assertEquals("12", version.semver().patch.getText());
        assertEquals(List.of("rc", "1"), texts(version.prerelease().prereleaseElement()));
        assertEquals(List.of("build", "5a"), texts(version.build().buildElement()));
        assertEquals(List.of(), errors);
    }

    @Test
    public void aMalformedVersionIsASyntaxError() {
        // The patch number is missing here, and the listener must receive exactly one message for
        // it.
        parse("4.2");
        assertEquals(1, errors.size());
    }
}
