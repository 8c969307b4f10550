/*
 * Splits the page at each "</script><script>" and returns the first inner piece that mentions
 * namespace and an escaped "versions": key, with its call wrapper trimmed; null if none.
 */
package com.ixtanex.module.maven.sonatype.overview.parse.strategy;

import com.ixtanex.module.maven.sonatype.overview.parse.OverviewHtmlParseStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptTagSplitStrategy implements OverviewHtmlParseStrategy {
    private static final Logger logger = LoggerFactory.getLogger(ScriptTagSplitStrategy.class);

    @Override
    public String parse(String html) {
        logger.info("================================ 使用策略 ScriptTagSplitStrategy");
        // 定义查找起始标记
        String startKeywords = "</script><script>";
        String[] arr = html.split(startKeywords);
        // The first and last pieces are never examined; indexOf > 0 also ignores a match at
        // position 0.
        for(int i = 1; i < arr.length - 1 ;i++ ){
            String scriptContent = arr[i];
            if(scriptContent.indexOf("namespace") > 0 && scriptContent.indexOf("\\\"versions\\\":") > 0){
                // For a piece that starts with the 20-character self.__next_f.push([ and ends with
                // ")", cutting at 19 and length - 1 leaves "[...]".
                String content = scriptContent.substring(19,scriptContent.length() - 1);
                System.out.println("【潜在的目标JSON】"+ content);
                return content;
            }
        }
        return null;
    }
}
