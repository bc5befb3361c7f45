/*
 * Stands in for SQL Server's SQL dialect: rewrites the T-SQL forms that the providers' SQL uses
 * and H2 (in MSSQLServer mode) rejects or evaluates differently into forms H2 evaluates to the
 * same result. Every other text passes unchanged.
 */
package com.cybevo.saldeo.sync.provider.stubs.sqlserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Rewritten forms (each a general pattern over a token stream; nothing inside string literals,
 * quoted identifiers or comments is taken for SQL):
 * <ol>
 * <li>[name]]s] (a bracketed identifier holding ']' doubled) as "name]s": H2 ends a bracketed
 * identifier at the first ']'.</li>
 * <li>CONVERT(type, value, 20|120), styles yyyy-mm-dd hh:mi:ss, which H2 rejects (its CONVERT has
 * no style): to DATETIME as CONVERT(DATETIME, value) (H2 reads that text form itself); to VARCHAR
 * as CONVERT(VARCHAR, FORMATDATETIME(value, 'yyyy-MM-dd HH:mm:ss')). The value to format must be a
 * date-time; other styles and types are left as they are.</li>
 * <li>LEN(x) as LENGTH(RTRIM(x)): SQL Server's LEN does not count trailing spaces, H2's does.</li>
 * <li>(SELECT MAX(c) FROM (VALUES (e1), (e2), ...) [AS] t(c)) as GREATEST(e1, e2, ...): H2 rejects references to the outer query inside VALUES of a derived table. Like MAX, H2's
 * GREATEST in MSSQLServer mode ignores NULLs and gives NULL only when all are NULL.</li>
 * <li>(SELECT a.c FROM (SELECT ..., expr [AS] c, ... FROM rest) [AS] a) as (SELECT expr AS c
 * FROM rest): H2 rejects references to the outer query inside a derived table. The inner query
 * must be one SELECT without DISTINCT or TOP; it keeps its FROM, WHERE, GROUP BY and HAVING, so it
 * yields the same rows of c, with or without an outer reference.</li>
 * </ol>
 * Accepted by H2 as they are, so not rewritten: TOP n, [bracketed] identifiers,
 * three-part names (IGNORE_CATALOGS), GETDATE, DATEADD, DATEDIFF, CAST, COALESCE, CASE,
 * two-argument CONVERT, UNION ALL with ORDER BY, ORDER BY ordinal, a trailing ';', N'...' literals.
 * Handled elsewhere: the BIT type and SQL Server's catalog (SystemCatalog), generated keys
 * (StandInDriver).
 */
public final class TsqlRewriter {

	private TsqlRewriter() {
	}

	/** Rewrites one statement's text; text without any of the forms comes back unchanged. */
	public static String rewrite(String sql) {
		String text = sql;
		// Each rewrite removes the form it matched, so this ends; the bound is a safeguard.
		for (int round = 0; round < 1000 && text != null; round++) {
			String rewritten = rewriteFirst(tokenize(text));
			if (rewritten == null) {
				return text;
			}
			text = rewritten;
		}
		return text;
	}

