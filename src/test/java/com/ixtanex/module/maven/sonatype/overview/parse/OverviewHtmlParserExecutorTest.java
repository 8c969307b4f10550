/*
 * Feeds hand-built pages to OverviewHtmlParserExecutor and checks which JSON node it extracts as
 * each strategy fits or fails. Each page is a run of push scripts carrying ID:JSON text, followed
 * by the S1 marker div. The executor is created for the artifact name demo and returns null when
 * nothing fits. The last test calls the record search helper directly.
 */
package com.ixtanex.module.maven.sonatype.overview.parse;

import com.ixtanex.module.maven.sonatype.overview.parse.strategy.ArtifactJsonAndIdRelativePosSplitStrategy;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class OverviewHtmlParserExecutorTest {
    /**
     * Hidden marker div that ends every page except the plain one in givesNullWhenNoStrategyFits.
     */
    private static final String S1 = "<div hidden id=\"S:1\"></div>";
    /** Puts the artifact's record more than 200 characters into the page. */
    private static final String PADDING = String.join("", Collections.nCopies(250, "x"));

    /** A push script whose string argument is the given text, with its quotes escaped as on the page. */
    private static String push(String text) {
        // Escaping double quotes is enough here, because none of the texts passed in contains a
        // backslash.
        return "<script>self.__next_f.push([1,\"" + text.replace("\"", "\\\"") + "\"])</script>";
    }

    /** The "ID:JSON" text whose element [0][3] holds the given children. */
    private static String node(String children) {
        // For example, node("{}") yields 1:[["$","div",null,{"children":{}}]].
        return "1:[[\"$\",\"div\",null,{\"children\":" + children + "}]]";
    }

    private static JsonNode parse(String html) {
        return OverviewHtmlParserExecutor.createInstance("demo").execute(html);
    }

    @Test
    void scriptSplitTakesTheMiddleScriptWithNamespaceAndVersions() {
        // Without padding, the script split strategy succeeds and returns the children object, so
        // versions[0] is 1.0.
        String html = push("0:head") + push(node("{\"namespace\":\"g\",\"versions\":[\"1.0\"]}")) + push("2:tail") + S1;
        assertEquals("1.0", parse(html).get("versions").get(0).asText());
    }

    @Test
    void fallsBackToTheArtifactRecordWhenTheScriptSplitFindsNothing() {
        // The middle object has namespace but no versions, so the script split finds nothing. The
        // record named demo, placed past the first 200 characters by PADDING, is returned instead.
        String html = push("0:" + PADDING) + push(node("{\"name\":\"demo\",\"namespace\":\"g\"}")) + push("2:tail") + S1;
        assertEquals("g", parse(html).get("namespace").asText());
    }

    @Test
    void scriptSplitTextThatIsNotJsonFallsThroughToTheNextStrategy() {
        // The third script mentions namespace and versions, but its JSON is broken. The executor
        // must still reach the demo record.
        String html = push("0:" + PADDING) + push(node("{\"name\":\"demo\",\"namespace\":\"g\"}"))
                + push("2:namespace \"versions\": {broken") + push("3:tail") + S1;
        assertEquals("demo", parse(html).get("name").asText());
        // This third script parses as JSON yet has no children, and it too must fall through to
        // the demo record.
        String noChildren = push("0:" + PADDING) + push(node("{\"name\":\"demo\",\"namespace\":\"g\"}"))
                + push("2:[{\"namespace\":1,\"versions\":2}]") + push("3:tail") + S1;
        assertEquals("demo", parse(noChildren).get("name").asText());
    }

    @Test
    void fallsBackToTheFirstProjectAnchor() {
        // The object has neither namespace nor the name demo, so only the route through the
        // /project text applies.
        String html = push("0:/project") + push(node("{\"artifact\":\"one\"}")) + push("2:tail") + S1;
        assertEquals("one", parse(html).get("artifact").asText());
    }

    @Test
    void fallsBackToTheSecondProjectAnchorWhenTheFirstHoldsNoChildren() {
        // The script after the first /project has an empty props object. The search therefore
        // moves on to the second /project and its children.
        String html = push("0:/project") + push("1:[[\"$\",\"div\",null,{}]]") + push("2:/project")
                + push(node("{\"artifact\":\"two\"}")) + push("4:tail") + S1;
        assertEquals("two", parse(html).get("artifact").asText());
    }

    @Test
    void givesNullWhenNoStrategyFits() {
        assertNull(parse("<html><body>no data</body></html>"));
        // A push with no string argument gives no text to parse, so the result is null even with
        // /project and the marker present.
        assertNull(parse("<script>self.__next_f.push([0])</script>/project" + S1));
    }

    @Test
    void findClosestIndexGivesTheLastMatchInRange() {
        // Matches start at 0 and at 2, both within 0 to 3, and the later one, 2, is returned.
        assertEquals(2, ArtifactJsonAndIdRelativePosSplitStrategy.findClosestIndex("abab", "ab", 0, 3));
        assertEquals(-1, ArtifactJsonAndIdRelativePosSplitStrategy.findClosestIndex("abab", "cd", 0, 3));
        // An empty needle and a negative end both give -1 rather than a position.
        assertEquals(-1, ArtifactJsonAndIdRelativePosSplitStrategy.findClosestIndex("abab", "", 0, 3));
        assertEquals(-1, ArtifactJsonAndIdRelativePosSplitStrategy.findClosestIndex("abab", "ab", 0, -1));
    }
}
