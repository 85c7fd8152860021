/*
 * Provides a modal dialog that reads, edits, stores and runs calibration of a function-generator
 * module, using a DMM found in the same chassis. Opening the dialog (doOpen) reads the module
 * serial, capabilities and current constants into a shared CalibrationData, which an editable
 * table displays. The Load, Save, Upload and Download buttons move constants between the module's
 * calibration slots, local files and that table. Initiate first checks system uptime, then a
 * worker runs calibrate(): for each selected channel, filter and range it finds an offset code,
 * fits four gain constants from seven DAC readings, writes them to the module and measures
 * verification points. logCalibration then writes a CSV log, and only a passing verification leads
 * to the offer to save into a slot. Module calls run in SwingWorker background methods, while
 * progress and status text are posted to the event thread.
 */
package ex.fgen.configure;

import ex.Client;
import ex.Client.RetvalException;
import ex.Sfp;
import ex.SfpPanel;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.BufferReadings;
import ex.fgen.FgenCore;
import ex.fgen.FgenCore.CalDataPoint;
import ex.fgen.FgenCore.CalibrationData;
import ex.fgen.FgenCore.CalibrationSlotEnum;
import ex.fgen.FgenCore.Capabilities;
import ex.platform.PlatformCore;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.spec.Fgen;
import ex.spec.Fgen.VTEXFgenInternalRangeEnum;
import ex.spec.FgenConstants.VTEXFgenCalibrationConstantEnum;
import ex.spec.FgenConstants.VTEXFgenDriveModeEnum;
import ex.swing.TitledBorder;
import ex.util.MyFileFilter;
import ex.util.vxi11Instruments.Instrument;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import static ex.fgen.FgenCore.CalibrationLinearFit;
import static ex.fgen.FgenCore.channelName;
import static ex.fgen.FgenCore.loadCalFile;
import static ex.fgen.FgenCore.readCalFile;
import static ex.fgen.FgenCore.saveCalFile;
import static ex.fgen.FgenCore.setBackplaneConnectedChannel;
import static ex.fgen.FgenCore.setDCOffset;
import static ex.fgen.FgenCore.setDacRaw;
import static ex.fgen.FgenCore.setOffsetDacRaw;
import static ex.fgen.FgenCore.setOutputDriveMode;
import static ex.fgen.FgenCore.setOutputEnabled;
import static ex.fgen.FgenCore.setOutputFilter;
import static ex.fgen.FgenCore.setRange;
import static ex.fgen.FgenCore.writeCalFile;
import static ex.spec.FgenConstants.VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumCurrent;
import static ex.spec.FgenConstants.VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone;
import static ex.spec.FgenConstants.VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumVoltage;

/**
 * Components are built lazily by getX() accessors, so each one is created on first use and the
 * same instance is shared by the layout code and the listeners.
 */
public class CalibrationDialog extends JDialog {

	private static final long serialVersionUID = -1L;

    private static final String INIT_TOOLTIP = "Begin a calibration";
    private static final String ABORT_TOOLTIP = "Abort the calibration in progress";
    private static final String LOAD_TOOLTIP = "Load calibration constants from the function generator's onboard memory";
    private static final String SAVE_TOOLTIP = "Save current calibration constants to the function generator's onboard memory";
    private static final String UPLOAD_TOOLTIP = "Upload a full calibration file to the function generator's onboard memory";
    private static final String DOWNLOAD_TOOLTIP = "Download a full calibration file from the function generator's onboard memory";
	/**
	 * Pause in milliseconds taken when entering the 40 V range and again after its verification,
	 * before the run continues.
	 */
	private static final int SETTLING_MS_40V = 300;
	
	/**
	 * One verification check. The output is set to set, and the check passes when the averaged DMM
	 * reading lies strictly between lo and hi. equals and hashCode are not overridden, so
	 * instances act as identity keys in verifyData, and the same objects from getVerifyPoints must
	 * be used both to store and to look up readings.
	 */
	class VerifyPoint {
		double	set;				/* The set point */
		double	lo;				/* The lowest passing DMM reading */
		double	hi;				/* The highest passing DMM reading */
		
		public VerifyPoint(double set, double lo, double hi) {
			this.set = set;
			this.lo = lo;
			this.hi = hi;
		}
	}
	
	/**
	 * Built on first call and reused afterwards. Each range maps to seven points ordered from
	 * lowest to highest set value. doInitiate uses the length of the 1 V array as the per-range
	 * verification count when it sizes the progress bar, so every array is expected to have that
	 * length.
	 */
	private Map<Fgen.VTEXFgenInternalRangeEnum, VerifyPoint[]> verifyPoints = null;
	private Map<Fgen.VTEXFgenInternalRangeEnum, VerifyPoint[]> getVerifyPoints() {
		if (verifyPoints == null) {
			verifyPoints = new HashMap<VTEXFgenInternalRangeEnum, VerifyPoint[]>();
			verifyPoints.put(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange1V, new VerifyPoint[]{
					new VerifyPoint( -0.9995,       -1.0009,        -0.9981),
					new VerifyPoint( -0.666167,     -0.6674,        -0.664934),
					new VerifyPoint( -0.332833,     -0.333899,      -0.331767),
					new VerifyPoint( 0.001167,      0.000266,       0.002068),
					new VerifyPoint( 0.332833,      0.331767,       0.333899),
					new VerifyPoint( 0.666167,      0.664934,       0.6674),
					new VerifyPoint( 0.9995,        0.9981,         1.0009   )
				});
			verifyPoints.put(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange2V, new VerifyPoint[]{
					new VerifyPoint( -1.999,        -2.0012,        -1.996801),
					new VerifyPoint( -1.332333,     -1.334199,      -1.330467),
					new VerifyPoint( -0.665667,     -0.6672,        -0.664134),
					new VerifyPoint( 0.002333,      0.001132,       0.003534),
					new VerifyPoint( 0.665667,      0.664134,       0.6672),
					new VerifyPoint( 1.332333,      1.330467,       1.334199),
					new VerifyPoint( 1.999,         1.996801,       2.0012   )
				});
			verifyPoints.put(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange5V, new VerifyPoint[]{
					new VerifyPoint( -4.9975,       -5.002499,      -4.992501),
					new VerifyPoint( -3.330833,     -3.334998,      -3.326668),
					new VerifyPoint( -1.664167,     -1.667499,      -1.660835),
					new VerifyPoint( 0.005833,      0.003330,       0.008336),
					new VerifyPoint( 1.664167,      1.660835,       1.667499),
					new VerifyPoint( 3.330833,      3.326668,       3.334998),
					new VerifyPoint( 4.9975,        4.992501,       5.002499 )
				});
			verifyPoints.put(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange10V, new VerifyPoint[]{
					new VerifyPoint( -9.995,        -10.002998,     -9.987003),
					new VerifyPoint( -6.661667,     -6.667998,      -6.655336),
					new VerifyPoint( -3.328333,     -3.332997,      -3.323669),
					new VerifyPoint( 0.011667,      0.008661,       0.014673),
					new VerifyPoint( 3.328333,      3.323669,       3.332997),
					new VerifyPoint( 6.661667,      6.655336,       6.667998),
					new VerifyPoint( 9.995,         9.987003,       10.002998)
				});
			verifyPoints.put(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange20V, new VerifyPoint[]{
					new VerifyPoint( -19.99,        -20.003995,     -19.976005),
					new VerifyPoint( -13.323333,    -13.333995,     -13.312671),
					new VerifyPoint( -6.656667,     -6.663995,      -6.649339),
					new VerifyPoint( 0.023333,      0.019321,       0.027345),
					new VerifyPoint( 6.656667,      6.649339,       6.663995),
					new VerifyPoint( 13.323333,     13.312671,      13.333995 ),
					new VerifyPoint( 19.99,         19.976005,      20.003995 )
				});
			// The 40 V points run from near zero upward only, unlike the other ranges, which sit
			// symmetrically about a small positive midpoint; calibrate still applies each point
			// with setDCOffset.
			verifyPoints.put(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange40V, new VerifyPoint[]{
					new VerifyPoint( 0.0401205,     0.03208,        0.048161),
					new VerifyPoint( 6.666667,      6.652,          6.681334),
					new VerifyPoint( 13.333333,     13.312,         13.354666),
					new VerifyPoint( 19.993333,     19.96534,       20.021326),
					new VerifyPoint( 26.666667,     26.632,         26.701334),
					new VerifyPoint( 33.333333,     33.292,         33.374666),
					new VerifyPoint( 39.98,         39.93202,       40.02798 )
				});
			verifyPoints.put(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange5mA, new VerifyPoint[]{
					new VerifyPoint( -0.004998,     -0.005008,      -0.004988),
					new VerifyPoint( -0.003331,     -0.003339,      -0.003323),
					new VerifyPoint( -0.001664,     -0.001671,      -0.001657),
					new VerifyPoint( 0.000006,      0.000001,       0.000011),
					new VerifyPoint( 0.001664,      0.001657,       0.001671),
					new VerifyPoint( 0.003331,      0.003323,       0.003339),
					new VerifyPoint( 0.004998,      0.004988,       0.005008 )
				});
			verifyPoints.put(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange10mA, new VerifyPoint[]{
					new VerifyPoint( -0.009995,     -0.010015,      -0.009975),
					new VerifyPoint( -0.006662,     -0.006679,      -0.006645),
					new VerifyPoint( -0.003328,     -0.003341,      -0.003315),
					new VerifyPoint( 0.000012,      0.000002,       0.000022),
					new VerifyPoint( 0.003328,      0.003315,       0.003341),
					new VerifyPoint( 0.006662,      0.006645,       0.006679),
					new VerifyPoint( 0.009995,      0.009975,       0.010015 )
				});
			verifyPoints.put(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange20mA, new VerifyPoint[]{
					new VerifyPoint( -0.01999,      -0.02003,       -0.01995),
					new VerifyPoint( -0.013323,     -0.013356,      -0.01329),
					new VerifyPoint( -0.006657,     -0.006684,      -0.00663),
					new VerifyPoint( 0.000023,      0.000003,       0.000043),
					new VerifyPoint( 0.006657,      0.00663,        0.006684),
					new VerifyPoint( 0.013323,      0.01329,        0.013356),
					new VerifyPoint( 0.01999,       0.01995,        0.02003 )
				});
		}
		return verifyPoints;
	}

