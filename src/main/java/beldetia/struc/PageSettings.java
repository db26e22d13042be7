package beldetia.struc;

/**
 * Multipage layout of a document: whether it is on, the selected page (zero-based), the page grid
 * and the page size and margins.
 */
public class PageSettings {
    private boolean enabled;
    private int selectedPage;
    private int columnCount = 1, rowCount = 1;
    private double width, height, leftMargin, rightMargin, topMargin, bottomMargin;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean b) { enabled = b; }
    public int getSelectedPage() { return selectedPage; }
    public void setSelectedPage(int p) { selectedPage = p; }
    public int getColumnCount() { return columnCount; }
    public void setColumnCount(int n) { columnCount = n; }
    public void setRowCount(int n) { rowCount = n; }
    public void setWidth(double w) { width = w; }
    public void setHeight(double h) { height = h; }
    public void setLeftMargin(double m) { leftMargin = m; }
    public void setRightMargin(double m) { rightMargin = m; }
    public void setTopMargin(double m) { topMargin = m; }
    public void setBottomMargin(double m) { bottomMargin = m; }
}
