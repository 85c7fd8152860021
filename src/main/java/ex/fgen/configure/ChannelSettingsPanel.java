/*
 * Shows the per-channel settings table in a scroll pane and, whenever rows of its model change,
 * redraws each changed channel's preview on the parent's visualize panel. Function mode builds one
 * period of a standard shape, cached on first use, or a 1000-sample square for custom duty or
 * phase. It then rotates the samples by the phase and passes half the amplitude, the offset and
 * the frequency. Arbitrary mode passes the waveform's samples with a given or derived frequency,
 * and sequence mode passes the sequence with its sample rate. init sizes the scroll pane to the
 * channel count.
 */
package ex.fgen.configure;

import ex.Sfp;
import ex.fgen.FgenCore;
import ex.spec.FgenConstants;
import ex.swing.TitledBorder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ChannelSettingsPanel extends JPanel {

    private static final long serialVersionUID = -1L;
    
    protected Sfp sfpCalls;
    
    private JButton configureAll = null;
    private JTextField allField = null;		
    private JScrollPane scrollPane = null;
   
    private JPanel displayPanel = null;
    	
    protected ChannelSettingsTable table = null;
    private List<FgenCore.Waveform> waveforms = null;    
    private List<FgenCore.Sequence> sequences = null;
    
    private ConfigurePanel parent = null;
    
    /**
     * The waveform and sequence lists are passed through unchanged to the table when getTable
     * first creates it.
     */
    public ChannelSettingsPanel(Sfp sfp, List<FgenCore.Waveform> waveforms, List<FgenCore.Sequence> sequences, ConfigurePanel parent) { 
    	
        sfpCalls = sfp;
        this.waveforms = waveforms;
        this.sequences = sequences;        
        this.parent = parent;

		this.setBorder(new TitledBorder("Channel Settings"));
		this.setLayout(new GridBagLayout());
		setName("GradientPanel");
		    		
		//	ADD SCROLLPANEL
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(4, 4, 4, 4);		 
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1;
		c.weighty = 1;
		c.gridx = 0;
		c.gridy = 0;
		// getScrollPane creates the table, so the listener registered next always has a model to
		// attach to.
		this.add(getScrollPane(), c);
		
		getTable().getModel().addTableModelListener(new TableModelListener () {
		    final double points = 100.0;
		    private Map<FgenConstants.VTEXFgenWaveformEnum, List<Double>> standards = null;
		    
		    private Map<FgenConstants.VTEXFgenWaveformEnum, List<Double>> getStandards() {
		        // Built once on first use; later calls return the same map, which is why function
		        // mode copies a list before rotating it.
		        if (standards == null) {	        
		            standards = new HashMap<FgenConstants.VTEXFgenWaveformEnum, List<Double>>();

		            List<Double> data = new ArrayList<Double>();
		            double r = 0;
		            // Stepping by π/200 over one turn gives about 400 sine samples.
		            while (r < Math.PI*2) {
		                data.add(Math.sin(r));                
		                r += Math.PI / 200;
		            }
		            standards.put(FgenConstants.VTEXFgenWaveformEnum.VTEXFgenWaveformSine, data);

		            data = new ArrayList<Double>();
		            data.add(1.0);
		            data.add(-1.0);	            
		            standards.put(FgenConstants.VTEXFgenWaveformEnum.VTEXFgenWaveformSquare, data);

		            // Triangle at 0.005 steps: up from 0 to 1, down to -1, then back up toward 0,
		            // about 800 samples.
		            data = new ArrayList<Double>();	        	
		            for (double p = 0; p < 1.0; p+=0.005) {
		                data.add(p);
		            }
		            for (double p = 1.0; p > -1.0; p-=0.005) {
		                data.add(p);
		            }        	
		            for (double p = -1.0; p < 0; p+=0.005) {
		                data.add(p);
		            }

		            standards.put(FgenConstants.VTEXFgenWaveformEnum.VTEXFgenWaveformTriangle, data);        	

		            // Ramp up climbs from 0 to 1, then jumps to -1 and climbs back toward 0; ramp
		            // down mirrors this.
		            data = new ArrayList<Double>();	        	
		            for (double p = 0; p < 1.0; p+=0.005) {
		                data.add(p);
		            }
		            for (double p = -1.0; p < 0; p+=0.005) {
		                data.add(p);
		            }
		            standards.put(FgenConstants.VTEXFgenWaveformEnum.VTEXFgenWaveformRampUp, data);

		            data = new ArrayList<Double>();
		            for (double p = 0; p > -1.0; p-=0.005) {
		                data.add(p);
		            }
		            for (double p = 1.0; p > 0; p-=0.005) {
		                data.add(p);
		            }        	
		            standards.put(FgenConstants.VTEXFgenWaveformEnum.VTEXFgenWaveformRampDown, data);

		            data = new ArrayList<Double>();        	
		            data.add(0.0);        	
		            standards.put(FgenConstants.VTEXFgenWaveformEnum.VTEXFgenWaveformDC, data);    	            	            
		        }

		        return standards;
		    }
		    
		    // Produces 1000 samples, with sample i high while i/10 is below duty, so duty is in
		    // percent; for example duty 25 makes samples 0 to 249 equal 1.0 and the rest -1.0.
		    public List<Double> squareDuty (double duty) {
		        List<Double> data = new ArrayList<Double>();
		        for (double i = 0; i < 1000; ++i) {	
		            data.add((i/10 < duty) ? 1.0 : -1.0);	
		        }
		        return data;
		    } 
		    
		    /** This function will be called each time a cell value is changed */
		    public void tableChanged(TableModelEvent e) {
		        // The channel count also bounds the loop, because an event for the whole table
		        // reports Integer.MAX_VALUE as its last row.
		        for (int i = e.getFirstRow(); (i <= e.getLastRow()) && (i < getTable().getChannels().channels.size()); ++i) {
		            // The visualize panel numbers channels from 1, while table rows start at 0.
		            int channel = i+1;
		            FgenCore.ChannelSettings.Channel c = getTable().getChannels().channels.get(i);
		            parent.getVisualizePanel().setEnabled(channel, c.enabled);    		    	
		            switch(c.outputMode) {
		            case VTEXFgenOutputModeFunction: {
		                // The two-sample standard square cannot show a duty cycle and can only
		                // rotate by half periods, so a square with duty other than 50 or a nonzero
		                // phase uses squareDuty instead.
		                List<Double> data =
		                        ((c.function.waveform == FgenConstants.VTEXFgenWaveformEnum.VTEXFgenWaveformSquare) && (c.function.duty != 50 || c.function.phase != 0)) ?
		                                squareDuty(c.function.duty) :
		                                    new ArrayList<Double>(getStandards().get(c.function.waveform));

		                    // Phase becomes a fraction of a period; values beyond ±1 keep only
		                    // their fractional part with the same sign, for example 450 degrees
		                    // gives 1.25, then 0.25, and a shift of 250 on 1000 samples.
		                    double factor = c.function.phase / 360;
		                    if (factor > 1)
		                        factor = factor - Math.floor(factor);	    	    	
		                    if (factor < -1)
		                        factor = factor - Math.ceil(factor);	    	    	

		                    int shift = (int) (data.size() * factor);
		                    // A positive shift moves samples from the front to the end; a negative
		                    // one, as for -90 degrees giving -250, moves samples from the end to
		                    // the front.
		                    for (int s = shift; s > 0; --s) {
		                        data.add(data.remove(0));
		                    }
		                    for (int s = shift; s < 0; ++s) {
		                        data.add(0, data.remove(data.size()-1));
		                    }
		                        		                    	    	    
		                    parent.getVisualizePanel().update(channel, data, c.actualRange, c.function.amplitude / 2.0, c.function.offset, Math.abs(c.function.frequency), c.driveMode == FgenConstants.VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage ? "V" : "A");
		            }
		            break;
		            case VTEXFgenOutputModeArbitrary: {   
		                List<Double> data = new ArrayList<Double>();
		                if (c.arb.waveform != null) {
		                    // The waveform's own sample list is passed on, not a copy; with no
		                    // waveform an empty list is shown.
		                    data = c.arb.waveform.data;
		                }
		                
		                // Without an explicit frequency it is derived as sample rate over sample
		                // count, for example 1000 over 200 samples gives 5; an empty waveform
		                // keeps 1.0.
		                double freq = 1.0;
		                if (c.arb.frequency == null) {
		                    if (data.size() > 0)
		                        freq = c.arb.sampleRate / data.size();
		                }
		                else {
		                    freq = c.arb.frequency;
		                }
		                parent.getVisualizePanel().update(channel, data, c.actualRange, c.arb.gain, c.arb.offset, Math.abs(freq), c.driveMode == FgenConstants.VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage ? "V" : "A");
		                }
		                break;
		            case VTEXFgenOutputModeSequence: {
                        // Sequence mode passes the sample rate itself as the frequency argument.
                        parent.getVisualizePanel().update(channel, c.arb.sequence, c.actualRange, c.arb.gain, c.arb.offset, Math.abs(c.arb.sampleRate), c.driveMode == FgenConstants.VTEXFgenDriveModeEnum.VTEXFgenDriveModeVoltage ? "V" : "A");                
            		}    		    		
                    break;
    		        default:
                        break;
                    }
    		    }
            }    		    	
		});
    }

    public JScrollPane getScrollPane() {
        if (scrollPane == null) {
            // No vertical scroll bar is shown; init instead grows the pane's height to fit every
            // row.
            scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_NEVER, 
                    JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setPreferredSize(new Dimension(615,90));
            
            //________________CREATE TABLE
            scrollPane.getViewport().add(getTable());
        }
        return scrollPane;
    }

    public JPanel getDisplayPanel() {
        if (displayPanel == null) {
            displayPanel = new JPanel();
            displayPanel.setLayout(new GridBagLayout());
        }
        return displayPanel;
    }

    public JButton getConfigureAll() {
        if (configureAll == null) {
            configureAll = new JButton("Configure All");
            configureAll.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)   {    
                }
            });
        }
        return configureAll;
    }

    public JTextField getAllField() {
        if (allField == null) {
            allField = new JTextField(10);
            allField.setEditable(false);
        }
        return allField;
    }

    public void init(final FgenCore.Capabilities cap) {
        // The callback given to the table sets the height to 16 pixels per row plus one for the
        // header, for example 4 channels give 80 pixels.
        getTable().update(cap.channels, new Runnable() {
            @Override
            public void run() {
                getScrollPane().setPreferredSize(new Dimension(650, 
                        (getTable().getRowCount()+1)*16));
                getScrollPane().updateUI();            
            }
        });
    }
    
    public ChannelSettingsTable getTable() {
        // Created on first call with the lists and parent given to the constructor.
        if (table == null) {
            table = new ChannelSettingsTable(sfpCalls, waveforms, sequences, parent);
        }
        return table;
    }
    
    /**
     * Single hook that takes the index of the row to update.
     */
    public static interface UpdatableTable {
    	public void update(int index);
    }
}
