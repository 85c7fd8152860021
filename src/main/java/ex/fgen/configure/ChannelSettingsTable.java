/*
 * Shows one row per function-generator channel in a Swing table and sends each cell edit to the
 * instrument through the static FgenCore calls. The model reads every cell from the
 * ChannelSettings object returned by getChannels(). setValueAt runs each write on a SwingWorker,
 * reads that channel back, and repaints the row on the event thread. The Range and Waveform
 * editors offer different choices depending on the row's drive mode or output mode. The update
 * methods reload channel state and swap waveform or sequence entries with empty contents for the
 * matching entries, by handle, in the shared lists passed to the constructor.
 */
package ex.fgen.configure;

import static ex.fgen.FgenCore.abortGeneration;
import static ex.fgen.FgenCore.channelIndexName;
import static ex.fgen.FgenCore.configureSequence;
import static ex.fgen.FgenCore.configureWaveform;
import static ex.fgen.FgenCore.filter;
import static ex.fgen.FgenCore.initiateGeneration;
import static ex.fgen.FgenCore.rangesFor;
import static ex.fgen.FgenCore.setAmplitude;
import static ex.fgen.FgenCore.setArbFrequency;
import static ex.fgen.FgenCore.setArbGain;
import static ex.fgen.FgenCore.setArbSampleRate;
import static ex.fgen.FgenCore.setDCOffset;
import static ex.fgen.FgenCore.setFrequency;
import static ex.fgen.FgenCore.setOffset;
import static ex.fgen.FgenCore.setOutputDriveMode;
import static ex.fgen.FgenCore.setOutputEnabled;
import static ex.fgen.FgenCore.setOutputMode;
import static ex.fgen.FgenCore.setRange;
import static ex.fgen.FgenCore.setStandardWaveform;

import ex.Client;
import ex.Sfp;
import ex.fgen.FgenCore.ChannelSettings;
import ex.fgen.FgenCore.Globals;
import ex.fgen.FgenCore.Sequence;
import ex.fgen.FgenCore.Waveform;
import ex.platform.PlatformCore;
import ex.spec.Fgen.VTEXFgenInternalRangeEnum;
import ex.spec.FgenConstants.VTEXFgenDriveModeEnum;
import ex.spec.FgenConstants.VTEXFgenOutputModeEnum;
import ex.spec.FgenConstants.VTEXFgenWaveformEnum;
import ex.swing.ColumnTooltipTable;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

/**
 * A ColumnTooltipTable whose columns, editors and renderers are all looked up by the header names
 * in ChannelSettingsModel.columnNames.
 */
public class ChannelSettingsTable extends ColumnTooltipTable  {
	private static final long serialVersionUID = -1L;

	/**
	 * Tooltips are matched to columns by position, so this array must keep the same order as
	 * columnNames.
	 */
	private final String[] columnTips = {
			"Channel Name",
			"Connects or disconencts the channel from the front panel",
			"How to generate the channel's output; Function: provided, standard functions; Arbitrary: user-programmed waveforms; Sequence: many user-programmed waveforms in sequence",
			"Whether to generate voltage or current", 
			"Which standard function, arbitrary waveform, or arbitrary sequence to generate; available choices depend on Output Mode",
			"Choose the minimum and maximum output of the channel",
			"Output Mode Function: Peak-to-Peak Amplitude of the function; Arbitrary/Sequence: The Gain applied to user-supplied waveform values",
			"The DC Offset that will be applied to the output",
			"The frequency of the output, in Hz; not available in Ouput Mode Sequence",
			"The rate at which the function generator will update its output; not available in Output Mode Function",
			"Set advanced options for this channel",
			"Uncheck to hide the output preview plot for this channel",
	};
	
	/**
	 * Created on first use by getModel(), which the constructor calls before any column lookup.
	 */
	private ChannelSettingsModel model = null;
	private Sfp sfpCalls;
	/**
	 * The constructor stores the caller's list references, so waveforms or sequences added to
	 * those lists later appear in the editors and in updateChannelWaveform.
	 */
	private List<Waveform> waveforms = null;
	private List<Sequence> sequences = null;
	
