/*
 * Builds the "Arbitrary Data" panel, which places a waveform panel, a narrow memory column and a
 * sequence panel side by side and keeps them in step with the function generator's arbitrary
 * memory. Refresh and Clear do their device work on SwingWorker background threads and apply
 * results to the table models only in done(), on the Swing event thread. When generation is
 * running with auto-abort set, each job aborts generation first and re-initiates it in a finally
 * block. The max-size field reads the shared WaveformMemory singleton, which is re-queried
 * whenever either child panel reports a memory change through ArbMemChangeListener.
 */
package ex.fgen.configure;

import ex.Sfp;
import ex.fgen.FgenCore;
import ex.platform.PlatformCore;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

public class ArbitraryPanel extends JPanel {

    private static final long serialVersionUID = -1L;
    
    private final static String REFRESH_TOOLTIP = "Query the function generator's memory and update all local waveforms and sequences";
    private final static String CLEAR_TOOLTIP = "Clear all of the function generator's memory, deleting all waveforms and sequences";
    private final static String MAXSIZE_TOOLTIP = "The maximum number of steps in a new arbitrary waveform, based on currently available memory";
    
    protected Sfp sfpCalls = null;
    private ConfigurePanel parent = null;
	
    private WaveformPanel waveformPanel = null;
    private JPanel memoryPanel = null;
    private SequencePanel sequencePanel = null;
    private JButton refreshButton = null;
    private JButton clearButton = null;
    private JTextField maxSizeField = null;

	/**
	 * Child components are created lazily by their getters, so building them here through add()
	 * also registers the memory-change listeners exactly once.
	 */
	public ArbitraryPanel(Sfp sfp, ConfigurePanel parent) {
		super();
        sfpCalls = sfp;
        this.parent = parent;
        
		setBorder(new TitledBorder("Arbitrary Data"));
		setName("GradientPanel");		
		
		this.setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);        
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.CENTER;
        c.weighty = 1;
        c.weightx = 1;
        c.gridy = 0;

