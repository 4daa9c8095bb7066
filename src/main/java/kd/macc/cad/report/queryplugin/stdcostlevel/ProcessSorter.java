/*
 * Rebuilds a tree from rows arriving in depth-first order, each carrying a "level" column, and
 * returns them reordered. process() must be called for each row in order, then finish() once. A
 * stack holds the current path from a virtual root at level -1, and each row is recorded as a
 * child of the node left on top after trimming. finish() walks the tree depth-first, sorting each
 * node's children by processseq and then operationno.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProcessSorter {
    private final RowMeta sourceRowMeta;
    private RowX virtualRoot;

    public ProcessSorter(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
        // The root gets level -1 so that level-0 rows become its children.
        virtualRoot = new RowX(this.sourceRowMeta.getFields().length);
        virtualRoot.set(this.sourceRowMeta.getFieldIndex("level"), -1);
        stack.push(virtualRoot);
    }

    private final Map<RowX, List<RowX>> parentToChildren = new HashMap<>();
    /**
     * Field initializers run before the constructor body, so the stack already exists when the
     * root is pushed.
     */
    private final Deque<RowX> stack = new ArrayDeque<>();

    /**
     * Trimming the stack to level+1 entries leaves the row's parent on top. For levels 0, 1, 1, 0
     * arriving as A, B, C, D: A and D attach to the root, and B and C attach to A after B is
     * popped. A row that skips levels attaches to the deepest node still on the stack.
     */
    public void process(RowX row) {
        int currentLevel = parseLevel(row);
        // 调整栈深度（自动维护父节点关系）
        while (stack.size() > currentLevel + 1) {
            stack.pop();
        }

        // 获取父节点
        RowX parent = stack.peek();
        // 记录父子关系（直接存储到Map，避免后续递归查找）
        parentToChildren.computeIfAbsent(parent, k -> new ArrayList<>()).add(row);

        stack.push(row);
    }

    public List<RowX> finish() {
        List<RowX> result = new ArrayList<>();
        sortAndFlatten(virtualRoot, result);
        return result;
    }

    // --------------------------
    // 解析工具方法
    // --------------------------
    private int parseLevel(RowX row) {
        String levelStr = row.getString(sourceRowMeta.getFieldIndex("level"));
        // A missing level counts as 0, so such a row attaches directly to the root.
        return levelStr == null ? 0 : Integer.parseInt(levelStr);
    }

    private Integer parseInteger(RowX row, String field) {
        String value = row.getString(sourceRowMeta.getFieldIndex(field));
        // Empty values and a single space give null, which the sort places ahead of numbered rows;
        // non-numeric text makes parseInt throw.
        return CadEmptyUtils.isEmpty(value) || value.equals(" ") ? null : Integer.parseInt(value);
    }

    // --------------------------
    // 排序逻辑
    // --------------------------
    /**
     * 应用排序规则（processseq asc, operationno asc）
     */
    private void sortAndFlatten(RowX node, List<RowX> result) {
        List<RowX> children = parentToChildren.getOrDefault(node, Collections.emptyList());

        if (!children.isEmpty()) {
            // Children are sorted in place and each is emitted before its own subtree, giving a
            // pre-order listing.
            children.sort(Comparator
                    .<RowX, Integer>comparing(row -> parseInteger(row, "processseq"),
                            Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(row -> parseInteger(row, "operationno"),
                            Comparator.nullsFirst(Comparator.naturalOrder())));

            for (RowX child : children) {
                result.add(child);
                sortAndFlatten(child, result);
            }
        }
    }
}