	public ChannelSettingsTable(Sfp sfpCalls, List<Waveform> waveforms, List<Sequence> sequences, ConfigurePanel parent) {
		super();
		
		this.parent = parent;
		this.sfpCalls = sfpCalls;
		this.waveforms = waveforms;
		this.sequences = sequences;
	
		// Installing the model makes JTable build its columns from the model's names, which the
		// getColumn(name) calls below depend on.
		setModel(getModel());
		
		setEnabled(true);
		setToolTips(columnTips);
		
		// getColumn finds a column by its header value and throws IllegalArgumentException when
		// none matches, so renaming a column in columnNames means changing these strings too.
		getColumn("Output Mode").setCellEditor(new DefaultCellEditor(new JComboBox(filter(VTEXFgenOutputModeEnum.values()))));
		getColumn("Drive Mode").setCellEditor(new DefaultCellEditor(new JComboBox(filter(VTEXFgenDriveModeEnum.values()))));
		
		getColumn("Frequency").setCellRenderer(new FrequencyRenderer());
		getColumn("Sample Rate").setCellRenderer(new FrequencyRenderer());
		
		getColumn("Range").setCellEditor(new RangeEditor());
		getColumn("Waveform").setCellEditor(new WaveformEditor());
		getColumn("Advanced").setCellEditor(new AdvancedEditor());
		
		// Only Sample Rate gets the FreqEditor with its external-clock checkbox; Frequency is
		// edited with the editor JTable picks for its Double column class.
		getColumn("Sample Rate").setCellEditor(new FreqEditor());
		
		// Widths are taken from columnSize by the same index as the columns, so that array must
		// match columnNames in length and order.
		for (int i = 0; i < getColumnCount(); i++) {
			getColumn(getColumnName(i)).setPreferredWidth(getModel().columnSize[i]);
		}

		setName("StepTable");
		getTableHeader().setName("StepTableHeader");
		
		setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

	}
	
	/**
	 * Editor for the Sample Rate cell: a number field beside a checkbox, where a checked box
	 * stands for the external clock, stored as a negative rate.
	 */
	private class FreqEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = -1L;

		AdvancedDialog dialog = new AdvancedDialog(JOptionPane.getFrameForComponent(parent), ChannelSettingsTable.this.sfpCalls);

		private JPanel panel = new JPanel();

		private JFormattedTextField text = new JFormattedTextField(NumberFormat.getNumberInstance()) {
			private static final long serialVersionUID = -1L;
			
			// The field calls commitEdit when an edit is committed, for example on Enter; stopping
			// the table edit right after means one commit both parses the number and hands it to
			// setValueAt.
			public void commitEdit() throws java.text.ParseException {
				super.commitEdit();
				fireEditingStopped();
			};
		};
		private JCheckBox check = new JCheckBox();

