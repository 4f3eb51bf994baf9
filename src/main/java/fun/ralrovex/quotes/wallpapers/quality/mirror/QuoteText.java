/*
 * Splits a raw string on '@' into a trimmed quote and author, and renders the quote in curly
 * quotes with the author beneath only when an author is present.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

public class QuoteText {

	private String quote;
	private String author;

	QuoteText(String data) {
		parse(data);
	}

	private void parse(String data) {
		this.quote = "";
		this.author = "";

		String[] strs = data.split("@");
		if (strs.length > 0) {
			quote = strs[0].trim();
		}

		if (strs.length > 1) {
			author = strs[1].trim();
		}
	}

	@Override
	public String toString() {
		if (author.isEmpty()) {
			return quote;
		} else {
			return "“" + quote + "”\n" + author;
		}
	}
}
