/*
 * Modal dialog that loads a function-generator channel's advanced settings in the background,
 * shows them in Swing controls, and writes them back when OK is pressed. show() records the
 * channel and configures the duty/phase panel. It then starts a SwingWorker that fills the shared
 * settings object and blocks on the modal setVisible(true). The OK worker reads every control on
 * the event thread and pushes each value through FgenCore. Only on success does it set inputMode
 * to OK and hide the dialog. Each control is created on first access by its getter and cached in a
 * field, so listeners and workers can call any getter in any order.
 */
package ex.fgen.configure;

import static ex.spec.FgenConstants.VTEXFgenOperationModeEnum.VTEXFgenOperationModeBurst;
import static ex.spec.FgenConstants.VTEXFgenOperationModeEnum.VTEXFgenOperationModeSequenced;
import static ex.spec.FgenConstants.VTEXFgenTriggerSourceEnum.VTEXFgenTriggerSourceBackplane;
import static ex.spec.FgenConstants.VTEXFgenTriggerSourceEnum.VTEXFgenTriggerSourceExternal;

import ex.Client;
import ex.Sfp;
import ex.fgen.FgenCore;
import ex.platform.PlatformCore;
import ex.spec.FgenConstants;
import ex.spec.FgenConstants.VTEXFgenOperationModeEnum;
import ex.spec.FgenConstants.VTEXFgenTriggerSlopeEnum;
import ex.spec.FgenConstants.VTEXFgenTriggerSourceEnum;
import ex.swing.TitledBorder;
import ex.swing.TitledBorder.Type;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;

public class AdvancedDialog extends JDialog {

	private static final long serialVersionUID = -1L;

	private static final String DUTY_TOOLTIP = "The percentage of time for which the output will be high";
	private static final String PHASE_TOOLTIP = "The starting phase of the output signal, in degrees";

	private static final String OPMODE_TOOLTIP = "Controls how the channel responds to triggers";

	private static final String TRIGGER_TOOLTIP = "Selects which trigger input the channel responds to";
	private static final String SLOPE_TOOLTIP = "Chooses whether the channel responds to rising or falling edges ont he selected trigger line";
	private static final String COUNT_TOOLTIP = "How many times to repeat the waveform until waiting for another tirgger";
	private static final String ASYNC_TOOLTIP = "When checked, triggers will advance the sequence to the next waveform immediately, instead of waiting until the end of the current iteration";

	private static final String FILTER_TOOLTIP = "Enable or disable the internal output filter";
	private static final String SENSE_TOOLTIP = "Enable or disable the remote sense lines";

	private Container backPane = null;

	private JPanel standardPanel = null;
	private JSpinner dutySpinner = null;
	private JSpinner phaseSpinner = null;

	private JPanel operationPanel = null;
	private JComboBox operationModeBox = null;
	private JComboBox triggerSourceBox = null;
	private JCheckBox triggerSlopeBox = null;
	private JSpinner burstCountField = null;
	private JCheckBox asyncCheck = null;

	private JPanel generalPanel = null;
	private JCheckBox filterBox = null;
	private JCheckBox senseBox = null;

	private JPanel buttonPanel = null;
	private JButton okButton = null;
	private JButton cancelButton = null;

	/**
	 * Null until show() or a button sets it; show() resets it to CANCEL before displaying, so
	 * closing the window any other way reports CANCEL.
	 */
	private InputMode inputMode = null;
	/**
	 * Supplies the connected client and slot, looked up again each time a worker runs rather than
	 * once at construction.
	 */
	private Sfp sfpCalls = null;

	/**
	 * Each constant's toString returns its label, which the OK and Cancel buttons use as their
	 * text.
	 */
	public static enum InputMode {
		OK("OK"),
		CANCEL("Cancel");

		public String toString() {
			return string;
		}

		private String string;
		private InputMode(String string) {
			this.string = string;
		}
	}