		public FreqEditor() {
			panel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.gridx = 0;
			c.gridy = 0;
			panel.add(text, c);
			c.weightx = 0;
			c.gridx++;
			panel.add(check, c);
			check.setToolTipText("Use External Clock Input (Output updated on rising edges)");

			// The typed rate means nothing while the external clock is chosen, so the field is
			// disabled for as long as the box is checked.
			check.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					text.setEnabled(!check.isSelected());
				}
			});
		}
		
		public Object getCellEditorValue() {
			// A NumberFormat parse can yield a Long for whole numbers, so the value goes through
			// Number before becoming a double. External is reported as -1.0, and an empty field as
			// null, which sends nothing.
			if (!check.isSelected() && text.getValue() == null)
				return null;
			return check.isSelected() ? -1.0 : ((Number) text.getValue()).doubleValue();
		}

		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, int column) {
			// The value is not null here because isCellEditable refuses column 9 when it has no
			// value; a negative value marks the external clock.
			Double d = (Double) value;
			check.setSelected(d < 0);
			text.setEnabled(d >= 0);
			// The field is only loaded for a real rate, so the -1 marker never appears as text; with
			// the external clock it is emptied, so no other row's rate is left in it.
			text.setValue(d >= 0 ? value : null);
			return panel;
		}
	}

	/**
	 * Editor for the Advanced column: a button that opens the advanced dialog for the row's
	 * channel.
	 */
	private class AdvancedEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = -1L;

		AdvancedDialog dialog = new AdvancedDialog(JOptionPane.getFrameForComponent(parent), ChannelSettingsTable.this.sfpCalls);

		public Object getCellEditorValue() {
			return "...";
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, int column) {
			// A new button is built on every edit so that its listener captures this row's index.
			JButton button = new JButton("...");
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dialog gets the 1-based channel number and, in Function mode only, the
					// standard waveform; for other modes it gets null.
					dialog.show(row+1, getChannels().channels.get(row).outputMode == VTEXFgenOutputModeEnum.VTEXFgenOutputModeFunction ? getChannels().channels.get(row).function.waveform : null);
					// Stopping the edit sends "..." to setValueAt for column 10, which writes
					// nothing but still reads the channel back and refreshes its row.
					fireEditingStopped();
				}
			});

			return button;
		}
	}
	
	/**
	 * Editor for the Waveform cell, whose choices depend on the row's output mode.
	 */
	private class WaveformEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = -1L;

		JComboBox box = null;
		/**
		 * The standard-function combo is built once and reused; its listener is attached once, in
		 * the constructor.
		 */
		JComboBox standardCombo = new JComboBox<>(filter(VTEXFgenWaveformEnum.values()));
		
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireEditingStopped();
			}
		};
		
		public WaveformEditor() {
			standardCombo.addActionListener(l);
		}

		public Object getCellEditorValue() {
			if (box != null) {
				return box.getSelectedItem();
			}
			return null;
		}

		@SuppressWarnings("unchecked")
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, int column) {
			box = null;
			
			// Function mode offers the standard waveforms, Arbitrary the shared waveform list, and
			// Sequence the shared sequence list.
			switch (getChannels().channels.get(row).outputMode) {
			case VTEXFgenOutputModeFunction:
				box = standardCombo;
				break;
			case VTEXFgenOutputModeArbitrary:
				// The arbitrary and sequence combos are rebuilt from the current lists on each
				// edit, so entries added since the last edit are included.
				box = new JComboBox<>(ChannelSettingsTable.this.waveforms.toArray(new Waveform[0]));
				box.addActionListener(l);
				break;
			case VTEXFgenOutputModeSequence:
				box = new JComboBox<>(ChannelSettingsTable.this.sequences.toArray(new Sequence[0]));
				box.addActionListener(l);
				break;
			}
			
			box.setSelectedItem(getValueAt(row, column));
			return box;
		}
	}

	/**
	 * Editor for the Range cell; it switches between voltage ranges and current ranges according
	 * to the row's drive mode.
	 */
	private class RangeEditor extends AbstractCellEditor implements TableCellEditor {
		private static final long serialVersionUID = -1L;

		JComboBox volts = new JComboBox<>(rangesFor(VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage));
		JComboBox current = new JComboBox<>(rangesFor(VTEXFgenDriveModeEnum.VTEXFgenDriveModeCurrent));
		JComboBox box = null;
		
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireEditingStopped();
			}
		};
		
		public RangeEditor() {
			volts.addActionListener(l);
			current.addActionListener(l);
		}
		
		public Object getCellEditorValue() {
			if (box != null) {
				return box.getSelectedItem();
			}
			return null;
		}
		
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
			// Any drive mode other than voltage uses the current ranges.
			if (getChannels().channels.get(row).driveMode == VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage) {
				box = volts;
			} else {
				box = current;
			}
			
			box.setSelectedItem(getValueAt(row, column));
			return box;
		}
	}

	/**
	 * Frequency units from nanohertz to gigahertz, each with a display symbol and a scale in
	 * hertz; their declared order is what unitsFor searches.
	 */
	public enum FreqUnitsEnum {
		Nanohertz("nHz", 1e-9), Microhertz("\u03bcHz", 1e-6), Milihertz("mHz", 1e-3), Hertz("Hz", 1), Kilohertz("kHz", 1e3), Megahertz(
				"MHz", 1e6), Gigahertz("GHz", 1e9);

		private double scale = Double.NaN;
		private String str = null;

		FreqUnitsEnum(String str, double scale) {
			this.str = str;
			this.scale = scale;
		}

		public double getScale() {
			return scale;
		}

		public String toString() {
			return str;
		}

		/**
		 * Returns the first unit, from smallest to largest, that gives a scaled value in [1,
		 * 1000). For example 2500 gives 2.5 with kHz. Zero, negatives, values under 1 nHz and
		 * values of 1000 GHz or more match no unit and fall back to Hertz.
		 */
		public static FreqUnitsEnum unitsFor(double freq) {
			for (FreqUnitsEnum e : FreqUnitsEnum.values()) {
				double scaled = freq / e.scale;
				if (scaled >= 1 && scaled < 1000) {
					return e;
				}
			}
			return Hertz;
		}
		
		/**
		 * Formats with two decimals in the unit from unitsFor, so 2500 becomes "2.50 kHz" and 0
		 * becomes "0.00 Hz".
		 */
		public static String stringForFreq(double freq) {
			FreqUnitsEnum u = unitsFor(freq);
			return String.format("%.2f %s", freq / u.scale, u.toString());
		}

		/**
		 * Returns the constant whose symbol is s, or null if none is.
		 */
		public static FreqUnitsEnum value(String s) {
			for (FreqUnitsEnum e : FreqUnitsEnum.values()) {
				if (e.toString().equals(s)) {
					return e;
				}
			}
			return null;
		}
		
		/**
		 * Parses "number" or "number symbol" back to hertz. For example "2.5 kHz" splits into two
		 * parts, finds Kilohertz and returns 2.5 × 1e3 = 2500. An unknown symbol counts as Hz, and
		 * three or more parts leave d at 0.
		 */
		public static double valueFor(String s) {
			String[] parts = s.split(" ");
			double d = 0;
			FreqUnitsEnum u = null;
			// Case 2 looks up the unit and then falls through into case 1, which parses the number
			// for both shapes.
			switch (parts.length) {
			case 2:
				u = FreqUnitsEnum.value(parts[1]);
			case 1:
				d = Double.valueOf(parts[0]);
				break;
			}
			
			if (u == null) {
				u = Hertz;
			}

			return d * u.getScale();
		}
	}

	/**
	 * Renders frequency and sample-rate cells in readable units, with "External" for the negative
	 * external-clock marker.
	 */
	private class FrequencyRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -1L;

		public void setText(String s) {
			// DefaultTableCellRenderer passes an empty string for a null value, so a cell with no
			// value stays blank; any other text is the Double's toString, which parses back here.
			if (s.length() > 0) {
				double d = Double.valueOf(s);
				
				if (d >= 0) {
					s = FreqUnitsEnum.stringForFreq(d);
				} else {
					s = "External";
				}
			}
			super.setText(s);
			setHorizontalAlignment(RIGHT);
		}
	}

	private ConfigurePanel parent = null;
	
	private ChannelSettings channels = null;
	/**
	 * Fetched once from ChannelSettings.getInstance() and then reused; every model and editor
	 * method reads channel rows through it.
	 */
	public ChannelSettings getChannels() {
		if (channels == null) {
			channels = ChannelSettings.getInstance();
		}
		return channels;
	}

	/**
	 * Maps each row to the channel at the same index in getChannels().channels; the device channel
	 * number is row + 1.
	 */
	public class ChannelSettingsModel extends AbstractTableModel {
		private static final long serialVersionUID = -1L;

		/**
		 * Column order matters: getValueAt, setValueAt and isCellEditable switch on the numeric
		 * index, and columnClasses, columnSize and columnTips are matched by position.
		 */
		private final String[] columnNames = { "Ch.", "En.", "Output Mode", "Drive Mode", "Waveform", "Range", "Gain / Amp",
				"Offset", "Frequency", "Sample Rate", "Advanced", "Show" };
		
		private final Class<?>[] columnClasses = { 
				String.class, Boolean.class, VTEXFgenOutputModeEnum.class,
				VTEXFgenDriveModeEnum.class, Object.class, VTEXFgenInternalRangeEnum.class, Double.class,
				Double.class, Double.class, Double.class, Object.class, Boolean.class
		};
		
		public int[] columnSize = { 30, 20, 75, 65, 65, 40, 65, 40, 65, 75, 60, 35 };

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Class<?> getColumnClass(int col) {
			return columnClasses[col];
		}
		
		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return getChannels().channels.size();
		}

		public boolean isCellEditable(int row, int col) {
			// Column 0 is never editable. Frequency is editable only when it has a value that is
			// not negative, so it stays locked in Sequence mode and with an external clock. Sample
			// Rate is editable only when it has a value, so it stays locked in Function mode.
			return col != 0 && (col != 8 || (getValueAt(row, 8) != null && !(((Double) getValueAt(row, 8)).doubleValue() < 0)) ) && (col != 9 || getValueAt(row, 9) != null); // Frequency is not editable when external or unavailable
		}

		/**
		 * Columns 4, 6, 7, 8 and 9 read the function settings or the arb settings depending on the
		 * output mode, so one column shows different fields as the mode changes.
		 */
		public Object getValueAt(int row, int col) {
			switch (col) {
			case 0:
				return channelIndexName(row);
			case 1:
				return getChannels().channels.get(row).enabled;
			case 2:
				return getChannels().channels.get(row).outputMode;
			case 3:
				return getChannels().channels.get(row).driveMode;
			case 4:
				switch (getChannels().channels.get(row).outputMode) {
				case VTEXFgenOutputModeFunction:
					return getChannels().channels.get(row).function.waveform;
				case VTEXFgenOutputModeArbitrary:
					return getChannels().channels.get(row).arb.waveform;
				case VTEXFgenOutputModeSequence:
					return getChannels().channels.get(row).arb.sequence;
				default:
					return null;
				}
			case 5:
				// The stored range number is converted to a range constant with
				// PlatformCore.valueOf, so that RangeEditor can select it.
				return PlatformCore.valueOf(VTEXFgenInternalRangeEnum.values(), getChannels().channels.get(row).range.doubleValue());
			case 6:
				switch (getChannels().channels.get(row).outputMode) {
				case VTEXFgenOutputModeFunction:
					return getChannels().channels.get(row).function.amplitude;
				case VTEXFgenOutputModeArbitrary:
				case VTEXFgenOutputModeSequence:
					return getChannels().channels.get(row).arb.gain;
				default:
					return null;
				}
			case 7:
				switch (getChannels().channels.get(row).outputMode) {
				case VTEXFgenOutputModeFunction:
					return getChannels().channels.get(row).function.offset;
				case VTEXFgenOutputModeArbitrary:
				case VTEXFgenOutputModeSequence:
					return getChannels().channels.get(row).arb.offset;
				default:
					return null;
				}
			case 8:
				switch (getChannels().channels.get(row).outputMode) {
				case VTEXFgenOutputModeFunction:
					return getChannels().channels.get(row).function.frequency;
				case VTEXFgenOutputModeArbitrary:
					// When the arbitrary frequency is unset, it is derived as sample rate divided
					// by waveform length. For example 1e6 samples/s over 1000 points gives 1000
					// Hz, shown as "1.00 kHz".
					Double f = getChannels().channels.get(row).arb.frequency;
					if (f == null && getChannels().channels.get(row).arb.waveform != null && getChannels().channels.get(row).arb.waveform.data != null) {
						f = getChannels().channels.get(row).arb.sampleRate / getChannels().channels.get(row).arb.waveform.data.size();
					}
					return f;
				case VTEXFgenOutputModeSequence:
					return null;
				default:
					return null;
				}
			case 9:
				switch (getChannels().channels.get(row).outputMode) {
				case VTEXFgenOutputModeFunction:
					return null;
				case VTEXFgenOutputModeArbitrary:
				case VTEXFgenOutputModeSequence:
					return getChannels().channels.get(row).arb.sampleRate;
				default:
					return null;
				}
			case 10:
				return "...";
			case 11:
				// Show is not stored with the channel; it comes from the visualize panel, which
				// takes the 1-based channel number.
				return parent.getVisualizePanel().isChannelVisible(row+1);
			default:
				return null;
			}
		}

		Globals globals = Globals.getInstance();
		
		/**
		 * Writes one cell to the instrument off the event thread, then reads the whole channel
		 * back so the row shows what the device now holds instead of the typed value.
		 */
		public void setValueAt(Object val, final int row, final int col) {
			// A null value, such as an empty sample-rate field, sends nothing.
			if (val == null) {
				return;
			}
			// channel is the 1-based instrument channel number; index stays 0-based for the
			// channel list and the row events.
			final int channel = row + 1;
			final int index = row;
			
			new SwingWorker<Void, Void>() {
				protected Void doInBackground() throws IOException {
					Client client = sfpCalls.getConnectedClient();
					int slot = sfpCalls.getSlot();
							// Globals are read fresh on each edit so the auto-abort decision uses
							// the current generation state.
							globals.get(client, slot);
							// Auto-abort applies only when generation is running and the
							// auto-abort flag is set.
							boolean autoabort = globals.generating & globals.autoAbort;
							
							switch (col) {
								case 1:
									setOutputEnabled(client, slot, channel, (boolean) val);
									parent.getVisualizePanel().setEnabled(channel, (Boolean) val);
									break;
								case 2:
									setOutputMode(client, slot, channel, (VTEXFgenOutputModeEnum) val);
									break;
								case 3:
									setOutputDriveMode(client, slot, channel, (VTEXFgenDriveModeEnum) val);
									break;
								case 4:
									switch (getChannels().channels.get(row).outputMode) {
									case VTEXFgenOutputModeFunction:
										setStandardWaveform(client, slot, channel, (VTEXFgenWaveformEnum) val);
										break;
									case VTEXFgenOutputModeArbitrary:
										getChannels().channels.get(row).arb.waveform = (Waveform) val;
										// When auto-abort applies, generation is aborted before
										// the waveform is configured and started again afterwards;
										// the sequence case and the arbitrary frequency case do
										// the same.
										if (autoabort) {
											abortGeneration(client, slot);
										}
										configureWaveform(client, slot, channel, getChannels().channels.get(row).arb.waveform.handle, getChannels().channels.get(row).arb.gain, getChannels().channels.get(row).arb.offset);
										if (autoabort) {
											initiateGeneration(client, slot);
										}
										break;
									case VTEXFgenOutputModeSequence:
										if (autoabort) {
											abortGeneration(client, slot);
										}
										getChannels().channels.get(row).arb.sequence = (Sequence) val;
										configureSequence(client, slot, channel, getChannels().channels.get(row).arb.sequence.handle, getChannels().channels.get(row).arb.gain, getChannels().channels.get(row).arb.offset);
										if (autoabort) {
											initiateGeneration(client, slot);
										}
										break;
									}
									break;
								case 5:
									setRange(client, slot, channel, ((VTEXFgenInternalRangeEnum) val).doubleValue());
									break;
								case 6:
									switch (getChannels().channels.get(row).outputMode) {
									case VTEXFgenOutputModeFunction:
										setAmplitude(client, slot, channel, (double) val);
										break;
									case VTEXFgenOutputModeArbitrary:
									case VTEXFgenOutputModeSequence:
										setArbGain(client, slot, channel, (double) val);
										break;
									}
									break;
								case 7:
									switch (getChannels().channels.get(row).outputMode) {
									case VTEXFgenOutputModeFunction:
										setDCOffset(client, slot, channel, (double) val);
										break;
									case VTEXFgenOutputModeArbitrary:
									case VTEXFgenOutputModeSequence:
										setOffset(client, slot, channel, (double) val);
										break;
									}
									break;
								case 8:
									double freq = (double) val;
									switch (getChannels().channels.get(row).outputMode) {
									case VTEXFgenOutputModeFunction:
										setFrequency(client, slot, channel, freq);
										break;
									case VTEXFgenOutputModeArbitrary:
										if (autoabort) {
											abortGeneration(client, slot);
										}
										setArbFrequency(client, slot, channel, freq);
										if (autoabort) {
											initiateGeneration(client, slot);
										}
										break;
									}
									break;
								case 9:
									double rate = (double) val;
									switch (getChannels().channels.get(row).outputMode) {
									case VTEXFgenOutputModeArbitrary:
									case VTEXFgenOutputModeSequence:
											setArbSampleRate(client, slot, channel, rate);
										break;
									}
									break;
								case 11:
									parent.getVisualizePanel().setChannelVisible(row + 1, (Boolean) val);
									break;
							}
							// Runs after every column, including Advanced and Show, so the stored
							// channel matches the device before done() repaints the row.
							getChannels().channels.get(index).get(client, slot, channel);
					return null;
				}
				
				// get() rethrows any failure from the background step. On success the waveform
				// entry is relinked and the row repainted; on failure only a status warning naming
				// the column and channel is shown.
				@Override
				protected void done() {
					try {
						get();
						updateChannelWaveform(index);
						fireTableRowsUpdated(index, index);
					} catch (InterruptedException e) {
						sfpCalls.statusWarning(String.format("Interrupted setting %s for %s: %s", columnNames[col], channelIndexName(row), e.getMessage()));
						e.printStackTrace();
					} catch (ExecutionException e) {
						sfpCalls.statusWarning(String.format("Error setting %s for %s: %s", columnNames[col], channelIndexName(row), PlatformCore.getMessage(e)));
						e.printStackTrace();
					}
				}
			}.execute();
		}
	}
	
	/**
	 * A channel read from the device can carry a waveform or sequence with empty contents. This
	 * replaces it with the first entry in the shared list that has the same handle, so the cell
	 * and the frequency derivation see the full entry. If no handle matches, the entry is left as
	 * it is.
	 */
	private void updateChannelWaveform(int index) {
		switch (getChannels().channels.get(index).outputMode) {
		case VTEXFgenOutputModeArbitrary:
			if (getChannels().channels.get(index).arb.waveform != null && getChannels().channels.get(index).arb.waveform.data.size() == 0) {
				int h = getChannels().channels.get(index).arb.waveform.handle;
				for (Waveform w : waveforms) {
					if (w.handle == h) {
						getChannels().channels.get(index).arb.waveform = w;
						getModel().fireTableRowsUpdated(index, index);
						break;
					}
				}
			}
			break;
		case VTEXFgenOutputModeSequence:
			if (getChannels().channels.get(index).arb.sequence != null && getChannels().channels.get(index).arb.sequence.size() == 0) {
				int h = getChannels().channels.get(index).arb.sequence.handle;
				for (Sequence s : sequences) {
					if (s.handle == h) {
						getChannels().channels.get(index).arb.sequence = s;
						getModel().fireTableRowsUpdated(index, index);
						break;
					}
				}
			}
			break;
		}
	}

	/**
	 * Creates the model on first call, and the table uses that same instance from then on.
	 */
	public ChannelSettingsModel getModel() {
		if (model == null) {
			model = new ChannelSettingsModel();
		}
		return model;
	}

	public void update(int numChannels) {
		update(numChannels, null);
	}
	/**
	 * Loads numChannels channels in the background. Then, on the event thread, it syncs each
	 * channel's enabled state into the visualize panel, relinks waveforms, and runs after, which
	 * runs only when loading succeeded.
	 */
	public void update(final int numChannels, final Runnable after) {
		new SwingWorker<Void, Void>() {
			protected Void doInBackground() throws Exception {
				Client client = sfpCalls.getConnectedClient();
				int slot = sfpCalls.getSlot();
						getChannels().get(client, slot, numChannels);
				return null;
			}
			
			@Override
			protected void done() {
				try {
					get();
					for (int i = 0; i < getChannels().channels.size(); i++) {
						parent.getVisualizePanel().setEnabled(i+1, getChannels().channels.get(i).enabled);
						updateChannelWaveform(i);
					}
					if (after != null) {
						after.run();
					}
				} catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted while updating: " + e.getMessage());
					e.printStackTrace();
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Error while updating: " + PlatformCore.getMessage(e));
					e.printStackTrace();
				}
				// Runs even after a failure, so the table redraws whatever the channel list holds
				// at that point.
				getModel().fireTableDataChanged();
			}
		}.execute();
	}
	
	/**
	 * Blocking read-back of every channel already in the list, by 1-based channel number; it does
	 * not change the channel count and touches no Swing state.
	 */
	public void getUpdate() throws IOException {
		Client client = sfpCalls.getConnectedClient();
		int slot = sfpCalls.getSlot();
		
		for (int i = 0; i < getChannels().channels.size(); i++) {
			getChannels().channels.get(i).get(client, slot, i+1);
		}
	}

	/**
	 * The event-thread half of a refresh: it relinks waveform and sequence entries for every row,
	 * then redraws the whole table.
	 */
	public void applyUpdate() {
		for (int i = 0; i < getChannels().channels.size(); i++) {
			updateChannelWaveform(i);
		}
		getModel().fireTableDataChanged();
	}
	
	/**
	 * Runs getUpdate in the background, then applyUpdate on the event thread.
	 */
	public void update() {		
		new SwingWorker<Void, Void>() {
			protected Void doInBackground() throws Exception {
				getUpdate();
				return null;
			}
			
			@Override
			protected void done() {
				try {
					get();
				} catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted while updating: " + e.getMessage());
					e.printStackTrace();
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Error while updating: " + PlatformCore.getMessage(e));
					e.printStackTrace();
				}
				// applyUpdate runs after a failed read as well, so the table always redraws.
				applyUpdate();
			}
		}
			.execute();
	}
}
