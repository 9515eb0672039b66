/*
 * Parses tokens from VersionLexer into a tree for a version of the form major.minor.patch, then an
 * optional dash with dot-separated prerelease elements and, only inside that branch, an optional
 * plus with dot-separated build elements. fullVersion is the entry point: it calls semver,
 * prerelease and build, which call prereleaseElement and buildElement. Each method creates its own
 * context node, links it into the tree with enterRule and pops it with exitRule in a finally
 * block. Syntax errors are reported and recovered through the error handler inside each method
 * rather than thrown to the caller. The ATN, DFA array and prediction cache are static and shared
 * by every parser instance.
 */
package com.selsaren.jsemver.parser;

import java.util.List;

import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.RuntimeMetaData;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.Vocabulary;
import org.antlr.v4.runtime.VocabularyImpl;
import org.antlr.v4.runtime.atn.ATN;
import org.antlr.v4.runtime.atn.ATNDeserializer;
import org.antlr.v4.runtime.atn.ParserATNSimulator;
import org.antlr.v4.runtime.atn.PredictionContextCache;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.tree.ParseTreeListener;

public class VersionParser extends Parser {
  static { RuntimeMetaData.checkVersion("4.7.1", "4.7.1"); }

  /**
   * Shared by all parser instances through the simulator created in the constructor.
   */
  protected static final PredictionContextCache predictionContextCache = new PredictionContextCache();
  /**
   * Token types from the shared vocabulary; fullVersion compares the lookahead with the bare
   * numbers 3 and 5, which are DASH and PLUS here.
   */
  public static final int VERSION_ELEMENT=1, DOT=2, DASH=3, VALID_EXTENSION_CHAR=4, PLUS=5;
  /**
   * Each rule index equals the position of that rule's name in ruleNames, e.g. RULE_build is 3 and
   * ruleNames[3] is "build".
   */
  public static final int RULE_fullVersion = 0, RULE_semver = 1, RULE_prerelease = 2, RULE_build = 3, 
                          RULE_prereleaseElement = 4, RULE_buildElement = 5;
  public static final String[] ruleNames = {
    "fullVersion", "semver", "prerelease", "build", "prereleaseElement", "buildElement"
  };

  /**
   * Indexed by token type, like the lexer's table, so both sides print tokens the same way.
   */
  private static final String[] literalNames = {
    null, null, "'.'", "'&'", null, "'+'"
  };
  private static final String[] symbolicNames = {
    null, "VERSION_ELEMENT", "DOT", "DASH", "VALID_EXTENSION_CHAR", "PLUS", 
    ""
  };
  public static final Vocabulary VOCABULARY = new VocabularyImpl(literalNames, symbolicNames);

