/*
 * Callbacks for walking a version parse tree: each rule context in VersionParser calls the
 * matching enter or exit method here, so an implementation sees fullVersion, semver, prerelease,
 * prereleaseElement, build and buildElement nodes in tree order.
 */
package com.selsaren.jsemver.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

public interface VersionListener extends ParseTreeListener {

	void enterFullVersion(VersionParser.FullVersionContext ctx);

	void exitFullVersion(VersionParser.FullVersionContext ctx);

	void enterSemver(VersionParser.SemverContext ctx);

	void exitSemver(VersionParser.SemverContext ctx);

	void enterPrerelease(VersionParser.PrereleaseContext ctx);

	void exitPrerelease(VersionParser.PrereleaseContext ctx);

	void enterPrereleaseElement(VersionParser.PrereleaseElementContext ctx);

	void exitPrereleaseElement(VersionParser.PrereleaseElementContext ctx);

	void enterBuild(VersionParser.BuildContext ctx);

	void exitBuild(VersionParser.BuildContext ctx);

	void enterBuildElement(VersionParser.BuildElementContext ctx);

	void exitBuildElement(VersionParser.BuildElementContext ctx);

}
