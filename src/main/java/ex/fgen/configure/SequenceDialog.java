/*
 * Modal editor for one Sequence: its SequencePoint steps are copied into an EditTable with index,
 * waveform and count columns, and a chart in the upper half of a split pane is redrawn on every
 * model change and resize. show loads the sequence and blocks in setVisible until OK or Cancel
 * hides the dialog, then returns a copy carrying the edited name and steps on OK, or null
 * otherwise. A step stores its waveform as a handle; the table shows and accepts it as the
 * matching Waveform's toString from the waves list.
 */
package ex.fgen.configure;

import ex.fgen.FgenCore.Sequence;
import ex.fgen.FgenCore.SequencePoint;
import ex.fgen.FgenCore.Waveform;
import ex.fgen.configure.VisualizePanel.SequenceChartPanel;
import ex.swing.EditTable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class SequenceDialog extends JDialog {
	private static final long serialVersionUID = -1L;

	private Container backPane = null;

	private JPanel buttonPanel = null;

	private JButton okButton = null;

	private JButton cancelButton = null;

	/**
	 * toString supplies the OK and Cancel button labels.
	 */
	public static enum InputMode {
		OK("OK"),
		CANCEL("Cancel");
		private String string;

		private InputMode(String string) {
			this.string = string;
		}

		public String toString() {
			return string;
		}
	}

	/**
	 * Records how the dialog was closed; show resets it to CANCEL first, so closing through the
	 * window frame also makes show return null.
	 */
	private InputMode inputMode = null;

	private JScrollPane scrollPane = null;

	private EditTable<SequencePoint> editTable = null;

	private JTextField nameField = null;
	
	/**
	 * Only the reference is kept; the waveform column and its editor read this list each time, so
	 * later changes to it show up.
	 */
	private List<Waveform> waves = null;
	
	public SequenceDialog(Frame frame, List<Waveform> waves) {
		// The dialog is modal, which is what makes setVisible(true) in show block until a button
		// hides it.
		super(frame, true);
		
		this.waves  = waves;
		
		setContentPane(getBackPane());
		setResizable(true);
		pack();
		setLocationRelativeTo(frame);
	}

	public JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.getViewport().add(getTable());
			scrollPane.setPreferredSize(new Dimension(100, 400));
		}
		return scrollPane;
	}

	private EditTable<SequencePoint> getTable() {
		if (editTable == null) {
			// Rows come straight from the EditTable's data list, and an entry may be null, which
			// marks a step that has no data yet.
			editTable = new EditTable<SequencePoint>(new AbstractTableModel() {
				private static final long serialVersionUID = -1L;
				private String[] columnNames = { "Index", "Waveform", "Count" };
				private Class<?>[] columnClasses = { Integer.class, String.class, Integer.class };

				@Override public String getColumnName(int col) {
					return columnNames[col];
				}

				@Override public Class<?> getColumnClass(int col) {
					return columnClasses[col];
				}

				@Override public int getColumnCount() {
					return columnNames.length;
				}

				@Override public int getRowCount() {
					return getTable().getData().size();
				}

				@Override public boolean isCellEditable(int row, int col) {
					// The index column is derived from the row position and cannot be edited.
					return col > 0;
				}

				@Override public Object getValueAt(int row, int col) {
					SequencePoint p = getTable().getData().get(row);
					switch (col) {
						case 0:
							return row;
						case 1:
							if (p == null) return null;
							
							// The waveform name is looked up by handle; if no waveform in waves
							// has that handle, the loop ends, control reaches the final return and
							// the cell is empty.
							for (Waveform w : waves) {
								if (w.handle == p.handle) {
									return w.toString();
								}
							}
							break;
						case 2:
							if (p == null) return null;
							return p.count;
					}
					return null;
				}

				// A null step is replaced by a new SequencePoint(0, 1) before either field is set.
				// For the waveform column, the first waveform whose toString equals the chosen
				// text supplies the handle; if none matches, nothing is stored.
				// fireTableDataChanged then triggers the listener that redraws the chart.
				@Override public void setValueAt(Object value, int row, int col) {
					SequencePoint p = getTable().getData().get(row);
					if (p == null) {
						// Step has no data yet
						p = new SequencePoint(0, 1);
					}
					
					if (row >= getTable().getData().size()) {
						return;
					}
					
					switch (col) {
						case 1:
							String name = value.toString();
							for (Waveform w : waves) {
								if (w.toString().equals(name)) {
									p.handle = w.handle;
									getTable().getData().set(row, p);
									break;
								}
							}
							break;
						case 2:
							p.count = (Integer)value;
							getTable().getData().set(row, p);
							break;
					}
					fireTableDataChanged();
				}
			});
			
			// Commits only numbers from -1 to 1: 0.5 commits, 1.5 throws ParseException and the
			// edit stays open, and a parsed value of any other type returns without committing.
			JFormattedTextField f = new JFormattedTextField(NumberFormat.getNumberInstance()) {
				private static final long serialVersionUID = -1L;

				@Override public void commitEdit() throws ParseException {
					Object o = getFormatter().stringToValue(getText());
					double d;
					if (o instanceof Long) {
						d = (Long)o;
					} else if (o instanceof Integer) {
						d = (Integer)o;
					} else if (o instanceof Double) {
						d = (Double)o;
					} else {
						return;
					}
					if (d >= -1.0 && d <= 1.0) {
						super.commitEdit();
					} else {
						throw new ParseException("Invalid waveform value", 0);
					}
				}
			};
			// When focus leaves with invalid text, the field goes back to the last committed
			// value.
			f.setFocusLostBehavior(JFormattedTextField.REVERT);
			
			editTable.getTable().setDefaultEditor(Double.class, new DefaultCellEditor(f) {
				private static final long serialVersionUID = -1L;
				// The edited value is turned back into a Double through its string form.
				@Override public Object getCellEditorValue() {
					Object o = super.getCellEditorValue();
					return Double.valueOf(o.toString());
				}
			});
			
			// Every model change, including each setValueAt, redraws the chart from the current
			// steps.
			editTable.getTable().getModel().addTableModelListener(new TableModelListener() {
				@Override public void tableChanged(TableModelEvent e) {
					updateChart();
				}
			});
			
			editTable.getTable().getColumn("Waveform").setCellEditor(new WaveformEditor());
		}
		return editTable;
	}
	
	/**
	 * The combo box is refilled from waves each time editing starts, so it follows the current
	 * list, and shows the step's current waveform. Picking an item ends editing at once, and
	 * setValueAt matches the chosen Waveform by toString.
	 */
	private class WaveformEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = -1L;
		JComboBox box = new JComboBox();
		
		@Override public Object getCellEditorValue() {
			if (box != null) {
				return box.getSelectedItem();
			} else {
				return null;
			}
		}

		public WaveformEditor() {
			box.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					WaveformEditor.this.fireEditingStopped();
				}
			});
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			box.removeAllItems();
			for (Waveform w : waves) {
				box.addItem(w);
				if (w.toString().equals(value)) {
					box.setSelectedItem(w);
				}
			}
			return box;
		}
	}
	
	/**
	 * Split pane with the chart on top and, below it, the name field, a separator, the table
	 * taking all spare height, another separator and the buttons.
	 */
	private Container getBackPane() {
		if (backPane == null) {
			Container edit = new JPanel();
			edit.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			c.gridx = 0;
			
			c.weighty = 0.0;
			c.gridy = 0;
			edit.add(getNameField(), c);
			c.gridy++;
			
			edit.add(new JSeparator(), c);
			c.gridy++;
			
			c.weighty = 1.0;
			edit.add(getTable(), c);
			c.gridy++;
			
			c.weighty = 0.0;
			edit.add(new JSeparator(), c);
			c.gridy++;
			
			edit.add(getButtonPanel(), c);
			backPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, getChart(), edit);
		}
		return backPane;
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.setName("GradientOnlyPanel");
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	SequenceChartPanel chart = null;
	private SequenceChartPanel getChart() {
		if (chart == null) {
			chart = new SequenceChartPanel("");
			// A new chart has a zero size, so only the 200-pixel preferred height has any effect
			// here.
			chart.setPreferredSize(new Dimension(chart.getSize().width, 200));
			
			chart.addComponentListener(new ComponentListener() {
				@Override public void componentHidden(ComponentEvent arg0) { }
				@Override public void componentMoved(ComponentEvent arg0) { }
				// Redrawn on resize so the plot follows the chart's new dimensions.
				@Override public void componentResized(ComponentEvent arg0) {
					updateChart();
				}
				@Override public void componentShown(ComponentEvent arg0) { }
			});
		}
		return chart;
	}
	
	private AbstractButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(InputMode.OK.toString());
			okButton.setName("GreenButton");
			okButton.setPreferredSize(new Dimension(100, 20));
			okButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent event) {
					// Check for missing step waveforms
					for (int i=0;i<getTable().getData().size();i++) {
						SequencePoint p = getTable().getData().get(i);
						if (p == null) {
							JOptionPane.showMessageDialog(SequenceDialog.this, String.format("Missing waveform data in step %d", i), "Cannot Save Waveform", JOptionPane.ERROR_MESSAGE);
							getTable().getTable().setRowSelectionInterval(i, i);    
							getTable().getTable().scrollRectToVisible(getTable().getTable().getCellRect(i, 1, true));
							return;
						}
					}
					inputMode = InputMode.OK;
					// Hiding the modal dialog returns control to show, which then reads inputMode.
					setVisible(false);
				}
			});
		}
		return okButton;
	}

	private AbstractButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(InputMode.CANCEL.toString());
			cancelButton.setName("RedButton");
			cancelButton.setPreferredSize(new Dimension(100, 20));
			cancelButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent event) {
					inputMode = InputMode.CANCEL;
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	public InputMode getInputMode() {
		return inputMode;
	}

	public void clearInputMode() {
		inputMode = InputMode.CANCEL;
	}

	private void updateChart() {
		// The chart is handed the live step list, and updateUI forces a repaint.
		getChart().update(getTable().getData(), 1, 1, 0, 1, "");
		getChart().updateUI();
	}

	public Sequence show(final Sequence s) {
		clearInputMode();
		// The table is refilled from s, so the rows hold the same SequencePoint objects that s
		// holds.
		getTable().getData().clear();
		getTable().getData().addAll(s);
		updateChart();
		
		getNameField().setText(s.name);
		
		getTable().getTable().clearSelection();
		getTable().getTable().updateUI();
		
		setVisible(true);

		// Only OK builds a result; CANCEL falls through to return null.
		switch (getInputMode()) {
			case OK:
				// The copy keeps everything else from s and gets the name from the field and its
				// steps replaced by the table's rows, in table order.
				Sequence newOne = s.copy();
				newOne.name = getNameField().getText();
				newOne.clear();
				newOne.addAll(getTable().getData());
				return newOne;
		}

		return null;
	}

	private JTextField getNameField() {
		if (nameField == null)
			nameField = new JTextField();
		return nameField;
	}
}