	private static String rewriteFirst(List<String> t) {
		for (int i = 0; i < t.size(); i++) {
			String result = escapedBracketName(t, i);
			if (result == null) {
				result = convertWithStyle(t, i);
			}
			if (result == null) {
				result = len(t, i);
			}
			if (result == null) {
				result = maxOverValues(t, i);
			}
			if (result == null) {
				result = columnOfDerivedTable(t, i);
			}
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private static String escapedBracketName(List<String> t, int i) {
		String token = t.get(i);
		if (!token.startsWith("[") || !token.contains("]]")) {
			return null;
		}
		return splice(t, i, i, "\"" + name(token).replace("\"", "\"\"") + "\"");
	}

	private static String convertWithStyle(List<String> t, int i) {
		if (!isFunctionCall(t, i, "CONVERT")) {
			return null;
		}
		int open = next(t, i);
		int close = close(t, open);
		List<int[]> args = split(t, open + 1, close);
		if (close < 0 || args.size() != 3) {
			return null;
		}
		String style = text(t, args.get(2)[0], args.get(2)[1]).trim();
		if (!style.equals("20") && !style.equals("120")) {
			return null;
		}
		String type = text(t, args.get(0)[0], args.get(0)[1]).trim();
		String value = text(t, args.get(1)[0], args.get(1)[1]).trim();
		String baseType = name(t.get(next(t, args.get(0)[0] - 1))).toUpperCase(Locale.ROOT);
		if (baseType.equals("DATETIME")) {
			return splice(t, i, close, "CONVERT(" + type + ", " + value + ")");
		}
		if (baseType.equals("VARCHAR")) {
			return splice(t, i, close,
					"CONVERT(" + type + ", FORMATDATETIME(" + value + ", 'yyyy-MM-dd HH:mm:ss'))");
		}
		return null;
	}

	private static String len(List<String> t, int i) {
		if (!isFunctionCall(t, i, "LEN")) {
			return null;
		}
		int open = next(t, i);
		int close = close(t, open);
		if (close < 0) {
			return null;
		}
		return splice(t, i, close, "LENGTH(RTRIM(" + text(t, open + 1, close) + "))");
	}

	private static String maxOverValues(List<String> t, int i) {
		int end = close(t, i);
		int j = next(t, i);
		if (end < 0 || !isWord(t, j, "SELECT")) {
			return null;
		}
		j = next(t, j);
		if (!isWord(t, j, "MAX") || !is(t, next(t, j), "(")) {
			return null;
		}
		int column = next(t, next(t, j));
		j = next(t, column);
		if (!isIdentifier(t, column) || !is(t, j, ")") || !isWord(t, next(t, j), "FROM")) {
			return null;
		}
		int open = next(t, next(t, j));
		int closeValues = close(t, open);
		if (closeValues < 0 || !isWord(t, next(t, open), "VALUES")) {
			return null;
		}
		List<String> rows = new ArrayList<>();
		j = next(t, next(t, open));
		while (j < closeValues) {
			int closeRow = close(t, j);
			if (closeRow < 0 || split(t, j + 1, closeRow).size() != 1) {
				return null;
			}
			rows.add(text(t, j + 1, closeRow).trim());
			j = next(t, closeRow);
			if (j < closeValues) {
				if (!is(t, j, ",")) {
					return null;
				}
				j = next(t, j);
			}
		}
		j = next(t, closeValues);
		if (isWord(t, j, "AS")) {
			j = next(t, j);
		}
		int tableColumn = next(t, next(t, j));
		if (rows.isEmpty() || !isIdentifier(t, j) || !is(t, next(t, j), "(") || !isIdentifier(t, tableColumn)
				|| !name(t.get(tableColumn)).equalsIgnoreCase(name(t.get(column)))
				|| !is(t, next(t, tableColumn), ")") || next(t, next(t, tableColumn)) != end) {
			return null;
		}
		String replacement = rows.size() == 1 ? "(" + rows.get(0) + ")"
				: "GREATEST(" + String.join(", ", rows) + ")";
		return splice(t, i, end, replacement);
	}

	private static String columnOfDerivedTable(List<String> t, int i) {
		int end = close(t, i);
		int j = next(t, i);
		if (end < 0 || !isWord(t, j, "SELECT")) {
			return null;
		}
		int column = next(t, j);
		String qualifier = null;
		j = next(t, column);
		if (is(t, j, ".")) {
			qualifier = name(t.get(column));
			column = next(t, j);
			j = next(t, column);
		}
		if (!isIdentifier(t, column) || !isWord(t, j, "FROM") || !is(t, next(t, j), "(")) {
			return null;
		}
		int open = next(t, j);
		int closeInner = close(t, open);
		int first = next(t, next(t, open));
		if (closeInner < 0 || !isWord(t, next(t, open), "SELECT") || isWord(t, first, "DISTINCT")
				|| isWord(t, first, "TOP")) {
			return null;
		}
		j = next(t, closeInner);
		if (isWord(t, j, "AS")) {
			j = next(t, j);
		}
		if (!isIdentifier(t, j) || next(t, j) != end
				|| qualifier != null && !qualifier.equalsIgnoreCase(name(t.get(j)))) {
			return null;
		}
		int from = -1;
		int depth = 0;
		for (int k = first; k < closeInner; k++) {
			if (is(t, k, "(")) {
				depth++;
			} else if (is(t, k, ")")) {
				depth--;
			} else if (depth == 0 && (isWord(t, k, "UNION") || isWord(t, k, "EXCEPT") || isWord(t, k, "INTERSECT"))) {
				return null;
			} else if (depth == 0 && from < 0 && isWord(t, k, "FROM")) {
				from = k;
			}
		}
		if (from < 0) {
			return null;
		}
		for (int[] item : split(t, first, from)) {
			String expression = selectItem(t, item[0], item[1], name(t.get(column)));
			if (expression != null) {
				return splice(t, i, end, "(SELECT " + expression + " AS " + t.get(column) + " "
						+ text(t, from, closeInner).trim() + ")");
			}
		}
		return null;
	}

	/** The expression of the select list item [from, to) named column, or null. */
	private static String selectItem(List<String> t, int from, int to, String column) {
		int last = prev(t, to);
		if (last < from || !isIdentifier(t, last) || !name(t.get(last)).equalsIgnoreCase(column)) {
			return null;
		}
		int before = prev(t, last);
		if (before < from || is(t, before, ".")) {
			return text(t, from, to).trim();
		}
		if (isWord(t, before, "AS")) {
			return text(t, from, before).trim();
		}
		char c = t.get(before).charAt(0);
		if (is(t, before, ")") || isIdentifier(t, before) || c == '\'' || Character.isDigit(c)) {
			return text(t, from, last).trim();
		}
		return null;
	}

	/**
	 * Splits SQL into tokens whose concatenation is the text: whitespace, comments, '...' and
	 * N'...' literals, [..] and ".." identifiers, words, and single other characters.
	 */
	static List<String> tokenize(String sql) {
		List<String> tokens = new ArrayList<>();
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			char d = i + 1 < n ? sql.charAt(i + 1) : 0;
			int j = i + 1;
			if (Character.isWhitespace(c)) {
				while (j < n && Character.isWhitespace(sql.charAt(j))) {
					j++;
				}
			} else if (c == '-' && d == '-') {
				j = sql.indexOf('\n', i);
				j = j < 0 ? n : j;
			} else if (c == '/' && d == '*') {
				j = sql.indexOf("*/", i + 2);
				j = j < 0 ? n : j + 2;
			} else if (c == '\'' || c == '[' || c == '"') {
				j = endOfQuoted(sql, i, c == '[' ? ']' : c);
			} else if ((c == 'N' || c == 'n') && d == '\'') {
				j = endOfQuoted(sql, i + 1, '\'');
			} else if (isWordChar(c)) {
				while (j < n && isWordChar(sql.charAt(j))) {
					j++;
				}
			}
			tokens.add(sql.substring(i, j));
			i = j;
		}
		return tokens;
	}

	private static int endOfQuoted(String sql, int start, char close) {
		int j = start + 1;
		while (j < sql.length()) {
			if (sql.charAt(j) == close) {
				if (j + 1 < sql.length() && sql.charAt(j + 1) == close) {
					j += 2;
					continue;
				}
				return j + 1;
			}
			j++;
		}
		return sql.length();
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '@' || c == '#' || c == '$';
	}

	static boolean isSignificant(String token) {
		return !Character.isWhitespace(token.charAt(0)) && !token.startsWith("--") && !token.startsWith("/*");
	}

	private static int next(List<String> t, int i) {
		int j = i + 1;
		while (j < t.size() && !isSignificant(t.get(j))) {
			j++;
		}
		return j;
	}

	private static int prev(List<String> t, int i) {
		int j = i - 1;
		while (j >= 0 && !isSignificant(t.get(j))) {
			j--;
		}
		return j;
	}

	/** Index of the ')' matching the '(' at open, or -1. */
	private static int close(List<String> t, int open) {
		if (!is(t, open, "(")) {
			return -1;
		}
		int depth = 0;
		for (int k = open; k < t.size(); k++) {
			if (is(t, k, "(")) {
				depth++;
			} else if (is(t, k, ")") && --depth == 0) {
				return k;
			}
		}
		return -1;
	}

	/** Ranges [from, to) of the parts of t[from, to) between commas outside parentheses. */
	private static List<int[]> split(List<String> t, int from, int to) {
		List<int[]> parts = new ArrayList<>();
		int depth = 0;
		int start = from;
		for (int k = from; k < to; k++) {
			if (is(t, k, "(")) {
				depth++;
			} else if (is(t, k, ")")) {
				depth--;
			} else if (depth == 0 && is(t, k, ",")) {
				parts.add(new int[] {start, k});
				start = k + 1;
			}
		}
		if (to > from) {
			parts.add(new int[] {start, to});
		}
		return parts;
	}

	private static boolean isFunctionCall(List<String> t, int i, String function) {
		return isWord(t, i, function) && is(t, next(t, i), "(") && !is(t, prev(t, i), ".");
	}

	private static boolean is(List<String> t, int i, String token) {
		return i >= 0 && i < t.size() && t.get(i).equals(token);
	}

	private static boolean isWord(List<String> t, int i, String word) {
		return i >= 0 && i < t.size() && t.get(i).equalsIgnoreCase(word);
	}

	private static boolean isIdentifier(List<String> t, int i) {
		if (i < 0 || i >= t.size()) {
			return false;
		}
		char c = t.get(i).charAt(0);
		return Character.isLetter(c) && !(t.get(i).length() > 1 && t.get(i).charAt(1) == '\'')
				|| c == '_' || c == '@' || c == '#' || c == '[';
	}

	/** An identifier without its [..] quotes. */
	static String name(String token) {
		if (token.startsWith("[")) {
			return token.substring(1, token.length() - 1).replace("]]", "]");
		}
		return token;
	}

	private static String text(List<String> t, int from, int to) {
		return String.join("", t.subList(from, to));
	}

	private static String splice(List<String> t, int from, int to, String replacement) {
		return text(t, 0, from) + replacement + text(t, to + 1, t.size());
	}
}