	/**
	 * Readings from the last calibrate run, nested as channel → filter flag → range → verify point
	 * → averaged DMM reading. calibrate clears this map and rebuilds empty inner maps from
	 * results.data before measuring, and logCalibration reads them back.
	 */
	private Map<Integer, Map<Boolean, Map<Fgen.VTEXFgenInternalRangeEnum, Map<VerifyPoint, Double> > > > verifyData = null;
	private Map<Integer, Map<Boolean, Map<Fgen.VTEXFgenInternalRangeEnum, Map<VerifyPoint, Double> > > > getVerifyData() {
		if (verifyData == null)
			verifyData = new HashMap<Integer, Map<Boolean,Map<VTEXFgenInternalRangeEnum,Map<VerifyPoint,Double>>>>();
		return verifyData;
	}
									
    private SfpPanel top = null;
    /**
     * Shared module capabilities. Its channels count decides how many channel boxes
     * populateCalOptionsPanel builds, and doOpen refreshes it from the device.
     */
    private Capabilities capabilities = Capabilities.getInstance();
	private Container backPane = null;
	private AbstractButton doneButton = null;
	private JPanel buttonPanel = null;
	private JPanel calDataPanel = null;
	private AbstractButton showButton = null;
	private JTextField dueField;
	private JTextField dateField;
	private Sfp sfpCalls = null;
	private JTable table = null;
	private JScrollPane scrollPane;
	/**
	 * Headers of the constants table. This array is parallel to columnClasses, and getValueAt and
	 * setValueAt use the same indices 0 to 7.
	 */
	private static final String[] columnNames = new String[] {
		"Channel",
		"Filter",
		"Range",
		"Offset",
		"GainX0",
		"GainX1",
		"GainX2",
		"GainX3"
	};
	/**
	 * Per-column classes that pick JTable's renderer and editor. The filter column shows a
	 * Boolean, and the five Double columns are the editable constants.
	 */
	private static final Class<?>[] columnClasses = new Class<?>[] {
		String.class,
		Boolean.class,
		VTEXFgenInternalRangeEnum.class,
		Double.class,
		Double.class,
		Double.class,
		Double.class,
		Double.class,
	};
	/**
	 * Constants as last read from the module. The table, the date fields, calibrate's loops and
	 * logCalibration's loops all walk its data map.
	 */
	private CalibrationData calData = null;
	private AbstractButton downloadButton = null;
	private AbstractButton uploadButton = null;
	private AbstractButton saveButton = null;
	private AbstractButton loadButton = null;
	private JPanel dataButtonsPanel = null;
	private JPanel calPanel = null;
	private JToggleButton startButton = null;
    private Instrument dmm = null;
	private JProgressBar progressBar = null;
	private JToggleButton connectButton = null;
    private JCheckBox internalDmmCheck = null;
    /**
     * Module serial, read in doOpen. It is used in the names of the CSV results file and the
     * downloaded .cal file.
     */
    String serial = null;
	private JPanel calOptionsPanel = null;
	/**
	 * Channel boxes are keyed by FgenCore.channelIndexName. calibrate and logCalibration look them
	 * up with channelName of a data key, so both functions must give the same string for a
	 * channel.
	 */
	private Map<String, JCheckBox> channelBoxes = null;
	private Map<Fgen.VTEXFgenInternalRangeEnum, JCheckBox> rangeBoxes = null;
	private Map<Boolean, JCheckBox> filterBoxes = null;
	private JFileChooser csvFileChooser = null;
	private JFileChooser calFileChooser = null;
	/**
	 * Set by the Abort toggle and cleared in doInitiate. It is read only in incrementProgress, so
	 * an abort takes effect at the next progress step and ends calibrate with an IOException.
	 */
	private boolean doAbort = false;

	/**
	 * Builds the content once and packs it; doOpen fills the options panel later and packs again.
	 * Closing the window only hides it, and both the close box and the Done button call doClose to
	 * restart the top panel.
	 */
	public CalibrationDialog(Frame frame, Sfp sfp, SfpPanel top) {
		super(frame, "Calibration", true);
        this.sfpCalls = sfp;
        this.top = top;
		setContentPane(getBackPane());
		setResizable(false);
		pack();
		getDoneButton().requestFocus();
		setLocationRelativeTo(frame);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
	    addWindowListener(new WindowListener() {
			@Override public void windowActivated(WindowEvent arg0) {}
			@Override public void windowClosed(WindowEvent arg0) {}
			@Override public void windowClosing(WindowEvent arg0) {
				doClose();
			}
			@Override public void windowDeactivated(WindowEvent arg0) {}
			@Override public void windowDeiconified(WindowEvent arg0) {}
			@Override public void windowIconified(WindowEvent arg0) {}
			@Override public void windowOpened(WindowEvent arg0) {}
		});
	}

	/**
	 * Stacks, top to bottom, the options grid, the run panel, the constants panel inside a titled
	 * wrapper, and the Done button row.
	 */
	private Container getBackPane() {
		if (backPane == null) {
            backPane = Box.createVerticalBox();
            backPane.add(getCalOptionsPanel());
            backPane.add(getCalPanel());
            JPanel p = new JPanel();
            p.add(getCalDataPanel());
            p.setName("GradientPanel");
            p.setBorder(new TitledBorder("Current Calibration Constants"));
            p.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(0, 0, 0, 0);
            c.fill = GridBagConstraints.BOTH;
			backPane.add(p, c);
			backPane.add(getButtonPanel());
		}
		return backPane;
	}

    private class WhiteLabel extends JLabel {
        private static final long serialVersionUID = -1L;
        public WhiteLabel(String s) {
            super(s);
            setName("WhiteText");
        }
    }
    
	/**
	 * The progress bar takes all spare width. The round start button sits at grid column 4 with no
	 * fill, so it keeps its 50×50 preferred size.
	 */
	private JPanel getCalPanel() {
		if (calPanel == null) {
            calPanel = new JPanel();
            calPanel.setName("GradientPanel");
            calPanel.setBorder(new TitledBorder("Run Calibration"));
            calPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(4, 4, 4, 4);
            c.fill = GridBagConstraints.BOTH;
            c.anchor = GridBagConstraints.CENTER;
            c.gridy = 0; c.gridx = 0;
            c.gridheight = 1;
            c.gridwidth = 1;
            c.weighty = 1.0;
            c.weightx = 0.0;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            calPanel.add(getProgressBar(), c);
            c.gridwidth = 1;
            c.gridx = 4;
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            calPanel.add(getStartButton(), c);
		}
		return calPanel;
	}

	private JPanel getCalOptionsPanel() {
		if (calOptionsPanel == null) {
			calOptionsPanel = new JPanel();
			calOptionsPanel.setName("GradientPanel");
			calOptionsPanel.setBorder(new TitledBorder("Calibration Options"));
			calOptionsPanel.setLayout(new GridBagLayout());
		}
		return calOptionsPanel;
	}
	
	/**
	 * Insertion-ordered, so the channel boxes are laid out in the order populateCalOptionsPanel
	 * creates them.
	 */
	private Map<String, JCheckBox> getChannelBoxes() {
		if (channelBoxes == null)
			channelBoxes = new LinkedHashMap<String, JCheckBox>();
		return channelBoxes;
	}
	
	/**
	 * One box per settings entry, in settings order and checked by default. Because the map is
	 * created only once, the user's choices persist across openings of the dialog.
	 */
	private Map<Fgen.VTEXFgenInternalRangeEnum, JCheckBox> getRangeBoxes() {
		if (rangeBoxes == null) {
			rangeBoxes = new LinkedHashMap<Fgen.VTEXFgenInternalRangeEnum, JCheckBox>();
			for (CalSettings set : settings) {
				String name = set.range.toString();
				JCheckBox box = new JCheckBox(name, true);
				box.setToolTipText(String.format("When selected, the %s range will be calibrated on all selected channels with all selected filter options.", name));
				rangeBoxes.put(set.range, box);
			}
		}
		return rangeBoxes;
	}

	/**
	 * Keyed by the filter flag, with false inserted first. calibrate and logCalibration use these
	 * keys to find the box for a data entry's filter key.
	 */
	private Map<Boolean, JCheckBox> getFilterBoxes() {
		if (filterBoxes == null) {
			filterBoxes = new LinkedHashMap<Boolean, JCheckBox>();
			JCheckBox box = new JCheckBox("Filter Off", true);
			box.setToolTipText("When selected, all selected channels will be calibrated on all selected ranges with the filter disabled.");
			filterBoxes.put(false, box);
			box = new JCheckBox("Filter On", true);
			box.setToolTipText("When selected, all selected channels will be calibrated on all selected ranges with the filter enabled.");
			filterBoxes.put(true, box);
		}
		return filterBoxes;
	}
	
