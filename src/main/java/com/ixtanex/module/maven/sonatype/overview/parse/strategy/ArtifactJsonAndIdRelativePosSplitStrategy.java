/*
 * Finds the push script that holds the artifact's own record and returns that call's argument. It
 * locates the escaped name/namespace text for artifactId and backs up 200 characters. From there
 * it takes the first self.__next_f.push([ tag and cuts at the next )</script> before the hidden
 * S:1 div; null means no match.
 */
package com.ixtanex.module.maven.sonatype.overview.parse.strategy;

import com.ixtanex.module.maven.sonatype.overview.parse.OverviewHtmlParseStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactJsonAndIdRelativePosSplitStrategy implements OverviewHtmlParseStrategy {
    private static final Logger logger = LoggerFactory.getLogger(ArtifactJsonAndIdRelativePosSplitStrategy.class);

    private String artifactId;

    public ArtifactJsonAndIdRelativePosSplitStrategy(String artifactId){
        this.artifactId = artifactId;
    }

    @Override
    public String parse(String html) {
        // 定义查找起始标记
        String pat = String.format("{\\\"name\\\":\\\"%s\\\",\\\"namespace", artifactId);
        logger.info("================================== [RelativePosSplitStrategy:StartPattern]:{}", pat);
        // If the pattern is missing this is -201; indexOf treats a negative start as 0, so the
        // preStart > 0 check is what rejects that case.
        int preStart = html.indexOf(pat) - 200;
        // 定义结束标签
        int postEnd = html.indexOf("<div hidden id=\"S:1\">", preStart);
        int start = html.indexOf("<script>self.__next_f.push([", preStart);

        // 验证基础有效性
        if (postEnd != -1 && start != -1){
            // Searching only the prefix before postEnd keeps end below postEnd or at -1.
            int end = html.substring(0, postEnd).indexOf(")</script>", start);
            // 检查顺序
            if (preStart > 0 && start > 0 &&
                    start < end && end < postEnd) {
                // The tag text is 28 characters, so skipping 27 keeps its "[": the result runs
                // from "[" up to just before ")".
                return html.substring(start + 27, end);
            }
            System.out.println("preStart:" + preStart);
            System.out.println("start:" + start);
            System.out.println("end:" + end);
            System.out.println("postEnd:" + postEnd);
            System.out.println("未匹配到元数据字符串");
        }
        return null;
    }


    /**
     * Returns the last match at or after start that begins no later than min(x, length - pattern
     * length). Example: "abcabcabc", "abc", start 0, x 5 finds 0, then 3, then 6 > 5 stops it,
     * giving 3.
     */
    public static int findClosestIndex(String str, String pattern, int start, int x) {
        int patternLen = pattern.length();

        // 无效输入处理
        if (patternLen == 0 || x < 0) return -1;

        // 计算最大可能的有效起始位置
        int maxStart = Math.min(x, str.length() - patternLen);

        // 如果x位置不足以容纳模式，直接返回-1
        if (maxStart < 0) return -1;

        int lastIndex = -1;
        int currentIndex = start;

        // 循环查找所有可能的匹配位置（不超过maxStart）
        while (currentIndex <= maxStart) {
            int foundIndex = str.indexOf(pattern, currentIndex);

            // 没有找到更多匹配或匹配位置超越有效范围
            if (foundIndex == -1 || foundIndex > maxStart) {
                break;
            }

            // 记录当前有效的匹配位置
            lastIndex = foundIndex;
            // 移动搜索起点到当前匹配位置之后
            currentIndex = foundIndex + 1;
        }

        return lastIndex;
    }
}