  /**
   * @deprecated Use {@link #VOCABULARY} instead.
   */
  @Deprecated
  public static final String[] tokenNames;
  static {
    // Each slot prefers the literal name, then the symbolic name, then "<INVALID>"; e.g. slot 5
    // becomes "'+'" and slot 4 becomes "VALID_EXTENSION_CHAR".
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
  @Deprecated
  public String[] getTokenNames() {
    // Returns the shared static array, not a copy.
    return tokenNames;
  }

  @Override

  public Vocabulary getVocabulary() {
    return VOCABULARY;
  }

  @Override
  public String getGrammarFileName() { return "Version.g4"; }

  @Override
  public String[] getRuleNames() { return ruleNames; }

  @Override
  public ATN getATN() { return atn; }

  /**
   * Like the lexer, the simulator uses the class-wide atn, decisionToDFA and cache, so prediction
   * work learned on one input carries over to later parsers.
   */
  public VersionParser(TokenStream input) {
    super(input);
    _interp = new ParserATNSimulator(this, atn, decisionToDFA, predictionContextCache);
  }
  /**
   * Tree node for the whole version; each accessor returns the first child of that context type,
   * which is null when the optional prerelease or build part was not parsed.
   */
  public static class FullVersionContext extends ParserRuleContext {
    public SemverContext semver() {
      return getRuleContext(SemverContext.class,0);
    }
    public BuildContext build() {
      return getRuleContext(BuildContext.class,0);
    }
    public PrereleaseContext prerelease() {
      return getRuleContext(PrereleaseContext.class,0);
    }
    public FullVersionContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
    }
    @Override public int getRuleIndex() { return RULE_fullVersion; }
    @Override
    public void enterRule(ParseTreeListener listener) {
      // Listeners that do not implement VersionListener get nothing from this method.
      if ( listener instanceof VersionListener ) ((VersionListener)listener).enterFullVersion(this);
    }
    @Override
    public void exitRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).exitFullVersion(this);
    }
  }

  /**
   * Entry rule: matches a semver, then only when the next token is DASH (3) the dash and a
   * prerelease, and only inside that branch, when the next token is PLUS (5), the plus and a
   * build. For VERSION_ELEMENT DOT VERSION_ELEMENT DOT VERSION_ELEMENT PLUS VERSION_ELEMENT EOF,
   * the lookahead after semver is 5, not 3, so both optional parts are skipped and the PLUS
   * reaches match(-1), which reports an error. The setState calls record positions in the parser's
   * state machine so error reporting and recovery know where parsing stood.
   */
  public final FullVersionContext fullVersion() {
    FullVersionContext _localctx = new FullVersionContext(_ctx, getState());
    enterRule(_localctx, 0, RULE_fullVersion);
    try {
      int _la;
      enterOuterAlt(_localctx, 1);
      {
      setState(12);
      semver();
      setState(19);
      // sync lets the error handler inspect the lookahead before an optional part and
      // resynchronize if that token cannot appear here.
      _errHandler.sync(this);
      // LA(1) only peeks at the next token type; nothing is consumed until match or consume runs.
      _la = _input.LA(1);
      if (_la==3) {
        {
        setState(13);
        match(DASH);
        setState(14);
        prerelease();
        setState(17);
        _errHandler.sync(this);
        _la = _input.LA(1);
        if (_la==5) {
          {
          setState(15);
          match(PLUS);
          setState(16);
          build();
          }
        }

        }
      }

      setState(24);
      _errHandler.sync(this);
      _la = _input.LA(1);
      // consume any tokens of type 6 left before the end of input
      while (_la==6) {
        {
        setState(21);
        match(6);
        setState(26);
        _errHandler.sync(this);
        }
        _la = _input.LA(1);
      }
      setState(27);
      // -1 is the end-of-input token type, so any token left over after the version and the type-6
      // tokens is a syntax error rather than being ignored.
      match(-1);
      }
    }
    catch (RecognitionException re) {
      // Reporting and recovering here keeps a syntax error from reaching the caller, who gets the
      // context back possibly with missing children.
      _errHandler.reportError(this,re);
      _errHandler.recover(this,re);
    }
    finally {
      // exitRule sets the current context back to the parent, which is why it sits in finally and
      // runs after recovery too.
      exitRule();
    }
    return _localctx;
  }

  /**
   * The three token fields are set as semver matches them; a field stays null if an exception
   * stops parsing before its match.
   */
  public static class SemverContext extends ParserRuleContext {
    public Token major;
    public Token minor;
    public Token patch;
    public SemverContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
    }
    @Override public int getRuleIndex() { return RULE_semver; }
    @Override
    public void enterRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).enterSemver(this);
    }
    @Override
    public void exitRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).exitSemver(this);
    }
  }

  /**
   * Accepts exactly VERSION_ELEMENT DOT VERSION_ELEMENT DOT VERSION_ELEMENT, storing the first,
   * second and third element tokens in major, minor and patch; there is no optional part and
   * nothing is looked ahead.
   */
  public final SemverContext semver() {
    SemverContext _localctx = new SemverContext(_ctx, getState());
    enterRule(_localctx, 2, RULE_semver);
    try {
      enterOuterAlt(_localctx, 1);
      {
      setState(29);
      ((SemverContext)_localctx).major = match(VERSION_ELEMENT);
      setState(30);
      match(DOT);
      setState(31);
      ((SemverContext)_localctx).minor = match(VERSION_ELEMENT);
      setState(32);
      match(DOT);
      setState(33);
      ((SemverContext)_localctx).patch = match(VERSION_ELEMENT);
      }
    }
    catch (RecognitionException re) {
      _errHandler.reportError(this,re);
      _errHandler.recover(this,re);
    }
    finally {
      exitRule();
    }
    return _localctx;
  }

  /**
   * prereleaseElement() lists the element children in input order; a successful parse has one more
   * element than DOT tokens consumed.
   */
  public static class PrereleaseContext extends ParserRuleContext {
    public List<PrereleaseElementContext> prereleaseElement() {
      return getRuleContexts(PrereleaseElementContext.class);
    }
    public PrereleaseContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
    }
    @Override public int getRuleIndex() { return RULE_prerelease; }
    @Override
    public void enterRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).enterPrerelease(this);
    }
    @Override
    public void exitRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).exitPrerelease(this);
    }
  }

  /**
   * Matches one element, then repeats DOT plus another element while the next token is DOT; e.g.
   * element DOT element DOT element yields three element children. The loop stops at the first
   * token that is not DOT, leaving PLUS or end of input for fullVersion to handle. The 4 given to
   * enterRule is a state number, not RULE_prerelease (2).
   */
  public final PrereleaseContext prerelease() {
    PrereleaseContext _localctx = new PrereleaseContext(_ctx, getState());
    enterRule(_localctx, 4, RULE_prerelease);
    try {
      int _la;
      enterOuterAlt(_localctx, 1);
      {
      setState(35);
      prereleaseElement();
      setState(40);
      _errHandler.sync(this);
      _la = _input.LA(1);
      while (_la==DOT) {
        {
        {
        setState(36);
        match(DOT);
        setState(37);
        prereleaseElement();
        }
        setState(42);
        _errHandler.sync(this);
        }
        _la = _input.LA(1);
      }
      }
    }
    catch (RecognitionException re) {
      _errHandler.reportError(this,re);
      _errHandler.recover(this,re);
    }
    finally {
      exitRule();
    }
    return _localctx;
  }

  /**
   * Carries no accessors; the single token it matched is its only child.
   */
  public static class PrereleaseElementContext extends ParserRuleContext {
    public PrereleaseElementContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
    }
    @Override public int getRuleIndex() { return RULE_prereleaseElement; }
    @Override
    public void enterRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).enterPrereleaseElement(this);
    }
    @Override
    public void exitRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).exitPrereleaseElement(this);
    }
  }

  /**
   * Accepts one token that is either VERSION_ELEMENT or VALID_EXTENSION_CHAR; any other type, such
   * as DOT, DASH or PLUS, goes to recoverInline instead of being consumed.
   */
  public final PrereleaseElementContext prereleaseElement() {
    PrereleaseElementContext _localctx = new PrereleaseElementContext(_ctx, getState());
    enterRule(_localctx, 8, RULE_prereleaseElement);
    int _la;
    try {
      enterOuterAlt(_localctx, 1);
      {
      setState(51);
      _la = _input.LA(1);
      if ( !(_la==VERSION_ELEMENT || _la==VALID_EXTENSION_CHAR) ) {
      _errHandler.recoverInline(this);
      }
      else {
        if ( _input.LA(1)==-1 ) matchedEOF = true;
        // reportMatch tells the error handler a token matched here, so it can leave any error
        // recovery mode before the token is consumed.
        _errHandler.reportMatch(this);
        consume();
      }
      }
    }
    catch (RecognitionException re) {
      _errHandler.reportError(this,re);
      _errHandler.recover(this,re);
    }
    finally {
      exitRule();
    }
    return _localctx;
  }

  /**
   * buildElement() lists the build element children in input order, one more than the DOT tokens
   * between them.
   */
  public static class BuildContext extends ParserRuleContext {
    public List<BuildElementContext> buildElement() {
      return getRuleContexts(BuildElementContext.class);
    }
    public BuildContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
    }
    @Override public int getRuleIndex() { return RULE_build; }
    @Override
    public void enterRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).enterBuild(this);
    }
    @Override
    public void exitRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).exitBuild(this);
    }
  }

  /**
   * Same shape as prerelease: one element, then DOT plus element while the lookahead is DOT,
   * stopping at the first other token so fullVersion can check what follows. The 6 given to
   * enterRule is a state number, not RULE_build (3).
   */
  public final BuildContext build() {
    BuildContext _localctx = new BuildContext(_ctx, getState());
    enterRule(_localctx, 6, RULE_build);
    try {
      int _la;
      enterOuterAlt(_localctx, 1);
      {
      setState(43);
      buildElement();
      setState(48);
      _errHandler.sync(this);
      _la = _input.LA(1);
      while (_la==DOT) {
        {
        setState(44);
        match(DOT);
        setState(45);
        buildElement();
        setState(50);
        _errHandler.sync(this);
        }
        _la = _input.LA(1);
      }
      }
    }
    catch (RecognitionException re) {
      _errHandler.reportError(this,re);
      _errHandler.recover(this,re);
    }
    finally {
      exitRule();
    }
    return _localctx;
  }

  public static class BuildElementContext extends ParserRuleContext {
    public BuildElementContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
    }
    @Override public int getRuleIndex() { return RULE_buildElement; }
    @Override
    public void enterRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).enterBuildElement(this);
    }
    @Override
    public void exitRule(ParseTreeListener listener) {
      if ( listener instanceof VersionListener ) ((VersionListener)listener).exitBuildElement(this);
    }
  }

  /**
   * Takes the same two token types as prereleaseElement, VERSION_ELEMENT or VALID_EXTENSION_CHAR,
   * and sends anything else to recoverInline.
   */
  public final BuildElementContext buildElement() {
    BuildElementContext _localctx = new BuildElementContext(_ctx, getState());
    enterRule(_localctx, 10, RULE_buildElement);
    int _la;
    try {
      enterOuterAlt(_localctx, 1);
      {
      setState(53);
      _la = _input.LA(1);
      if ( !(_la==VERSION_ELEMENT || _la==VALID_EXTENSION_CHAR) ) {
      _errHandler.recoverInline(this);
      }
      else {
        if ( _input.LA(1)==-1 ) matchedEOF = true;
        _errHandler.reportMatch(this);
        consume();
      }
      }
    }
    catch (RecognitionException re) {
      _errHandler.reportError(this,re);
      _errHandler.recover(this,re);
    }
    finally {
      exitRule();
    }
    return _localctx;
  }

  /**
   * Deserialized once at class load; the parser's decision count, and so the size of
   * decisionToDFA, comes from it.
   */
  public static final ATN atn =
    new ATNDeserializer().deserialize((
      "\3\u608b\ua72a\u8133\ub9ed\u417c\u3be7\u7786\u5964\3\b:\4\2\t\2\4\3\t"+
      "\3\4\4\t\4\4\5\t\5\4\6\t\6\4\7\t\7\3\2\3\2\3\2\3\2\3\2\5\2\24\n\2\5\2"+
      "\26\n\2\3\2\7\2\31\n\2\f\2\16\2\34\13\2\3\2\3\2\3\3\3\3\3\3\3\3\3\3\3"+
      "\3\3\4\3\4\3\4\7\4)\n\4\f\4\16\4,\13\4\3\5\3\5\3\5\7\5\61\n\5\f\5\16\5"+
      "\64\13\5\3\6\3\6\3\7\3\7\3\7\2\2\b\2\4\6\b\n\f\2\3\4\2\3\3\6\6\28\2\16"+
      "\3\2\2\2\4\37\3\2\2\2\6%\3\2\2\2\b-\3\2\2\2\n\65\3\2\2\2\f\67\3\2\2\2"+
      "\16\25\5\4\3\2\17\20\7\5\2\2\20\23\5\6\4\2\21\22\7\7\2\2\22\24\5\b\5\2"+
      "\23\21\3\2\2\2\23\24\3\2\2\2\24\26\3\2\2\2\25\17\3\2\2\2\25\26\3\2\2\2"+
      "\26\32\3\2\2\2\27\31\7\b\2\2\30\27\3\2\2\2\31\34\3\2\2\2\32\30\3\2\2\2"+
      "\32\33\3\2\2\2\33\35\3\2\2\2\34\32\3\2\2\2\35\36\7\2\2\3\36\3\3\2\2\2"+
      "\37 \7\3\2\2 !\7\4\2\2!\"\7\3\2\2\"#\7\4\2\2#$\7\3\2\2$\5\3\2\2\2%*\5"+
      "\n\6\2&\'\7\4\2\2\')\5\n\6\2(&\3\2\2\2),\3\2\2\2*(\3\2\2\2*+\3\2\2\2+"+
      "\7\3\2\2\2,*\3\2\2\2-\62\5\f\7\2./\7\4\2\2/\61\5\f\7\2\60.\3\2\2\2\61"+
      "\64\3\2\2\2\62\60\3\2\2\2\62\63\3\2\2\2\63\t\3\2\2\2\64\62\3\2\2\2\65"+
      "\66\t\2\2\2\66\13\3\2\2\2\678\t\2\2\28\r\3\2\2\2\7\23\25\32*\62").toCharArray());
  protected static final DFA[] decisionToDFA;
  static {
    // Runs after atn is assigned because static initializers execute in text order; one DFA per
    // decision, indexed by decision number and shared by every parser.
    decisionToDFA = new DFA[atn.getNumberOfDecisions()];
    for (int i = 0; i < atn.getNumberOfDecisions(); i++) {
      decisionToDFA[i] = new DFA(atn.getDecisionState(i), i);
    }
  }
}
