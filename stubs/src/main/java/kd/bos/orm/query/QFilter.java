// Stand-in of the platform's query filter: a condition plus AND/OR-ed filters applied in place, left to right.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import kd.bos.algo.impl.Values;
import kd.bos.dataentity.entity.DataEntityBase;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter (and its nested filters) reads. */
    public Set<String> properties() {
        Set<String> out = new LinkedHashSet<>();
        if (!isConstant(property)) {
            out.add(property);
        }
        if (value instanceof QFilter) {
            out.addAll(((QFilter) value).properties());
        }
        nests.forEach(n -> out.addAll(((QFilter) n[1]).properties()));
        return out;
    }

    public boolean test(Function<String, Object> resolver) {
        boolean r = testSelf(resolver);
        for (Object[] n : nests) {
            r = "and".equals(n[0]) ? r && ((QFilter) n[1]).test(resolver) : r || ((QFilter) n[1]).test(resolver);
        }
        return r;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        Object left = isConstant(property) ? new BigDecimal(property) : resolver.apply(property);
        switch (cp) {
            case "is null":
                return left == null;
            case "is not null":
                return left != null;
            case "in":
            case "not in":
                if (value instanceof QFilter) {
                    return ((QFilter) value).test(resolver) == "in".equals(cp);
                }
                return (left != null && values().stream().anyMatch(v -> compare(left, v) == 0)) == "in".equals(cp);
            case "like":
            case "not like":
                return (left != null && value != null && Values.like(left.toString(), value.toString())) == "like".equals(cp);
            default:
                if (value == null) {
                    return "=".equals(cp) ? left == null : ("!=".equals(cp) || "<>".equals(cp)) && left != null;
                }
                if (left == null) {
                    return false;
                }
                int c = compare(left, value);
                switch (cp) {
                    case "=": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("unsupported filter operator: " + cp);
                }
        }
    }

    private static boolean isConstant(String p) {
        return p != null && p.matches("-?\\d+(\\.\\d+)?");
    }

    private List<Object> values() {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else if (value != null) {
            out.add(value);
        }
        return out;
    }

    private static int compare(Object a, Object b) {
        return Values.compareNullsFirst(a, b instanceof DataEntityBase ? ((DataEntityBase) b).getPkValue() : b);
    }

    @Override
    public String toString() {
        String text = selfText();
        for (Object[] n : nests) {
            text = "(" + text + ") " + n[0] + " (" + n[1] + ")";
        }
        return text;
    }

    private String selfText() {
        switch (cp) {
            case "is null":
            case "is not null":
                return property + " " + cp;
            case "in":
            case "not in":
                if (value instanceof QFilter) {
                    return ("in".equals(cp) ? "" : "not ") + "(" + value + ")";
                }
                List<Object> vs = values();
                if (vs.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(property).append(" in (");
                for (int i = 0; i < vs.size(); i++) {
                    sb.append(i > 0 ? ", " : "").append(literal(vs.get(i)));
                }
                return "in".equals(cp) ? sb + ")" : "not (" + sb + "))";
            case "like":
                return property + " like " + literal(value);
            case "not like":
                return "not (" + property + " like " + literal(value) + ")";
            default:
                return property + " " + ("<>".equals(cp) ? "!=" : cp) + " " + literal(value);
        }
    }

    private static String literal(Object v) {
        v = v instanceof DataEntityBase ? ((DataEntityBase) v).getPkValue() : v;
        if (v == null) {
            return "null";
        }
        if (v instanceof Long) {
            return v + "L";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Date) {
            return "to_date('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) + "','yyyy-MM-dd HH:mm:ss')";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
