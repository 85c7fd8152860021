/*
 * Builds and drives a function generator's global-settings panel, with sections for system
 * actions, generation start and stop, analog bus connection with a DMM reading, backplane trigger
 * and event routing, and the marker output. Widgets are created lazily by their getters, and the
 * constructor triggers that creation. init(Capabilities, Globals) fills the per-channel combo
 * boxes and then calls update(Globals), which copies device state into the widgets; update() first
 * reads that state into the Globals instance on a background thread. Each user edit is sent to the
 * instrument from a SwingWorker, and each failure that get() reports as an ExecutionException is
 * passed to sfpCalls.statusWarning.
 */
package ex.fgen.configure;

import static ex.fgen.FgenCore.channelName;
import static ex.fgen.FgenCore.channelNumber;
import static ex.platform.PlatformCore.getMessage;
import static ex.platform.PlatformCore.valueOf;
import static ex.spec.Dmm.VTEXDmmHardwareRevisionEnum.VTEXDmmHardwareRevisionB;
import static ex.spec.Dmm.VTEXDmmRangeEnum.VTEXDmmPeriodMax;

import ex.Client;
import ex.Client.RetvalException;
import ex.Sfp;
import ex.dmm.DmmCore;
import ex.dmm.DmmCore.BufferReadingsEx;
import ex.dmm.DmmCore.DigitsEnumA;
import ex.dmm.DmmCore.DigitsEnumB;
import ex.fgen.FgenCore;
import ex.fgen.FgenCore.Capabilities;
import ex.fgen.FgenCore.Globals;
import ex.lxisync.LxisyncRouteButton;
import ex.platform.PlatformCore;
import ex.platform.PlatformCore.SelfTestResult;
import ex.spec.Dmm.VTEXDmmRangeEnum;
import ex.spec.DmmConstants.VTEXDmmAutoZeroEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionEnum;
import ex.spec.DmmConstants.VTEXDmmFunctionOptionEnum;
import ex.spec.DmmConstants.VTEXDmmInputSelectEnum;
import ex.spec.DmmConstants.VTEXDmmRangeDelayEnum;
import ex.spec.DmmConstants.VTEXDmmSampleTriggerEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerDelayEnum;
import ex.spec.DmmConstants.VTEXDmmTriggerSourceEnum;
import ex.spec.FgenConstants.VTEXFgenBackplaneDestinationEnum;
import ex.spec.FgenConstants.VTEXFgenBackplaneSourceEnum;
import ex.spec.FgenConstants.VTEXFgenEventEnum;
import ex.spec.FgenConstants.VTEXFgenRouteDmmEnum;
import ex.spec.FgenConstants.VTEXFgenTriggerSlopeEnum;
import ex.swing.TitledBorder;
import ex.swing.UpdatableCheckBox;
import ex.swing.UpdatableComboBox;
import ex.swing.UpdatableNumberField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * Every child widget is held in a field that its getter fills on first call and returns from then
 * on, so the constructor, update and setEnabled all act on the same components.
 */
public class GlobalsPanel extends JPanel {

    private static final long serialVersionUID = -1L;

    // Tooltips
    private static final String LOCK_TOOLTIP = "Lock or unlock the function generator";
    private static final String RESET_TOOLTIP = "Reset the function generator to power-on defaults";
    private static final String SELFTEST_TOOLTIP = "Perform an internal self-test operation";
    private static final String CAL_TOOLTIP = "Launch the calibration dialog";
    private static final String INIT_TOOLTIP = "Initiate Waveform Generation";
    private static final String ABORT_TOOLTIP = "Abort Waveform Generation";
    private static final String AUTOABORT_TOOLTIP =
    "Generation will be temporarily aborted automatically when downloading or uploading waveforms, sequences, and their associated data.";
    private static final String BPLCONN_TOOLTIP = "Chooses whether to the connect a channel to the chassis's internal analog bus";
    private static final String BPLCHANNEL_TOOLTIP = "Selects which channel is to be connected to the chassis's internal analog bus";
    private static final String FUNCTION_TOOLTIP = "Selects which DMM function to use to measure the selected channel";
    private static final String MEASURE_TOOLTIP = "Perform a measurement on the chassis's internal analog bus using the integrated DMM";
    private static final String MEASUREMENT_TOOLTIP = "The result of the last measurement of the chassis' internal analog bus";
    private static final String RATE_TOOLTIP = "The rate, in Hz, of the internal periodic trigger";
    private static final String BPIN_TOOLTIP = "Which backplane trigger line to use as an input for triggering channels";
    private static final String ROUTEIN_TOOLTIP = "Route an external trigger to the selected backplane line";
    private static final String BPOUT_TOOLTIP = "Which backplane trigger line to use as an output for event generation";
    private static final String ROUTEOUT_TOOLTIP = "Route the selected backplane line to an external trigger";
    private static final String BPSLOPE_TOOLTIP =
    "Chooses whether to drive a rising or falling edge when the event"
    + " occurs; the line will be normally low or high, respectively.";
    private static final String BPSOURCE_TOOLTIP = "The type of event that will cause the event output to be asserted";
    private static final String BPSRCCHAN_TOOLTIP = "On which channel the selected event source must occur";
    private static final String SWTRIG_TOOLTIP =
    "Send a software trigger signal to all channels that have selected the \"Software\" Trigger Source";
    private static final String MARKERENABLE_TOOLTIP = "Enables or disables the front-panel marker output";
    private static final String MARKERSOURCE_TOOLTIP = "Which channel to use to drive the marker output";
    private static final String MARKERWIDTH_TOOLTIP = "The pulse width of the marker signal";
    private static final String MARKERSLOPE_TOOLTIP =
    "Chooses whether to drive a rising or falling edge when the marker"
    + " occurs; the line will be normally low or high, respectively.";

    /**
     * Supplies the connected client, slot and chassis for every device call, and receives progress
     * start/finish calls and status warnings.
     */
    private Sfp sfpCalls = null;
    /**
     * Owning panel; reset and self test stop and restart it around the request, and its visualize
     * panel is told whether generation is running.
     */
    private ConfigurePanel parent = null;

