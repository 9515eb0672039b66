/*
 * Splits a character stream into tokens for the version grammar by running a lexer state machine
 * that is rebuilt from an encoded table when the class loads. Static initializers build the rule,
 * literal and symbolic name tables, a Vocabulary over them, and one DFA per decision of that
 * machine. Every instance shares these, and a single prediction context cache, through the
 * LexerATNSimulator made in its constructor. The symbolic names number VERSION_ELEMENT as 1
 * through PLUS as 5, the same numbering as VersionParser's constants.
 */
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

  /**
   * One cache for all lexer instances, handed to each simulator in the constructor, so prediction
   * contexts are shared rather than rebuilt per input.
   */
  protected static final PredictionContextCache predictionContextCache = new PredictionContextCache();
  /**
   * Indexed by lexer rule number; getRuleNames hands out this same array, so changing an entry
   * changes it for every instance.
   */
  public static final String[] ruleNames = {
    "VERSION_ELEMENT", "DOT", "DASH", "VALID_EXTENSION_CHAR", "PLUS", ""
  };

  /**
   * Indexed by token type, with null where a type has no fixed spelling.
   */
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
    // Each slot takes the literal name if there is one, else the symbolic name, else "<INVALID>":
    // type 2 becomes "'.'", type 1 becomes "VERSION_ELEMENT", and type 0 becomes "<INVALID>" since
    // both tables hold null there.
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


  /**
   * atn and decisionToDFA are assigned in static initializers further down, but class
   * initialization finishes before any constructor runs, so the simulator never sees them unset.
   */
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

  /**
   * Deserialized once at class load; its number of decision states sets the size of decisionToDFA
   * below.
   */
  public static final ATN atn =
    new ATNDeserializer().deserialize((
      "\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\2\b$\b\1\4\2\t\2\4"+
      "\3\t\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\3\2\6\2\21\n\2\r\2\16\2\22\3\3"+
      "\3\3\3\4\3\4\3\5\6\5\32\n\5\r\5\16\5\33\3\6\3\6\3\7\6\7!\n\7\r\7\16\7"+
      "\"\2\2\b\3\3\5\4\7\5\t\6\13\7\r\b\3\2\5\3\2\62;\5\2\62;C\\c|\5\2\13\f"+
      "\17\17\"\"\2&\2\3\3\2\2\2\2\5\3\2\2\2\2\7\3\2\2\2\2\t\3\2\2\2\2\13\3\2"+
      "\2\2\2\r\3\2\2\2\3\20\3\2\2\2\5\24\3\2\2\2\7\26\3\2\2\2\t\31\3\2\2\2\13"+
      "\35\3\2\2\2\r \3\2\2\2\17\21\t\2\2\2\20\17\3\2\2\2\21\22\3\2\2\2\22\20"+
      "\3\2\2\2\22\23\3\2\2\2\23\4\3\2\2\2\24\25\7\60\2\2\25\6\3\2\2\2\26\27"+
      "\7/\2\2\27\b\3\2\2\2\30\32\t\3\2\2\31\30\3\2\2\2\32\33\3\2\2\2\33\31\3"+
      "\2\2\2\33\34\3\2\2\2\34\n\3\2\2\2\35\36\7-\2\2\36\f\3\2\2\2\37!\t\4\2"+
      "\2 \37\3\2\2\2!\"\3\2\2\2\" \3\2\2\2\"#\3\2\2\2#\16\3\2\2\2\6\2\22\33"+
      "\"\2").toCharArray());
  protected static final DFA[] decisionToDFA;
  static {
    // This must come after atn in the text, because static initializers run in order and the loop
    // reads atn; each DFA is indexed by its decision number and filled as lexing proceeds.
    decisionToDFA = new DFA[atn.getNumberOfDecisions()];
    for (int i = 0; i < atn.getNumberOfDecisions(); i++) {
      decisionToDFA[i] = new DFA(atn.getDecisionState(i), i);
    }
  }
}
