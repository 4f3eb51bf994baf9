/*
 * Splits one raw quote line of the form "text @ author, source" into trimmed parts, keeping the
 * raw string for display, intents and keys.
 */
package fun.ralrovex.quotes.wallpapers.quality.mirror;

public class ExcerptNote {
    private String text;
    private String author;
    private String source;
    private String raw;

    ExcerptNote(String raw) {
        this.raw = raw;

        // raw must not be null, since parse calls split on it.
        parse(raw);
    }

    /** Разобрать строку формата «текст @ автор, источник». */
    private void parse(String value) {
        text = "";
        author = "";
        source = "";
        // Example: "Be brave @ Anon, Book" gives text "Be brave", author "Anon" and source "Book".
        // Text after a second @ or a second comma is not used.
        String[] parts = value.split("@");

        if (parts.length > 0)
            text = parts[0].trim();
        if (parts.length > 1) {
            author = parts[1].trim();

            parts = author.split(",");
            // Without a comma, the whole trimmed part after @ stays as author and source remains
            // "".
            if (parts.length > 1) {
                author = parts[0].trim();
                source = parts[1].trim();
            }
        }
    }

    String getAuthor() {
        return author;
    }

    String getSource() {
        return source;
    }

    String getText() {
        return text;
    }

    /** Использовать для уникального ключа. */
    int getKey() {
        return Math.abs(raw.hashCode());
    }

    /**
     * @return исходная строка, из которой разобраны текст и автор.
     */
    String getRaw() {
        return raw;
    }

    boolean hasAuthor() {
        return !author.isEmpty();
    }

    /**
     * @return текст цитаты, при наличии — имя автора.
     */
    @Override
    public String toString() {
        if (author.isEmpty())
            return text;

        // The source is never included; the author goes on a new line.
        return text + '\n' + author;
    }
}
