// Stand-in: parser and evaluator of the DataSet expression language (shared by the algo, algox and ORM stand-ins).
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataType;

/**
 * Expressions: or/and, = == != <> < <= > >=, is [not] null, in (..), like, + - * / %, case when .. end,
 * cast(x as T), concat, contains, now, to_date, literals ('text', 12, 12L, 1.5, null, true, false).
 * {@code x = null} / {@code x != null} test for null; any other comparison with a null operand is false.
 */
public final class Expr {
    private interface F {
        Object ev(Function<String, Object> r);
    }

    private static final Set<String> RESERVED = Set.of("and", "or", "not", "is", "in", "like", "when", "then", "else", "end", "as");
    private final F f;
    private Set<String> ids = Collections.emptySet();
    /** The identifier when the expression is a plain identifier, else null. */
    final String field;
    /** The static type of a literal or cast, else null. */
    final DataType type;
    private final boolean nullLiteral;

    private Expr(F f, String field, DataType type, boolean nullLiteral) {
        this.f = f;
        this.field = field;
        this.type = type;
        this.nullLiteral = nullLiteral;
    }

    private static Expr node(F f) {
        return new Expr(f, null, null, false);
    }

    public static Expr parse(String text) {
        P p = new P(text);
        Expr e = p.or();
        if (p.i < p.t.size()) {
            throw p.err();
        }
        e.ids = Collections.unmodifiableSet(p.ids);
        return e;
    }

    public Object eval(Function<String, Object> resolver) {
        return f.ev(resolver);
    }

    public Set<String> identifiers() {
        return ids;
    }