	/**
	 * Creates an advanced dialog using the specified owner for parenting.
	 *
	 * @param frame the parent of the dialog
	 */
	@SuppressWarnings("unchecked")
	public AdvancedDialog(Frame frame, Sfp sfp) {
		// Modal, so setVisible(true) in show() does not return until the dialog is hidden.
		super(frame, true);
		sfpCalls = sfp;

		setContentPane(getBackPane());
		// Makes Enter press OK.
		getRootPane().setDefaultButton(getOkButton());
		setResizable(true);
		// Packing first gives the dialog its size, so the centring below uses the real dimensions.
		pack();
		setLocationRelativeTo(frame);
	}

	/** Returns the container to be used for display. */
	private Container getBackPane() {
		// Adds the three settings panels, a separator and the buttons top to bottom; each getter
		// builds its panel on first call.
		if (backPane == null) {
			backPane = Box.createVerticalBox();
			backPane.add(getStandardPanel());
			backPane.add(getOperationPanel());
			backPane.add(getGeneralPanel());
			backPane.add(new JSeparator());
			backPane.add(getButtonPanel());
		}
		return backPane;
	}

	/** Returns the panel containing the buttons. */
	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.setBorder(new TitledBorder("", TitledBorder.Type.Secondary));
			buttonPanel.setName("GradientOnlyPanel");
			buttonPanel.add(getOkButton());
			buttonPanel.add(getCancelButton());
		}
		return buttonPanel;
	}

	/** Returns the panel containing standard settings. */
	private JPanel getStandardPanel() {
		if (standardPanel == null) {
			// Two rows of label/control pairs with 4-pixel gaps.
			standardPanel = new JPanel(new GridLayout(2, 2, 4, 4));
			standardPanel.setName("GradientOnlyPanel");
			standardPanel.setBorder(new TitledBorder("Standard Function Settings", TitledBorder.Type.Secondary));
			standardPanel.add(new JLabel("Duty Cycle"));
			standardPanel.add(getDutySpinner());
			standardPanel.add(new JLabel("Start Phase"));
			standardPanel.add(getPhaseSpinner());
		}
		return standardPanel;
	}

	/** Returns the duty cycle spinner box. */
	private JSpinner getDutySpinner() {
		if (dutySpinner == null) {
			// Starts at 50 and runs from 0 to 100 in steps of 1; the double literals make the
			// model hold Double values, which the cast in the OK handler relies on.
			dutySpinner = new JSpinner(new SpinnerNumberModel(50.0, 0.0, 100.0, 1.0));
			dutySpinner.setPreferredSize(new Dimension(dutySpinner.getPreferredSize().width, 25));
			dutySpinner.setToolTipText(DUTY_TOOLTIP);
		}
		return dutySpinner;
	}

	/** Returns the start phase spinner box. */
	private JSpinner getPhaseSpinner() {
		if (phaseSpinner == null) {
			// Starts at 0 and runs from -360 to 360 in steps of 1.
			phaseSpinner = new JSpinner(new SpinnerNumberModel(0.0, -360.0, 360.0, 1.0));
			phaseSpinner.setPreferredSize(new Dimension(phaseSpinner.getPreferredSize().width, 25));
			phaseSpinner.setToolTipText(PHASE_TOOLTIP);
		}
		return phaseSpinner;
	}

	/** Returns the operation panel. */
	private JPanel getOperationPanel() {
		if (operationPanel == null) {
			// Five rows, one per operation setting, each a label followed by its control.
			operationPanel = new JPanel(new GridLayout(5, 2, 4, 4));
			operationPanel.setName("GradientOnlyPanel");
			operationPanel.setBorder(new TitledBorder("Operation Settings", TitledBorder.Type.Secondary));

			operationPanel.add(new JLabel("Operation Mode"));
			operationPanel.add(getOperationModeBox());

			operationPanel.add(new JLabel("Trigger Source"));
			operationPanel.add(getTriggerSourceBox());

			operationPanel.add(new JLabel("Trigger Slope"));
			operationPanel.add(getTriggerSlopeBox());

			operationPanel.add(new JLabel("Burst Count"));
			operationPanel.add(getBurstCountSpinner());

			operationPanel.add(new JLabel("Async Advance"));
			operationPanel.add(getAsyncCheck());
		}
		return operationPanel;
	}

	/** Returns the operation mode combo box. */
	@SuppressWarnings("unchecked")
	private JComboBox getOperationModeBox() {
		if (operationModeBox == null) {
			operationModeBox = new JComboBox(FgenCore.filter(FgenConstants.VTEXFgenOperationModeEnum.values()));
			operationModeBox.setToolTipText(OPMODE_TOOLTIP);
			// Enables controls from the selected mode. The trigger source is enabled only for
			// Burst or Sequenced, and the slope only when the source is enabled and set to
			// Backplane or External. The count is enabled only for Burst and async advance only
			// for Sequenced. Example: Sequenced with External enables source, slope and async and
			// disables count.
			operationModeBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					getTriggerSourceBox().setEnabled(
						getOperationModeBox().getSelectedItem() == VTEXFgenOperationModeBurst ||
						getOperationModeBox().getSelectedItem() == VTEXFgenOperationModeSequenced);
					getTriggerSlopeBox().setEnabled(
						getTriggerSourceBox().isEnabled() && (
							getTriggerSourceBox().getSelectedItem() == VTEXFgenTriggerSourceBackplane ||
							getTriggerSourceBox().getSelectedItem() == VTEXFgenTriggerSourceExternal));
					getBurstCountSpinner().setEnabled(
						getOperationModeBox().getSelectedItem() == VTEXFgenOperationModeBurst);
					getAsyncCheck().setEnabled(
						getOperationModeBox().getSelectedItem() == VTEXFgenOperationModeSequenced);
				}
			});
		}
		return operationModeBox;
	}

	/** Returns the trigger source combo box. */
	@SuppressWarnings("unchecked")
	private JComboBox getTriggerSourceBox() {
		if (triggerSourceBox == null) {
			triggerSourceBox = new JComboBox(FgenCore.filter(FgenConstants.VTEXFgenTriggerSourceEnum.values()));
			triggerSourceBox.setToolTipText(TRIGGER_TOOLTIP);
			triggerSourceBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Checks only the source, not whether the mode allows triggers; show() and the
					// mode listener recompute the slope with both conditions.
					getTriggerSlopeBox().setEnabled(
						getTriggerSourceBox().getSelectedItem() == VTEXFgenTriggerSourceBackplane ||
						getTriggerSourceBox().getSelectedItem() == VTEXFgenTriggerSourceExternal);
				}
			});
		}
		return triggerSourceBox;
	}

	/** Returns the trigger slope toggle button. */
	private JCheckBox getTriggerSlopeBox() {
		if (triggerSlopeBox == null) {
			// Selected means rising edge and cleared means falling edge, both when loading and
			// when writing.
			triggerSlopeBox = new JCheckBox();
			triggerSlopeBox.setToolTipText(SLOPE_TOOLTIP);
			triggerSlopeBox.setName("SlopeSlider");
		}
		return triggerSlopeBox;
	}

	/** Returns the burst count spinner box. */
	private JSpinner getBurstCountSpinner() {
		if (burstCountField == null) {
			// A JSpinner built with no arguments uses an unbounded integer number model starting
			// at 0, so getValue returns an Integer, as the OK handler's cast expects.
			burstCountField = new JSpinner();
			burstCountField.setToolTipText(COUNT_TOOLTIP);
		}
		return burstCountField;
	}

	/** Returns the async advance box. */
	private JCheckBox getAsyncCheck() {
		if (asyncCheck == null) {
			asyncCheck = new JCheckBox();
			asyncCheck.setToolTipText(ASYNC_TOOLTIP);
		}
		return asyncCheck;
	}

	/** Returns the general settings panel. */
	private JPanel getGeneralPanel() {
		if (generalPanel == null) {
			generalPanel = new JPanel(new GridLayout(2, 2, 4, 4));
			generalPanel.setName("GradientOnlyPanel");
			generalPanel.setBorder(new TitledBorder("General Settings", TitledBorder.Type.Secondary));
			generalPanel.add(new JLabel("Filter Output"));
			generalPanel.add(getFilterBox());
			generalPanel.add(new JLabel("Remote Sense"));
			generalPanel.add(getSenseBox());
		}
		return generalPanel;
	}

	/** Returns the filter checkbox. */
	private JCheckBox getFilterBox() {
		if (filterBox == null) {
			filterBox = new JCheckBox();
			filterBox.setToolTipText(FILTER_TOOLTIP);
		}
		return filterBox;
	}

	/** Returns the remote sense checkbox. */
	private JCheckBox getSenseBox() {
		if (senseBox == null) {
			senseBox = new JCheckBox();
			senseBox.setToolTipText(SENSE_TOOLTIP);
		}
		return senseBox;
	}

	/** Returns the OK button. */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton(InputMode.OK.toString());
			okButton.setName("GreenButton");
			okButton.setPreferredSize(new Dimension(100, 20));
			okButton.addActionListener(new ActionListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void actionPerformed(ActionEvent event) {

					// All values are read here on the event thread, before the worker starts, so
					// the background thread never touches a Swing component.
					final VTEXFgenOperationModeEnum mode = (VTEXFgenOperationModeEnum) getOperationModeBox().getSelectedItem();
					final VTEXFgenTriggerSourceEnum trigger = (VTEXFgenTriggerSourceEnum) getTriggerSourceBox().getSelectedItem();
					// Maps the checkbox onto the slope enum: checked gives Rise, unchecked gives
					// Fall.
					final VTEXFgenTriggerSlopeEnum slope = getTriggerSlopeBox().isSelected() ?
						VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeRise : VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeFall;
					final Integer count = (Integer) getBurstCountSpinner().getValue();
					final Boolean async = getAsyncCheck().isSelected();
					final Boolean filter = getFilterBox().isSelected();
					final Boolean sense = getSenseBox().isSelected();

					final Double duty = (Double) getDutySpinner().getValue();
					final Double phase = (Double) getPhaseSpinner().getValue();
					// The panel is visible only when show() was given a waveform; only then are
					// duty and phase written.
					final boolean func = getStandardPanel().isVisible();

					SwingWorker worker = new SwingWorker<Void, Void>() {
						@Override
						protected Void doInBackground() throws Exception {
							// Uses the channel field set by show(), read on the worker thread.
							Client client = sfpCalls.getConnectedClient(); int slot = sfpCalls.getSlot();
							// The settings are sent one at a time in this order; if any call
							// throws, the rest are skipped and done() reports the failure.
							FgenCore.setOperationMode(client, slot, channel, mode);
							FgenCore.setTriggerSource(client, slot, channel, trigger);
							FgenCore.setTriggerSlope(client, slot, channel, slope);
							FgenCore.setBurstCount(client, slot, channel, count);
							FgenCore.setAsync(client, slot, channel, async);
							FgenCore.setOutputFilter(client, slot, channel, filter);
							FgenCore.setOutputSense(client, slot, channel, sense);
							if (func) {
								FgenCore.setDutyCycle(client, slot, channel, duty);
								FgenCore.setStartPhase(client, slot, channel, phase);
							}
							return null;
						}
						@Override
						protected void done() {
							try {
								// get() rethrows a failure from doInBackground as an
								// ExecutionException. On success the dialog records OK and hides,
								// which lets show() return.
								this.get();
								inputMode = InputMode.OK;
								setVisible(false);
							} catch (InterruptedException e) {
								JOptionPane.showMessageDialog(
									AdvancedDialog.this, "Error applying advanced settings: " + e.getMessage(),
									"Error Applying Advanced Settings", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							} catch (ExecutionException e) {
								// PlatformCore builds the message from the ExecutionException
								// rather than using its own getMessage.
								JOptionPane.showMessageDialog(
									AdvancedDialog.this, "Error applying advanced settings: " + PlatformCore.getMessage(e),
									"Error Applying Advanced Settings", JOptionPane.ERROR_MESSAGE);
								e.printStackTrace();
							}
						}
					};

					worker.execute();
				}
			});
		}
		return okButton;
	}

	/** Returns the cancel button. */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton(InputMode.CANCEL.toString());
			cancelButton.setName("RedButton");
			cancelButton.setPreferredSize(new Dimension(100, 20));
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Hides the dialog without sending anything to the device.
					inputMode = InputMode.CANCEL;
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	/** Indicates which button is pressed. */
	public InputMode getInputMode() {
		return inputMode;
	}

	/** Ensures the input mode is reset. */
	public void clearInputMode() {
		// Sets CANCEL rather than null, so getInputMode reports OK only after a successful write.
		inputMode = InputMode.CANCEL;
	}

	/**
	 * Set by show() and read by both the load worker and the OK worker, so both address the same
	 * channel.
	 */
	private int channel = 0;
	/**
	 * Reused on every show(): filled on the worker thread by get and read on the event thread in
	 * done().
	 */
	FgenCore.AdvancedSettings settings = new FgenCore.AdvancedSettings();

	/** Shows the dialog box for the specified channel. */
	public boolean show(int channel, final FgenConstants.VTEXFgenWaveformEnum wave) {
		this.channel = channel;
		// The title takes the channel name from FgenCore.
		setTitle(String.format("%s Advanced Settings", FgenCore.channelName(channel)));
		// With no waveform the duty/phase panel is hidden, which also stops the OK handler writing
		// those values. Duty cycle is editable only for a square wave; phase stays enabled for any
		// waveform.
		getStandardPanel().setVisible(wave != null);
		getDutySpinner().setEnabled(wave == FgenConstants.VTEXFgenWaveformEnum.VTEXFgenWaveformSquare);
		// Packs again because hiding or showing the standard panel changes the preferred size.
		pack();

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				// The last argument asks for the duty and phase values only when a waveform was
				// given.
				settings.get(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), channel, wave != null);
				return null;
			}
			@Override
			protected void done() {
				try {
					this.get();
					// Duty and phase are loaded only when they were fetched, so the spinners
					// otherwise keep their earlier values.
					if (wave != null) {
						getDutySpinner().setValue(settings.func.duty);
						getPhaseSpinner().setValue(settings.func.phase);
					}
					// Selecting items here fires the combo-box listeners; the lines after the
					// loads recompute enablement anyway.
					getOperationModeBox().setSelectedItem(settings.operationMode);
					getTriggerSourceBox().setSelectedItem(settings.triggerSource);
					getTriggerSlopeBox().setSelected(settings.triggerSlope == VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeRise);
					getBurstCountSpinner().setValue(settings.burstCount);
					getAsyncCheck().setSelected(settings.async);
					getFilterBox().setSelected(settings.filter);
					getSenseBox().setSelected(settings.sense);

					// Applies the same enablement rules as the mode listener, but from the loaded
					// settings. This also covers a selection that did not change and so fired no
					// item event. Example: loaded mode Burst with source Backplane enables source,
					// slope and count and disables async.
					getTriggerSourceBox().setEnabled(
						getOperationModeBox().getSelectedItem() == VTEXFgenOperationModeBurst ||
						getOperationModeBox().getSelectedItem() == VTEXFgenOperationModeSequenced);
					getTriggerSlopeBox().setEnabled(
						getTriggerSourceBox().isEnabled() && (
							settings.triggerSource == VTEXFgenTriggerSourceBackplane ||
							settings.triggerSource == VTEXFgenTriggerSourceExternal));
					getBurstCountSpinner().setEnabled(
						settings.operationMode == VTEXFgenOperationModeBurst);
					getAsyncCheck().setEnabled(
						settings.operationMode == VTEXFgenOperationModeSequenced);
				} catch (InterruptedException e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(AdvancedDialog.this, "Error reading advanced settings: " + e.getMessage(), "Error Reading Advanced Settings", JOptionPane.ERROR_MESSAGE);
					setVisible(false);
				} catch (ExecutionException e) {
					e.printStackTrace();
					// The controls do not hold the channel's settings, so the dialog closes as if
					// cancelled rather than let OK write them.
					JOptionPane.showMessageDialog(AdvancedDialog.this, "Error reading advanced settings: " + PlatformCore.getMessage(e), "Error Reading Advanced Settings", JOptionPane.ERROR_MESSAGE);
					setVisible(false);
				}
			}
		};
		// done() is posted to the event thread; when show() runs on that thread, it runs inside
		// the modal loop started by setVisible(true) below.
		worker.execute();

		// Reset before showing, so an earlier OK cannot leak into this call's result.
		clearInputMode();
		// The dialog is modal, so this blocks until OK succeeds, Cancel or close hides it, or the
		// load fails.
		setVisible(true);
		// True only when the OK worker finished every write without throwing.
		return this.getInputMode() == InputMode.OK;
	}
}
