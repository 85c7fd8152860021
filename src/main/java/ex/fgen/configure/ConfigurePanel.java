/*
 * Builds the function-generator configuration view: a scroll pane over a grid of four sub-panels,
 * each created lazily by its getter, with the channel settings panel sharing the waveform and
 * sequence lists held by the arbitrary panel's models. start runs a SwingWorker that reads
 * capabilities, globals and waveform/sequence memory for the connected client and slot off the
 * event thread, then fills the panels in done(). Only after every panel is initialized does it
 * mark itself started, enable the panels and launch a MonitorThread that refreshes globals and the
 * channel table. stop reverses this by clearing the flag, disabling the panels and stopping the
 * monitor.
 */
package ex.fgen.configure;

import ex.Client;
import ex.Sfp;
import ex.SfpPanel;
import ex.fgen.FgenCore;
import ex.platform.PlatformCore;
import ex.util.MonitorThread;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;

public class ConfigurePanel extends JScrollPane implements SfpPanel {
	private static final long serialVersionUID = -1L;
	
    /**
     * Pause between monitor cycles, applied in finishWait: 5000 ms, so values are refreshed about
     * every five seconds plus fetch time.
     */
    private static final int MONITOR_TIMEOUT_MSEC = 5000;
	private Sfp sfpCalls;
	private JPanel configurePanel = null;
	/**
	 * Becomes true only at the end of a successful done(); stop resets it, and isStarted reports
	 * it.
	 */
	boolean started = false;
	/**
	 * Null whenever no monitor runs; startMonitorThread creates one only while this is null, so
	 * repeated starts never run two monitors.
	 */
	private MonitorThread monitorThread = null;
	
	private ChannelSettingsPanel channelSettingsPanel = null;
	private GlobalsPanel globalsPanel = null;
	private VisualizePanel visualizePanel = null;
	private ArbitraryPanel arbitraryPanel = null;

	public ConfigurePanel(Sfp sfp) {
		super();
		
		this.sfpCalls = sfp;
		
		this.getViewport().add(getConfigurePanel());
		// Calls the override below, which forwards to the sub-panels, so the controls stay
		// disabled until a start succeeds.
		this.setEnabled(false);
	}

	/**
	 * Grid: the visualize panel fills row 0 across columns 0-1 and takes all vertical stretch,
	 * channel settings sit in row 1, the arbitrary panel in row 2, and globals occupy column 2
	 * across all three rows.
	 */
	public JPanel getConfigurePanel() {
		if (configurePanel == null) {
	 		configurePanel = new JPanel();
	 		configurePanel.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.anchor = GridBagConstraints.NORTH;
			c.insets = new Insets(2,2,2,2);

			c.gridwidth = 2;
			c.gridheight = 1;
			c.weightx = 1;
			c.weighty = 1;
			c.gridx = 0;
			c.gridy = 0;
			configurePanel.add(getVisualizePanel(), c);

			c.weighty = 0;
			c.gridy++;
			configurePanel.add(getChannelSettingsPanel(), c);
			
			c.weightx = 0;
			c.gridheight = 3;
			c.anchor = GridBagConstraints.SOUTH;
			c.weighty = 1;
			c.gridwidth = 1;
			c.gridx = 2;
			c.gridy = 0;
			configurePanel.add(getGlobalsPanel(), c);
			
			c.weightx = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.weighty = 0;
			c.gridheight = 1;
			c.gridx = 0;
			c.gridy = 2;
			c.gridwidth = 2;
			configurePanel.add(getArbitraryPanel(), c);
		}
		return configurePanel;
	}

	public ChannelSettingsPanel getChannelSettingsPanel() {
		if (channelSettingsPanel == null) {
			// Passes the arbitrary panel's waveform and sequence lists to the channel settings
			// panel, so both work on the same lists; calling getArbitraryPanel here creates it
			// first if needed.
			channelSettingsPanel = new ChannelSettingsPanel(sfpCalls, getArbitraryPanel().getWaveformPanel().getModel().getWaveforms(), getArbitraryPanel().getSequencePanel().getModel().getSequences(), this);
		}
		return channelSettingsPanel;
	}
	
	public GlobalsPanel getGlobalsPanel() {
		if (globalsPanel == null) {
			globalsPanel = new GlobalsPanel(sfpCalls, this);
		}
		return globalsPanel;
	}
	
	public ArbitraryPanel getArbitraryPanel() {
		if (arbitraryPanel == null) {
			arbitraryPanel = new ArbitraryPanel(sfpCalls, this);
		}
		return arbitraryPanel;
	}
	
	public VisualizePanel getVisualizePanel() {
		if (visualizePanel == null) {
			visualizePanel = new VisualizePanel(sfpCalls);
		}
		return visualizePanel;
	}
	
