/*
 * Keeps the field, placement, display and query settings of a data S-group, each read and written
 * through its own getter and setter, plus an ordered list of data lines appended one at a time.
 * Nothing checks the values or ties them to each other, so callers set them after construction.
 * The superclass is given type 10.
 */
package beldetia.struc.sgroup;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;

/**
 * Data S-group, type 10: a named field with data lines attached to its atoms, and how it is
 * placed and shown. Integer setters take null as unset; their getters give 0 when unset.
 */
public class DataSgroup extends Sgroup {
    private String fieldName;
    private String fieldType;
    private String units;
    /**
     * Placement coordinates, 0 until set; whether they count as absolute is kept separately in
     * absolutePlacement.
     */
    private double x;
    private double y;
    private boolean dataDetached;
    private boolean absolutePlacement;
    private boolean unitDisplayed;
    private int displayedChars;
    private int displayedLines;
    private char tag; // '\0' when unset
    private int pos;
    private String queryCode;
    private String queryOp;
    /**
     * Raw list holding only the strings passed to addDataLine, so getDataLine can cast back;
     * indexes follow the order of addition from 0.
     */
    private ArrayList dataLines = new ArrayList();

    public DataSgroup(Molecule mol) {
        super(mol, 10);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String s) {
        fieldName = s;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String s) {
        fieldType = s;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String s) {
        units = s;
    }

    public double getX() {
        return x;
    }

    public void setX(double v) {
        x = v;
    }

    public double getY() {
        return y;
    }

    public void setY(double v) {
        y = v;
    }

    public boolean isDataDetached() {
        return dataDetached;
    }

    public void setDataDetached(boolean b) {
        dataDetached = b;
    }

    public boolean isAbsolutePlacement() {
        return absolutePlacement;
    }

    public void setAbsolutePlacement(boolean b) {
        absolutePlacement = b;
    }

    public boolean isUnitDisplayed() {
        return unitDisplayed;
    }

    public void setUnitDisplayed(boolean b) {
        unitDisplayed = b;
    }

    public int getDisplayedChars() {
        return displayedChars;
    }

    /**
     * Null and an explicit 0 both store 0, so the getter cannot tell unset from zero;
     * setDisplayedLines and setPos behave the same way.
     */
    public void setDisplayedChars(Integer n) {
        displayedChars = n == null ? 0 : n.intValue();
    }

    public int getDisplayedLines() {
        return displayedLines;
    }

    public void setDisplayedLines(Integer n) {
        displayedLines = n == null ? 0 : n.intValue();
    }

    public char getTag() {
        return tag;
    }

    public void setTag(char c) {
        tag = c;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(Integer n) {
        pos = n == null ? 0 : n.intValue();
    }

    public String getQueryCode() {
        return queryCode;
    }

    public void setQueryCode(String s) {
        queryCode = s;
    }

    public String getQueryOp() {
        return queryOp;
    }

    public void setQueryOp(String s) {
        queryOp = s;
    }

    /**
     * Appends at the end; duplicates and null are kept, and the count grows by one per call.
     */
    public void addDataLine(String s) {
        dataLines.add(s);
    }

    public int getDataLineCount() {
        return dataLines.size();
    }

    /**
     * Throws IndexOutOfBoundsException from ArrayList.get for i outside 0 to count-1.
     */
    public String getDataLine(int i) {
        return (String) dataLines.get(i);
    }
}