        c.gridx = 0;
        this.add(getWaveformPanel(), c);        
        c.gridx++;  
        // The memory column gets no horizontal weight, so extra width is split between the
        // waveform and sequence panels.
        c.weightx = 0;
        this.add(getMemoryPanel(), c);
        c.gridx++;  
        c.weightx = 1;
        this.add(getSequencePanel(), c);
		
	}
	
	public WaveformPanel getWaveformPanel() {
	    // Only the first call creates the panel and attaches the listener, so repeated calls never
	    // stack duplicate listeners.
	    if (waveformPanel == null) {
	        waveformPanel = new WaveformPanel(sfpCalls, parent);
	        waveformPanel.addArbMemChangeListener(new ArbMemChangeListener() {
	            public void changed() { updateMaxField(); }
	        });
	    }
	    return waveformPanel;
	}

    /**
     * Singleton shared with doRefresh's done(), which reads mem.waveforms, and with
     * updateMaxField, which refills it from the device.
     */
    FgenCore.WaveformMemory mem = FgenCore.WaveformMemory.getInstance();
	/**
	 * The memory query runs off the event thread, and the field is written in done() on the event
	 * thread; on failure the stack trace is printed and the field keeps its previous value.
	 */
	private void updateMaxField() {
        (new SwingWorker<Void, Void> () {
            @Override
            protected Void doInBackground() throws Exception {                
                mem.get(sfpCalls.getConnectedClient(), sfpCalls.getSlot());  
                return null;
            }
            
            protected void done() {
                try {
                    get();
                    getMaxSizeField().setText(Integer.toString(mem.maxSize));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }   
        }).execute();	    
	}
	
    public JPanel getMemoryPanel() {
        if (memoryPanel == null) {
            memoryPanel = new JPanel();
            memoryPanel.setBorder(new TitledBorder("Memory", TitledBorder.Type.Secondary));
            memoryPanel.setLayout(new GridBagLayout());
            
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(4, 4, 4, 4);        
            c.fill = GridBagConstraints.BOTH;
            c.anchor = GridBagConstraints.CENTER;
            c.weighty = 0;
            c.weightx = 1;
            c.gridy = 0;
            c.gridx = 0;

            memoryPanel.add(getRefreshButton(), c);
            c.gridy++;
            memoryPanel.add(getClearButton(), c);
            c.gridy++;
            memoryPanel.add(new JLabel("Max Waveform Size"), c);
            c.gridy++;
            memoryPanel.add(getMaxSizeField(), c);
        }
        return memoryPanel;
        
    }

    private FgenCore.Globals globals = FgenCore.Globals.getInstance();
    /**
     * Returns false after showing an error dialog only when generation is on and auto-abort is
     * off; true means the caller may proceed, and the job itself aborts generation if needed.
     */
    private boolean showGeneratingError(String operation) {
        if (globals.generating && !globals.autoAbort) {
            JOptionPane.showMessageDialog(ArbitraryPanel.this,
                    "Arbitrary data cannot be " + operation + " while generation is enabled.\n" +
                    "Please either abort generation now or check the Auto Abort box to enable automatic aborting of generation when needed.\n",
                    "Cannot create new waveform.",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    private JButton getRefreshButton() {
        if (refreshButton == null) {
            refreshButton = new JButton("Refresh");
            refreshButton.setToolTipText(REFRESH_TOOLTIP);
            // Keeps the button's natural width but fixes its height at 20 pixels; the clear button
            // and max-size field use the same rule.
            refreshButton.setPreferredSize(new Dimension(refreshButton.getPreferredSize().width, 20));
            refreshButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (showGeneratingError("refreshed")) {
                        // doRefresh and updateMaxField each start their own worker, so the two
                        // device jobs can finish in either order.
                        doRefresh();
                        updateMaxField();
                    }
                }
            });

        }
        return refreshButton;
    }
    
    public void doRefresh() {
        // Controls are locked and progress is started before the worker launches; done() undoes
        // both whatever the outcome, so they are never left disabled.
        setEnabled(false);
        sfpCalls.progressStart();
        // The abort decision is captured on the event thread before the job starts, so the
        // background thread uses one fixed value for both the abort and the re-initiate.
        final boolean autoabort = globals.generating && globals.autoAbort; 
        (new SwingWorker<Void, Void> () {
            @Override
            protected Void doInBackground() throws Exception {
                if (autoabort)
                    FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());                
                // The finally block restarts generation even when an update throws, so a failed
                // refresh does not leave output stopped.
                try {
                    getWaveformPanel().doUpdate();
                    getSequencePanel().doUpdate();
                } finally {
                    if (autoabort)
                        FgenCore.initiateGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                }
                return null;                
            }
            
            protected void done() {
                boolean success = true;
                try {
                    get();
                } catch (InterruptedException e) {
                    success = false;
                    e.printStackTrace();
                    sfpCalls.statusWarning("Interrupted while updating: " + e.getMessage());         
                } catch (ExecutionException e) {
                    success = false;
                    e.printStackTrace();
                    sfpCalls.statusWarning("Error while updating: " + PlatformCore.getMessage(e)); 
                }
                
                // The models take the memory read only after a successful update, so a failed
                // refresh leaves the old lists shown.
                if (success) {
                    getWaveformPanel().getModel().updateWaveforms(mem.waveforms);
                    getSequencePanel().getModel().updateSequences(getSequencePanel().mem.sequences);
                }
                
                setEnabled(true);
                sfpCalls.progressFinish();
            }
        }).execute();    
    }

    private JButton getClearButton() {
        if (clearButton == null) {
            clearButton = new JButton("Clear");
            clearButton.setToolTipText(CLEAR_TOOLTIP);
            clearButton.setPreferredSize(new Dimension(clearButton.getPreferredSize().width, 20));
            clearButton.setName("RedButton");
            clearButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (showGeneratingError("deleted")) {
                        // Cancelling or closing the dialog returns before any device call or model
                        // change.
                        if (JOptionPane.showConfirmDialog(ArbitraryPanel.this, "All aribtrary waveforms and sequences will be deleted.", "Confirm Deletion", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                            return;
                        final boolean autoabort = globals.generating && globals.autoAbort; 
                        (new SwingWorker<Void, Void>() {
                            @Override
                            protected Void doInBackground() throws IOException {
                                if (autoabort)
                                    FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                                try {
                                    // Same abort, clear, re-initiate pattern as doRefresh, with
                                    // generation restarted even if clearing fails.
                                    FgenCore.clearArbMemory(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                                } finally {
                                    if (autoabort)
                                        FgenCore.initiateGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
                                }
                                return null;
                            }
                            
                            protected void done() {
                                try {
                                    get();
                                    // Local models are emptied only after get() confirms the
                                    // device clear succeeded; on error they keep their contents
                                    // and a status warning is shown.
                                    getWaveformPanel().getModel().doClear();
                                    getSequencePanel().getModel().doClear();
                                } catch (InterruptedException e) {
                                    sfpCalls.statusWarning("Interrupted while clearing: " + e.getMessage());
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    sfpCalls.statusWarning("Error while clearing: " + PlatformCore.getMessage(e));
                                    e.printStackTrace();
                                }                                    
                            }
                        }).execute();
                    }
                }
            });
        }
        return clearButton;
    }

    private JTextField getMaxSizeField() {
        if (maxSizeField == null) {
            // Shows "0" until init or updateMaxField fills it in; it is display-only.
            maxSizeField = new JTextField("0");
            maxSizeField.setToolTipText(MAXSIZE_TOOLTIP);
            maxSizeField.setPreferredSize(new Dimension(maxSizeField.getPreferredSize().width, 20));
            maxSizeField.setEditable(false);
        }
        return maxSizeField;
    }
    
    public SequencePanel getSequencePanel() {
        if (sequencePanel == null) {
            // The sequence panel is handed the waveform model's list, so this getter creates the
            // waveform panel first if it does not exist yet.
            sequencePanel = new SequencePanel(sfpCalls, parent, getWaveformPanel().getModel().getWaveforms());
            sequencePanel.addArbMemChangeListener(new ArbMemChangeListener() {
                @Override
                public void changed() {
                    updateMaxField();
                }
            });
        }
        return sequencePanel;
    }
    
    /**
     * Sets the field from memory the caller has already read, without querying the device.
     */
    public void init(FgenCore.WaveformMemory waveMem, FgenCore.SequenceMemory seqMem) {
        getMaxSizeField().setText(Integer.toString(waveMem.maxSize));
        getWaveformPanel().init(waveMem);  
        getSequencePanel().init(seqMem);
    }

    /**
     * Propagates the enabled state to both child panels and every memory control; doRefresh uses
     * it to lock the whole panel while an update runs.
     */
    public void setEnabled(boolean b) {
        getWaveformPanel().setEnabled(b);
        getSequencePanel().setEnabled(b);
        
        getRefreshButton().setEnabled(b);
        getClearButton().setEnabled(b);
        getMaxSizeField().setEnabled(b);
    }
    
    /**
     * Callback with no arguments; listeners re-query memory themselves rather than receive the new
     * state.
     */
    public static interface ArbMemChangeListener {        
        public void changed();
    }
}