	private void startMonitorThread() {
		if (monitorThread == null) {
			try {
				// getUpdate fetches globals and the channel table's update from the device;
				// runUpdate pushes what was fetched into the globals panel and the table. The
				// order in which these callbacks run is set by MonitorThread.
				monitorThread = new MonitorThread(sfpCalls, new MonitorThread.MonitorCalls() {
					// Obtained through the same getInstance call that doStart uses to fill the
					// globals panel.
					FgenCore.Globals globals = FgenCore.Globals.getInstance();
					
					@Override public void start(Client client, int slot) throws IOException { }

					@Override public void startWait(Client client, int slot) { }

					@Override public void finishWait(Client client, int slot) throws InterruptedException {
						Thread.sleep(MONITOR_TIMEOUT_MSEC);
					}

					@Override public void getUpdate(Client client, int slot) throws IOException {
						globals.get(client, slot);
						getChannelSettingsPanel().getTable().getUpdate();
					}

					@Override public void runUpdate() {
						getGlobalsPanel().update(globals);
						getChannelSettingsPanel().getTable().applyUpdate();
					}
				});
				monitorThread.start();
			} catch (IOException e) {
				// The assignment never completed, so monitorThread stays null and a later start
				// can try again.
				sfpCalls.statusWarning("Monitor failed to start: " + PlatformCore.getMessage(e));
			}
		}
	}

	public void stopMonitor() {
		if (monitorThread != null) {
			monitorThread.stopMonitor();
			// Clearing the reference lets the next successful start create a fresh monitor.
			monitorThread = null;
		}
	}
	
	/**
	 * abort is true only on the retry after the user agrees to disable generation; generation is
	 * then aborted before any data is read.
	 */
	public void doStart(final boolean abort) {
		new SwingWorker<Void, Void>() {
			FgenCore.Capabilities cap = FgenCore.Capabilities.getInstance();
			FgenCore.Globals globals = FgenCore.Globals.getInstance();
			FgenCore.WaveformMemory waveMem = FgenCore.WaveformMemory.getInstance();
			FgenCore.SequenceMemory seqMem = FgenCore.SequenceMemory.getInstance();
			@Override protected Void doInBackground() throws Exception {
				if (abort) {
					FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
				}
				
				// Get all data
				cap.get(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
				globals.get(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
				try {
					waveMem.get(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					seqMem.get(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					// Only ask for waveform data if generating is disabled or data memory is empty
					if (!globals.generating || (waveMem.handles.length == 0 && seqMem.handles.length == 0)) {						
						waveMem.getWaveforms(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
						seqMem.getSequences(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					}
				} catch (Client.RetvalException e) {
					// This one return code from the memory reads is swallowed, so startup goes on
					// with what was read; any other code is rethrown and reaches done() as an
					// ExecutionException.
					if (e.getRetval() != -1163067351) {
						throw e;
					}
				}
				
				return null;
			}
			@Override protected void done() {
				// Handle results (or exception)
				try {
					get();
					
					// This is exactly the case where the worker skipped the arbitrary data. On Yes
					// the whole start is repeated with abort, and the return prevents initializing
					// panels from this run; on No the panels are initialized without that data.
					if (globals.generating && (waveMem.handles.length != 0 || seqMem.handles.length != 0)) {
						// Arbitrary waveform data is inaccessible
						int choice = JOptionPane.showConfirmDialog(ConfigurePanel.this, "Arbitrary waveform and sequence data could not be\nretrieved because generation is enabled.\nDisable generation and try again?", "Could not get arbitrary data", JOptionPane.YES_NO_OPTION);
						if (choice == JOptionPane.YES_OPTION) {
							doStart(true);
							return;
						}
					}

					// Update panels with data
					getVisualizePanel().init(cap);
					getArbitraryPanel().init(waveMem, seqMem);
					getChannelSettingsPanel().init(cap);
					getGlobalsPanel().init(cap, globals);
					
					// Reached only when every init call returned; an exception leaves the view
					// disabled and not started.
					started = true;
					setEnabled(true);
					startMonitorThread();

				} catch (InterruptedException e) {
					sfpCalls.statusWarning("Interrupted while starting up: " + e.getMessage());
					e.printStackTrace();
				} catch (ExecutionException e) {
					sfpCalls.statusWarning("Error while starting up: " + PlatformCore.getMessage(e));
					e.printStackTrace();
				}
			}
		}.execute();
	}

	@Override public void start() {
		doStart(false);
	}
	
	@Override public boolean isStarted() {
		return this.started;
	}

	@Override public void locked(boolean value) {
	}

	@Override
	public void stop() {
		this.started = false;
		this.setEnabled(false);
		stopMonitor();
	}

	@Override
	public void visible(boolean value) {
	}

	@Override
	public void close() {
	}

	/**
	 * Does not call super; only the channel settings, globals and arbitrary panels are toggled,
	 * and the visualize panel is left as it is.
	 */
	@Override public void setEnabled(boolean b) {
		getChannelSettingsPanel().setEnabled(b);
		getGlobalsPanel().setEnabled(b);
		getArbitraryPanel().setEnabled(b);
	}
}
