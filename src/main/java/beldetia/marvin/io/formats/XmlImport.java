package beldetia.marvin.io.formats;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.PositionedInputStream;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Line based reader of XML tags. It reads the input line by line through readLine and steps from
 * tag to tag, keeping the raw text read, so that a subclass can cut the input into records
 * without parsing it whole. Comments, CDATA sections, processing instructions and declarations
 * are text, not tags; the XML declaration met first is kept as the grabbed header.
 * <p>
 * The current line is the line holding the current tag, joined with the next lines when the tag
 * goes on there. Line numbers count from 1 and are those of the input stream, whose line count
 * includes the current line.
 */
public class XmlImport {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern ATTRIBUTE =
            Pattern.compile("([^\\s=<>/]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    protected PositionedInputStream inputStream;

    private String line;          // current line, null when none is held
    private int col;              // where reading goes on in line
    private int firstLineNo;      // number of the first input line in line
    private int segCount;         // number of input lines joined in line
    private int[] segCol = new int[4];    // column where each of them starts in line
    private long[] segPos = new long[4];  // and its file position
    private long[] lineStarts = new long[64]; // file position of each line read, by number
    private long lastFP;          // file pointer after the last read here; another value means a seek

    private String tagName;
    private String tagString;
    private int tagCol;
    private long tagPos;
    private boolean tagClosing;
    private boolean tagSingle;
    private String grabbedHeader;

    public void initImport(MolInputStream is) {
        inputStream = is;
        line = null;
        tagPos = lastFP = is.getFilePointer();
    }

    /** Reads the next line of the input; subclasses may change the text of the lines. */
    protected String readLine() throws IOException {
        return inputStream.readLine();
    }

    /**
     * Reads to the end of the next tag and returns its name, or null at the end of input. The
     * text before the tag is appended to textBefore, the tag itself to tagText (either may be
     * null); line breaks read appear as "\n".
     */
    public String readTillNextTag(StringBuffer tagText, StringBuffer textBefore) throws IOException {
        sync();
        while (true) {
            if (line == null || col >= line.length()) {
                boolean lineEnd = line != null;
                if (!nextLine(false)) {
                    return null;
                }
                append(textBefore, lineEnd ? "\n" : "");
                continue;
            }
            int lt = line.indexOf('<', col);
            if (lt < 0) {
                append(textBefore, line.substring(col));
                col = line.length();
                continue;
            }
            append(textBefore, line.substring(col, lt));
            lt = rebase(lt);
            String term = line.startsWith("<!--", lt) ? "-->" : line.startsWith("<![CDATA[", lt) ? "]]>"
                    : line.startsWith("<?", lt) ? "?>" : ">";
            // the search starts far enough for "<!-->" or "<?>" not to end themselves
            int end = findEnd(lt + term.length(), term, term.equals(">"));
            if (end < 0) {
                append(textBefore, line.substring(lt));
                col = line.length();
                return null;
            }
            String t = line.substring(lt, end);
            col = end;
            if (!term.equals(">") || t.startsWith("<!")) {
                if (grabbedHeader == null && t.startsWith("<?xml") && Character.isWhitespace(t.charAt(5))) {
                    grabbedHeader = t;
                }
                append(textBefore, t);
                continue;
            }
            boolean endTag = t.startsWith("</");
            int n = endTag ? 2 : 1;
            while (n < t.length() && " \t\n\r/>".indexOf(t.charAt(n)) < 0) {
                n++;
            }
            tagName = t.substring(endTag ? 2 : 1, n);
            tagString = t;
            tagCol = lt;
            tagSingle = !endTag && t.endsWith("/>");
            tagClosing = endTag || tagSingle;
            tagPos = filePos(tagClosing ? end : lt);
            append(tagText, t);
            return tagName;
        }
    }

    /** Reads the next tag like readTillNextTag, appending the text before it and the tag to text. */
    public String readNextTag(StringBuffer text) throws IOException {
        return readTillNextTag(text, text);
    }

    /**
     * Reads on to the closing tag of the element whose opening tag is the current tag, appending
     * the text read. Elements of the same name inside it are skipped whole.
     */
    public void skipTag(String tag, StringBuffer text) throws IOException {
        if (tagSingle) {
            return;
        }
        int depth = 1;
        String t;
        while ((t = readNextTag(text)) != null) {
            if (t.equals(tag) && !tagSingle && (tagClosing ? --depth : ++depth) == 0) {
                return;
            }
        }
        throw new MolFormatException("end of file inside <" + tag + ">");
    }

    /**
     * Returns the next chunk of character data, entities decoded and white space trimmed: the
     * data up to the next tag or to the end of a line, skipping lines of white space. An empty
     * chunk means the data has ended (a tag follows, or the input ends). The raw text read is
     * appended to text.
     */
    public String readData(StringBuffer text) throws IOException {
        sync();
        while (true) {
            if (line == null || col >= line.length()) {
                boolean lineEnd = line != null;
                if (!nextLine(false)) {
                    return "";
                }
                append(text, lineEnd ? "\n" : "");
                continue;
            }
            int lt = line.indexOf('<', col);
            String s = line.substring(col, lt < 0 ? line.length() : lt);
            col += s.length();
            append(text, s);
            if (lt >= 0 || s.trim().length() > 0) {
                return decode(s.trim());
            }
        }
    }

    /** True for a closing tag, &lt;/x&gt;, and for a single tag, &lt;x/&gt;. */
    public boolean isTagClosing() {
        return tagClosing;
    }

    /** True for a single tag, &lt;x/&gt;. */
    public boolean isTagSingle() {
        return tagSingle;
    }

    /** The value of the named attribute of the current tag, entities decoded; null when absent. */
    public String getTagProperty(String name) {
        Matcher m = ATTRIBUTE.matcher(tagString);
        while (m.find()) {
            if (m.group(1).equals(name)) {
                return decode(m.group(2) != null ? m.group(2) : m.group(3));
            }
        }
        return null;
    }

    /** The named attribute as an integer, null when absent. */
    public Integer getTagPropertyAsInteger(String name) throws MolFormatException {
        String v = getTagProperty(name);
        try {
            return v == null ? null : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            throw new MolFormatException("<" + tagName + "> " + name + "=\"" + v + "\" is not an integer");
        }
    }

    /**
     * The line holding the current tag; the lines a tag spans are joined by a space here, so
     * that the tag name ends at a space whatever breaks the line.
     */
    public String getCurrentLine() {
        return line != null ? line.replace('\n', ' ') : null;
    }

    /** The column in the current line where the current tag starts. */
    public int getCurrentTagColumn() {
        return tagCol;
    }

    /**
     * The byte position where the current tag starts or, for a closing (or single) tag, where it
     * ends: an element read spans from the position of its opening tag to that of its closing
     * tag. After a seek of the input stream, before any tag is read, it is the new position.
     */
    public long getCurrentTagFilePos() {
        sync();
        return tagPos;
    }

    /**
     * Puts back the current line: it is read again from its start. Called again, it puts back
     * the line before it too.
     */
    public void putBackLine() throws IOException {
        sync();
        if (line != null) {
            seekTo(segPos[0], firstLineNo);
        } else if (inputStream.getLineCount() > 0) {
            seekTo(lineStarts[inputStream.getLineCount()], inputStream.getLineCount());
        }
    }

    /** Puts back the current line from the given column: it is read again from there. */
    public void putBackLine(int column) throws IOException {
        sync();
        int k = segment(column);
        seekTo(filePos(column), firstLineNo + k);
    }

    /** The XML declaration, &lt;?xml ...?&gt;, read at the start of the input, or null. */
    public String getGrabbedHeader() {
        return grabbedHeader;
    }

    /** Drops the current line when the input stream has been moved by a seek from outside. */
    private void sync() {
        long fp = inputStream.getFilePointer();
        if (fp != lastFP) {
            line = null;
            tagPos = lastFP = fp;
        }
    }

    private void seekTo(long pos, int lineNo) throws IOException {
        inputStream.seek(pos, lineNo);
        lastFP = inputStream.getFilePointer();
        line = null;
    }

    /** Reads the next input line, as a new current line or joined to it; false at end of input. */
    private boolean nextLine(boolean join) throws IOException {
        long p = inputStream.getFilePointer();
        String s = readLine();
        if (s == null) {
            return false;
        }
        lastFP = inputStream.getFilePointer();
        int n = inputStream.getLineCount();
        if (n >= lineStarts.length) {
            lineStarts = grow(lineStarts, n + 1);
        }
        lineStarts[n] = p;
        if (!join) {
            line = "";
            col = 0;
            segCount = 0;
            firstLineNo = n;
        } else {
            line += "\n";
        }
        if (segCount == segCol.length) {
            segPos = grow(segPos, segCount + 1);
            int[] c = new int[2 * segCount];
            System.arraycopy(segCol, 0, c, 0, segCount);
            segCol = c;
        }
        segCol[segCount] = line.length();
        segPos[segCount++] = p;
        line += s;
        return true;
    }

    private static long[] grow(long[] a, int min) {
        long[] b = new long[Math.max(min, 2 * a.length)];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /**
     * Index just after the first term found from index from on, outside quoted values when quotes
     * is true, joining further lines to the current line as needed; -1 at end of input.
     */
    private int findEnd(int from, String term, boolean quotes) throws IOException {
        char quote = 0;
        int i = from;
        while (true) {
            for (; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quote != 0) {
                    quote = c == quote ? 0 : quote;
                } else if (quotes && (c == '"' || c == '\'')) {
                    quote = c;
                } else if (line.startsWith(term, i)) {
                    return i + term.length();
                }
            }
            if (!nextLine(true)) {
                return -1;
            }
        }
    }

    /** Drops the joined lines before the one holding column c; returns c in the new line. */
    private int rebase(int c) {
        int k = segment(c);
        if (k == 0) {
            return c;
        }
        int cut = segCol[k];
        line = line.substring(cut);
        col -= cut;
        segCount -= k;
        for (int j = 0; j < segCount; j++) {
            segCol[j] = segCol[j + k] - cut;
            segPos[j] = segPos[j + k];
        }
        firstLineNo += k;
        return c - cut;
    }

    /** Index of the joined input line holding column c. */
    private int segment(int c) {
        int k = segCount - 1;
        while (k > 0 && segCol[k] > c) {
            k--;
        }
        return k;
    }

    /** File position of column c of the current line. */
    private long filePos(int c) {
        int k = segment(c);
        return segPos[k] + line.substring(segCol[k], c).getBytes(UTF8).length;
    }

    private static void append(StringBuffer b, String s) {
        if (b != null) {
            b.append(s);
        }
    }

    /** Replaces the predefined entities and character references by the characters. */
    private static String decode(String s) {
        StringBuffer b = new StringBuffer();
        int i = 0;
        for (int a = s.indexOf('&'); a >= 0; a = s.indexOf('&', a + 1)) {
            int semi = s.indexOf(';', a);
            if (semi < 0) {
                break;
            }
            String e = s.substring(a + 1, semi);
            String r = e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("amp") ? "&"
                    : e.equals("quot") ? "\"" : e.equals("apos") ? "'" : null;
            try {
                if (e.startsWith("#")) {
                    int cp = e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
                }
            } catch (IllegalArgumentException ex) {
                r = null; // not a character reference: kept as it is
            }
            if (r != null) {
                b.append(s.substring(i, a)).append(r);
                i = semi + 1;
                a = semi;
            }
        }
        return b.append(s.substring(i)).toString();
    }
}
