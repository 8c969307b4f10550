/*
 * Cuts out the argument of the first push script that opens after the second occurrence of
 * "/project" in the page. The result runs from "[1" up to the next ")</script>". Null is returned
 * when a search fails or the S:1 div does not follow that occurrence.
 */
package com.ixtanex.module.maven.sonatype.overview.parse.strategy;

import com.ixtanex.module.maven.sonatype.overview.parse.OverviewHtmlParseStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectTwoAndIdRelativePosParsePosStrategy implements OverviewHtmlParseStrategy {
    private static final Logger logger = LoggerFactory.getLogger(ProjectTwoAndIdRelativePosParsePosStrategy.class);

    @Override
    public String parse(String html) {
        logger.info("================================ 使用策略 ProjectTwoAndIdRelativePosParsePosStrategy");
        String startKeywords = "/project";
        logger.info("startKeywords:{}" , startKeywords);
        int preStartPos = html.indexOf(startKeywords);
        logger.info("preStartPos:{}" , preStartPos);
        // Searches just past the first match. With only one match, startPos is -1 and nothing is
        // returned.
        int startPos = html.indexOf(startKeywords , preStartPos + 8);
        System.out.println("startPos:" +startPos);
        int endPos = html.indexOf("<div hidden id=\"S:1\">");
        // The second match must come before the S:1 div.
        if(startPos >= 0 && endPos > startPos){
            // startPos + 8 moves past the 8-character keyword.
            int subStart = html.indexOf("</script><script>self.__next_f.push([1", startPos + 8);
            // Searching from 20 characters in starts inside the 38-character tag, so the close
            // found lies after it.
            int subEnd = html.indexOf(")</script>", subStart + 20);
            if(subStart >= 0 && subEnd > subStart ){
                // Offset 36 lands on the "[" of "[1", so the result starts with "[1" and stops
                // before ")".
                return html.substring(subStart + 36, subEnd);
            }
            System.out.println("subStart:" + subStart);
            System.out.println("subEnd:" + subEnd);
        }else {
            System.out.println("endPos:" + endPos);
            System.out.println("preStartPos:" + preStartPos);
        }
        return null;
    }
}
