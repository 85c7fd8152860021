/*
 * Modal dialog for editing a waveform's name, sample values and marker position, with a live chart
 * of the samples above the editor in a split pane. The show method copies the waveform's data into
 * the table's list, blocks while the dialog is visible, and then returns an edited copy on OK or
 * null otherwise. Table edits are limited to values in [-1, 1]: the formatted field rejects other
 * numbers on commit, the cell editor turns text into a Double, and the model drops anything that
 * still fails. Each model change and each chart resize redraws the chart from the table's list.
 */
package ex.fgen.configure;

import ex.fgen.FgenCore;
import ex.swing.EditTable;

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

import javax.swing.AbstractButton;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public class WaveformDialog extends JDialog
  {

  private static final long serialVersionUID = -1L;
  
  private Container backPane = null;
  private JPanel buttonPanel = null;
  private JButton okButton = null;
  private JButton cancelButton = null;
  
  /**
   * Outcome of the last showing; toString gives the button label.
   */
  public enum InputMode
    { 
    OK("OK"), 
    CANCEL("Cancel");
    
    private String string;
    
    private InputMode(String string)
      {
      this.string = string;
      }

    public String toString() 
      { 
      return string;
      }
    }

  /**
   * Set by the buttons. show resets it to CANCEL first, so closing the window any other way counts
   * as Cancel.
   */
  private InputMode inputMode = null;

  public WaveformDialog(Frame frame)
    {
    // Modal, so setVisible(true) in show does not return until the dialog is hidden.
    super(frame, true);
    setContentPane(getBackPane());
    setResizable(true);
    pack();
    setLocationRelativeTo(frame);
    }

  private JScrollPane scrollPane = null;
  
  public JScrollPane getScrollPane()
    {
    if(scrollPane == null)
      {
      scrollPane = new JScrollPane();
      scrollPane.getViewport().add(getTable());
      scrollPane.setPreferredSize(new Dimension(100,400));
      }
    
    return scrollPane;
    }
    
  private EditTable<Double> editTable = null;

  private EditTable<Double> getTable()
    {
    if(editTable == null)
      {
      // The model reads rows straight from the EditTable's data list, so show fills that list and
      // the model only reports it.
      editTable = new EditTable<Double>(new AbstractTableModel()
        {
        private static final long serialVersionUID = -1L;

        private String[] columnNames = { "Index", "Data", "Marker" };

        private Class<?>[] columnClasses ={ Integer.class, Double.class, Boolean.class };

        public String getColumnName(int col)
          {
          return columnNames[col];
          }

        public Class<?> getColumnClass(int col)
          {
          return columnClasses[col];
          }

        public int getColumnCount()
          {
          return columnNames.length;
          }

        public int getRowCount()
          {
          return getTable().getData().size();
          }

        public boolean isCellEditable(int row, int col)
          {
          // Only the Index column is read-only.
          return col > 0;
          }

        public Object getValueAt(int row, int col)
          {
          switch(col)
            {
            case 0:
              return row;
            case 1:
              return getTable().getData().get(row);
            case 2:
              // The row equal to marker shows checked; if marker lies outside the rows, none does.
              return marker == row;
            default:
              return null;
            }
          }

        public void setValueAt(Object value, int row, int col)
          {
          // Edits to rows beyond the list are ignored.
          if(row < getTable().getData().size())
            {
            switch(col)
              {
              case 1:
                  {
                  // Values outside [-1, 1], and text that is no number (null from the editor), are
                  // dropped silently and the old value stays.
                  if(value == null) return;
                  double d = (Double)value;
                  if(d < -1.0 || d > 1.0) return;
                  getTable().getData().set(row, d );
                  }
                break;
              case 2:
                  {
                  // Checking a box moves the marker to that row; unchecking is ignored, so the
                  // marker cannot be cleared from the table.
                  if((Boolean)value)
                    marker = row;
                  }
                break;
              }
            // Reached only for accepted values and marker clicks; the listener below then redraws
            // the chart.
            fireTableDataChanged();
            }
          }
        });

      editTable.getTable().getColumn("Index").setPreferredWidth(10);
      editTable.getTable().getColumn("Data").setPreferredWidth(100);
      
      JFormattedTextField f = new JFormattedTextField(NumberFormat.getNumberInstance())
        {
        private static final long serialVersionUID = -1L;

        @Override
        public void commitEdit() throws ParseException
          {
          // Whole numbers parse as Long and decimals as Double; any other result returns without
          // committing.
          Object o = getFormatter().stringToValue(getText());
          double d = 0;
          
          if(o instanceof Long) d = ((Long)o).longValue();
          else if(o instanceof Integer) d = ((Integer)o).intValue();
          else if(o instanceof Double) d = ((Double)o).doubleValue();
          else return;
          
          // Written as a negated range test so that NaN is rejected too.
          if(!(d >= -1.0 && d <= 1.0)) throw new ParseException("Invalid waveform value",0);
          
          super.commitEdit();
          }
        };
        
      // Leaving the cell commits the text, so the checks above also run on focus loss.
      f.setFocusLostBehavior(JFormattedTextField.COMMIT);
      editTable.getTable().setDefaultEditor(Double.class, new DefaultCellEditor(f)
        {
        private static final long serialVersionUID = -1L;

        @Override
        public Object getCellEditorValue() 
          {
          Object o = super.getCellEditorValue();
          // The raw text is read with the field's NumberFormat, which parses whole numbers such as
          // "1" as Long, so the value is converted to the Double the column declares. Text that is
          // no number, or none, gives null.
          try
            {
            return NumberFormat.getNumberInstance().parse(o.toString()).doubleValue();
            }
          catch(ParseException e)
            {
            return null;
            }
          }
        
        } );
      
      // Every model change redraws the chart from the current data.
      editTable.getTable().getModel().addTableModelListener(new TableModelListener()
        {
        public void tableChanged(TableModelEvent e)
          {
          updateChart();
          }
        });
      
      editTable.setQuantum(capabilities.quantum);
      }
    return editTable;
    }

  /**
   * Field initializers run before the constructor body, so this is set by the time the
   * constructor's call to getBackPane reaches getTable and reads quantum.
   */
  private FgenCore.Capabilities capabilities = FgenCore.Capabilities.getInstance();
  
  private Container getBackPane()
    {
    if(backPane == null)
      {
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
      // Only the table row takes spare height; the name field, separators and buttons keep their
      // preferred size.
      c.weighty = 1.0;
      edit.add(getTable(), c);
      c.gridy++;
      c.weighty = 0.0;
      edit.add(new JSeparator(), c);
      c.gridy++;
      edit.add(getButtonPanel(), c);
      
      // Chart on top, editor below.
      backPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, getChart(), edit);
      }
    return backPane;
    }

  private JPanel getButtonPanel()
    {
    if(buttonPanel == null)
      {
      buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      buttonPanel.setName("GradientOnlyPanel");
      buttonPanel.add(getOkButton());
      buttonPanel.add(getCancelButton());
      }

    return buttonPanel;
    }

 VisualizePanel.FgenChart chart = null;

  private VisualizePanel.FgenChart getChart()
    {
    if(chart == null)
      {
      chart = new VisualizePanel.FgenChart("");
      chart.getAxisX().getAxisTitle().setTitle("");
      
      // Resizing redraws the chart because decimation targets the chart's current width.
      chart.addComponentListener(new ComponentListener()
        {
        @Override
        public void componentHidden(ComponentEvent arg0)
          {
          }

        @Override
        public void componentMoved(ComponentEvent arg0)
          {
          }

        @Override
        public void componentResized(ComponentEvent arg0)
          {
          updateChart();
          }

        @Override
        public void componentShown(ComponentEvent arg0)
          {
          }
        
        });
      }
    return chart;
    }

  private AbstractButton getOkButton()
    {
    if(okButton == null)
      {
      okButton = new JButton(InputMode.OK.toString());
      okButton.setName("GreenButton");
      okButton.setPreferredSize(new Dimension(100, 20));
      okButton.addActionListener(new ActionListener()
        {
        public void actionPerformed(ActionEvent event)
          {   
          // OK is refused while any entry is null: the first null row is selected and scrolled
          // into view, and the dialog stays open.
          for(int i=0; i<getTable().getData().size(); i++)
            {
            if(getTable().getData().get(i) == null)
              {
              JOptionPane.showMessageDialog(WaveformDialog.this,
                  String.format("Missing waveform data in step %d", i),
                  "Cannot Save Waveform", JOptionPane.ERROR_MESSAGE);

              getTable().getTable().setRowSelectionInterval(i,i);
              getTable().getTable().scrollRectToVisible(
                  getTable().getTable().getCellRect(i, 1, true));
  
              return;
              }
            }
          
          inputMode = InputMode.OK;
          // Hiding the modal dialog lets show continue past its setVisible call.
          setVisible(false);
          }
        });
      }
    return okButton;
    }

  private AbstractButton getCancelButton()
    {
    if(cancelButton == null)
      {
      cancelButton = new JButton(InputMode.CANCEL.toString());
      cancelButton.setName("RedButton");
      cancelButton.setPreferredSize(new Dimension(100, 20));
      cancelButton.addActionListener(new ActionListener()
        {
        public void actionPerformed(ActionEvent event)
          {
          inputMode = InputMode.CANCEL;
          setVisible(false);
          }
        });
      }
    return cancelButton;
    }

  public InputMode getInputMode()
    {
    return inputMode;
    }

  public void clearInputMode()
    {
    inputMode = InputMode.CANCEL;
    }

  private void updateChart()
    {
    // Fixed settings of range 1, gain 1, offset 0 and frequency 1, so the Y axis covers [-1, 1] in
    // its chosen unit and the X axis spans one second.
    getChart().update(getTable().getData(), 1.0, 1.0, 0.0, 1.0, "");
    }
  
  public FgenCore.Waveform show(FgenCore.Waveform w)
    {
    clearInputMode();
    
    getTable().getData().clear();
    getTable().getData().addAll(w.data);
    updateChart();
    getNameField().setText(w.name);
    // marker is set after updateChart, which does not use it.
    marker = w.marker;
    
    getTable().getTable().clearSelection();
    // The list was changed without model events, so the table is refreshed by hand.
    getTable().getTable().updateUI();
    
    setVisible(true);
    
    switch(getInputMode())
      {
      case OK:
        {
        // The result starts from w.copy(), so any field the dialog does not edit comes from w.
        FgenCore.Waveform newone = w.copy();
        newone.name = getNameField().getText();
        newone.data.clear();
        newone.data.addAll(getTable().getData());
        newone.marker = marker;
        return newone;
        }
        
      case CANCEL:
      default:
        return null;
      }
    }
  
  private JTextField nameField = null;
  
  private JTextField getNameField()
    {
    if(nameField == null)
      {
      nameField = new JTextField();
      }
    return nameField;
    }
  
  /**
   * Row index of the marker, set by show and by checking a Marker cell.
   */
  private int marker = 0;
  }
