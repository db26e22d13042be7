/*
 * Reads a CML or Marvin XML stream one record at a time, where a record is a molecule, reaction or
 * MDocument element, either wrapped in a root element or not. The constructor wraps the input in a
 * MolInputStream and calls readPreamble, which finds the root element and whether the input is
 * Marvin format. When an MHead or propertyList follows the root, readPreamble stores it as the
 * header via readHeader. nextRecord and skipRecord both go through readRecord, which captures the
 * record's text and positions, parses properties through readMolecule, readDocumentBody and
 * readPropertyList unless skipping, and calls endRecord to advance the record count.
 * detectRecordPositions separately scans the stream for the start and end offsets of every record
 * without parsing them.
 */
package beldetia.marvin.io.formats.cml;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MHeaderReader;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.io.formats.XmlImport;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MProp;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.prop.MPropFactory;
import beldetia.struc.prop.MStringProp;
import beldetia.util.IntVector;
import beldetia.util.LongVector;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * This class reads and parses CML documents in Marvin specific XML formatting
 * (file extension .mrv). It reads mol or cml records. It is possible to read and
 * skip { @link beldetia.marvin.io.MRecord } with this class.
 */
public class CMLRecordReader extends XmlImport implements MHeaderReader,
        MRecordReader {

    /**
     * Null when the input is already a MolInputStream, since no format string is split then;
     * otherwise it holds what follows the format part of the constructor's options.
     */
    private String options;    //options String

    /**
     * Filled when an XML declaration is grabbed before a header or record, and drained by
     * endRecord into the returned record's line array.
     */
    private IntVector recordLines; //line counts collected for the current record

    /**
     * Cleared by readRecord once it has taken the root element, or by readPreamble when a header
     * is found, so the root tag is recorded only once.
     */
    private boolean firstRecord; //true until the root element of the first record is read

    private String rootElement; //root tag's name

    /**
     * Used by getHeaderAsString to rebuild the document opening and by readRecord to shift the
     * first record's start past the root tag.
     */
    private String rootTag; //root tag's text

    private boolean mrvFormat; //true if input is marvin specific XML document

    private boolean propertyRecord; // true while reading a propertyList

    /**
     * Incremented by endRecord for each record read or skipped, and overwritten by seek;
     * currentPosition reports recordCount + 1 as the record being read.
     */
    private int recordCount; //number of records parsed

    /**
     * Set only in readPreamble when readHeader returns an MHeader; read by getHeaderAsString,
     * detectRecordPositions and getMarvinProperties.
     */
    private MHeader header;

    /*
     * Text read before the first tag following the root tag; it is stripped
     * from the text of the next tag read.
     */
    private String carriedText = null;

    /**
     * Constructs an <code>MRecordReader</code>.
     *
     * @param in      input
     * @param options options for reading
     * @throws IOException
     * @throws MRecordParseException if one of the partial record fails to parse
     */
    public CMLRecordReader(InputStream in, String options) throws IOException,
                                                                  MRecordParseException {
        MolInputStream l_is;

        // A MolInputStream is used as given; any other stream is wrapped using the format part of
        // the options string, and the rest becomes this reader's options.
        if (in instanceof MolInputStream) {
            l_is = (MolInputStream) in;
            this.options = null;
        } else {
            String[] spl = MFileFormatUtil.splitFormatAndOptions(options);
            l_is = new MolInputStream(in, spl[0]);
            this.options = spl[1];
        }
        recordCount = 0;
        recordLines = new IntVector();

        // The stream is handed to the XML importer here, before readPreamble starts reading tags
        // from it.
        initImport(l_is);

        firstRecord = true;

        rootElement = null;
        rootTag = null;
        mrvFormat = false;
        propertyRecord = false;

        // Reading the preamble in the constructor means the root element, format flag and header
        // are known before the first nextRecord call.
        readPreamble();
    }


    /**
     * Reads the first tag to learn the root element and format, peeks at the following tag for an
     * MHead or propertyList header, and puts the consumed text back so readRecord starts in the
     * right place. Throws MolFormatException when the input holds no tag at all.
     */
    private void readPreamble() throws MolFormatException, IOException,
                                       MRecordParseException {
        boolean singleTag = false;

        /*
         * At first read the preamble
         */
        StringBuffer l_recordText = new StringBuffer();
        String l_tag = readTillNextTag(null, l_recordText);
        if (l_tag == null) {
            throw new MolFormatException(
                    "Invalid CML file, starting XML tag not found");
        }

        String l_line = getCurrentLine();
        int l_startColumn = getCurrentTagColumn();
        // The line is cut from the column where the tag starts, so text before the tag on the same
        // line is left out of the analysis.
        l_line = l_line.substring(l_startColumn).trim();

        MRecord l_headerInfo = null;
        l_tag = null;

        if (l_line.startsWith("<")) {
            // Splitting on '>' detects a line holding more than the first tag; for example
            // "<cml><molecule>" gives the two tokens "<cml" and "<molecule", so singleTag is set
            // and the line becomes "<cml>".
            StringTokenizer l_tok = new StringTokenizer (l_line, ">");
            if (l_tok.countTokens() > 1) {
                singleTag = true;
                l_line = l_tok.nextToken() + ">";
            }

            /*
             * Find out the root tag for this file.
             */

            int l_firstspace = l_line.indexOf(' ');
            // The name ends at the first space, before the '/' of a self-closing tag, or before
            // the final '>'; for example "<cml xmlns=...>" and "<cml/>" both yield "cml".
            if (l_firstspace > -1) {
                l_tag = l_line.substring(1, l_firstspace).toLowerCase();
            } else if (l_line.endsWith("/>")){
                l_tag = l_line.substring(1, l_line.lastIndexOf('/')).toLowerCase();
            } else {
                l_tag = l_line.substring(1, l_line.length() - 1);
            }

            // A first tag that is itself a record tag leaves rootElement null, meaning the records
            // are not wrapped in a root.
            if (rootElement == null && (!isRecordTag(l_tag))) { 
                // record tags are not root elements
                rootElement = l_tag;
                rootTag = l_line;
            }
        }


        if (isMDocumentTag(l_tag)) {
            mrvFormat = true;
        }

        /*
         * Looking for the next start tag, which may be an XML Marvin specific
         * header tag (<MHead>).
         *
         * If the first tag is already a record, there is no root element and
         * the input starts with the record. In this case, put back the line.
         */
        if (!singleTag && !isRecordTag(l_tag)) {
            StringBuffer l_strbuff = new StringBuffer();
            StringBuffer l_others = new StringBuffer();
            // Peeks at the next tag to see whether a header follows the root; the text read before
            // it is saved in carriedText so the next tag read can be trimmed of it, and the line
            // is then put back.
            String l_XMLTag = readTillNextTag(l_strbuff, l_others);
            carriedText = l_others.toString();
            putBackLine();

            // Both MHead and propertyList mark Marvin format and are read by readHeader as the
            // document header.
            if (l_XMLTag != null && (l_XMLTag.equalsIgnoreCase("MHead") ||
                l_XMLTag.equalsIgnoreCase("propertyList"))) {
                mrvFormat = true;
                l_headerInfo = readHeader();
            } else if (isMDocumentTag(l_XMLTag)) {
                mrvFormat = true;
            }
        } else {
            // When the root line also holds another tag, or the first tag is already a record, the
            // line is put back from the tag's column so record reading sees that tag again.
            putBackLine(l_startColumn);
        }

        // readHeader returns null or an MHeader; only an MHeader sets firstRecord to false, so
        // readRecord will not take a root element again.
        if (l_headerInfo instanceof MHeader) {
            header = (MHeader) l_headerInfo;
            firstRecord = false;
        }
    }

    /**
     * To provide a way to register the monitor for xyz/trj/mrv readers.
     *
     * @param monitor
     */
    @Override
    public void setProgressMonitor(MProgressMonitor monitor) {
    }

    /**
     * Returns the next record from the input stream. If it has no more
     * records, returns <code>null</code>. It reads a whole record (and
     * parses it) and returns it.
     *
     * @return returns the next record
     * @throws IOException           .
     * @throws MRecordParseException if parsing fails
     */
    public MRecord nextRecord() throws MRecordParseException, IOException {
        // Parsing fills in the record's text, properties and line array.
        return readRecord(false);
    }

    /**
     * Skips the next record and returns it. The method reads a whole
     * record but does not parse it.
     *
     * @return the skipped record
     *
     * @throws IOException           .
     * @throws MRecordParseException if parsing fails
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        // A skipped record carries its positions and start line only; its text, properties and
        // line array are null.
        return readRecord(true);
    }

    /**
     * Case-insensitive, and null is never a record tag; MDocument is both a record tag and,
     * through isMDocumentTag, the marker of Marvin format.
     */
    private static boolean isRecordTag(final String tag) {
        return tag != null &&
               (tag.equalsIgnoreCase("molecule") ||
                tag.equalsIgnoreCase("reaction") ||
                tag.equalsIgnoreCase("MDocument"));
    }

    private static boolean isMDocumentTag(final String tag) {
        return tag != null && tag.equalsIgnoreCase("MDocument");
    }

    /**
     * Scans tags until a header element or a record tag is found. An MHead or propertyList element
     * is skipped, its text kept as content and returned as an MHeader spanning it. If a record tag
     * comes first while no root element is known, an MHeader holding just that tag's text is
     * built; otherwise null is returned. Null also comes back at end of input without a root, or
     * on the root's closing tag.
     */
    private MRecord readHeader() throws MRecordParseException, IOException {
        int l_lineCount;
        int l_recordStartLineCount = 0, l_headerLength = 0;
        String l_XMLTag = null;
        StringBuffer l_recordText = new StringBuffer(), l_XMLTagText = new StringBuffer();
        long l_recordStartPos, l_recordEndPos;
        ByteArrayOutputStream l_content = new ByteArrayOutputStream();
        MHeader l_header = null;

        String l_xmlDeclarationHeader = getGrabbedHeader();
        if (l_xmlDeclarationHeader != null && l_xmlDeclarationHeader.length() != 0) {
            l_recordText.append(l_xmlDeclarationHeader);
            l_headerLength = l_xmlDeclarationHeader.length();
            if (l_xmlDeclarationHeader.charAt(l_headerLength - 1) != '\n') {
                l_recordText.append('\n');
                l_headerLength++;
            }
            recordLines.add(inputStream.getLineCount());
        }

        boolean l_findHeader = true;

        // Runs until a record tag is met; while no root element is known, the first non-record tag
        // becomes the root. Returns inside the loop end it early on end of input, a closing tag or
        // a header element.
        while ((l_findHeader && rootElement == null) || !isRecordTag(l_XMLTag)) {
            l_recordStartPos = getCurrentTagFilePos();
            l_recordStartLineCount = getLineCount();
            l_XMLTagText = new StringBuffer();
            l_XMLTag = readNextTag(l_XMLTagText);

            // Text carried over from readPreamble is stripped once, from the first tag that starts
            // with it; an empty one is ignored, as in readRecord.
            if (carriedText != null && carriedText.length() > 0 && l_XMLTagText.toString().startsWith(carriedText)) {
                l_XMLTagText.delete(0, carriedText.length() - 1);
                carriedText = null;
            }

            // End of input is an error only inside a root element; unwrapped input simply has no
            // header.
            if (l_XMLTag == null) {
                if (rootElement != null) {
                    throw new MRecordParseException(currentPosition(), "unexpected end of file");
                }
                return null;
            }

            if (isMDocumentTag(l_XMLTag)) {
                mrvFormat = true;
            }

            // The only closing tag accepted here is the root's own, meaning the document holds no
            // records; any other raises a parse error.
            if (isTagClosing()) {
                if (l_XMLTag == null || rootElement == null ||
                    !l_XMLTag.equals(rootElement)) {
                    throw new MRecordParseException(currentPosition(),
                                                    "unexpected </" + l_XMLTag +
                                                    ">");
                }
                return null;
            }

            if (l_findHeader && rootElement == null) {
                if (!isRecordTag(l_XMLTag)) {
                    rootElement = l_XMLTag;
                    rootTag = l_XMLTagText.toString();
                } else {
                    l_findHeader = false;
                    l_content.write(l_XMLTagText.toString().getBytes());
                    l_content.close();
                    l_header = new MHeader(l_recordStartPos, l_recordStartPos,
                                           l_recordStartLineCount,
                                           l_recordStartLineCount, l_content);
                }
            } else if (l_XMLTag.equalsIgnoreCase("MHead") ||
                    l_XMLTag.equalsIgnoreCase("propertyList")) {
                mrvFormat = true;
                // The buffer given to skipTag collects the element's text, which is stored as the
                // header content and later parsed by MHeader.
                skipTag(l_XMLTag, l_XMLTagText);
                l_recordEndPos = getCurrentTagFilePos();
                l_content.write(l_XMLTagText.toString().getBytes());
                return new MHeader(l_recordStartPos, l_recordEndPos,
                                   l_recordStartLineCount, getLineCount(),
                                   l_content);
            }
        }

        if (isRecordTag(l_XMLTag)) {
            l_lineCount = getLineCount();
            for (int i = 0; i < l_lineCount - l_recordStartLineCount; i++) {
                putBackLine();
            }
        }

        return l_header;
    }

    /**
     * Reads one record: takes any XML declaration, reads the first tag and, on the first record,
     * steps from the root element into the first record tag. It then skips the element or reads it
     * with the matching reader, and builds the MRecord from positions, trimmed text, properties
     * and line array. Returns null at end of input, on the root's closing tag, or when the root
     * closes right after opening.
     */
    private MRecord readRecord(boolean skip)
            throws MRecordParseException, IOException {
        int l_recordStartLineCount = 0, l_headerLength = 0;
        String l_XMLTag = null;
        StringBuffer l_recordText = new StringBuffer(), l_XMLTagText = new StringBuffer();
        long l_recordStartPos, l_recordEndPos;

        // A grabbed XML declaration is put in front of the record text, and its length plus any
        // added newline is kept in l_headerLength; that many characters are cut off again when the
        // record body is taken.
        String l_xmlDeclarationHeader = getGrabbedHeader();
        if (l_xmlDeclarationHeader != null && l_xmlDeclarationHeader.length() != 0) {
            //append XML declaration header to the record text
            l_recordText.append(l_xmlDeclarationHeader);
            l_headerLength = l_xmlDeclarationHeader.length();
            if (l_xmlDeclarationHeader.charAt(l_headerLength - 1) != '\n') {
                l_recordText.append('\n');
                l_headerLength++;
            }
            recordLines.add(inputStream.getLineCount());
        }
        l_recordStartPos = getCurrentTagFilePos();
        l_recordStartLineCount = getLineCount();

        l_XMLTagText = new StringBuffer();
        l_XMLTag = readNextTag(l_XMLTagText);

        if (carriedText != null && carriedText.length() > 0 && l_XMLTagText.toString().startsWith(carriedText)) {
            l_XMLTagText.delete(0, carriedText.length() - 1);
            carriedText = null;
        }

        l_recordText.append(l_XMLTagText);

        // Without a root element, end of input is the normal end of records; inside one it is an
        // unexpected end of file.
        if (l_XMLTag == null) {
            if (rootElement != null) {
                EOFException e = new EOFException("unexpected end of file");
                throw new MRecordParseException(currentPosition(), e);
            }
            return null;
        }

        if (isTagClosing()) {
            if (l_XMLTag == null || rootElement == null ||
                !l_XMLTag.equals(rootElement)) {
                throw new MRecordParseException(currentPosition(),
                                                "unexpected </" + l_XMLTag +
                                                ">");
            }
            return null;
        }

        // On the first record the first tag may be the root element rather than a record; its text
        // is kept as rootTag, removed from the record text, and the next tag is read as the
        // record's first tag.
        if (recordCount == 0) {
            if (isRecordTag(l_XMLTag)) {
                l_recordStartPos = getCurrentTagFilePos();
            } else {
                if (firstRecord) { //first reading record
                    rootElement = l_XMLTag;
                    rootTag = l_recordText.toString().substring(l_headerLength);
                }
                // Truncating to l_headerLength removes the root tag's text while keeping the
                // declaration part.
                l_recordText.setLength(l_headerLength);
                l_recordStartPos = getCurrentTagFilePos();
                if (l_XMLTag.equals(rootElement)) {
                    // The start moves past the root tag's text and one more character; for
                    // example, a 5-character root tag at offset 40 gives a record start of 46.
                    l_recordStartPos += rootTag.length() + 1;
                }
                l_recordStartLineCount = getLineCount();
                // When skipping, no tag text is collected, since a skipped record keeps no text.
                l_XMLTag = readNextTag(skip ? null : l_recordText);
                firstRecord = false;
            }
        }

        if (l_XMLTag == null) {
            return null;
        }
        // A closing root tag right here, not self-closing, means the root holds no more records.
        if (rootElement != null && l_XMLTag.equals(rootElement) &&
            isTagClosing() && (!isTagSingle())) {
            return null;
        }

        // Skipping updates the Marvin format and property-record flags as the parsing branch below
        // does, so getRecognizedFormat and isPropertyRecord reflect skipped records too.
        if (skip) {
            if (l_XMLTag.equalsIgnoreCase("MDocument")) {
                mrvFormat = true;
                propertyRecord = false;
            } else if (l_XMLTag.equalsIgnoreCase("propertyList")) {
                propertyRecord = true;
            }

            skipTag(l_XMLTag, null);
            l_recordEndPos = getCurrentTagFilePos();
            // endRecord is still called so recordCount advances and collected line counts are
            // cleared.
            endRecord();
            return new MRecord(l_recordStartPos, l_recordEndPos,
                               l_recordStartLineCount, null, null, null);
        }

        MPropertyContainer l_properties = new MPropertyContainer();
        // Molecule and reaction elements are read directly; an MDocument is read through
        // readDocumentBody, which finds them inside MChemicalStruct; other elements are skipped
        // with their text kept.
        if (l_XMLTag.equalsIgnoreCase("molecule") ||
            l_XMLTag.equalsIgnoreCase("reaction")) {
            readMolecule(l_XMLTag, l_properties, l_recordText);
        } else if (l_XMLTag.equalsIgnoreCase("MDocument")) {
            mrvFormat = true;
            propertyRecord = false;
            readDocumentBody(l_properties, l_recordText);
        } else if (l_XMLTag.equalsIgnoreCase("propertyList")) {
            propertyRecord = true;
        } else {
            skipTag(l_XMLTag, l_recordText);
        }
        l_recordEndPos = getCurrentTagFilePos();

        // Line counts collected for this record are taken, with the leading 0 that endRecord adds.
        int[] l_lines = endRecord();

        // The text is made to end with a newline, and newlines right after the header length are
        // skipped; for example, with no declaration and text "\n\n<molecule>..." the body starts
        // at offset 2. Text holding only newlines after the header is kept as is.
        if (l_recordText.length() != 0 &&
            l_recordText.charAt(l_recordText.length() - 1) != '\n') {
            l_recordText.append('\n');
        }
        int offset = l_headerLength;
        while (offset < l_recordText.length() && l_recordText.charAt(offset) == '\n') {
            offset++;
        }
        String l_body;
        if (offset < l_recordText.length()) {
            // cut the leading empty lines
            l_body = l_recordText.substring(offset);
        } else {
            // the record text holds nothing after the header but newlines
            l_body = l_recordText.substring(l_headerLength);
        }
        return new MRecord(l_recordStartPos, l_recordEndPos,
                           l_recordStartLineCount, l_body,
                           l_properties,
                           l_lines);
    }

    /**
     * "mrv" once any MDocument, MHead or propertyList tag has marked the input, otherwise "cml".
     */
    public String getRecognizedFormat() {
        return this.mrvFormat ? "mrv" : "cml";
    }

    /**
     * Rebuilds the document opening: XML declaration, root tag, then the header's string and raw
     * content, each ending in a newline. Without a root tag a bare <cml> opening is used, matching
     * the default of getFooterAsString.
     */
    public String getHeaderAsString() {
        StringBuffer result = new StringBuffer();
        String l_xmlDeclaration = getGrabbedHeader();
        if (l_xmlDeclaration != null) {
            result.append(withNewline(l_xmlDeclaration));
        }
        if (rootTag != null) {
            result.append(withNewline(rootTag));

            if (header != null) {
                String prettyPropertyHeader = header.getString();
                if (prettyPropertyHeader != null) {
                    result.append(withNewline(prettyPropertyHeader));
                }
                if (header.getContent() != null) {
                    result.append(withNewline(header.getContent().toString()));
                }
            }
        } else {
            result.append("<cml>\n");
        }
        return result.toString();
    }

    /**
     * Null and empty strings are returned unchanged.
     */
    private static String withNewline(String s) {
        if (s != null && s.length() > 0 && !s.endsWith("\n")) {
            return s + "\n";
        }
        return s;
    }

    public String getFooterAsString() {
        return rootElement != null ? "</" + rootElement + ">\n" :
               "</cml>\n";
    }

    public String getOptions() {
        return options;
    }

    /**
     * Reads tags up to the closing MDocument, passing MChemicalStruct elements to
     * readChemicalStruct and skipping others with their text kept in the buffer. A closing tag
     * that is not self-closing is an XML error, and end of input ends the loop without error.
     */
    private void readDocumentBody(MPropertyContainer o,
                                  StringBuffer l_strbuff)
            throws MRecordParseException, IOException {
        String tag;
        while ((tag = readNextTag(l_strbuff)) != null) {
            if (tag.equalsIgnoreCase("MDocument") && isTagClosing() &&
                (!isTagSingle())) {
                break;
            }
            if (isTagClosing()) {
                if (!isTagSingle()) {
                    throw new MRecordParseException(currentPosition(),
                                                    "invalid XML");
                }
            } else if (tag.equalsIgnoreCase("MChemicalStruct")) {
                readChemicalStruct(o, l_strbuff);
            } else {
                skipTag(tag, l_strbuff);
            }
        }
    }

    /**
     * Same pattern one level down: molecules and reactions inside MChemicalStruct go to
     * readMolecule with the shared container, so all their properties land in the record's one
     * container.
     */
    private void readChemicalStruct(MPropertyContainer o,
                                    StringBuffer l_strbuff)
            throws MRecordParseException, IOException {
        String tag;
        while ((tag = readNextTag(l_strbuff)) != null) {
            if (tag.equalsIgnoreCase("MChemicalStruct") &&
                isTagClosing() && (!isTagSingle())) {
                break;
            }
            if (isTagClosing()) {
                if (!isTagSingle()) {
                    throw new MRecordParseException(currentPosition(),
                                                    "invalid XML");
                }
            } else if (tag.equalsIgnoreCase("molecule") ||
                    tag.equalsIgnoreCase("reaction")) {
                readMolecule(tag, o, l_strbuff);
            } else {
                skipTag(tag, l_strbuff);
            }
        }
    }

    /**
     * Tag text is appended to the buffer as it is read; l_startBuffLen marks where the latest tag
     * began, so a propertyList can be cut back out of the record text before its properties are
     * read with no buffer.
     */
    private void readMolecule(String mol_tag,
                              MPropertyContainer o,
                              StringBuffer l_strbuff)
            throws MRecordParseException, IOException {
        int l_startBuffLen = l_strbuff.length();
        String tag;
        while ((tag = readNextTag(l_strbuff)) != null) {
            if (tag.equalsIgnoreCase(mol_tag) && isTagClosing() &&
                (!isTagSingle())) {
                break;
            }
            if (isTagClosing()) {
                if (!isTagSingle()) {
                    throw new MRecordParseException(currentPosition(),
                                                    "invalid XML");
                }
            } else if (tag.equalsIgnoreCase("propertyList") &&
                    (!isTagSingle())) {
                // propertyList tag already read into l_strbuff, remove it:
                l_strbuff.setLength(l_startBuffLen);
                readPropertyList(o);
            } else {
                skipTag(tag, l_strbuff);
            }
            l_startBuffLen = l_strbuff.length();
        }
    }


    /**
     * Reads until the closing propertyList, passing each opening property tag to readProperty and
     * skipping other opening elements; closing tags other than </propertyList> are ignored.
     * Nothing is written to a text buffer.
     */
    protected void readPropertyList(MPropertyContainer o) throws
            MRecordParseException, IOException {
        String l_XMLTag;

        while ((l_XMLTag = readNextTag(null)) != null) {
            if (l_XMLTag.equalsIgnoreCase("property")) {
                if (!isTagClosing()) {
                    readProperty(l_XMLTag, o);
                }
            } else if (l_XMLTag.equalsIgnoreCase("propertyList") &&
                    isTagClosing() && (!isTagSingle())) {
                break;
            } else if (!isTagClosing()) {
                skipTag(l_XMLTag, null);
            }
        }
    }

    /**
     * The property name comes from dictRef, or from title when dictRef is absent; without either,
     * values are read but not stored. l_propLevel counts nested property tags so the method
     * returns at the matching </property>, and l_scalarLevel lets only an outermost scalar or
     * array be read.
     */
    private void readProperty(String l_tag, MPropertyContainer l_Properties) throws
            MRecordParseException, IOException {
        String l_description = getTagProperty("dictRef");
        if(l_description == null) {
            l_description = getTagProperty("title");
        }
        String l_dataType, l_delimiter, l_recordCharacters;
        Integer l_iSize;
        int l_propLevel = 1, l_scalarLevel = 0, l_size = -1;

        while ((l_tag = readNextTag(null)) != null) {
            if (l_tag.equalsIgnoreCase("property")) {
                if (isTagClosing()) {
                    if (--l_propLevel == 0) {
                        return;
                    }
                } else {
                    l_propLevel++;
                }
            } else if (l_tag.equalsIgnoreCase("scalar")) {
                if (isTagClosing()) {
                    --l_scalarLevel;
                } else if (++l_scalarLevel == 1) {
                    l_recordCharacters = readData(null);
                    l_dataType = getTagProperty("dataType");

                    if (l_description != null) {
                        l_Properties.set(l_description,
                                         stringToScalar(l_dataType,
                                                l_recordCharacters));
                    }
                }
            } else if (l_tag.equalsIgnoreCase("array")) {
                if (isTagClosing()) {
                    --l_scalarLevel;
                } else if (++l_scalarLevel == 1) {
                    l_dataType = getTagProperty("dataType");
                    l_delimiter = getTagProperty("delimiter");
                    // Data chunks are joined with the first delimiter character, a space by
                    // default. The factory still gets -1 when the delimiter attribute is absent or empty.
                    char delim = l_delimiter == null || l_delimiter.length() == 0 ? ' ' : l_delimiter.charAt(0);
                    l_iSize = getTagPropertyAsInteger("size");
                    l_size = l_iSize != null ? l_iSize.intValue() : -1;

                    StringBuffer chars = new StringBuffer();
                    l_recordCharacters = readData(null);
                    // Chunks are read until an empty one; for example, chunks "1 2" and "3" with
                    // no delimiter attribute become "1 2 3".
                    while (l_recordCharacters.length() != 0) {
                        if (chars.length() != 0) {
                            chars.append(delim);
                        }
                        chars.append(l_recordCharacters);
                        l_recordCharacters = readData(null);
                    }
                    if (l_description != null) {
                        l_Properties.set(l_description,
                                         stringToArray(l_dataType,
                                              chars.toString(),
                                              l_size,
                                              l_delimiter != null && l_delimiter.length() != 0 ? l_delimiter.charAt(0) : -1));
                    }
                }
            }
        }
    }

    /**
     * A failing close sets inputStream to null, and the exception is not passed on.
     */
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ex) {
                inputStream = null;
            }
        }
    }

    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    public MolInputStream getMolInputStream() {
        return (MolInputStream) inputStream;
    }

    public boolean isSeekable() {
        return inputStream.isSeekable();
    }

    public long getFilePointer() {
        return getCurrentTagFilePos();
    }

    public int getLineCount() {
        return inputStream.getLineCount();
    }

    /**
     * Moves the stream to the given position and line and sets recordCount, so record numbers in
     * later errors continue from recNo.
     */
    public void seek(final long fpos, final int lineNo, final int recNo) throws IOException {
        inputStream.seek(fpos, lineNo);
        this.recordCount = recNo;
    }

    public boolean isPropertyRecord() {
        return this.propertyRecord;
    }

    public int getRecordCount() {
        return this.recordCount;
    }

    /**
     * Record numbers are 1-based: while a record is read, recordCount + 1 is its number.
     */
    private MRecordReader.Position currentPosition() {
        return new MRecordReader.Position(recordCount + 1, inputStream.getLineCount());
    }


    /**
     * Without a data type the text becomes a string property, and a leading "xsd:" is dropped.
     * ENTITY values must look like "MProp:type:value"; for example, "MProp:foo:bar" has its second
     * colon at index 9, so the factory gets type "foo" and value "bar". Other types go to
     * createScalarXSD, and factory errors are rethrown with the current position.
     */
    protected MProp stringToScalar(String dataType, String text) throws
            MRecordParseException {
        if (dataType == null) {
            return new MStringProp(text);
        }
        if (dataType.startsWith("xsd:")) {
            dataType = dataType.substring(4);
        }
        if (dataType.equals("ENTITY")) {
            if (text.startsWith("MProp:")) {
                int pos = text.indexOf(':', 6);
                if (pos >= 0) {
                    try {
                        return MPropFactory.createScalar(text.substring(6, pos),
                                text.substring(pos + 1));
                    } catch (MolFormatException e) {
                        throw new MRecordParseException(currentPosition(), e);
                    }
                } else {
                    throw new MRecordParseException(currentPosition(), "Cannot read ENTITY type property, " +
                            "\"MProp:\" is not followed by type name");
                }
            } else {
                throw new MRecordParseException(currentPosition(), "Cannot read ENTITY type property, " +
                        "value does not start with \"MProp:\"");
            }
        }
        try {
            return MPropFactory.createScalarXSD(dataType, text);
        } catch (MolFormatException e) {
            throw new MRecordParseException(currentPosition(), e);
        }
    }

    /**
     * Uses the same prefix handling as stringToScalar, but a null data type is passed to the
     * factory as is; delim is the delimiter character, or -1 when there is none.
     */
    protected MProp stringToArray(String dataType, String text, int size, int delim) throws
            MRecordParseException {
        if (dataType != null && dataType.startsWith("xsd:")) {
            dataType = dataType.substring(4);
        }
        try {
            return MPropFactory.createArrayXSD(dataType, text, size, delim);
        } catch (MolFormatException e) {
            throw new MRecordParseException(currentPosition(), e);
        }
    }

    /**
     * Reads a line and, in Marvin alias, pseudo and extra label attributes,
     * replaces some numeric character references by escaped unicode forms.
     */
    @Override
    protected String readLine() throws IOException {
        // Only lines whose first non-blank text is an mrvAlias, mrvPseudo or mrvExtraLabel
        // attribute are changed. In the replacement strings the doubled backslashes give one
        // literal backslash, so the output holds backslash-u escapes.
        if (inputStream != null) {
            String l_line = super.readLine();

            /*
             * The XML parser would turn numeric character references such as
             * &#32; into plain characters, losing the Marvin specific escaped
             * form of these attribute values, so they are converted here.
             */
            if (l_line != null && l_line.matches("^[ \\t]*mrv(Alias|Pseudo|ExtraLabel)=.*")) {
                l_line = l_line.replaceAll("&#32;", "\\\\u0020");
                l_line = l_line.replaceAll("&#46;", "\\\\u002e");
                l_line = l_line.replaceAll("&#48;", "\\\\u0030");
            }
            return l_line;
        }
        return null;
    }

    /**
     * Returns the collected line counts behind a leading 0; for example, collected [12] gives [0,
     * 12] and none gives [0]. Clears the list and increments recordCount, so it runs once per
     * record.
     */
    protected int[] endRecord() {
        int l_reclineSize = recordLines.size();
        int[] l_recLines = new int[l_reclineSize + 1];
        l_recLines[0] = 0;
        for (int i = 0; i < l_reclineSize; i++) {
            l_recLines[i + 1] = recordLines.get(i); // +1 => l_recLines[0] = 0
        }
        recordLines.clear();
        recordCount++;
        return l_recLines;
    }

    /**
     * Finds the first record tag, seeking past the header when the stream allows, then skips one
     * element after another until a closing tag or end of input. Each element named like the first
     * record adds its start and end position to the result, which alternates start and end, and
     * adds its start line to recLineCounts when given. Errors are printed and the positions found
     * so far are returned.
     */
    public LongVector detectRecordPositions(IntVector recLineCounts) throws
            MolFormatException {
        LongVector recPositions = new LongVector();
        try {
            String tag;
            // When the root element is itself a record tag, its name is used directly and no
            // search is made.
            if (isRecordTag(rootElement)) {
                tag = rootElement;
            } else {
                if (header != null && isSeekable()) {
                    seek(header.getEndPosition(), header.getEndLine(), 0);
                }
                tag = null;
                while (!isRecordTag(tag)) {
                    tag = readNextTag(null);
                    if (tag == null) {
                        break;
                    }
                }
            }
            String recordTag = tag;
            long endLine;
            long endPos = -1;
            while (tag != null && !isTagClosing()) {
                long startPos = getCurrentTagFilePos();
                int lineNo = getLineCount();
                try {
                    skipTag(tag, null);
                } catch (MolFormatException ex) {
                    ex.printStackTrace();
                    break;
                }
                endLine = getLineCount();
                // The end is one before the position of the next tag; it is moved up by one below
                // when the next tag starts on the line where this element ended.
                endPos = getCurrentTagFilePos() - 1;
                boolean add = false;
                // Comparing against the start of the last stored pair keeps the same element from
                // being added twice.
                if (tag.equals(recordTag) && (recPositions.size() == 0 ||
                                                recPositions.get(recPositions.size() - 2) != startPos)) {
                    add = true;
                }
                tag = readNextTag(null);
                if (add) {
                    if (endLine == getLineCount()) {
                        ++endPos;
                    }
                    recPositions.add(startPos);
                    recPositions.add(endPos);
                    if (recLineCounts != null) {
                        recLineCounts.add(lineNo);
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return recPositions;
    }

    public String getXmlDeclarationHeader() {
        return getGrabbedHeader();
    }

    public String getRootElement() {
        return rootElement;
    }

    public MPropertyContainer getMarvinProperties() {
        if (header != null) {
            final MPropertyContainer properties = header.getPropertyContainer();
            if (properties != null && properties.size() > 0) {
                return properties;
            }
        }
        return null;
    }

}