	/**
	 * Rebuilds the options grid each time doOpen runs, using capabilities.channels at that moment.
	 * Channel boxes are recreated checked each time, while range and filter boxes keep their
	 * state. Channels fill columns of four, ranges columns of five, and filters one column, each
	 * group starting a new column. With nine ranges, for example, the range boxes take two columns
	 * of five and four.
	 */
	private void populateCalOptionsPanel() {
		getCalOptionsPanel().removeAll();
		getChannelBoxes().clear();
		for (int c = 0; c < capabilities.channels; c++) {
			String name = FgenCore.channelIndexName(c);
			JCheckBox box = new JCheckBox(name, true);
			box.setToolTipText(String.format("When selected, %s will be calibrated with all selected ranges and filter options.", name));
			getChannelBoxes().put(name, box);
		}
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		for (JCheckBox cb : getChannelBoxes().values()) {
			// Wraps to the next column after four channel boxes, so eight channels take two full
			// columns.
			if (c.gridy >= 4) {
				c.gridy = 0;
				c.gridx++;
			}
			getCalOptionsPanel().add(cb, c);
			c.gridy++;
		}
		// Starts the range group in a fresh column to the right of the last channel column.
		c.gridx++;
		c.gridy = 0;
		for (JCheckBox cb : getRangeBoxes().values()) {
			if (c.gridy >= 5) {
				c.gridy = 0;
				c.gridx++;
			}
			getCalOptionsPanel().add(cb, c);
			c.gridy++;
		}
		c.gridx++;
		c.gridy = 0;
		for (JCheckBox cb : getFilterBoxes().values()) {
			getCalOptionsPanel().add(cb, c);
			c.gridy++;
		}
	}
	
    /**
     * Helper DMM instrument used by connect, disconnect and the internal-DMM check box. calibrate
     * itself talks to the internal DMM slot found by findLocalDmm.
     */
    private Instrument getDmm() {
        if (dmm == null) {
            dmm = new Instrument(sfpCalls, Instrument.Type.InstrumentTypeDmm);
        }
        return dmm;
    }

