package ex.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

/**
 * Scrolling table editor for a list of values, with a control above it for the number of rows.
 * The model given becomes the table's model and reads the rows from getData(); a row the user has
 * not filled in yet holds null. The control adds and removes rows at the end, in steps of the
 * quantum, and every such change fires a table model event.
 */
public class EditTable<T> extends JPanel {
    private static final long serialVersionUID = -1L;

    private final AbstractTableModel model;
    private final List<T> data = new ArrayList<>();
    private int quantum = 1;

    private JTable table = null;
    private JScrollPane scrollPane = null;
    private JPanel countPanel = null;
    private JSpinner countSpinner = null;
    private CountModel countModel = null;

    /**
     * Nothing here calls the model, which may reach this editor through a field that is only set
     * once the constructor returns. The table is made on first use.
     */
    public EditTable(final AbstractTableModel model) {
        super(new BorderLayout());
        this.model = model;
        add(getCountPanel(), BorderLayout.NORTH);
        add(getScrollPane(), BorderLayout.CENTER);
        // The dialogs refill getData() without an event just before showing the editor, so the
        // count is redrawn whenever it comes into view.
        addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(final HierarchyEvent e) {
                if (0 != (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) && isShowing()) {
                    getCountModel().changed();
                }
            }
        });
    }

    public JTable getTable() {
        if (table == null) {
            table = new JTable(model);
            getScrollPane().setViewportView(table);
            model.addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(final TableModelEvent e) {
                    getCountModel().changed();
                }
            });
        }
        return table;
    }

    /**
     * The rows themselves, as the model reads them. Changing the list directly fires no event.
     */
    public List<T> getData() {
        return data;
    }

    /**
     * Sets how many rows the count control adds or removes at a time; 0 or 1 gives single rows.
     */
    public void setQuantum(final int quantum) {
        this.quantum = quantum;
    }

    private JScrollPane getScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane();
        }
        return scrollPane;
    }

    private JPanel getCountPanel() {
        if (countPanel == null) {
            countPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            countPanel.add(new JLabel("Steps"));
            countPanel.add(getCountSpinner());
        }
        return countPanel;
    }

    /**
     * The spinner's arrows move by one quantum; a typed count is rounded to a whole number of
     * quanta from the current one.
     */
    private JSpinner getCountSpinner() {
        if (countSpinner == null) {
            countSpinner = new JSpinner(getCountModel());
            JFormattedTextField field = ((JSpinner.DefaultEditor) countSpinner.getEditor()).getTextField();
            field.setEditable(true);
            field.setColumns(6);
        }
        return countSpinner;
    }

    private CountModel getCountModel() {
        if (countModel == null) {
            countModel = new CountModel();
        }
        return countModel;
    }

    private int step() {
        return Math.max(1, quantum);
    }

    /**
     * Adds rows of null or removes rows at the end, a whole number of steps, to come as near to
     * count as that allows.
     */
    private void setRowCount(final int count) {
        int size = data.size();
        int target = Math.max(0, size + Math.round((float) (count - size) / step()) * step());
        if (target == size) {
            return;
        }
        // An edit still open would otherwise be written to a row that may be gone.
        if (getTable().isEditing() && !getTable().getCellEditor().stopCellEditing()) {
            getTable().getCellEditor().cancelCellEditing();
        }
        while (data.size() < target) {
            data.add(null);
        }
        data.subList(target, data.size()).clear();
        model.fireTableDataChanged();
    }

    /**
     * Spinner model that reads the count straight from the data, so the arrows are right even
     * when the list was changed without an event and the display lags.
     */
    private class CountModel extends AbstractSpinnerModel {
        private static final long serialVersionUID = -1L;

        @Override
        public Object getValue() {
            return data.size();
        }

        @Override
        public void setValue(final Object value) {
            setRowCount(((Number) value).intValue());
            changed();
        }

        @Override
        public Object getNextValue() {
            return data.size() + step();
        }

        @Override
        public Object getPreviousValue() {
            return Math.max(0, data.size() - step());
        }

        /**
         * Redraws the spinner with the current count.
         */
        void changed() {
            fireStateChanged();
        }
    }
}