    private JPanel systemPanel = null;
    private AbstractButton lockButton = null;
    private AbstractButton resetButton = null;
    private AbstractButton selfTestButton = null;
    private CalibrationDialog calDialog = null;
    private JPanel generationPanel = null;
    private JButton initiateAbortButton = null;
    private Action initiateAction = null;
    private Action abortAction = null;
    private JCheckBox autoAbortCheck = null;
    private JPanel bplConnectionPanel = null;
    /**
     * Selecting the None entry hides the channel, function, measure and result widgets (see
     * updateBplConnectVisibility).
     */
    private UpdatableComboBox<VTEXFgenRouteDmmEnum> bplConnectionType = null;
    /**
     * Only read when Measure is pressed; changing it sends nothing to the generator.
     */
    private JComboBox bplMeasurementFunction = null;
    private UpdatableComboBox<String> bplConnectionBox = null;
    private AbstractButton measureButton = null;
    private JTextField measurementField = null;
    private JPanel triggerPanel = null;
    private UpdatableNumberField<Double> rateField = null;
    private UpdatableComboBox<VTEXFgenBackplaneSourceEnum> bpTriggerInBox = null;
    private LxisyncRouteButton routeInButton = null;
    private UpdatableComboBox<VTEXFgenBackplaneDestinationEnum> bpTriggerOutBox = null;
    private LxisyncRouteButton routeOutButton = null;
    private UpdatableCheckBox bpOutSlopeBox = null;
    private UpdatableComboBox<VTEXFgenEventEnum> bpSourceBox = null;
    private UpdatableComboBox<String> bpSourceChannelBox = null;
    private JButton sendSoftwareTriggerButton = null;
    private JPanel markerPanel = null;
    private JCheckBox markerEnableCheck = null;
    private UpdatableComboBox<String> markerSourceBox = null;
    private UpdatableNumberField<Double> markerWidthField = null;
    private UpdatableCheckBox markerSlopeBox = null;

    /**
     * Stacks the five sections in a single column, with a horizontal separator between each pair.
     * The same constraints object is reused for every add; GridBagLayout stores a clone of the
     * constraints, including the insets, so changing c.insets afterwards does not move components
     * that were already added.
     */
    public GlobalsPanel(Sfp sfpCalls, ConfigurePanel parent) {
        this.sfpCalls = sfpCalls;
        this.parent = parent;

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH;
        c.weighty = 0.0;
        c.insets = new Insets(2, 0, 2, 0);
        c.gridwidth = 1;
        c.gridheight = 1;
        // The first section has no top gap, so the panel starts flush with its container.
        c.insets.top = 0;
        c.gridx = 0;
        c.gridy = 0;

        add(getSystemPanel(), c);
        // Each later row gets the normal 2-pixel top gap again.
        c.insets.top = 2;
        c.gridy++;
        add(new JSeparator(JSeparator.HORIZONTAL), c);
        c.gridy++;
        add(getGenerationPanel(), c);
        c.gridy++;
        add(new JSeparator(JSeparator.HORIZONTAL), c);
        c.gridy++;
        add(getBplConnectionPanel(), c);
        c.gridy++;
        add(new JSeparator(JSeparator.HORIZONTAL), c);
        c.gridy++;
        add(getTriggerPanel(), c);
        c.gridy++;
        add(new JSeparator(JSeparator.HORIZONTAL), c);
        // Only the last section, the marker panel, loses its bottom gap.
        c.insets.bottom = 0;
        c.gridy++;
        add(getMarkerPanel(), c);
    }

    /**
     * Must run before update(Globals) can select a channel, because the three channel boxes start
     * empty. Re-running it clears them first, so entries are not duplicated.
     */
    public void init(Capabilities cap, Globals globals) {
        getBplConnectionBox().removeAllItems();
        getMarkerSourceBox().removeAllItems();
        getBpSourceChannelBox().removeAllItems();

        // Channels are numbered from 1. For example, cap.channels = 2 gives each box two entries,
        // channelName(1) and channelName(2); zero leaves all three boxes empty.
        for (int i = 1; i <= cap.channels; ++i) {
            getBplConnectionBox().addItem(channelName(i));
            getMarkerSourceBox().addItem(channelName(i));
            getBpSourceChannelBox().addItem(channelName(i));
        }

        update(globals);
    }

    /**
     * Copies a Globals snapshot into the widgets without building any of them, so it relies on
     * init having loaded the channel names that it selects.
     */
    public void update(Globals globals) {
        getBplConnectionBox().update(channelName(globals.backplaneChannel));
        getBplConnectionType().update(globals.backplaneMode);
        // Must follow the two calls above, because the visibility check reads the connection type
        // box's current selection.
        updateBplConnectVisibility();

        // setAction swaps both the button's text and its handler. It also resets the tooltip from
        // the action, which has no description, so the tooltip is set again on the next line.
        getInitiateAbortButton().setAction(globals.generating ? getAbortAction() : getInitiateAction());
        getInitiateAbortButton().setToolTipText(globals.generating ? ABORT_TOOLTIP : INIT_TOOLTIP);
        // Keeps the visualize panel's generating state in step with the button.
        parent.getVisualizePanel().setIsGenerating(globals.generating);
        getRateField().update(globals.rate);
        getBpInTriggerBox().update(globals.bplIn);
        getBpOutTriggerBox().update(globals.bplOut);
        // The slope check box stands for a boolean. A Rise slope shows it selected, and any other
        // slope value shows it cleared.
        getBpOutSlopeBox().update(globals.bplOutSlope == VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeRise);
        getBpSourceTriggerBox().update(globals.outSource);
        getBpSourceChannelBox().update(channelName(globals.outSourceChannel));
        getMarkerEnableCheck().setSelected(globals.markerEnabled);
        getMarkerSourceBox().update(channelName(globals.markerSource));
        getMarkerWidthField().update(globals.markerWidth);
        getMarkerSlopeBox().update(globals.markerSlope == VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeRise);
    }