	/**
	 * The bar shows text instead of a percentage. updateStatus replaces that text during a run,
	 * and doInitiate sets the maximum before each run.
	 */
	private JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar(3, 10);
			progressBar.setStringPainted(true);
			progressBar.setIndeterminate(false);
			progressBar.setString("Idle");
		}
		return progressBar;
	}

	/**
	 * Selecting the toggle starts a run and deselecting it requests an abort. Every end path of
	 * initiate and doInitiate sets the toggle back to unselected with the Initiate text and
	 * tooltip.
	 */
	private JToggleButton getStartButton() {
		if (startButton == null) {
			startButton = new JToggleButton("Initiate");
			startButton.setToolTipText(INIT_TOOLTIP);
			startButton.setName("CircleButton");
			startButton.setPreferredSize(new Dimension(50, 50));
			startButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent arg0) {
					if (getStartButton().isSelected())
						initiate();
					else
						abort();
				}
			});
		}
		return startButton;
	}
	
	/**
	 * 1800000 ms, which is thirty minutes, held as a Date so it can be compared with the uptime
	 * Date returned by PlatformCore.uptime, treated as a duration since the epoch.
	 */
	private static final Date minUptime = new Date(1800000);

    /**
     * Reads uptime in the background. In done(), an uptime below minUptime brings up an OK/Cancel
     * prompt: OK continues to doInitiate, while Cancel or closing the prompt restores the button
     * and stops the progress indicator. A failure while reading uptime is reported in the status
     * line and restores the button the same way.
     */
    private void initiate() {
        getStartButton().setText("Abort");
        getStartButton().setToolTipText(ABORT_TOOLTIP);
        sfpCalls.progressStart();
        new SwingWorker<Date, Void>() {
			@Override
			public Date doInBackground() throws IOException {
				return PlatformCore.uptime(sfpCalls.getConnectedClient());
			}
            @Override
            public void done() {
				try {
					Date uptime = get();
					// Calendars in a zero-offset zone break the uptime and minimum durations into
					// hour, minute and second fields for the message, without any local time-zone
					// shift.
					Calendar up = new GregorianCalendar(new SimpleTimeZone(0, ""));
					Calendar min = new GregorianCalendar(new SimpleTimeZone(0, ""));
					up.setTime(uptime);
					min.setTime(minUptime);
					if (uptime.before(minUptime))
						switch (JOptionPane.showConfirmDialog(CalibrationDialog.this,
								String.format(
									"The ex1200 system has only been powered on for %d:%02d minutes.\n" +
									"It is recommended to allow at least %d:%02d minutes after power-on before calibrating.\n" +
									"Continue anyway?",
									up.get(Calendar.HOUR)*60 + up.get(Calendar.MINUTE),
									up.get(Calendar.SECOND),
									min.get(Calendar.HOUR)*60 + min.get(Calendar.MINUTE),
									min.get(Calendar.SECOND)
								),
								"Uptime too short",
								JOptionPane.OK_CANCEL_OPTION,
								JOptionPane.ERROR_MESSAGE)) {
						// OK_OPTION and YES_OPTION share the value 0, so this case is the OK
						// button; any other result aborts.
						case JOptionPane.YES_OPTION:
							break;
						default:
							updateStatus("Calibration aborted because uptime is too short.");
                            sfpCalls.progressFinish();
                            getStartButton().setToolTipText(INIT_TOOLTIP);
                            getStartButton().setText("Initiate");
                            getStartButton().setSelected(false);
							return;
					}
					// Reached when uptime is long enough or the user chose to continue anyway.
					doInitiate();
				} catch (InterruptedException e) {
                    e.printStackTrace();
                    sfpCalls.statusWarning("Interrupted while getting system uptime: " + e.getMessage());
                    sfpCalls.progressFinish();
                    getStartButton().setToolTipText(INIT_TOOLTIP);
                    getStartButton().setText("Initiate");
                    getStartButton().setSelected(false);
				} catch (ExecutionException e) {
					e.printStackTrace();
					sfpCalls.statusWarning("Error while getting system uptime: " + PlatformCore.getMessage(e));
					sfpCalls.progressFinish();
					getStartButton().setToolTipText(INIT_TOOLTIP);
					getStartButton().setText("Initiate");
					getStartButton().setSelected(false);
				}
            }
        }.execute();
    }
    /**
     * Sizes the progress bar from the selected options, then runs calibrate and re-reads the
     * constants in a worker. Its done() refreshes the table, asks for a CSV file, writes the log
     * and, if verification passed, offers to save. The button and progress indicator are reset at
     * the end of done() on every path. The one exception is Cancel in the overwrite prompt, which
     * resets them itself and returns.
     */
    private void doInitiate() {
        // Cleared here so an abort left over from an earlier run does not stop this one at its
        // first step.
        doAbort = false;
        int c = 0;
        int f = 0;
        int r = 0;
        for (JCheckBox cb : getChannelBoxes().values())
        	if (cb.isSelected())
        		c++;
        for (JCheckBox cb : getFilterBoxes().values())
        	if (cb.isSelected())
        		f++;
        for (JCheckBox cb : getRangeBoxes().values())
        	if (cb.isSelected())
        		r++;
        // Each channel/filter/range combination advances the bar seven times for the gain
        // readings, three times for the offset stage and once per verify point. For example, 4
        // channels, 9 ranges and both filters give (7 + 3 + 7) × 4 × 9 × 2 = 1224 steps.
        int max = (primes.length + 3 + getVerifyPoints().get(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange1V).length) * c * r * f;
        getProgressBar().setMaximum(max);
        getProgressBar().setValue(0);
        new SwingWorker<Void,Void>() {
            @Override protected Void doInBackground() throws Exception {
                calibrate();
                // Re-reads the constants after calibrate has written them, so the table shows what
                // the module now holds.
                getCalData().get(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), capabilities);
                return null;
            }
			@Override protected void done() {
				try {
					get();
					updateTable();
					JOptionPane.showMessageDialog(CalibrationDialog.this, "Calibration completed. Generating calibration results file...", "Calibration Complete", JOptionPane.INFORMATION_MESSAGE);
            		// Built from calDate, which calibrate sets. The month is made 1-based and the
            		// hour uses the 24-hour clock; minutes and seconds are zero-padded, while
            		// year, month, day and hour are not.
            		String filename = String.format("%s_%s_%d_%d_%d__%d_%02d_%02d.csv", "calibration", serial, calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH)+1, calDate.get(Calendar.DAY_OF_MONTH), calDate.get(Calendar.HOUR_OF_DAY), calDate.get(Calendar.MINUTE), calDate.get(Calendar.SECOND));
					getCsvFileChooser().setSelectedFile(new File(String.format(filename)));
					getCsvFileChooser().setDialogTitle("Save Calibration Results");
					File f = null;
					// Dismissing the chooser opens it again, and No or closing the overwrite prompt
					// also reopens it. The only way out without a file is Cancel in the overwrite
					// prompt.
					do {
	                    if (getCsvFileChooser().showSaveDialog(CalibrationDialog.this) == JFileChooser.APPROVE_OPTION) {
	                    	f = getCsvFileChooser().getSelectedFile();
							// A name without an extension gets .csv appended before the existence
							// check, so the overwrite prompt refers to the file that will actually
							// be written.
							if (null == MyFileFilter.getExtension(f))
								f = new File(f.getPath() + ".csv");
	                    	if (f.exists())
	                    		switch (JOptionPane.showConfirmDialog(CalibrationDialog.this, String.format("File '%s' exists. Overwrite it?", f.getName()))) {
	                    		case JOptionPane.YES_OPTION:
	                    			break;
	                    		case JOptionPane.NO_OPTION:
	                    		case JOptionPane.CLOSED_OPTION:
	                    			f = null;
	                    			break;
	                    		case JOptionPane.CANCEL_OPTION:
		                            sfpCalls.progressFinish();
		                            getStartButton().setToolTipText(INIT_TOOLTIP);
		                            getStartButton().setText("Initiate");
		                            getStartButton().setSelected(false);
		                    		return;
	                    		}
	                    }
					} while (f == null);
	                // An empty file is created first so that isFile and canWrite can be checked
	                // before writing. A failure there is reported as an error saving the log.
	                if (!f.exists())
	                    f.createNewFile();
	                if (!f.isFile() || !f.canWrite())
	                    throw new IOException("Cannot write to file");
	                // The log is written in ISO-8859-1 and the writer is closed in finally, even
	                // if logCalibration throws.
	                Writer out = new BufferedWriter(new OutputStreamWriter(
	                        new FileOutputStream(f), "ISO-8859-1"));
	                boolean passed;
	                try {
	                	passed = logCalibration(out);
	                } finally {
	                	out.close();
	                }
	                // A failed verification only reports the failure; no save to a calibration
	                // slot is offered.
	                if (!passed)
	                	JOptionPane.showMessageDialog(null, "Some calibration constants were out of tolerance.", "Calibration Failed", JOptionPane.ERROR_MESSAGE);
	                else
	                	doCalSave(true);
				} catch (InterruptedException e) {
					JOptionPane.showMessageDialog(null, "Calibration error: " + e.getMessage(), "Calibration Complete", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				} catch (ExecutionException e) {
					JOptionPane.showMessageDialog(null, "Calibration error: " + PlatformCore.getMessage(e), "Calibration Complete", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(null, "Error while saving calibration log: " + PlatformCore.getMessage(e), "Calibration Complete", JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
				}
                sfpCalls.progressFinish();
                getStartButton().setToolTipText(INIT_TOOLTIP);
                getStartButton().setText("Initiate");
                getStartButton().setSelected(false);
            }
        }.execute();
    }
    /**
     * Asks for a slot and stores the module's current constants there with saveCalFile. With
     * afterCal the user must first confirm; closing that prompt, or cancelling the slot or
     * password choice, asks again, so only No leaves without saving. Without afterCal, a cancelled
     * choice simply returns. A failed save shows the error and calls doCalSave again with the same
     * flag.
     */
    private void doCalSave(boolean afterCal) {
		while (true) {
			if (afterCal) {
				switch (JOptionPane.showConfirmDialog(CalibrationDialog.this, "Calibration passed.\nSave new calibration constants now?", "Calibration Passed", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				case JOptionPane.YES_OPTION:
					break;
				case JOptionPane.NO_OPTION:
					return;
				default:
					continue;
				}
			}
			CalibrationSlotEnum cs = chooseCalSlot(true);
			if (cs == null) {
				if (afterCal)
					continue;
				return;
			}
			final int calSlot = cs.intValue();
			final int pass;
			try {
				// Only the factory slot needs a password. Integer.decode accepts decimal,
				// 0x-prefixed hex and leading-zero octal, and a non-numeric entry shows an error
				// and restarts the loop.
				if (cs == CalibrationSlotEnum.FACTORY)
					pass = Integer.decode(factoryPassword);
				else
					pass = 0;
			} catch (NumberFormatException e) {
				JOptionPane.showMessageDialog(null, "Invalid password format", "Error", JOptionPane.ERROR_MESSAGE);
				continue;
			}
	    	// The worker finishes after this method has returned. The loop ends through the return
	    	// below, and any retry happens from done().
	    	new SwingWorker<Void, Void>() {
	    		@Override protected Void doInBackground() throws Exception {
	    			saveCalFile(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), calSlot, pass);
	    			return null;
				}
	    		@Override protected void done() {
	    			try {
	    				get();
	    				updateTable();
					} catch (InterruptedException e) {
				        JOptionPane.showMessageDialog(null, "Interrupted while saving new calibration constants: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				        e.printStackTrace();
				        doCalSave(afterCal);
					} catch (ExecutionException e) {
						JOptionPane.showMessageDialog(null, "Error while saving new calibration constants: " + PlatformCore.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
						e.printStackTrace();
				        doCalSave(afterCal);
					}
	    		}
	    	}.execute();
	    	return;
		}
    }
    private void abort() {
        doAbort = true;
    }
	private JToggleButton getConnectButton() {
		if (connectButton == null) {
			connectButton = new JToggleButton("Connect");
			connectButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					if (getConnectButton().isSelected())
						connect();
					else
						disconnect();
				}
			});
		}
		return connectButton;
	}
    /**
     * The listener is added before setSelected(true), so the initial check fires it and marks the
     * helper DMM as not used; unchecking the box marks it used.
     */
    private JCheckBox getInternalDmmCheck() {
        if (internalDmmCheck == null) {
            internalDmmCheck = new JCheckBox("Use Internal DMM");
            internalDmmCheck.addItemListener(new ItemListener() {
                @Override public void itemStateChanged(ItemEvent arg0) {
                    getDmm().setUsed(!getInternalDmmCheck().isSelected());
                }
            });
            internalDmmCheck.setSelected(true);
        }
        return internalDmmCheck;
    }
    /**
     * Disables the button and the helper DMM while the worker runs. On success the toggle becomes
     * Disconnect. On failure it reports the cause's message when there is one, otherwise the
     * exception's own message, and falls back to disconnect().
     */
    public void connect() {
        getConnectButton().setText("Connecting...");
        getConnectButton().setEnabled(false);
        getDmm().setEnabled(false);
        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            @Override public Void doInBackground() throws Exception {
                return null;
            }
            @Override public void done() {
            	try {
            		get();
                    getConnectButton().setText("Disconnect");
                    getConnectButton().setEnabled(true);
                    sfpCalls.progressFinish();
				} catch (InterruptedException e) {
					Throwable cause = e.getCause();
					String message;
					if (cause != null && cause.getMessage() != null)
						message = cause.getMessage();
					else
						message = e.getMessage();
					sfpCalls.statusWarning("Interrupted while connecting to helper instruments: " + message);
					e.printStackTrace();
					disconnect();
				} catch (ExecutionException e) {
					Throwable cause = e.getCause();
					String message;
					if (cause != null && cause.getMessage() != null)
						message = cause.getMessage();
					else
						message = e.getMessage();
					sfpCalls.statusWarning("Failed to connect to helper instruments: " + message);
					e.printStackTrace();
					disconnect();
				}
            }
        }.execute();
    }
    /**
     * Returns the toggle to Connect, disconnects the helper DMM and stops the progress indicator.
     * connect's failure paths also call it.
     */
    public void disconnect() {
        getConnectButton().setText("Connect");
        getConnectButton().setSelected(false);
        getConnectButton().setEnabled(true);
        getDmm().disconnect();
        sfpCalls.progressFinish();
    }
	/**
	 * Row 0 holds the date and due labels and fields, and row 1 holds the table spanning four
	 * columns. The button column at gridx 4 spans both rows.
	 */
	private JPanel getCalDataPanel() {
		if (calDataPanel == null) {
            calDataPanel = new JPanel();
            calDataPanel.setName("BluePanel");
            calDataPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(4, 4, 4, 4);
            c.fill = GridBagConstraints.BOTH;
            c.gridy = 0; c.gridx = 0;
            c.gridheight = 1;
            c.gridwidth = 1;
            c.weighty = 0F;
            c.weightx = 0F;
            calDataPanel.add(new WhiteLabel("Last Calibrated"), c);
            c.gridx = 1;
            c.weightx = 1F;
            calDataPanel.add(getDateField(), c);
            c.gridx = 2;
            c.weightx = 0F;
            calDataPanel.add(new WhiteLabel("Calibration Due"), c);
            c.gridx = 3;
            c.weightx = 1F;
            calDataPanel.add(getDueField(), c);
            c.gridy = 1; c.gridx = 0;
            c.gridwidth = 4;
            calDataPanel.add(getScrollPane(), c);
            c.insets = new Insets(0, 0, 0, 0);
            c.gridy = 0; c.gridx = 4;
            c.gridwidth = 1;
            c.gridheight = 2;
            c.weighty = 1F;
            c.weightx = 1F;
            calDataPanel.add(getDataButtonsPanel(), c);
		}
		return calDataPanel;
	}

	private JPanel getDataButtonsPanel() {
		if (dataButtonsPanel == null) {
            dataButtonsPanel = new JPanel();
            dataButtonsPanel.setName("BlackPanel");
            dataButtonsPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(4, 4, 4, 4);
            c.fill = GridBagConstraints.BOTH;
            c.gridx = 0; c.gridy = 0;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.weightx = 1F;
            c.weighty = 1F;
            dataButtonsPanel.add(getLoadButton(), c);
            c.gridy++;
            dataButtonsPanel.add(getSaveButton(), c);
            c.gridy++;
            dataButtonsPanel.add(getUploadButton(), c);
            c.gridy++;
            dataButtonsPanel.add(getDownloadButton(), c);
		}
		return dataButtonsPanel;
	}

	/**
	 * Reads a slot's calibration file as text in the background, then asks where to save it and
	 * writes it as UTF-8. Cancelling the chooser writes nothing, and the overwrite prompt works as
	 * in doInitiate: No or close reopens the chooser, and Cancel stops.
	 */
	private AbstractButton getDownloadButton() {
		if (downloadButton == null) {
			downloadButton = new JButton("Download");
			downloadButton.setToolTipText(DOWNLOAD_TOOLTIP);
			downloadButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent arg0) {
					CalibrationSlotEnum cs = chooseCalSlot(false);
					if (cs == null)
						return;
					final int calSlot = cs.intValue();
		            new SwingWorker<String, Void>() {
		                @Override protected String doInBackground() throws Exception {
		                    return readCalFile(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), calSlot);
		                }
		                @Override protected void done() {
		                	try {
		                		String data = get();
		                		// The default name is the serial followed by the slot's intValue,
		                		// for example <serial>_1.cal for slot value 1.
		                		String filename = String.format("%s_%d.cal", serial, calSlot);
								getCalFileChooser().setSelectedFile(new File(String.format(filename)));
								getCalFileChooser().setDialogTitle("Download Calibration File");
								File f = null;
								do {
				                    if (getCalFileChooser().showSaveDialog(CalibrationDialog.this) == JFileChooser.APPROVE_OPTION) {
				                    	f = getCalFileChooser().getSelectedFile();
										if (null == MyFileFilter.getExtension(f))
											f = new File(f.getPath() + ".cal");
				                    	if (f.exists())
				                    		switch (JOptionPane.showConfirmDialog(CalibrationDialog.this, String.format("File '%s' exists. Overwrite it?", f.getName()))) {
				                    		case JOptionPane.YES_OPTION:
				                    			break;
				                    		case JOptionPane.NO_OPTION:
				                    		case JOptionPane.CLOSED_OPTION:
				                    			f = null;
				                    			break;
				                    		case JOptionPane.CANCEL_OPTION:
					                            sfpCalls.progressFinish();
					                    		return;
				                    		}
				                    } else
				                    	return;
								} while (f == null);
				                if (!f.exists())
				                    f.createNewFile();
				                if (!f.isFile() || !f.canWrite())
				                    throw new IOException("Cannot write to file");
				                Writer out = new BufferedWriter(new OutputStreamWriter(
				                        new FileOutputStream(f), "UTF8"));
				                try {
				                	out.write(data);
				                } finally {
				                	out.close();
				                }
				    			
							} catch (InterruptedException e) {
						        JOptionPane.showMessageDialog(null, "Interrupted while getting calibration file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						        e.printStackTrace();
							} catch (ExecutionException e) {
								JOptionPane.showMessageDialog(null, "Error while while getting calibration file: " + PlatformCore.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							} catch (IOException e) {
								JOptionPane.showMessageDialog(CalibrationDialog.this, "Error writing file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							}
		                	
		                }
		            }.execute();
				}
			});
		}
		return downloadButton;
	}

	/**
	 * Sends a local file to the chosen slot. chooseCalSlot(true) asks for the password when the
	 * factory slot is picked, and the worker then decodes factoryPassword, sending 0 for other
	 * slots. The file is read completely on the event thread before the worker starts.
	 */
	private AbstractButton getUploadButton() {
		if (uploadButton == null) {
			uploadButton = new JButton("Upload");
			uploadButton.setToolTipText(UPLOAD_TOOLTIP);
			uploadButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent arg0) {
					CalibrationSlotEnum cs = chooseCalSlot(true);
					if (cs == null)
						return;
					final int calSlot = cs.intValue();
					getCalFileChooser().setDialogTitle("Upload Calibration File");
					File f = null;
					do {
	                    if (getCalFileChooser().showOpenDialog(CalibrationDialog.this) == JFileChooser.APPROVE_OPTION) {
	                    	f = getCalFileChooser().getSelectedFile();
	                    } else
	                    	return;
					} while (f == null);
					final String file;
					try {
						if (!f.isFile() || !f.canRead())
							throw new IOException("Cannot read from file");
						BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF8"));
						// Each line is prefixed with a newline, so the text starts with one and
						// has none at the end. Lines a and b become newline, a, newline, b, and
						// the file's own line endings are not kept.
						String lines = "";
						String l;
						try {
							while (null != (l = in.readLine()))
								lines += "\n" + l;
						} finally {
							in.close();
						}
						file = lines;
					} catch (IOException e) {
						JOptionPane.showMessageDialog(CalibrationDialog.this, "Error reading from file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						e.printStackTrace();
						return;  // bail here to avoid executing the SwingWorker below
					}
		            new SwingWorker<Void, Void>() {
		                @Override protected Void doInBackground() throws Exception {
		                    // A password that Integer.decode cannot parse throws inside the worker
		                    // and reaches done() as an ExecutionException.
		                    writeCalFile(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), calSlot, cs == CalibrationSlotEnum.FACTORY ? Integer.decode(factoryPassword) : 0, file);
		                    return null;
		                }
		                @Override protected void done() {
		                	try {
		                		get();
							} catch (InterruptedException e) {
						        JOptionPane.showMessageDialog(null, "Interrupted while getting calibration file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						        e.printStackTrace();
							} catch (ExecutionException e) {
								JOptionPane.showMessageDialog(null, "Error while while getting calibration file: " + PlatformCore.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							}
		                	
		                }
		            }.execute();
				}
			});
		}
		return uploadButton;
	}

	private AbstractButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new JButton("Save");
			saveButton.setToolTipText(SAVE_TOOLTIP);
			saveButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent arg0) {
					doCalSave(false);
				}
			});
		}
		return saveButton;
	}

	/**
	 * Loads a slot's constants into the module, then re-reads them into calData so that the table
	 * shows the loaded values.
	 */
	private AbstractButton getLoadButton() {
		if (loadButton == null) {
			loadButton = new JButton("Load");
			loadButton.setToolTipText(LOAD_TOOLTIP);
			loadButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent arg0) {
					CalibrationSlotEnum cs = chooseCalSlot(false);
					if (cs == null)
						return;
					final int calSlot = cs.intValue();
		            new SwingWorker<Void, Void>() {
		                @Override protected Void doInBackground() throws Exception {
		                    loadCalFile(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), calSlot);
		                    getCalData().get(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), capabilities);
		                    return null;
		                }
		                @Override protected void done() {
		                	try {
		                		get();
			                    updateTable();
							} catch (InterruptedException e) {
								JOptionPane.showMessageDialog(null, "Interrupted while setting new calibration constants: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							} catch (ExecutionException e) {
								JOptionPane.showMessageDialog(null, "Error while setting new calibration constants: " + PlatformCore.getMessage(e), "Error", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							}
		                }
		            }.execute();
				}
			});
		}
		return loadButton;
	}
    /**
     * Date and due are shown as raw integer seconds since the epoch, the form calibrate stores.
     * fireTableDataChanged makes the table recount its rows from calData.
     */
    private void updateTable() {
		getDateField().setText(Integer.toString(getCalData().date));
		getDueField().setText(Integer.toString(getCalData().due));
		((AbstractTableModel)getTable().getModel()).fireTableDataChanged();
    }
    private String factoryPassword = null;
    /**
     * Returns the chosen slot, or null when the chooser is cancelled. When saving to the factory
     * slot, it also returns null if the password prompt is cancelled. The password is kept in
     * factoryPassword for doCalSave and the upload worker to decode; Load and Download call this
     * with saving false and never ask for it.
     */
    private CalibrationSlotEnum chooseCalSlot(boolean saving) {
    	CalibrationSlotEnum ret = (CalibrationSlotEnum) JOptionPane.showInputDialog(this, "Choose Calibration File Slot", "", JOptionPane.ERROR_MESSAGE, null, CalibrationSlotEnum.values(), CalibrationSlotEnum.FACTORY);
        if (ret != null &&
        	saving && ret == CalibrationSlotEnum.FACTORY) {
	        factoryPassword = JOptionPane.showInputDialog(this, "This will overwrite your factory calibration data.\nPlease enter the calibration password to continue.");
	        if (factoryPassword == null)
	        	return null;
        }
		return ret;
	}

	/**
	 * When the field loses focus, the typed integer becomes calData.due and both dates are written
	 * to the module. Parsing happens inside the worker, so text that is not a number ends as an
	 * ExecutionException shown in the status line.
	 */
	private JTextField getDueField() {
		if (dueField == null) {
			dueField = new JTextField();
			dueField.addFocusListener(new FocusListener() {
				@Override public void focusGained(FocusEvent e) {}
				@Override public void focusLost(FocusEvent e) {
		            new SwingWorker<Void, Void>() {
		                @Override protected Void doInBackground() throws Exception {
		                	getCalData().due = Integer.parseInt(getDueField().getText().trim());
		                	getCalData().setDates(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
		                    return null;
		                }
		                @Override protected void done() {
		                	try {
								get();
							} catch (InterruptedException e) {
								JOptionPane.showMessageDialog(CalibrationDialog.this, "Error setting calibration due date: " + e.getMessage());
								e.printStackTrace();
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Error setting calibration due date: " + e.getMessage());
								e.printStackTrace();
							}
		                }
		            }.execute();
				}
			});
		}
		return dueField;
	}

	/**
	 * Same focus-loss handling as the due field, but it writes calData.date.
	 */
	private JTextField getDateField() {
		if (dateField == null) {
			dateField = new JTextField();
			dateField.addFocusListener(new FocusListener() {
				@Override public void focusGained(FocusEvent e) {}
				@Override public void focusLost(FocusEvent e) {
		            new SwingWorker<Void, Void>() {
		                @Override protected Void doInBackground() throws Exception {
		                	getCalData().date = Integer.parseInt(getDateField().getText().trim());
		                	getCalData().setDates(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
		                    return null;
		                }
		                @Override protected void done() {
		                	try {
								get();
							} catch (InterruptedException e) {
								sfpCalls.statusWarning("Interrupted setting calibration date: " + e.getMessage());
								e.printStackTrace();
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Error setting calibration date: " + PlatformCore.getMessage(e));
								e.printStackTrace();
							}
		                }
		            }.execute();
				}
			});
		}
		return dateField;
	}

	private JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane(getTable());
			scrollPane.setPreferredSize(new Dimension(500, 100));
		}
		return scrollPane;
	}
	
	/**
	 * Starts empty; its data map stays null until a get call fills it, which getRowCount checks
	 * before counting.
	 */
	private CalibrationData getCalData() {
		if (calData == null)
			calData = new CalibrationData();
		return calData;
	}

	private JTable getTable() {
		if (table == null) {
			table = new JTable(new AbstractTableModel() {
				private static final long serialVersionUID = -1L;
				@Override public String getColumnName(int col) {
					return columnNames[col];
				}
				@Override public Class<?> getColumnClass(int col) {
					return columnClasses[col];
				}
				@Override public int getColumnCount() {
					return columnNames.length;
				}

				// One row per range entry under each channel and filter, summed over all of them.
				// For example, 4 channels × 2 filters × 9 ranges gives 72 rows.
				@Override public int getRowCount() {
					int rows = 0;
					if (getCalData().data == null)
						return 0;
					for (Integer c : getCalData().data.keySet())
						for (Boolean f : getCalData().data.get(c).keySet())
							rows += getCalData().data.get(c).get(f).size();
					return rows;
				}
				// Identifies a row and holds the CalDataPoint looked up from calData when the
				// object is built. Edits in setValueAt go into that point's constants map.
				class RowInfo {
					public int channel;
					public boolean filter;
					public VTEXFgenInternalRangeEnum range;
					public CalDataPoint data;
					public RowInfo(int c, boolean f, VTEXFgenInternalRangeEnum r) {
						channel = c;
						filter = f;
						range = r;
						data = getCalData().data.get(c).get(f).get(r);
					}
				}
				// Walks channels and filters in the map's iteration order, subtracting each
				// group's size from row until the row falls inside a group. The remainder then
				// indexes settings to pick the range. With groups of nine, row 20 skips two groups
				// and lands on settings[2] of the third. Returns null when row is past the end.
				private RowInfo getRowInfo(int row) {
					for (Integer chan : getCalData().data.keySet())
						for (Boolean filt : getCalData().data.get(chan).keySet())
							if (row - getCalData().data.get(chan).get(filt).size() >= 0) {
								row -= getCalData().data.get(chan).get(filt).size();
								continue;
							} else {
								return new RowInfo(chan, filt, settings[row].range);
							}
					return null;
				}
				@Override public Object getValueAt(int row, int col) {
					RowInfo info = getRowInfo(row);
					switch (col) {
					case 0:
						return channelName(info.channel);
					case 1:
						return info.filter;
					case 2:
						return info.range;
					case 3:
						return info.data.constants.get(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset);
					case 4:
						return info.data.constants.get(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX0);
					case 5:
						return info.data.constants.get(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX1);
					case 6:
						return info.data.constants.get(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX2);
					case 7:
						return info.data.constants.get(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX3);
					}
					return null;
				}
				// Accepts Double, Integer or String values and ignores any other type; a String
				// that is not a number throws from Double.valueOf. Only columns 3 to 7 change the
				// local map. The point is then written to the module in the background, and the
				// table stays disabled until that write finishes.
				@Override public void setValueAt(Object val, int row, int col) {
					double d;
					if (val instanceof Double)
						d = ((Double)val).doubleValue();
					else
					if (val instanceof Integer)
						d = ((Integer)val).intValue();
					else
					if (val instanceof String)
						d = Double.valueOf((String)val);
					else
						return;
					final RowInfo info = getRowInfo(row);
					switch (col) {
					case 3:
						info.data.constants.put(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset, d);
						break;
					case 4:
						info.data.constants.put(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX0, d);
						break;
					case 5:
						info.data.constants.put(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX1, d);
						break;
					case 6:
						info.data.constants.put(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX2, d);
						break;
					case 7:
						info.data.constants.put(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX3, d);
						break;
					default:
						return;
					}
					table.setEnabled(false);
					sfpCalls.progressStart();
					new SwingWorker<Void, Void>() {
						@Override protected Void doInBackground() throws IOException {
							getCalData().set(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), info.channel, info.range, info.filter);
							return null;
						}
						@Override protected void done() {
							try {
								get();
								sfpCalls.statusInfo("Cal constant updated successfully");
							} catch (InterruptedException e) {
								sfpCalls.statusWarning("Interrupted while setting cal constant: " + e.getMessage());
							} catch (ExecutionException e) {
								sfpCalls.statusWarning("Error setting cal constant: " + PlatformCore.getMessage(e));
							}
							table.setEnabled(true);
							sfpCalls.progressFinish();
						}
					}.execute();
					// The row is repainted from the local map right away, before the background
					// write has completed.
					fireTableRowsUpdated(row, row);
				}
				// Channel, filter and range identify the row and stay read-only; only the offset
				// and the four gains can be edited.
				@Override public boolean isCellEditable(int row, int col) {
					return col > 2;
				}
				
			});
			table.setName("StepTable");
		}
		return table;
	}

	private AbstractButton getDoneButton() {
		if (doneButton == null) {
			doneButton = new JButton("Done");
			doneButton.setName("BlueButton");
			doneButton.setPreferredSize(new Dimension(100, 20));
			doneButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					doClose();
					setVisible(false);
				}
			});
		}
		return doneButton;
	}
	
	/**
	 * Stops the top panel if it is running; doClose starts it again. Then it rebuilds the options
	 * grid and repacks, and in the background reads the serial, capabilities and constants before
	 * refreshing the table.
	 */
	private void doOpen() {
        if (top.isStarted())
            top.stop();
        populateCalOptionsPanel();
        pack();
        new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
	            Client client = sfpCalls.getConnectedClient();
	            int slot = sfpCalls.getSlot();
	            serial = PlatformCore.getModuleSerial(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
			    capabilities.get(client, slot);
	            getCalData().get(client, slot, capabilities);
				return null;
			}
			@Override
			protected void done() {
				try {
					get();
	                updateTable();
				} catch (InterruptedException e) {
					e.printStackTrace();
					sfpCalls.statusWarning("Interrupted while reading calibration data: " + e.getMessage());
				} catch (ExecutionException e) {
					e.printStackTrace();
					sfpCalls.statusWarning("Error while reading calibration data: " + PlatformCore.getMessage(e));
				}
			}
        }.execute();
	}
	/**
	 * Restarts the top panel if it is stopped. Both the window-closing handler and the Done button
	 * call it.
	 */
	private void doClose() {
        if (!top.isStarted())
            top.start();
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(getDoneButton());
		}
		return buttonPanel;
	}
    /**
     * Public entry point. It prepares the dialog with doOpen and then calls setVisible(true),
     * which blocks while the modal dialog is shown; doOpen's worker completes inside that modal
     * event loop.
     */
    public AbstractButton getShowButton() {
    	if (showButton == null) {
			showButton = new JButton("Calibration");
			showButton.setPreferredSize(new Dimension(showButton.getPreferredSize().width, 20));
			showButton.setName("OrangeButton");
			showButton.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					doOpen();
	                setVisible(true);
				}
			});
		}
		return showButton;
	}
    /**
     * Each chooser is created once, so it keeps its current directory between uses; one filters
     * for CSV logs and the other for .cal files.
     */
    private JFileChooser getCsvFileChooser() {
    	if (csvFileChooser == null) {
    		csvFileChooser = new JFileChooser();
    		csvFileChooser.addChoosableFileFilter(new MyFileFilter("csv", "CSV files"));
    	}
    	return csvFileChooser;
    }
    private JFileChooser getCalFileChooser() {
    	if (calFileChooser == null) {
    		calFileChooser = new JFileChooser();
    		calFileChooser.addChoosableFileFilter(new MyFileFilter("cal", ".cal files"));
    	}
    	return calFileChooser;
    }

    
    /**
     * Probes slots 0 to 255 in order and returns the first where DmmCore.query succeeds. A
     * RetvalException means no DMM in that slot and moves on, while any other IOException stops
     * the search. Throws once all 256 slots have failed.
     */
    private int findLocalDmm() throws IOException {
    	Client client = sfpCalls.getConnectedClient();
    	int slot = 0;
    	for (; slot < 256; slot++)
	        try {
				DmmCore.query(client, slot);
				break;
			} catch (RetvalException e) {
				continue;
			}
    	if (slot == 256)
    		throw new IOException("No internal DMM was found.");
    	return slot;
    }
    
    /**
     * Working copy filled from the module at the start of calibrate. Offset and gain constants are
     * computed into it and written back per range with results.set, and logCalibration reads it.
     */
    CalibrationData results = new CalibrationData();
	/**
	 * Value shown on the bar. calibrate resets it to 0, and it is incremented only inside
	 * runnables posted to the event thread.
	 */
	private int progress;
    /**
     * Checks for an abort before every progress step, so calibrate stops with "Aborted by user" at
     * the next step. The bar update is posted to the event thread because calibrate runs on a
     * worker.
     */
    private void incrementProgress() throws IOException {
    	if (doAbort)
    		throw new IOException("Aborted by user");
    	SwingUtilities.invokeLater(new Runnable() {
    		@Override public void run() {
    			getProgressBar().setValue(++progress);
    		}
    	});
    }

    /**
     * Callable from any thread; the text change is posted to the event thread.
     */
    private void updateStatus(final String status) {
    	SwingUtilities.invokeLater(new Runnable() {
    		@Override public void run() {
    			getProgressBar().setString(String.format("%s", status));
    		}
    	});
    }

    /**************************
     *** Calibration Script ***
     **************************/

    
    static private class CalSettings {
        /**
         * Pairs each range with the drive mode calibrate must set and the DMM function it must
         * select for that range.
         */
        public VTEXFgenDriveModeEnum drive;
        public VTEXFgenInternalRangeEnum range;
        public double err;
        public CalSettings(VTEXFgenDriveModeEnum d, VTEXFgenInternalRangeEnum r, double e) {
            drive = d;
            range = r;
            err = e;
        }
    }
    /**
     * The ranges that get calibrated, in this order. The same order sets the order of the range
     * check boxes and is what getRowInfo indexes to name a row's range. 40 V comes after 20 V, so
     * its copied offset is read after the 20 V constants of the same pass have been written.
     */
    final private static CalSettings settings[] = new CalSettings[] {
        new CalSettings(VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange1V, 18.31e-6),
        new CalSettings(VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange2V, 36.62e-6),
        new CalSettings(VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange5V, 91.55e-6),
        new CalSettings(VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange10V, 183.1e-6),
        new CalSettings(VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange20V, 366.2e-6),
        new CalSettings(VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange40V, 732.4e-6),
        new CalSettings(VTEXFgenDriveModeEnum.VTEXFgenDriveModeCurrent, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange5mA, 0.09155e-6),
        new CalSettings(VTEXFgenDriveModeEnum.VTEXFgenDriveModeCurrent, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange10mA, 0.1831e-6),
        new CalSettings(VTEXFgenDriveModeEnum.VTEXFgenDriveModeCurrent, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange20mA, 0.3662e-6),
    };
    
    /**
     * Seven raw main-DAC codes stepped through for the gain fit, spread from near zero to near the
     * top of the code range. calibrate scales each by 1/32768, so 65521 becomes about 1.9995.
     */
    final private static int primes[] = new int[] {
    	3, 10909, 21841, 32771, 43691, 54617, 65521,
    };

    /**
     * Offset DAC codes for the two offset-search readings. The first reading is taken at O_OFF and
     * the second at O_MIN, and volts per code is the difference of the readings divided by O_MIN −
     * O_MAX = 4079 codes.
     */
    final private static int O_OFF = 8;
    final private static int O_MAX = 8;
    final private static int O_MIN = 4087;
    
    /**
     * Limits of the offset DAC. A computed code outside 0..4095 is replaced by OFFSET_DAC_MID.
     * logCalibration uses the same 0, 4095 and 2048.
     */
    final private static int OFFSET_DAC_MIN = 0;
    final private static int OFFSET_DAC_MAX = 4095;
    final private static int OFFSET_DAC_MID = 2048;
    
    /**
     * Readings per DMM trigger. calibrate sets it as the sample count, and readDmm fetches and
     * averages that many readings.
     */
    final private static int averaging = 6;
    
    BufferReadings readings = new BufferReadings();
    /**
     * Triggers the DMM once, fetches averaging readings (passing 10.0 as the fetch's last
     * argument) and returns their mean. One BufferReadings instance is reused across calls, so
     * each call overwrites the previous readings.
     */
    private double readDmm(Client client, int slot) throws IOException {
		double d = 0.0;
		DmmCore.initiate(client, slot);
		readings.get(client, slot, averaging, 10.0);
		for (double r : readings.data)
			d += r;
		d /= readings.data.length;
		return d;
	}

    /**
     * Time of the last calibrate run; doInitiate uses it to name the CSV file.
     */
    private Calendar calDate = null;

    /**
     * Runs on a worker thread. It locks the internal DMM slot for the whole run, resets both
     * modules, configures the DMM, stamps new dates and prepares empty verification maps. Then,
     * for each selected channel, filter and range, it routes the channel to the DMM, sets the
     * offset constant, fits the gains, writes them and measures the verify points. Any exception,
     * including an abort from incrementProgress, ends the run and reaches doInitiate's done() as
     * an ExecutionException.
     */
    private void calibrate() throws Exception {
		updateStatus("Calibration started");
		Client client = sfpCalls.getConnectedClient();
		final int dmmSlot = findLocalDmm();
		int slot = sfpCalls.getSlot();
		int chassis = sfpCalls.getChassis();
		progress = 0;
		try {
			PlatformCore.lock(client, dmmSlot);
	    } catch (RetvalException e) {
	    	// This one return code gets its own message; any other lock failure is rethrown
	    	// unchanged.
	    	if (e.getRetval() == -1163067351)
	    		throw new IOException("Unable to lock internal DMM");
	    	throw e;
	    }
	    try {
	        // Reset
	        PlatformCore.reset(client, slot, chassis);
	        PlatformCore.reset(client, dmmSlot, chassis);
	        // The internal input selection goes with the per-channel backplane routing set by
	        // setBackplaneConnectedChannel further down.
	        DmmCore.setInput(client, dmmSlot, VTEXDmmInputSelectEnum.VTEXDmmInputSelectInternal);
	        DmmCore.setAutoZero(client, dmmSlot, VTEXDmmAutoZeroEnum.VTEXDmmAutoZeroOn);
	        DmmCore.setRangeDelay(client, dmmSlot, -1);
	        DmmCore.setTriggerDelay(client, dmmSlot, -1);
	        DmmCore.setTriggerCount(client, dmmSlot, 1);
	        // Six samples per trigger matches averaging, the number of readings readDmm fetches
	        // and averages.
	        DmmCore.setSampleCount(client, dmmSlot, averaging);
	        DmmCore.setSampleDelay(client, dmmSlot, 0);
	
	        // Set up the verify and calibration data
		    calDate = new GregorianCalendar();
	        // The due date is exactly one calendar year after the calibration time.
	        Calendar dueDate = new GregorianCalendar();
	        dueDate.setTimeInMillis(calDate.getTimeInMillis());
	        dueDate.add(GregorianCalendar.YEAR, 1);
	        // Fills results with the module's current constants. Its channel/filter/range keys are
	        // also the structure the verification maps below are built from.
	        results.get(client, slot, capabilities);
		    // Both dates are stored as int seconds since the epoch and written to the module at
		    // once, before any measurement.
		    results.date = (int)(calDate.getTimeInMillis() / 1000);
		    results.due  = (int)(dueDate.getTimeInMillis() / 1000);
	        results.setDates(client, slot);
	        // Rebuilt on every run, so logCalibration reads only readings taken in this run.
	        getVerifyData().clear();
	        for (Integer channel : results.data.keySet()) {
	        	Map<Boolean, Map<VTEXFgenInternalRangeEnum, Map<VerifyPoint, Double> >> c = new HashMap<Boolean, Map<VTEXFgenInternalRangeEnum,Map<VerifyPoint,Double>>>();
	        	for (Boolean filter : results.data.get(channel).keySet()) {
	        		Map<VTEXFgenInternalRangeEnum, Map<VerifyPoint, Double>> f = new HashMap<VTEXFgenInternalRangeEnum, Map<VerifyPoint, Double>>();
	        		for (VTEXFgenInternalRangeEnum range : results.data.get(channel).get(filter).keySet())
	        			f.put(range, new HashMap<VerifyPoint, Double>());
	        		c.put(filter, f);
	        	}
	        	getVerifyData().put(channel, c);
	        }
	
	        // Loops over calData's keys but stores into results and verifyData, which were built
	        // from results.data, so every key reached here is also looked up in those maps.
	        for (Integer channel : getCalData().data.keySet()) {
	            if (!getChannelBoxes().get(channelName(channel)).isSelected())
	            	continue;
	            for (Boolean filter : getCalData().data.get(channel).keySet()) {
	            	if (!getFilterBoxes().get(filter).isSelected())
	            		continue;
		            for (CalSettings set : settings) {
		            	if (!getRangeBoxes().get(set.range).isSelected())
		            		continue;
			            updateStatus(String.format("Calibrating %s, %s, Filter %s",
			            		channelName(channel), set.range.toString(), filter?"On":"Off"));
			            // Voltage ranges route the channel's voltage to the DMM and measure DC
			            // volts, and current ranges route current and measure DC current. Any
			            // other drive mode leaves the routing and DMM function unchanged.
			            switch (set.drive) {
			            case VTEXFgenDriveModeVoltage:
			                setBackplaneConnectedChannel(client, slot, channel, VTEXFgenRouteDmmEnumVoltage);
			                DmmCore.setFunction(client, dmmSlot, VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
			                DmmCore.setFunctionOption(client, dmmSlot, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff);
			                break;
			            case VTEXFgenDriveModeCurrent:
			                setBackplaneConnectedChannel(client, slot, channel, VTEXFgenRouteDmmEnumCurrent);
			                DmmCore.setFunction(client, dmmSlot, VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent);
			                DmmCore.setFunctionOption(client, dmmSlot, VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone);
			                break;
						default:
			                break;
			            }
			            // The DMM range follows the generator range's value, for example 10.0 on
			            // the 10 V range.
			            DmmCore.setRange(client, dmmSlot, set.range.doubleValue());
			            DmmCore.setAperture(client, dmmSlot, 16.66e-3); // Hardcoded for 60Hz PLC
			
			            // Filter, drive mode and range are all set before the output is enabled,
			            // so every reading below is taken under the configuration being
			            // calibrated.
			            setOutputFilter(client, slot, channel, filter);
			            setOutputDriveMode(client, slot, channel, set.drive);
			            setRange(client, slot, channel, set.range.doubleValue());
			            setOutputEnabled(client, slot, channel, true);
			            
			            // The 40 V range gets no offset search. After the settling pause it
			            // re-reads the 20 V constants for this channel and filter from the module
			            // and copies the 20 V offset into the 40 V entry. Its three progress steps
			            // match the three of the offset search, keeping the step count equal to
			            // doInitiate's maximum.
			            if (set.range == VTEXFgenInternalRangeEnum.VTEXFgenInternalRange40V) {
				            incrementProgress();
			            	Thread.sleep(SETTLING_MS_40V);
				            incrementProgress();
				            results.get(client, slot, channel, VTEXFgenInternalRangeEnum.VTEXFgenInternalRange20V, filter);
				            results.data.get(channel).get(filter).get(set.range).constants.put(
				                    VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset, results.data.get(channel).get(filter).get(VTEXFgenInternalRangeEnum.VTEXFgenInternalRange20V).constants.get(VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset));
				            incrementProgress();
			            } else {
				            // set DAC full and offset 0
				            setDacRaw(client, slot, channel, 32768);
				            setOffsetDacRaw(client, slot, channel, O_OFF);
			        
				            // read at max and min offset DAC values
				            double max = readDmm(client, dmmSlot);
				            incrementProgress();
				            setOffsetDacRaw(client, slot, channel, O_MIN);
				            double min = readDmm(client, dmmSlot);
				            incrementProgress();
			                
				            // compute voltage per bit of offset dac
				            double vpb = (max - min) / (O_MIN - O_MAX);
			                
				            // set offset dac bit to best guess for 0
				            double offset = O_OFF + max / vpb;
				            // Worked example: readings of 1.0 V at code 8 and −1.0 V at code 4087
				            // give vpb = 2.0/4079 ≈ 0.00049 V, and offset = 8 + 1.0/0.00049 ≈
				            // 2047.5, which rounds to 2048. A guess outside 0 to 4095 sets the DAC
				            // to mid-scale 2048 with one progress step and takes no check reading.
				            if (offset < OFFSET_DAC_MIN || offset > OFFSET_DAC_MAX) {
				            	setOffsetDacRaw(client, slot, channel, OFFSET_DAC_MID);
				            	incrementProgress();
				            } else {
					            setOffsetDacRaw(client, slot, channel, (int) Math.round(offset));
	
					            // check measurement and improve guess
					            double check = readDmm(client, dmmSlot);
					            incrementProgress();
					            // Refinement runs only when the check reading is more than half a
					            // code from zero. With vpb 0.00049 V, a residual of 0.0005 V is
					            // about 1.02 codes, so new_offset is the rounded guess plus 1.02.
					            // The refined value is kept only if its own reading is smaller in
					            // magnitude than the first check, and this extra reading adds no
					            // progress step.
					            if (Math.abs(check / vpb) > 0.5) {
					                double new_offset = Math.round(offset) + check / vpb;
					                if(new_offset >= OFFSET_DAC_MIN &&
					                   new_offset <= OFFSET_DAC_MAX) {
						                setOffsetDacRaw(client, slot, channel, (int) Math.round(new_offset));
					                	double new_check = readDmm(client, dmmSlot);
					                    if (Math.abs(new_check) < Math.abs(check))
					                        offset = new_offset;
	
					                }
					                /* else: Non-linearity out of curvature compensation range,
					                         or other unrecoverable error. Just let gain
					                         calibration do its thing for now. */
					            }
				            }
	
				            // The stored offset constant is the value of offset, not rounded.
				            // results.set then writes this range's constants before the gain stage
				            // begins.
				            results.data.get(channel).get(filter).get(set.range).constants.put(
				                    VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset, offset);
	
				            results.set(client, slot, channel, set.range, filter);
				            
			            }
			            // The range is applied again after results.set, and again after the gain
			            // write below, before further readings are taken.
			            setRange(client, slot, channel, set.range.doubleValue());
	
			            // gain calibration
			            double[] values = new double[primes.length];
			            // Seven readings, one for each code in primes, each being the mean of six
			            // samples.
			            for (int v = 0; v < primes.length; v++) {
			            	setDacRaw(client, slot, channel, primes[v]);
			                values[v] = readDmm(client, dmmSlot);
				            incrementProgress();
			            }
			            double[] primes2 = new double[primes.length];
			            double[] values2 = new double[primes.length];
			            // Normalize for gain equalization
			            for (int v = 0; v < primes.length; v++) {
			                // Codes are normalized to fractions of 32768 and readings to fractions
			                // of the range's nominal value, so a 9.99 V reading on the 10 V range
			                // becomes 0.999. The 40 V range divides by 20, as the 20 V range does.
			                primes2[v] = primes[v] / 32768.0;
			                if (set.range == VTEXFgenInternalRangeEnum.VTEXFgenInternalRange40V)
			                	values2[v] = values[v] / 20.0;
			                else
			                	values2[v] = values[v] / set.range.doubleValue();
			            }
			            // CalibrationLinearFit is called with order 4 on the normalized pairs, and
			            // its first four results become GainX0 to GainX3.
			            double[] gains = CalibrationLinearFit(client, slot, primes2, values2, 4);
			            results.data.get(channel).get(filter).get(set.range).constants.put(
			                    VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX0, gains[0]);
			            results.data.get(channel).get(filter).get(set.range).constants.put(
			                    VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX1, gains[1]);
			            results.data.get(channel).get(filter).get(set.range).constants.put(
			                    VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX2, gains[2]);
			            results.data.get(channel).get(filter).get(set.range).constants.put(
			                    VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX3, gains[3]);
	
			            // Writes this range's offset and gains to the module before the
			            // verification readings are taken.
			            results.set(client, slot, channel, set.range, filter);
			            setRange(client, slot, channel, set.range.doubleValue());
	                
				          	// PASS/FAIL
				          	for (VerifyPoint p : getVerifyPoints().get(set.range)) {
				          		// Each verify point sets a DC offset of p.set and stores the
				          		// averaged reading under that point's object, which logCalibration
				          		// later looks up.
				          		setDCOffset(client, slot, channel, p.set);
				          		getVerifyData().get(channel).get(filter).get(set.range).put(p, readDmm(client, dmmSlot));
				            	incrementProgress();
				          	}
				          	
				          	// After verifying 40 V, the channel drops to the 1 V range and waits
				          	// the settling time before the next setting.
				          	if (set.range == VTEXFgenInternalRangeEnum.VTEXFgenInternalRange40V) {
				          		setRange(client, slot, channel, 1.0);
				          		Thread.sleep(SETTLING_MS_40V);
				          	}
		            }
	            }
	            // After all filters and ranges of a channel, the channel returns to voltage
	            // routing and voltage drive on the 1 V range, with zero DC offset, filter off and
	            // output disabled.
	            setBackplaneConnectedChannel(client, slot, channel, VTEXFgenRouteDmmEnumVoltage);
	            setOutputDriveMode(client, slot, channel, VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage);
	            setRange(client, slot, channel, 1.0);
	            setDCOffset(client, slot, channel, 0);
	            setOutputFilter(client, slot, channel, false);
	            setOutputEnabled(client, slot, channel, false);
	        }
	        // Once every channel is done, channel 1's backplane route is set to none.
	        setBackplaneConnectedChannel(client, slot, 1, VTEXFgenRouteDmmEnumNone);
	
	        updateStatus("Calibration completed.");
	    } finally {
	        // The DMM slot is unlocked even when the run fails or is aborted.
	        PlatformCore.unlock(client, dmmSlot);
	    }
    }
    
    /**
     * Constants written to the log for each range, in this order. Only the offset gets limits and
     * a PASS/FAIL; the gains show N/A.
     */
    VTEXFgenCalibrationConstantEnum[] loggedValues = new VTEXFgenCalibrationConstantEnum[] {
		VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset,
		VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX0,
		VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX1,
		VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX2,
		VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantGainX3,
    };
    /* return true on success */
    boolean logCalibration(Writer csv) throws IOException {
    	// Writes two CSV sections, constants then verification readings, for the same selected
    	// channel, filter and range combinations that calibrate ran. The returned flag is the AND
    	// of the verification results alone; offset PASS/FAIL is written to the first section
    	// only.
    	boolean passed = true;
    	
    	// Calibration constants
    	csv.write("New Adjustment Constants\nChannel, Filter, Range, Constant, Value, Minimum, Maximum, Error, Ratio, PASS/FAIL\n");
    	for (Integer c : getCalData().data.keySet()) {
    		if (!getChannelBoxes().get(channelName(c)).isSelected())
    			continue;
    		String channel = channelName(c);
	    	for (Boolean f : getCalData().data.get(c).keySet()) {
	    		if (!getFilterBoxes().get(f).isSelected())
	    			continue;
		    	for (VTEXFgenInternalRangeEnum r : results.data.get(c).get(f).keySet()) {
	    			if (!getRangeBoxes().get(r).isSelected())
	    				continue;
			    	for (VTEXFgenCalibrationConstantEnum var : loggedValues) {
			    		// Five placeholder columns keep gain rows aligned with offset rows, which
			    		// fill minimum, maximum, error, ratio and PASS/FAIL.
			    		String pf = "N/A, N/A, N/A, N/A, N/A";
			    		double val = results.data.get(c).get(f).get(r).constants.get(var);
			    		if (var == VTEXFgenCalibrationConstantEnum.VTEXFgenCalibrationConstantOffset) {
			    			double min = OFFSET_DAC_MIN;
			    			double max = OFFSET_DAC_MAX;
			    			double mid = OFFSET_DAC_MID;
			    			// The offset is checked against the offset DAC span. A value of 2100
			    			// gives error 52, spec 4095 − 2048 = 2047 and ratio ≈ 2.54 %, a PASS
			    			// since 0 < 2100 < 4095. A value below 2048 uses spec 2048 instead.
			    			double error = val - mid;
			    			double spec = error > 0 ? max - mid : mid - min;
			    			double ratio = error / spec * 100;
			    			boolean pass = val > min && val < max;
			    			pf = String.format("%.6e, %.6e, %.6e, %.6e, %s", min, max, error, ratio, pass?"PASS":"FAIL");
			    		}
			    		csv.write(String.format("%s, %s, %s, %s, %.6e, %s\n",
			    				channel, f?"On":"Off", r.toString(), var.toString(),
			    				val, pf));
			    	}
		    	}
	    	}
    	}
	
		// PASS/FAIL
    	csv.write("\nPost-Adjustment Verification\nChannel, Filter, Range, Value, Minimum, Maximum, Error, Ratio, PASS/FAIL\n");
    	for (Integer c : getCalData().data.keySet()) {
    		if (!getChannelBoxes().get(channelName(c)).isSelected())
    			continue;
    		String channel = channelName(c);
	    	for (Boolean f : getCalData().data.get(c).keySet()) {
	    		if (!getFilterBoxes().get(f).isSelected())
	    			continue;
		    	for (VTEXFgenInternalRangeEnum r : results.data.get(c).get(f).keySet()) {
	    			if (!getRangeBoxes().get(r).isSelected())
	    				continue;
			    	for (VerifyPoint p : getVerifyPoints().get(r)) {
		          		// Error is measured from the set value, and spec is the distance to hi for
		          		// a positive error or to lo otherwise. For the 1 V point set at 0.9995
		          		// with window 0.9981 to 1.0009, a reading of 1.0002 gives error 0.0007,
		          		// spec 0.0014 and ratio 50 %.
		          		double val = getVerifyData().get(c).get(f).get(r).get(p);
		          		double error = val - p.set;
		          		double spec = error > 0 ? p.hi - p.set : p.set - p.lo;
		          		double ratio = error / spec * 100;
		          		// The limits are exclusive, so a reading exactly at lo or hi fails and
		          		// clears passed.
		          		boolean pass = val > p.lo && val < p.hi;
		          		csv.write(String.format("%s, %s, %s, %.6e, %.6e, %.6e, %.6e, %.6e, %s\n",
		          				channel, f?"On":"Off", r.toString(), val, p.lo, p.hi, error, ratio, pass?"PASS":"FAIL"));
		          		passed &= pass;
			    	}
		    	}
	    	}
    	}
    	
		return passed;
    }
}
