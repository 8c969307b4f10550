/*
 * Takes the first push script that opens after the first "/project" in the page, provided the
 * hidden S:1 div comes after that "/project". It returns the call's argument from "[1" up to just
 * before ")</script>"; otherwise it prints the positions and returns null.
 */
package com.ixtanex.module.maven.sonatype.overview.parse.strategy;

import com.ixtanex.module.maven.sonatype.overview.parse.OverviewHtmlParseStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectOneAndIdRelativePosParsePosStrategy implements OverviewHtmlParseStrategy {
    private static final Logger logger = LoggerFactory.getLogger(ProjectOneAndIdRelativePosParsePosStrategy.class);

    @Override
    public String parse(String html) {
        logger.info("================================= 使用策略 ProjectOneAndIdRelativePosParsePosStrategy");
        String startKeywords = "/project";
        System.out.println("startKeywords:" + startKeywords);
        int startPos = html.indexOf(startKeywords);
        System.out.println("startPos:" +startPos);
        int endPos = html.indexOf("<div hidden id=\"S:1\">");
        if(startPos >= 0 && endPos > startPos){
            // Starting at startPos + 8 skips the 8-character keyword itself; this tag is not
            // checked against endPos.
            int subStart = html.indexOf("</script><script>self.__next_f.push([1", startPos + 8);
            int subEnd = html.indexOf(")</script>", subStart + 20);
            if(subStart >= 0 && subEnd > subStart ){
                // The tag text is 38 characters ending in "[1", so offset 36 keeps "[1" at the
                // start of the result.
                return html.substring(subStart + 36, subEnd);
            }
            System.out.println("subStart:" + subStart);
            System.out.println("subEnd:" + subEnd);
        }else {
            System.out.println("startPos:" + startPos);
            System.out.println("endPos:" + endPos);
        }
        return null;
    }
}
