/*
 * Tries parse strategies against one HTML page in the order they were added and returns the first
 * JSON node that works out. A strategy's fragment is used only when it is not blank. It is then
 * parsed by parseJsonNodeString, and a null result or a caught parse error moves on to the next
 * strategy. When none succeeds, an error is printed and null is returned.
 */
package com.ixtanex.module.maven.sonatype.overview.parse;

import com.ixtanex.module.maven.sonatype.overview.parse.strategy.ArtifactJsonAndIdRelativePosSplitStrategy;
import com.ixtanex.module.maven.sonatype.overview.parse.strategy.ProjectOneAndIdRelativePosParsePosStrategy;
import com.ixtanex.module.maven.sonatype.overview.parse.strategy.ProjectTwoAndIdRelativePosParsePosStrategy;
import com.ixtanex.module.maven.sonatype.overview.parse.strategy.ScriptTagSplitStrategy;
import com.ixtanex.util.StringUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 视图解析器
 */
public class OverviewHtmlParserExecutor {
    private final List<OverviewHtmlParseStrategy> strategies = new ArrayList<>();

    /**
     * The order fixed here matters, because execute stops at the first strategy that yields a
     * node.
     */
    public static OverviewHtmlParserExecutor createInstance(String artifactId){
        OverviewHtmlParserExecutor executor = new OverviewHtmlParserExecutor();
        executor.addStrategy(new ScriptTagSplitStrategy());
        executor.addStrategy(new ArtifactJsonAndIdRelativePosSplitStrategy(artifactId));
        executor.addStrategy(new ProjectOneAndIdRelativePosParsePosStrategy());
        executor.addStrategy(new ProjectTwoAndIdRelativePosParsePosStrategy());
        return executor;
    }

    public void addStrategy(OverviewHtmlParseStrategy strategy) {
        strategies.add(strategy);
    }

    public JsonNode execute(String html) {
        for (OverviewHtmlParseStrategy strategy : strategies) {
            try {
                String str = strategy.parse(html);
                if(!StringUtil.isNotBlank(str)){
                    continue;
                }
                System.out.println("[匹配到的字符串]【" + str +"】");
                JsonNode child = parseJsonNodeString(str);
                System.out.println("成功使用策略: " + strategy.getClass().getSimpleName());
                if(null == child){
                    continue;
                }
                System.out.println("");
                return child;
            } catch (ParseException e) {
                System.out.println(e.getMessage() + " → 尝试下一种策略");
            } catch (JsonProcessingException e) {
                System.out.println(e.getMessage()  + " → 尝试下一种策略");
            }
        }
        System.err.println("所有解析策略均失败");
        return null;
    }

    /**
     * Expects a JSON array whose element 1 is a string "prefix:json". The text after the first
     * colon is parsed, and the children of element [0][3] are returned. Without a colon, indexOf
     * gives -1 and the whole text is parsed. A missing element gives a null node.
     */
    private JsonNode parseJsonNodeString(String str) throws ParseException,JsonProcessingException  {
        ObjectMapper mapper = new ObjectMapper();
        // 1. 解析输入字符串为根节点
        JsonNode rootNode = mapper.readTree(str);
        // 2. 获取根数组的索引=1的元素下面的text
        JsonNode node = rootNode.path(1);
        // Example: text "1:[[...]]" gives indexOf 1, start 2 and the substring "[[...]]".
        int start = node.asText().indexOf(":") + 1;
        String jsonString = node.asText().substring(start);
        // 3. 将JSON字符串解析为另一个JSON节点（数组）
        JsonNode cont = mapper.readTree(jsonString);
        // 4. 获取目标数组并取索引3的元素
        return cont.path(0).path(3).get("children");
    }
}
