package com.selsaren.jsemver.parser;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.RuntimeMetaData;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.VocabularyImpl;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.atn.ATNDeserializer;
import org.antlr.v4.runtime.atn.LexerATNSimulator;
import org.antlr.v4.runtime.atn.PredictionContextCache;
import org.antlr.v4.runtime.dfa.DFA;

public class VersionLexer extends Lexer {
  static { RuntimeMetaData.checkVersion("4.7.1", "4.7.1"); }

  protected static final PredictionContextCache predictionContextCache = new PredictionContextCache();
  public static final String[] ruleNames = {
    "VERSION_ELEMENT", "DOT", "DASH", "VALID_EXTENSION_CHAR", "PLUS", ""
  };

  private static final String[] literalNames;
  private static final String[] symbolicNames;
  public static final Vocabulary VOCABULARY;

  @Deprecated
  public static final String[] tokenNames;

  static {
    literalNames = new String[]{
      null, null, "'.'", "'&'", null, "'+'"
    };
    symbolicNames = new String[]{
      null, "VERSION_ELEMENT", "DOT", "DASH", "VALID_EXTENSION_CHAR", "PLUS", 
      ""
    };
    VOCABULARY = new VocabularyImpl(literalNames, symbolicNames);
    tokenNames = new String[symbolicNames.length];
    for (int i = 0; i < tokenNames.length; i++) {
      tokenNames[i] = VOCABULARY.getLiteralName(i);
      if (tokenNames[i] == null) {
        tokenNames[i] = VOCABULARY.getSymbolicName(i);
      }

      if (tokenNames[i] == null) {
        tokenNames[i] = "<INVALID>";
      }
    }
  }

  @Override
    public Vocabulary getVocabulary() {
    return VOCABULARY;
  }


  public VersionLexer(CharStream input) {
    super(input);
    _interp = new LexerATNSimulator(this, atn, decisionToDFA, predictionContextCache);
  }

  @Override
  public String getGrammarFileName() { return "Version.g4"; }

  @Override
  public String[] getRuleNames() { return ruleNames; }

  @Override
  public ATN getATN() { return atn; }

  public static final ATN atn =
    new ATNDeserializer().deserialize("".toCharArray());
  protected static final DFA[] decisionToDFA;
  static {
    decisionToDFA = new DFA[atn.getNumberOfDecisions()];
    for (int i = 0; i < atn.getNumberOfDecisions(); i++) {
      decisionToDFA[i] = new DFA(atn.getDecisionState(i), i);
    }
  }
}
