// The grammar of VersionLexer and VersionParser: a version "X.Y.Z[-prerelease[+build]]".
// Generated with the ANTLR tool 4.7.1; the two serialized ATN strings in the classes come from it.
grammar Version;

fullVersion : semver (DASH prerelease (PLUS build)?)? WHITESPACE* EOF ;

semver : major=VERSION_ELEMENT DOT minor=VERSION_ELEMENT DOT patch=VERSION_ELEMENT ;

prerelease : prereleaseElement (DOT prereleaseElement)* ;

build : buildElement (DOT buildElement)* ;

prereleaseElement : VERSION_ELEMENT | VALID_EXTENSION_CHAR ;

buildElement : VERSION_ELEMENT | VALID_EXTENSION_CHAR ;

VERSION_ELEMENT : [0-9]+ ;
DOT : '.' ;
DASH : '-' ;
VALID_EXTENSION_CHAR : [0-9A-Za-z]+ ;
PLUS : '+' ;
WHITESPACE : [ \t\r\n]+ ;