    public static List<String> splitTopLevel(String list) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char c : list.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(cur.toString().trim());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        out.add(cur.toString().trim());
        out.removeIf(String::isEmpty);
        return out;
    }

    public static String[] splitAlias(String item) {
        String s = item.trim();
        try {
            parse(s);
            return new String[]{s, null};
        } catch (IllegalArgumentException e) {
            // not a whole expression: the last word is the alias
        }
        int j = s.length();
        while (j > 0 && isIdent(s.charAt(j - 1))) {
            j--;
        }
        if (j == 0 || j == s.length()) {
            return new String[]{s, null};
        }
        String rest = s.substring(0, j).trim();
        if (rest.length() > 3 && rest.regionMatches(true, rest.length() - 3, " as", 0, 3)) {
            rest = rest.substring(0, rest.length() - 3).trim();
        }
        return new String[]{rest, s.substring(j)};
    }

    private static boolean isIdent(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private static boolean integral(Object v) {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    static Object arith(char o, Object a, Object b) {
        if (o == '+' && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : Values.toStr(a)) + (b == null ? "" : Values.toStr(b));
        }
        if (a == null || b == null) {
            return null;
        }
        if (o != '/' && integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long v = o == '+' ? x + y : o == '-' ? x - y : o == '*' ? x * y : x % y;
            return a instanceof Integer && b instanceof Integer && v == (int) v ? (Object) (int) v : (Object) v;
        }
        BigDecimal x = Values.toBigDecimal(a);
        BigDecimal y = Values.toBigDecimal(b);
        switch (o) {
            case '+': return x.add(y);
            case '-': return x.subtract(y);
            case '*': return x.multiply(y);
            case '/': return x.divide(y, MathContext.DECIMAL128);
            default: return x.remainder(y);
        }
    }

    private static DataType castType(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "string": case "varchar": return DataType.StringType;
            case "integer": case "int": return DataType.IntegerType;
            case "long": case "bigint": return DataType.LongType;
            case "bigdecimal": case "decimal": return DataType.BigDecimalType;
            case "boolean": return DataType.BooleanType;
            case "timestamp": case "date": case "datetime": return DataType.DateType;
            default: throw new IllegalArgumentException("Unknown cast type " + name);
        }
    }

    private static final class Tok {
        final char kind;
        final String text;
        final Object val;

        Tok(char kind, String text, Object val) {
            this.kind = kind;
            this.text = text;
            this.val = val;
        }
    }

    /** Recursive-descent parser producing closures. */
    private static final class P {
        final String src;
        final List<Tok> t = new ArrayList<>();
        final Set<String> ids = new LinkedHashSet<>();
        int i;

        P(String s) {
            src = s;
            int n = s.length();
            for (int k = 0; k < n; ) {
                char c = s.charAt(k);
                if (Character.isWhitespace(c)) {
                    k++;
                } else if (c == '\'') {
                    StringBuilder b = new StringBuilder();
                    for (k++; ; ) {
                        if (k >= n) {
                            throw err();
                        }
                        char d = s.charAt(k++);
                        if (d != '\'') {
                            b.append(d);
                        } else if (k < n && s.charAt(k) == '\'') {
                            b.append(d);
                            k++;
                        } else {
                            break;
                        }
                    }
                    t.add(new Tok('s', b.toString(), b.toString()));
                } else if (Character.isDigit(c) || c == '.' && k + 1 < n && Character.isDigit(s.charAt(k + 1))) {
                    int j = k;
                    while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    String num = s.substring(k, j);
                    Object v;
                    if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                        v = Long.parseLong(num);
                        j++;
                    } else if (num.contains(".")) {
                        v = new BigDecimal(num);
                    } else {
                        java.math.BigInteger d = new java.math.BigInteger(num);
                        v = d.bitLength() < 32 ? (Object) d.intValue() : d.bitLength() < 64 ? (Object) d.longValue() : new BigDecimal(d);
                    }
                    t.add(new Tok('n', num, v));
                    k = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = k;
                    while (j < n && (isIdent(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    t.add(new Tok('i', s.substring(k, j), null));
                    k = j;
                } else {
                    String two = k + 1 < n ? s.substring(k, k + 2) : "";
                    String op = Set.of("==", "!=", "<>", "<=", ">=").contains(two) ? two : String.valueOf(c);
                    if (op.length() == 1 && "=<>+-*/%(),".indexOf(c) < 0) {
                        throw err();
                    }
                    t.add(new Tok('o', op, null));
                    k += op.length();
                }
            }
        }

        IllegalArgumentException err() {
            return new IllegalArgumentException("Cannot parse expression (token " + i + "): " + src);
        }

        Tok peek() {
            return i < t.size() ? t.get(i) : null;
        }

        boolean kw(String k) {
            Tok x = peek();
            if (x != null && x.kind == 'i' && x.text.equalsIgnoreCase(k)) {
                i++;
                return true;
            }
            return false;
        }

        boolean op(String o) {
            Tok x = peek();
            if (x != null && x.kind == 'o' && x.text.equals(o)) {
                i++;
                return true;
            }
            return false;
        }

        void expectOp(String o) {
            if (!op(o)) {
                throw err();
            }
        }

        void expectKw(String k) {
            if (!kw(k)) {
                throw err();
            }
        }

        Expr or() {
            Expr l = and();
            while (kw("or")) {
                Expr a = l;
                Expr b = and();
                l = node(r -> truth(a.f.ev(r)) || truth(b.f.ev(r)));
            }
            return l;
        }

        Expr and() {
            Expr l = not();
            while (kw("and")) {
                Expr a = l;
                Expr b = not();
                l = node(r -> truth(a.f.ev(r)) && truth(b.f.ev(r)));
            }
            return l;
        }

        Expr not() {
            if (kw("not")) {
                Expr e = not();
                return node(r -> !truth(e.f.ev(r)));
            }
            return cmp();
        }

        Expr cmp() {
            Expr l = add();
            if (kw("is")) {
                boolean neg = kw("not");
                expectKw("null");
                return node(r -> (l.f.ev(r) == null) != neg);
            }
            if (kw("in")) {
                expectOp("(");
                List<Expr> list = args();
                return node(r -> {
                    Object v = l.f.ev(r);
                    for (Expr e : list) {
                        Object w = e.f.ev(r);
                        if (v != null && w != null && Values.compare(v, w) == 0) {
                            return true;
                        }
                    }
                    return false;
                });
            }
            if (kw("like")) {
                Expr p = add();
                return node(r -> {
                    Object v = l.f.ev(r);
                    Object w = p.f.ev(r);
                    return v != null && w != null && Values.like(Values.toStr(v), Values.toStr(w));
                });
            }
            Tok x = peek();
            if (x == null || x.kind != 'o' || !Set.of("=", "==", "!=", "<>", "<", "<=", ">", ">=").contains(x.text)) {
                return l;
            }
            i++;
            String o = x.text;
            Expr rr = add();
            boolean eq = o.startsWith("=");
            if ((rr.nullLiteral || l.nullLiteral) && (eq || o.equals("!=") || o.equals("<>"))) {
                Expr other = rr.nullLiteral ? l : rr;
                return node(r -> (other.f.ev(r) == null) == eq);
            }
            return node(r -> {
                Object a = l.f.ev(r);
                Object b = rr.f.ev(r);
                if (a == null || b == null) {
                    return false;
                }
                int c = Values.compare(a, b);
                switch (o) {
                    case "<": return c < 0;
                    case "<=": return c <= 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    default: return eq == (c == 0);
                }
            });
        }

        Expr add() {
            Expr l = mul();
            while (peek() != null && (peek().text.equals("+") || peek().text.equals("-")) && peek().kind == 'o') {
                char o = t.get(i++).text.charAt(0);
                Expr a = l;
                Expr b = mul();
                l = node(r -> arith(o, a.f.ev(r), b.f.ev(r)));
            }
            return l;
        }

        Expr mul() {
            Expr l = unary();
            while (peek() != null && peek().kind == 'o' && "*/%".contains(peek().text)) {
                char o = t.get(i++).text.charAt(0);
                Expr a = l;
                Expr b = unary();
                l = node(r -> arith(o, a.f.ev(r), b.f.ev(r)));
            }
            return l;
        }

        Expr unary() {
            if (op("-")) {
                Expr e = unary();
                return node(r -> arith('-', 0, e.f.ev(r)));
            }
            return primary();
        }

        List<Expr> args() {
            List<Expr> list = new ArrayList<>();
            if (!op(")")) {
                do {
                    list.add(or());
                } while (op(","));
                expectOp(")");
            }
            return list;
        }

        Expr primary() {
            Tok x = peek();
            if (x == null) {
                throw err();
            }
            i++;
            if (x.kind == 'n' || x.kind == 's') {
                Object v = x.val;
                return new Expr(r -> v, null, Values.typeOf(v), false);
            }
            if (x.kind == 'o') {
                if (!x.text.equals("(")) {
                    throw err();
                }
                Expr e = or();
                expectOp(")");
                return e;
            }
            String w = x.text.toLowerCase(Locale.ROOT);
            if (RESERVED.contains(w)) {
                throw err();
            }
            switch (w) {
                case "null": return new Expr(r -> null, null, null, true);
                case "true": case "false": {
                    Boolean b = Boolean.valueOf(w);
                    return new Expr(r -> b, null, DataType.BooleanType, false);
                }
                case "case": return caseWhen();
                default: break;
            }
            if (!op("(")) {
                String name = x.text;
                ids.add(name);
                return new Expr(r -> r.apply(name), name, null, false);
            }
            if (w.equals("cast")) {
                Expr v = or();
                expectKw("as");
                Tok ty = peek();
                if (ty == null || ty.kind != 'i') {
                    throw err();
                }
                i++;
                expectOp(")");
                DataType dt = castType(ty.text);
                return new Expr(r -> Values.convert(v.f.ev(r), dt), null, dt, false);
            }
            return function(w, args());
        }

        Expr caseWhen() {
            List<Expr[]> whens = new ArrayList<>();
            while (kw("when")) {
                Expr c = or();
                expectKw("then");
                whens.add(new Expr[]{c, or()});
            }
            Expr other = kw("else") ? or() : node(r -> null);
            expectKw("end");
            if (whens.isEmpty()) {
                throw err();
            }
            return node(r -> {
                for (Expr[] wt : whens) {
                    if (truth(wt[0].f.ev(r))) {
                        return wt[1].f.ev(r);
                    }
                }
                return other.f.ev(r);
            });
        }

        Expr function(String name, List<Expr> a) {
            switch (name) {
                case "concat": return node(r -> {
                    StringBuilder b = new StringBuilder();
                    for (Expr e : a) {
                        Object v = e.f.ev(r);
                        b.append(v == null ? "" : Values.toStr(v));
                    }
                    return b.toString();
                });
                case "contains": return node(r -> {
                    Object h = a.get(0).f.ev(r);
                    Object n = a.get(1).f.ev(r);
                    return h != null && n != null && Values.toStr(h).contains(Values.toStr(n));
                });
                case "now": return node(r -> new Date());
                case "to_date": return node(r -> {
                    Object s = a.get(0).f.ev(r);
                    try {
                        return s == null ? null : new SimpleDateFormat(Values.toStr(a.get(1).f.ev(r)).replace("hh", "HH")).parse(Values.toStr(s));
                    } catch (ParseException e) {
                        throw new IllegalArgumentException("Not a date: " + s, e);
                    }
                });
                default: throw new IllegalArgumentException("Unknown function " + name + " in " + src);
            }
        }
    }
}
