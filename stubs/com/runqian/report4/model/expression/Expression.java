// Stand-in for the host report engine's Expression: an expression evaluated with commons-jexl3.
package com.runqian.report4.model.expression;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.usermodel.Context;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;

/**
 * JEXL syntax (==, !=, &&/and, ||/or, 'text'). Names resolve to the current row's columns (in the
 * Expression(ds, ctx, text) form) and then to the Context's parameters; unknown names are null.
 * Names with non-ASCII letters, such as Chinese column names, are allowed.
 */
public class Expression {
	private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).cache(512).create();

	private final DataSet dataSet;
	private final JexlExpression compiled;
	/** Placeholder identifier -> original name, for names JEXL cannot parse. */
	private final Map<String, String> aliases = new HashMap<String, String>();

	public Expression(Context ctx, String text) {
		this(null, ctx, text);
	}

	public Expression(DataSet ds, Context ctx, String text) {
		this.dataSet = ds;
		String src = text == null ? "" : text.trim();
		this.compiled = src.isEmpty() ? null : JEXL.createExpression(rewriteNames(src));
	}

	/** The value, wrapped in a Variant2 (see Variant2.getValue); null for an empty expression. */
	public Object calculate(Context ctx, boolean flag) {
		return new Variant2(evaluate(null, ctx));
	}

	/** Used by Row.test: true for an empty expression, else whether the value is true for the row. */
	public boolean test(Row row, Context ctx) {
		return compiled == null || Boolean.TRUE.equals(evaluate(row, ctx));
	}

	private Object evaluate(final Row row, final Context ctx) {
		if (compiled == null) {
			return null;
		}
		JexlContext jc = new JexlContext() {
			private final Map<String, Object> locals = new HashMap<String, Object>();

			public Object get(String name) {
				String n = real(name);
				if (locals.containsKey(n)) {
					return locals.get(n);
				}
				if (row != null && dataSet != null && dataSet.getColNo(n) > 0) {
					return row.getData(n);
				}
				return ctx == null ? null : ctx.getParamValue(n);
			}

			public void set(String name, Object value) {
				locals.put(real(name), value);
			}

			public boolean has(String name) {
				String n = real(name);
				return locals.containsKey(n) || (row != null && dataSet != null && dataSet.getColNo(n) > 0)
						|| (ctx != null && ctx.hasParam(n));
			}
		};
		return compiled.evaluate(jc);
	}

	private String real(String name) {
		String n = aliases.get(name);
		return n == null ? name : n;
	}

	/** Replaces identifiers holding non-ASCII letters, outside quoted text, by placeholders. */
	private String rewriteNames(String src) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < src.length()) {
			char c = src.charAt(i);
			if (c == '\'' || c == '"') {
				int j = i + 1;
				while (j < src.length() && src.charAt(j) != c) {
					j += src.charAt(j) == '\\' ? 2 : 1;
				}
				j = Math.min(j + 1, src.length());
				out.append(src, i, j);
				i = j;
			} else if (Character.isJavaIdentifierStart(c)) {
				int j = i + 1;
				while (j < src.length() && Character.isJavaIdentifierPart(src.charAt(j))) {
					j++;
				}
				String word = src.substring(i, j);
				if (word.chars().anyMatch(ch -> ch > 127)) {
					String alias = "__n" + aliases.size();
					aliases.put(alias, word);
					word = alias;
				}
				out.append(word);
				i = j;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}
}
