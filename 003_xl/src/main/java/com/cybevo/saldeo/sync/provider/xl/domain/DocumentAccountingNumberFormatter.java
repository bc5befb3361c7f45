/*
 * Builds an accounting number for a program document from a slash-separated pattern of up to four
 * slots: number, year, serial and month. The pattern is parsed once at construction into a
 * PatternBuilder that records which slots are present. format always starts with the document type
 * and a dash, then appends each present slot whose document field is not blank, with a slash
 * before every slot after the number.
 */
package com.cybevo.saldeo.sync.provider.xl.domain;

import org.apache.commons.lang3.StringUtils;

public class DocumentAccountingNumberFormatter {

	private final PatternBuilder patternBuilder;

	private final String pattern;

	public DocumentAccountingNumberFormatter(final String pattern) {
		this.patternBuilder = PatternBuilder.create(pattern);
		this.pattern = pattern;
	}

	public String format(ProgramDocument pd) {
		return patternBuilder.format(pd);
	}

	public String getPattern() {
		return pattern;
	}

	private static class PatternBuilder {

		private boolean hasNumber = false;

		private boolean hasYear = false;

		private boolean hasSerial = false;

		private boolean hasMonth = false;

		private String numberFormat = null;

		private String yearFormat = null;

		private String serialFormat = null;

		private String monthFormat = null;

		/**
		 * Example: pattern "N/3//7" with type "FS", number "12", year "2023", serial "A" and month
		 * "5" gives "FS-12/23/05". The serial is dropped because its slot is empty.
		 */
		String format(final ProgramDocument pd) {
			final StringBuilder result = new StringBuilder();

			result.append(pd.getType()).append("-");

			if (hasNumber && StringUtils.isNotBlank(pd.getNumber())) {
				result.append(pd.getNumber());
			}
			if (hasYear && StringUtils.isNotBlank(pd.getYear())) {
				result.append("/");
				// Only the year slot text "3" cuts the year to its last two characters, so "2023"
				// becomes "23".
				if ("3".equals(yearFormat)) {
					result.append(StringUtils.substring(pd.getYear(), pd.getYear().length() - 2, pd.getYear().length()));
				} else {
					result.append(pd.getYear());
				}
			}

			if (hasSerial && StringUtils.isNotBlank(pd.getSerial())) {
				result.append("/").append(pd.getSerial());
			}

			if (hasMonth && StringUtils.isNotBlank(pd.getMonth())) {
				result.append("/");
				// With month slot "7", a one-character month gets a leading zero.
				if ("7".equals(monthFormat) && pd.getMonth().length() < 2) {
					result.append("0");
				}
				result.append(pd.getMonth());
			}

			return result.toString();
		}

		/**
		 * A blank pattern yields a builder with no slots, so format returns only the type and
		 * dash. Tokens past the fourth are ignored.
		 */
		static PatternBuilder create(final String pattern) {
			final PatternBuilder pb = new PatternBuilder();
			if (StringUtils.isNotBlank(pattern)) {
				// Empty slots are kept, so "N//S" yields "N", "" and "S": no year, and "S" stays the
				// serial format.
				final String[] tokens = StringUtils.splitPreserveAllTokens(pattern.trim(), '/');
				if (tokens != null) {
					if (tokens.length > 0) {
						if (StringUtils.isNotBlank(tokens[0])) {
							pb.hasNumber = true;
							pb.numberFormat = tokens[0];
						}
					}
					if (tokens.length > 1) {
						if (StringUtils.isNotBlank(tokens[1])) {
							pb.hasYear = true;
							pb.yearFormat = tokens[1];
						}
					}
					if (tokens.length > 2) {
						if (StringUtils.isNotBlank(tokens[2])) {
							pb.hasSerial = true;
							pb.serialFormat = tokens[2];
						}
					}
					if (tokens.length > 3) {
						if (StringUtils.isNotBlank(tokens[3])) {
							pb.hasMonth = true;
							pb.monthFormat = tokens[3];
						}
					}
				}
			}

			return pb;
		}
	}

}
