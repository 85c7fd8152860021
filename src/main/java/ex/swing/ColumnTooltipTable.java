package ex.swing;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/**
 * Table whose column headers each show their own tooltip.
 * <p>
 * Subclasses statically import many device calls, so this class declares no method whose name
 * could hide one of them. JTable's constructor already calls getModel(), which a subclass may
 * override before its own fields are set, so nothing this class adds to construction uses the
 * model.
 */
public class ColumnTooltipTable extends JTable {
    private static final long serialVersionUID = -1L;

    private String[] toolTips = new String[0];

    /**
     * Tips are given in model column order, so they stay with their columns when the user
     * reorders them. A column past the end of tips has none.
     */
    public void setToolTips(final String[] tips) {
        toolTips = tips;
    }

    /**
     * Called from JTable's constructor, before this class's fields are set; the header reads the
     * tips only when the mouse rests on it.
     */
    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
            private static final long serialVersionUID = -1L;

            @Override
            public String getToolTipText(final MouseEvent e) {
                int column = columnAtPoint(e.getPoint());
                if (column < 0) {
                    return null;
                }
                int index = getColumnModel().getColumn(column).getModelIndex();
                return index < toolTips.length ? toolTips[index] : null;
            }
        };
    }
}
