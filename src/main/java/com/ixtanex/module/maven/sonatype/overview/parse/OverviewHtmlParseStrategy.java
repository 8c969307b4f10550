/*
 * Contract for pulling one candidate text fragment out of a page's HTML.
 */
package com.ixtanex.module.maven.sonatype.overview.parse;

/**
 * 住页面解析策略接口
 */
public interface OverviewHtmlParseStrategy {
    String parse(String html);
}