    /**
     * Reads fresh global settings off the event thread with Globals.get, which fills the instance
     * from getInstance(). The widgets are updated in done(), on the event thread, and only if
     * get() does not throw. An interruption is only printed; a device error also raises a status
     * warning.
     */
    public void update() {
        final Globals globals = Globals.getInstance();
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                globals.get(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    update(globals);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    sfpCalls.statusWarning("Error while getting global settings: " + getMessage(e));
                }
            }
        }.execute();
    }

    /**
     * Lays out a 2x2 grid: Lock and Reset on the first row, Self Test and the calibration dialog's
     * show button on the second. Equal weightx gives both columns the same width.
     */
    private JPanel getSystemPanel() {
        if (systemPanel == null) {
            systemPanel = new JPanel();

            systemPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.NORTH;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(4, 4, 4, 4);
            c.weightx = 1.0;
            c.gridx = 0;
            c.gridy = 0;
            systemPanel.add(getLockButton(), c);
            ++c.gridx;
            systemPanel.add(getResetButton(), c);
            c.gridx = 0;
            ++c.gridy;
            systemPanel.add(getSelfTestButton(), c);
            ++c.gridx;
            systemPanel.add(getCalDialog().getShowButton(), c);
        }
        return systemPanel;
    }

    /**
     * Reset restores the generator to its power-on defaults through PlatformCore.reset, which is
     * the only call here that also passes the chassis number.
     */
    private AbstractButton getResetButton() {
        if (resetButton == null) {
            resetButton = new JButton("Reset");
            resetButton.setName("OrangeButton");
            resetButton.setToolTipText(RESET_TOOLTIP);
            resetButton.setPreferredSize(new Dimension(resetButton.getPreferredSize().width, 20));
            resetButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // The progress indicator starts and the parent is stopped before the worker
                    // runs, so the parent does not work with the instrument while the reset is in
                    // progress.
                    sfpCalls.progressStart();
                    parent.stop();
                    new SwingWorker<Void, Void>() {
                        @Override
                        public Void doInBackground() throws IOException {
                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();
                            int chassis = sfpCalls.getChassis();
                            // Runs on the worker thread. An IOException here reaches done() as an
                            // ExecutionException.
                            PlatformCore.reset(client, slot, chassis);
                            return null;
                        }

                        @Override
                        public void done() {
                            try {
                                get();
                            } catch (InterruptedException e) {
                                // Ignored.
                            } catch (ExecutionException e) {
                                // A failed reset only warns; the panel's widgets are not re-read
                                // here.
                                sfpCalls.statusWarning("Failed to reset: " + getMessage(e));
                            }
                            // These lines run after success, failure or interruption alike, so the
                            // parent is always restarted and the progress indicator is always
                            // closed.
                            sfpCalls.progressFinish();
                            parent.start();
                        }
                    }.execute();
                }
            });
        }

        return resetButton;
    }

    /**
     * Runs PlatformCore.selfTest in the background and shows the outcome in a modal dialog owned
     * by this panel.
     */
    private AbstractButton getSelfTestButton() {
        if (selfTestButton == null) {
            selfTestButton = new JButton("Self Test");
            selfTestButton.setName("OrangeButton");
            selfTestButton.setToolTipText(SELFTEST_TOOLTIP);
            selfTestButton.setPreferredSize(new Dimension(selfTestButton.getPreferredSize().width, 20));
            selfTestButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    sfpCalls.progressStart();
                    parent.stop();
                    new SwingWorker<SelfTestResult, Void>() {
                        @Override
                        public SelfTestResult doInBackground() throws IOException {
                            Client client = sfpCalls.getConnectedClient();
                            int slot = sfpCalls.getSlot();
                            return PlatformCore.selfTest(client, slot);
                        }

                        @Override
                        public void done() {
                            // Progress is finished and the parent restarted before get() is
                            // called, so these steps happen even when get() throws.
                            sfpCalls.progressFinish();
                            parent.start();
                            try {
                                SelfTestResult result = get();
                                // A result code of 0 means success. Any other code shows an error
                                // dialog containing result.message, for example "Self Test Failed:
                                // " followed by that text.
                                if (result.code == 0) {
                                    JOptionPane.showMessageDialog(GlobalsPanel.this, "Self Test Completed Successfully",
                                            "Self Test Completed", JOptionPane.INFORMATION_MESSAGE);
                                } else {
                                    JOptionPane.showMessageDialog(GlobalsPanel.this, "Self Test Failed: " + result.message,
                                            "Self Test Completed", JOptionPane.ERROR_MESSAGE);
                                }
                            } catch (InterruptedException e) {
                                // Ignored.
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Failed to self test: " + getMessage(e));
                            }
                        }
                    }.execute();
                }
            });
        }

        return selfTestButton;
    }

    /**
     * The dialog's owner frame is found from the parent panel. The dialog supplies the show button
     * used in the system panel, which setEnabled also toggles.
     */
    private CalibrationDialog getCalDialog() {
        if (calDialog == null) {
            calDialog = new CalibrationDialog(JOptionPane.getFrameForComponent(parent), sfpCalls, parent);
            calDialog.getShowButton().setToolTipText(CAL_TOOLTIP);
        }
        return calDialog;
    }

    /**
     * The button's own text is the only record of the lock state. "Lock" means the next click
     * calls lock(); any other text calls unlock().
     */
    private AbstractButton getLockButton() {
        if (lockButton == null) {
            lockButton = new JButton("Lock");
            lockButton.setName("OrangeButton");
            lockButton.setToolTipText(LOCK_TOOLTIP);
            lockButton.setPreferredSize(new Dimension(lockButton.getPreferredSize().width, 20));
            lockButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The label changes only after a successful request, so a failed lock or
                    // unlock leaves the same action on the button for a retry.
                    if (lockButton.getText().equals("Lock")) {
                        lock();
                    } else {
                        unlock();
                    }
                }
            });
        }
        return lockButton;
    }

    /**
     * Disables every control through the overridden setEnabled while PlatformCore.lock runs, and
     * re-enables them in done() whatever the outcome. Only a successful call relabels the button
     * "Unlock".
     */
    private void lock() {
        setEnabled(false);

        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                PlatformCore.lock(client, slot);
                return null;
            }

            @Override
            public void done() {
                sfpCalls.progressFinish();
                setEnabled(true);
                try {
                    get();
                    getLockButton().setText("Unlock");
                    getLockButton().setEnabled(true);
                } catch (InterruptedException e) {
                    // Ignored
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Failed to lock: " + getMessage(e));
                }
            }
        }.execute();
    }

    /**
     * Mirrors lock(): the controls are frozen during PlatformCore.unlock, and only a successful
     * call sets the label back to "Lock".
     */
    private void unlock() {
        setEnabled(false);

        sfpCalls.progressStart();
        new SwingWorker<Void, Void>() {
            @Override
            public Void doInBackground() throws IOException {
                Client client = sfpCalls.getConnectedClient();
                int slot = sfpCalls.getSlot();
                PlatformCore.unlock(client, slot);
                return null;
            }

            @Override
            public void done() {
                sfpCalls.progressFinish();
                setEnabled(true);
                try {
                    get();
                    lockButton.setText("Lock");
                    lockButton.setEnabled(true);
                } catch (InterruptedException e) {
                    // Ignored
                } catch (ExecutionException e) {
                    sfpCalls.statusWarning("Failed to unlock: " + getMessage(e));
                }
            }
        }.execute();
    }

    /**
     * Puts the initiate/abort button and the auto-abort check box side by side in a FlowLayout.
     */
    private JPanel getGenerationPanel() {
        if (generationPanel == null) {
            generationPanel = new JPanel();
            generationPanel.setBorder(new TitledBorder("Generation"));
            generationPanel.setLayout(new FlowLayout());

            generationPanel.add(getInitiateAbortButton());
            generationPanel.add(getAutoAbortCheck());
        }
        return generationPanel;
    }

    /**
     * Starts on the Initiate action. update(Globals) and the two actions' done() methods later
     * swap it between Initiate and Abort as the generating state changes. The size is fixed at
     * 50x50 pixels.
     */
    private JButton getInitiateAbortButton() {
        if (initiateAbortButton == null) {
            initiateAbortButton = new JButton(
                    getInitiateAction()
                );
            initiateAbortButton.setPreferredSize(new Dimension(50, 50));
            initiateAbortButton.setName("CircleButton");
            initiateAbortButton.setToolTipText(
                    INIT_TOOLTIP
            );
        }
        return initiateAbortButton;
    }

    /**
     * Built once and reused each time the button switches to Abort.
     */
    private Action getAbortAction() {
        if (abortAction == null) {
            abortAction = new AbstractAction("Abort") {

                private static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    // progressStart is paired with the progressFinish at the end of done(), which
                    // runs on every path.
                    sfpCalls.progressStart();
                    new SwingWorker<Void, Void>() {

                        @Override
                        protected Void doInBackground() throws Exception {
                            FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                get();
                                // The button reverts to Initiate only after the abort succeeds. On
                                // failure it keeps showing Abort, and the visualize panel stays
                                // marked as generating.
                                getInitiateAbortButton().setAction(getInitiateAction());
                                getInitiateAbortButton().setToolTipText(INIT_TOOLTIP);
                                parent.getVisualizePanel().setIsGenerating(false);
                            } catch (InterruptedException e) {
                                sfpCalls.statusWarning("Interrupted while aborting generation: " + e.getMessage());
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Error while aborting generation: " + getMessage(e));
                                e.printStackTrace();
                            }
                            sfpCalls.progressFinish();
                        }
                    }.execute();
                }
            };
        }
        return abortAction;
    }

    /**
     * Mirror of the abort action. On success it switches the button to Abort and marks the
     * visualize panel as generating; on failure it leaves the button on Initiate.
     */
    private Action getInitiateAction() {
        if (initiateAction == null) {
            initiateAction = new AbstractAction("Initiate") {

                private static final long serialVersionUID = -1L;

                @Override
                public void actionPerformed(ActionEvent e) {
                    sfpCalls.progressStart();
                    new SwingWorker<Void, Void>() {

                        @Override
                        protected Void doInBackground() throws Exception {
                            FgenCore.initiateGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                            return null;
                        }

                        @Override
                        protected void done() {
                            try {
                                get();
                                getInitiateAbortButton().setAction(getAbortAction());
                                getInitiateAbortButton().setToolTipText(ABORT_TOOLTIP);
                                parent.getVisualizePanel().setIsGenerating(true);
                            } catch (InterruptedException e) {
                                sfpCalls.statusWarning("Interrupted while initiating generation: " + e.getMessage());
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Error while initiating generation: " + getMessage(e));
                                e.printStackTrace();
                            }
                            sfpCalls.progressFinish();
                        }
                    }.execute();
                }
            };
        }
        return initiateAction;
    }

    /**
     * Text is centered and placed below the box. Each click writes the selection into the
     * autoAbort field of the Globals instance; no device call is made here, and update(Globals)
     * never sets this box.
     */
    private JCheckBox getAutoAbortCheck() {
        if (autoAbortCheck == null) {
            autoAbortCheck = new JCheckBox("Auto Abort");
            autoAbortCheck.setHorizontalTextPosition(SwingConstants.CENTER);
            autoAbortCheck.setVerticalTextPosition(SwingConstants.BOTTOM);
            autoAbortCheck.setToolTipText(AUTOABORT_TOOLTIP);
            autoAbortCheck.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    Globals.getInstance().autoAbort = getAutoAbortCheck().isSelected();
                }
            });
        }

        return autoAbortCheck;
    }

    /**
     * Two columns: labels on the left, controls on the right. The bottom row puts the Measure
     * button next to the read-only result field. The "Connection" label is created inline because
     * it always stays visible, while the Function and Channel labels are kept in fields so
     * updateBplConnectVisibility can hide them.
     */
    private JPanel getBplConnectionPanel() {
        if (bplConnectionPanel == null) {
            bplConnectionPanel = new JPanel();
            bplConnectionPanel.setBorder(new TitledBorder("Analog Bus Connection"));
            bplConnectionPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(2, 2, 2, 2);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 0.0;
            c.weighty = 1.0;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.gridx = 0;
            c.gridy = 0;
            bplConnectionPanel.add(new JLabel("Connection"), c);
            ++c.gridy;
            bplConnectionPanel.add(getFuncLabel(), c);
            ++c.gridy;
            bplConnectionPanel.add(getChanLabel(), c);
            ++c.gridy;
            bplConnectionPanel.add(getMeasureButton(), c);

            // weightx is 1 only for the control column, so extra width goes to the controls and
            // not to the labels.
            c.weightx = 1.0;
            c.gridy = 0;
            ++c.gridx;
            c.gridwidth = 1;
            bplConnectionPanel.add(getBplConnectionType(), c);
            ++c.gridy;
            bplConnectionPanel.add(getBplMeasurementFunction(), c);
            ++c.gridy;
            bplConnectionPanel.add(getBplConnectionBox(), c);
            ++c.gridy;
            bplConnectionPanel.add(getMeasurementField(), c);
        }
        return bplConnectionPanel;
    }

    /**
     * Kept in a field so the label can be hidden together with the function box.
     */
    private JLabel funcLabel = null;
    private JLabel getFuncLabel() {
        if (funcLabel == null) {
            funcLabel = new JLabel("Function");
        }
        return funcLabel;
    }

    /**
     * Kept in a field so the label can be hidden together with the channel box.
     */
    private JLabel chanLabel = null;
    private JLabel getChanLabel() {
        if (chanLabel == null) {
            chanLabel = new JLabel("Channel");
        }
        return chanLabel;
    }

    /**
     * Three columns. Labels go in column 0, and the controls start in column 1. The rate field and
     * the event source, channel and slope controls span columns 1–2. The two route buttons sit in
     * column 2 beside the backplane source and event destination boxes, which span only column 1.
     */
    private JPanel getTriggerPanel() {
        if (triggerPanel == null) {
            triggerPanel = new JPanel();
            triggerPanel.setBorder(new TitledBorder("Trigger Settings"));
            triggerPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(2, 2, 2, 2);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.gridheight = 1;
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = 0;
            triggerPanel.add(new JLabel("Internal Rate"), c);
            ++c.gridy;
            triggerPanel.add(new JLabel("Backplane Source"), c);
            ++c.gridy;
            triggerPanel.add(new JLabel("Event Destination"), c);
            ++c.gridy;
            triggerPanel.add(new JLabel("Event Source"), c);
            ++c.gridy;
            triggerPanel.add(new JLabel("Event Channel"), c);
            ++c.gridy;
            triggerPanel.add(new JLabel("Event Slope"), c);

            ++c.gridx;
            c.gridy = 0;
            c.gridwidth = 2;
            triggerPanel.add(getRateField(), c);
            c.gridwidth = 1;
            ++c.gridy;
            triggerPanel.add(getBpInTriggerBox(), c);
            ++c.gridy;
            triggerPanel.add(getBpOutTriggerBox(), c);
            c.gridwidth = 2;
            ++c.gridy;
            triggerPanel.add(getBpSourceTriggerBox(), c);
            ++c.gridy;
            triggerPanel.add(getBpSourceChannelBox(), c);
            ++c.gridy;
            triggerPanel.add(getBpOutSlopeBox(), c);

            ++c.gridx;
            c.gridy = 1;
            c.gridwidth = 1;
            triggerPanel.add(getRouteTrigInButton(), c);
            ++c.gridy;
            triggerPanel.add(getRouteTrigOutButton(), c);

            // After the route-out button, gridy is 2; adding 4 gives row 6, directly below the
            // slope row (row 5). The software trigger button spans all three columns there.
            c.gridy += 4;
            c.gridx = 0;
            c.gridwidth = 3;
            triggerPanel.add(getSendSoftwareTriggerButton(), c);
        }
        return triggerPanel;
    }

    /**
     * A plain two-column grid of four label/control rows: enabled, source, width and slope.
     */
    private JPanel getMarkerPanel() {
        if (markerPanel == null) {
            markerPanel = new JPanel();
            markerPanel.setBorder(new TitledBorder("Marker Settings"));
            markerPanel.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(2, 2, 2, 2);
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.gridheight = 1;
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = 0;
            markerPanel.add(new JLabel("Enabled"), c);
            ++c.gridy;
            markerPanel.add(new JLabel("Source"), c);
            ++c.gridy;
            markerPanel.add(new JLabel("Width"), c);
            ++c.gridy;
            markerPanel.add(new JLabel("Slope"), c);

            ++c.gridx;
            c.gridy = 0;
            markerPanel.add(getMarkerEnableCheck(), c);
            ++c.gridy;
            markerPanel.add(getMarkerSourceBox(), c);
            ++c.gridy;
            markerPanel.add(getMarkerWidthField(), c);
            ++c.gridy;
            markerPanel.add(getMarkerSlopeBox(), c);
        }
        return markerPanel;
    }

    /**
     * A plain JCheckBox, not an updatable one. Each click sends the new state in the background
     * without a progress indicator. If the call fails, a warning is shown but the box keeps the
     * user's choice.
     */
    private JCheckBox getMarkerEnableCheck() {
        if (markerEnableCheck == null) {
            markerEnableCheck = new JCheckBox();
            markerEnableCheck.setToolTipText(MARKERENABLE_TOOLTIP);
            markerEnableCheck.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    // The selection is read on the event thread and captured as a final variable,
                    // so the worker thread never touches the Swing component.
                    final boolean enable = getMarkerEnableCheck().isSelected();
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            FgenCore.setMarkerEnable(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), enable);
                            return null;
                        }
                        @Override
                        protected void done() {
                            try {
                                get();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                sfpCalls.statusWarning("Interrupted setting marker enable: " + e.getMessage());
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                sfpCalls.statusWarning("Error setting marker enable: " + getMessage(e));
                            }
                        }
                    }.execute();
                }
            });
        }
        return markerEnableCheck;
    }

    private UpdatableComboBox<String> getMarkerSourceBox() {
        if (markerSourceBox == null) {
            // Starts with no entries; init adds the channel names later.
            markerSourceBox = new UpdatableComboBox<String>(sfpCalls, new String[0], "marker source",
                    new UpdatableComboBox.Setter<String>() {
                        @Override
                        public void set(String val) throws NumberFormatException, IOException {
                            // A null value or one shorter than two characters is dropped without a
                            // device call. Only values of two or more characters are converted
                            // with channelNumber.
                            if (val == null || val.length() < 2) {
                                return;
                            }

                            FgenCore.setMarkerSource(sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
                                channelNumber(val));
                        }
                    });
            markerSourceBox.setToolTipText(MARKERSOURCE_TOOLTIP);
        }
        return markerSourceBox;
    }

    private UpdatableNumberField<Double> getMarkerWidthField() {
        if (markerWidthField == null) {
            // The entered number is sent as a double. Precision 9 is passed to the field's own
            // formatting.
            markerWidthField = new UpdatableNumberField<Double>(sfpCalls, "marker width",
                    new UpdatableNumberField.Setter() {
                        @Override
                        public void set(Number n) throws Exception {
                            FgenCore.setMarkerWidth(sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
                                n.doubleValue());
                        }
                    });
            markerWidthField.setPrecision(9);
            markerWidthField.setToolTipText(MARKERWIDTH_TOOLTIP);
        }
        return markerWidthField;
    }

    /**
     * Selected means a rising edge and cleared means a falling edge. This matches the mapping
     * update(Globals) uses when it shows the marker slope.
     */
    private UpdatableCheckBox getMarkerSlopeBox() {
        if (markerSlopeBox == null) {
            markerSlopeBox = new UpdatableCheckBox(sfpCalls, "marker slope", new UpdatableCheckBox.Setter() {
                @Override
                public void set(boolean val) throws Exception {
                    FgenCore.setMarkerSlope(sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
                            val ? VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeRise
                                    : VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeFall);
                }
            });
            markerSlopeBox.setName("SlopeSlider");
            markerSlopeBox.setToolTipText(MARKERSLOPE_TOOLTIP);
        }
        return markerSlopeBox;
    }

    /**
     * Sends the connection type and channel together, so changing either box resends both. If no
     * channel is selected, for example before init has filled the box, the method returns without
     * a device call.
     */
    private void doBplConnection() {
        final VTEXFgenRouteDmmEnum type = (VTEXFgenRouteDmmEnum) getBplConnectionType().getSelectedItem();
        Object o = getBplConnectionBox().getSelectedItem();
        if (o == null) {
            return;
        }
        // Box entries come from channelName, so channelNumber turns the selected entry back into
        // the channel number. This conversion happens on the event thread, before the worker
        // starts.
        final int channel = channelNumber(o.toString());

        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                FgenCore.setBackplaneConnectedChannel(sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
                    channel, type);
                return null;
            }
            @Override
            protected void done() {
                try {
                    get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    sfpCalls.statusWarning("Error while setting backplane trigger output: " + getMessage(e));
                }
            }
        }.execute();
    }

    /**
     * The channel, function, measure and result widgets and their two labels are shown only when
     * the type is not None. The type box and its "Connection" label stay visible, so the user can
     * pick a type again.
     */
    private void updateBplConnectVisibility() {
        VTEXFgenRouteDmmEnum type = (VTEXFgenRouteDmmEnum) getBplConnectionType().getSelectedItem();
        getBplConnectionBox().setVisible(
                type != VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone);
        getBplMeasurementFunction().setVisible(
                type != VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone);
        getMeasureButton().setVisible(
                type != VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone);
        getMeasurementField().setVisible(
                type != VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone);
        getFuncLabel().setVisible(type != VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone);
        getChanLabel().setVisible(type != VTEXFgenRouteDmmEnum.VTEXFgenRouteDmmEnumNone);
    }

    /**
     * Choosing a channel calls doBplConnection, which reads the type box too and resends both
     * values.
     */
    private UpdatableComboBox<String> getBplConnectionBox() {
        if (bplConnectionBox == null) {
            bplConnectionBox = new UpdatableComboBox<String>(sfpCalls, new String[0],
                    "analog bus connection channel", new UpdatableComboBox.ManualSetter<String>() {
                @Override
                public void set(String val) {
                    doBplConnection();
                }
            });
            bplConnectionBox.setToolTipText(BPLCHANNEL_TOOLTIP);
        }
        return bplConnectionBox;
    }

    /**
     * Entries are the route-DMM values left after FgenCore.filter. After sending the connection,
     * the handler preselects a matching DMM function and then refreshes visibility, so choosing
     * None hides the measurement widgets at once.
     */
    private UpdatableComboBox<VTEXFgenRouteDmmEnum> getBplConnectionType() {
        if (bplConnectionType == null) {
            bplConnectionType = new UpdatableComboBox<VTEXFgenRouteDmmEnum>(sfpCalls,
                    FgenCore.filter(VTEXFgenRouteDmmEnum.values()), "analog bus connection type",
                    new UpdatableComboBox.ManualSetter<VTEXFgenRouteDmmEnum>() {
                        @Override
                        public void set(VTEXFgenRouteDmmEnum val) {
                            doBplConnection();

                            // Voltage preselects DC volts and Current preselects DC current; any
                            // other type leaves the function box unchanged.
                            switch ((VTEXFgenRouteDmmEnum) getBplConnectionType().getSelectedItem()) {
                            case VTEXFgenRouteDmmEnumVoltage:
                                getBplMeasurementFunction().setSelectedItem(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
                                break;
                            case VTEXFgenRouteDmmEnumCurrent:
                                getBplMeasurementFunction().setSelectedItem(VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent);
                                break;
                            }
                            updateBplConnectVisibility();
                        }
                    });
            bplConnectionType.setToolTipText(BPLCONN_TOOLTIP);
        }
        return bplConnectionType;
    }

    /**
     * Six fixed DMM functions, with DC volts (index 0) selected by default. The box has no
     * listener of its own; the Measure handler reads it, and the connection type handler may
     * preselect an entry.
     */
    private JComboBox getBplMeasurementFunction() {
        if (bplMeasurementFunction == null) {
            bplMeasurementFunction = new JComboBox();
            bplMeasurementFunction.addItem(VTEXDmmFunctionEnum.VTEXDmmFunctionDCVolts);
            bplMeasurementFunction.addItem(VTEXDmmFunctionEnum.VTEXDmmFunctionDCCurrent);
            bplMeasurementFunction.addItem(VTEXDmmFunctionEnum.VTEXDmmFunctionACVolts);
            bplMeasurementFunction.addItem(VTEXDmmFunctionEnum.VTEXDmmFunctionACCurrent);
            bplMeasurementFunction.addItem(VTEXDmmFunctionEnum.VTEXDmmFunctionFreq);
            bplMeasurementFunction.addItem(VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod);
            bplMeasurementFunction.setSelectedIndex(0);
            bplMeasurementFunction.setToolTipText(FUNCTION_TOOLTIP);
        }
        return bplMeasurementFunction;
    }

    /**
     * Takes one reading of the analog bus with the first DMM found, then shows it formatted in the
     * result field.
     */
    private AbstractButton getMeasureButton() {
        if (measureButton == null) {
            measureButton = new JButton("Measure");
            measureButton.setToolTipText(MEASURE_TOOLTIP);
            measureButton.setPreferredSize(new Dimension(measureButton.getPreferredSize().width, 20));
            measureButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Select the correct function options.
                    final VTEXDmmFunctionEnum function = (VTEXDmmFunctionEnum) getBplMeasurementFunction()
                            .getSelectedItem();
                    // DC volts uses the external-probe-off option, DC current uses none, both AC
                    // functions use the high AC filter, frequency and period use the slow option,
                    // and any other function falls back to none.
                    VTEXDmmFunctionOptionEnum option;
                    switch (function) {
                    case VTEXDmmFunctionDCVolts:
                        option = VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionDCExtProbeOff;
                        break;
                    case VTEXDmmFunctionDCCurrent:
                        option = VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone;
                        break;
                    case VTEXDmmFunctionACVolts:
                    case VTEXDmmFunctionACCurrent:
                        option = VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionACFilterHigh;
                        break;
                    case VTEXDmmFunctionFreq:
                    case VTEXDmmFunctionPeriod:
                        option = VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionFreqSlow;
                        break;
                    default:
                        option = VTEXDmmFunctionOptionEnum.VTEXDmmFunctionOptionNone;
                        break;
                    }

                    // The button stays disabled until done() re-enables it on every path, so a
                    // second click cannot start an overlapping measurement.
                    getMeasureButton().setEnabled(false);
                    sfpCalls.progressStart();

                    new SwingWorker<BufferReadingsEx, Void>() {

                        // Written on the worker thread so that done() can pass the same client and
                        // DMM slot to DmmCore.init.
                        Client client;
                        int slot;

                        @Override
                        protected BufferReadingsEx doInBackground() throws Exception {

                            // Find the DMM.
                            client = sfpCalls.getConnectedClient();
                            // Probes slots 0 to 255 and keeps the first one where DmmCore.query
                            // does not throw a RetvalException. Any other exception from the query
                            // ends the worker and surfaces in done().
                            for (slot = 0; slot < 256; ++slot) {
                                try {
                                    DmmCore.query(client, slot);
                                    break;
                                } catch (RetvalException e) {
                                    continue;
                                }
                            }
                            // The loop finishes with slot equal to 256 only if every probe failed.
                            if (slot == 256) {
                                throw new IOException("No DMM was found.");
                            }

                            BufferReadingsEx buf = null;
                            // The DMM is locked before it is configured. The finally block unlocks
                            // it even if a setting, the initiate call or the read throws, and that
                            // exception still reaches done().
                            try {
                                // Prepare the DMM for a single measurement.
                                PlatformCore.lock(client, slot);
                                DmmCore.setInput(client, slot, VTEXDmmInputSelectEnum.VTEXDmmInputSelectInternal);
                                DmmCore.setFunction(client, slot, function);
                                DmmCore.setRange(client, slot, VTEXDmmRangeEnum.VTEXDmmInternalAutoRangeOn);
                                DmmCore.setAperture(client, slot, 0.16666666);
                                DmmCore.setFunctionOption(client, slot, option);
                                DmmCore.setAutoZero(client, slot, VTEXDmmAutoZeroEnum.VTEXDmmAutoZeroOn);
                                DmmCore.setRangeDelay(client, slot, VTEXDmmRangeDelayEnum.VTEXDmmRangeAutoDelayOn
                                        .intValue());
                                DmmCore.setTriggerSource(client, slot,
                                        VTEXDmmTriggerSourceEnum.VTEXDmmTriggerSourceImmediate);
                                // A trigger count of 1 together with the sample count of 1 below
                                // means one initiate produces a single reading.
                                DmmCore.setTriggerCount(client, slot, 1);
                                DmmCore.setTriggerDelay(client, slot, VTEXDmmTriggerDelayEnum.VTEXDmmTriggerDelayAutoDelayOn
                                        .doubleValue());
                                DmmCore.setSampleTriggerSource(client, slot,
                                        VTEXDmmSampleTriggerEnum.VTEXDmmSampleTriggerImmediate);
                                DmmCore.setSampleCount(client, slot, 1);
                                DmmCore.setSampleDelay(client, slot, 0.0);

                                // Start the measurement and wait for it to complete.
                                DmmCore.initiate(client, slot);
                                // Reads the finished measurement into a new buffer after initiate.
                                // Its data[0] and ranges[0] are used by done().
                                buf = new BufferReadingsEx();
                                buf.get(client, slot, 1, 30);
                            } finally {
                                PlatformCore.unlock(client, slot);
                            }

                            return buf;
                        }

                        @Override
                        protected void done() {
                            try {
                                // The formatting is passed to DmmCore.init as a Runnable. A period
                                // reading uses VTEXDmmPeriodMax as its range; every other function
                                // uses the range reported in buf.ranges[0]. Hardware revision B
                                // selects 7.5 digits, and any other revision selects 6.5.
                                final BufferReadingsEx buf = get();
                                DmmCore.init(sfpCalls, client, slot, new Runnable() {
                                    @Override
                                    public void run() {
                                        getMeasurementField().setText(
                                                DmmCore.preciseMeasurement(buf.data[0],
                                                valueOf(DmmCore.rangesFor(function),
                                                        function == VTEXDmmFunctionEnum.VTEXDmmFunctionPeriod ?
                                                                VTEXDmmPeriodMax.doubleValue() : buf.ranges[0],
                                                        1e-4), DmmCore.hwrev == VTEXDmmHardwareRevisionB ?
                                                                DigitsEnumB.Digits7_5 : DigitsEnumA.Digits6_5));
                                    }
                                });
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                sfpCalls.statusWarning("Error while getting DMM reading: " + getMessage(e));
                            }
                            // Runs after success, interruption or error alike, so the button and
                            // the progress indicator are always restored.
                            getMeasureButton().setEnabled(true);
                            sfpCalls.progressFinish();
                        }
                    }.execute();
                }
            });
        }

        return measureButton;
    }

    /**
     * The field is display only: it is not editable, and only the measure handler writes to it.
     * The preferred width is fixed at 50 pixels.
     */
    private JTextField getMeasurementField() {
        if (measurementField == null) {
            measurementField = new JTextField();
            measurementField.setToolTipText(MEASUREMENT_TOOLTIP);
            measurementField.setEditable(false);
            measurementField.setPreferredSize(new Dimension(50, measurementField.getPreferredSize().height));
        }
        return measurementField;
    }

    /**
     * Sends the entered internal trigger rate, in Hz, as a double. Width is fixed at 50 pixels,
     * like the result field.
     */
    private UpdatableNumberField<Double> getRateField() {
        if (rateField == null) {
            rateField = new UpdatableNumberField<Double>(sfpCalls, "internal trigger rate",
                    new UpdatableNumberField.Setter() {
                @Override
                public void set(Number rate) throws IOException {
                    FgenCore.setInternalRate(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), rate.doubleValue());
                }
                });
            rateField.setToolTipText(RATE_TOOLTIP);
            rateField.setPreferredSize(new Dimension(50, rateField.getPreferredSize().height));
        }
        return rateField;
    }

    /**
     * Backplane line used as the trigger input. The route-in button is built from this same box.
     */
    private UpdatableComboBox<VTEXFgenBackplaneSourceEnum> getBpInTriggerBox() {
        if (bpTriggerInBox == null) {
            bpTriggerInBox = new UpdatableComboBox<VTEXFgenBackplaneSourceEnum>(sfpCalls,
                    FgenCore.filter(VTEXFgenBackplaneSourceEnum.values()), "backplane trigger input",
                    new UpdatableComboBox.Setter<VTEXFgenBackplaneSourceEnum>() {
                @Override
                public void set(VTEXFgenBackplaneSourceEnum trigger) throws Exception {
                    FgenCore.setBackplaneTriggerSource(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), trigger);
                }
            });
            bpTriggerInBox.setToolTipText(BPIN_TOOLTIP);
        }
        return bpTriggerInBox;
    }

    /**
     * Selected means the event output drives a rising edge and cleared means a falling edge,
     * matching update(Globals).
     */
    private UpdatableCheckBox getBpOutSlopeBox() {
        if (bpOutSlopeBox == null) {
            bpOutSlopeBox = new UpdatableCheckBox(sfpCalls, "event slope", new UpdatableCheckBox.Setter() {
                @Override
                public void set(boolean val) throws Exception {
                    FgenCore.setEventSlope(sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
                            val ? VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeRise
                                    : VTEXFgenTriggerSlopeEnum.VTEXFgenTriggerSlopeFall);
                }
            });
            bpOutSlopeBox.setName("SlopeSlider");
            bpOutSlopeBox.setToolTipText(BPSLOPE_TOOLTIP);
        }
        return bpOutSlopeBox;
    }

    /**
     * Backplane line driven by events. The route-out button is built from this same box.
     */
    private UpdatableComboBox<VTEXFgenBackplaneDestinationEnum> getBpOutTriggerBox() {
        if (bpTriggerOutBox == null) {
            bpTriggerOutBox = new UpdatableComboBox<VTEXFgenBackplaneDestinationEnum>(sfpCalls,
                    FgenCore.filter(VTEXFgenBackplaneDestinationEnum.values()), "event destination",
                    new UpdatableComboBox.Setter<VTEXFgenBackplaneDestinationEnum>() {
                @Override
                public void set(VTEXFgenBackplaneDestinationEnum trigger) throws Exception {
                    FgenCore.setEventDestination(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), trigger);
                }
            });
            bpTriggerOutBox.setToolTipText(BPOUT_TOOLTIP);
        }
        return bpTriggerOutBox;
    }

    /**
     * Bound to the event destination box and created with the OUT direction.
     */
    private LxisyncRouteButton getRouteTrigOutButton() {
        if (routeOutButton == null) {
            routeOutButton = new LxisyncRouteButton(sfpCalls, getBpOutTriggerBox(), LxisyncRouteButton.Direction.OUT);
            routeOutButton.setToolTipText(ROUTEOUT_TOOLTIP);
        }
        return routeOutButton;
    }

    /**
     * Entries are the event types left after FgenCore.filter. The selected type is sent as the
     * event source.
     */
    private UpdatableComboBox<VTEXFgenEventEnum> getBpSourceTriggerBox() {
        if (bpSourceBox == null) {
            bpSourceBox = new UpdatableComboBox<VTEXFgenEventEnum>(sfpCalls,
                    FgenCore.filter(VTEXFgenEventEnum.values()), "event source",
                    new UpdatableComboBox.Setter<VTEXFgenEventEnum>() {
                @Override
                public void set(VTEXFgenEventEnum trigger) throws Exception {
                    FgenCore.setEventSource(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), trigger);
                }
            });
            bpSourceBox.setToolTipText(BPSOURCE_TOOLTIP);
        }
        return bpSourceBox;
    }

    /**
     * Filled by init with channel names. Each selection is converted back with channelNumber
     * before it is sent.
     */
    private UpdatableComboBox<String> getBpSourceChannelBox() {
        if (bpSourceChannelBox == null) {
            bpSourceChannelBox = new UpdatableComboBox<String>(sfpCalls, new String[0], "event source channel",
                    new UpdatableComboBox.Setter<String>() {
                @Override
                public void set(String channel) throws Exception {
                    FgenCore.setEventSourceChannel(sfpCalls.getConnectedClient(), sfpCalls.getSlot(),
                        channelNumber(channel));
                }
            });
            bpSourceChannelBox.setToolTipText(BPSRCCHAN_TOOLTIP);
        }
        return bpSourceChannelBox;
    }

    /**
     * Bound to the backplane source box and created with the IN direction.
     */
    private LxisyncRouteButton getRouteTrigInButton() {
        if (routeInButton == null) {
            routeInButton = new LxisyncRouteButton(sfpCalls, getBpInTriggerBox(), LxisyncRouteButton.Direction.IN);
            routeInButton.setToolTipText(ROUTEIN_TOOLTIP);
        }
        return routeInButton;
    }

    /**
     * Fires FgenCore.sendSoftwareTrigger once per click. No progress indicator is shown and no
     * widget changes; failures only produce a status warning.
     */
    private JButton getSendSoftwareTriggerButton() {
        if (sendSoftwareTriggerButton == null) {
            sendSoftwareTriggerButton = new JButton("Software Trigger");
            sendSoftwareTriggerButton.setToolTipText(SWTRIG_TOOLTIP);
            sendSoftwareTriggerButton.setPreferredSize(new Dimension(sendSoftwareTriggerButton.getPreferredSize().width,
                20));
            sendSoftwareTriggerButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    new SwingWorker<Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                            FgenCore.sendSoftwareTrigger(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                            return null;
                        }
                        @Override
                        protected void done() {
                            try {
                                get();
                            } catch (InterruptedException e) {
                                sfpCalls.statusWarning("Interrupted while sending software trigger: " + e.getMessage());
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                sfpCalls.statusWarning("Error sending software trigger: " + getMessage(e));
                                e.printStackTrace();
                            }
                        }
                    }.execute();
                }
            });
        }
        return sendSoftwareTriggerButton;
    }

    /**
     * Enables or disables each interactive control listed below, including the calibration show
     * button and both route buttons. The labels and the panels themselves are not touched. lock()
     * and unlock() use this to freeze the controls while a request runs.
     */
    @Override
    public void setEnabled(boolean b) {
        getLockButton().setEnabled(b);
        getResetButton().setEnabled(b);
        getSelfTestButton().setEnabled(b);
        getCalDialog().getShowButton().setEnabled(b);
        getInitiateAbortButton().setEnabled(b);
        getAutoAbortCheck().setEnabled(b);
        getBplConnectionType().setEnabled(b);
        getBplConnectionBox().setEnabled(b);
        getBplMeasurementFunction().setEnabled(b);
        getMeasureButton().setEnabled(b);
        getMeasurementField().setEnabled(b);
        getRateField().setEnabled(b);
        getBpInTriggerBox().setEnabled(b);
        getRouteTrigInButton().setEnabled(b);
        getBpOutTriggerBox().setEnabled(b);
        getRouteTrigOutButton().setEnabled(b);
        getBpSourceTriggerBox().setEnabled(b);
        getBpSourceChannelBox().setEnabled(b);
        getBpOutSlopeBox().setEnabled(b);
        getSendSoftwareTriggerButton().setEnabled(b);
        getMarkerEnableCheck().setEnabled(b);
        getMarkerSourceBox().setEnabled(b);
        getMarkerWidthField().setEnabled(b);
        getMarkerSlopeBox().setEnabled(b);
    }
}
