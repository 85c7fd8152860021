/*
 * Draws one small chart per output channel, showing either a single waveform or a grid of
 * sequence-step charts. For every channel, init builds a FgenChart and a hidden SequenceChartPanel
 * in the same grid cell, with four channels per row. It must run before any per-channel call, and
 * those calls take 1-based channel numbers. The two update overloads redraw one view and swap
 * which of the pair is shown, recording the choice in seq so that the visibility methods act on
 * the active view. FgenChart scales samples by gain and offset, decimates them to the chart width
 * and plots them over one period of the given frequency.
 */
package ex.fgen.configure;

import ex.Sfp;
import ex.fgen.FgenCore;
import ex.spec.Fgen.VTEXFgenInternalRangeEnum;
import ex.swing.TitledBorder;

import info.monitorenter.gui.chart.Chart2D;
import info.monitorenter.gui.chart.IAxis;
import info.monitorenter.gui.chart.labelformatters.LabelFormatterNumber;
import info.monitorenter.gui.chart.rangepolicies.RangePolicyFixedViewport;
import info.monitorenter.gui.chart.traces.Trace2DSimple;
import info.monitorenter.util.Range;
import info.monitorenter.util.units.AUnit;
import info.monitorenter.util.units.IUnitSystem;
import info.monitorenter.util.units.UnitFactory;
import info.monitorenter.util.units.UnitSystemSI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class VisualizePanel extends JPanel
	{

	private static final long serialVersionUID = -1L;

	
	/**
	 * Chart2D holding a single trace. Its axes start with empty titles and plain number labels,
	 * and update replaces their titles and fixed viewports on each call.
	 */
	public static class FgenChart extends Chart2D
	{
		private static final long serialVersionUID = -1L;

		/**
		 * The only trace in the chart; update clears and refills it, and the chart's colour
		 * setters forward to it.
		 */
		private FgenTrace trace  = new FgenTrace();
		
		public class FgenTrace extends Trace2DSimple
			{
			
			private static final long serialVersionUID = -1L;
			
			public FgenTrace() 
				{
				super();
				setColor(Color.GREEN);
				setName("");
				}
	
			/**
			 * Both flags start true, so a new trace is green until told otherwise.
			 */
			boolean generating = true;
			boolean enabled = true;
			public void setIsGenerating(boolean generating)
				{
				this.generating = generating;
				updateColor();
				}
	
			public void setEnabled(boolean enabled)
				{
				this.enabled = enabled;
				updateColor();
				}

			/**
			 * Gray whenever disabled, whatever the generating flag; otherwise green while
			 * generating and yellow when not.
			 */
			public void updateColor()
				{
				setColor(enabled ? (generating ? Color.GREEN : Color.YELLOW) : Color.GRAY);
				}
			}
		
		
		/**
		 * Time units for UnitSystemTime; m_factor is seconds per unit, so a value in seconds
		 * divided by the factor gives the value in that unit.
		 */
		public final static class UnitTimeFemtosecond extends AUnit
			{
			private static final long serialVersionUID = -1L;
				public UnitTimeFemtosecond()
					{
					this.m_factor = 1.0e-15;
					this.m_unitName = "fs";
					}
			}
			
		public final static class UnitTimeNanosecond extends AUnit
			{
			private static final long serialVersionUID = -1L;
				public UnitTimeNanosecond()
					{
					this.m_factor = 1.0e-9;
					this.m_unitName = "ns";
					}
			}

		public final static class UnitTimeMicrosecond extends AUnit
			{
			private static final long serialVersionUID = -1L;
				public UnitTimeMicrosecond()
					{
					this.m_factor = 1.0e-6;
					this.m_unitName = "\u03bcs";
					}
			}

		public final static class UnitTimeMillisecond extends AUnit
			{
			private static final long serialVersionUID = -1L;
				public UnitTimeMillisecond()
					{
					this.m_factor = 0.001;
					this.m_unitName = "ms";
					}
			}
			
		public final static class UnitTimeSecond extends AUnit
			{
			private static final long serialVersionUID = -1L;
				public UnitTimeSecond()
					{
					this.m_factor = 1;
					this.m_unitName = "s";
					}
			}
			
		public final static class UnitTimeMinute extends AUnit
			{
			private static final long serialVersionUID = -1L;
				public UnitTimeMinute()
					{
					this.m_factor = 60.0;
					this.m_unitName = "m";
					}
			}
			
		public final static class UnitTimeHour extends AUnit
			{
			private static final long serialVersionUID = -1L;
				public UnitTimeHour()
					{
					this.m_factor = 60.0*60.0;
					this.m_unitName = "h";
					}
			}
			
	
		/**
		 * Unit system the unit factory chooses from for the time axis, covering femtoseconds up to
		 * hours.
		 */
		public final static class UnitSystemTime implements IUnitSystem
			{
			private final static Class<?>[] UNITS = {UnitTimeFemtosecond.class, UnitTimeNanosecond.class, UnitTimeMicrosecond.class, UnitTimeMillisecond.class, UnitTimeSecond.class, UnitTimeMinute.class, UnitTimeHour.class};

			public Class<?>[] getUnits()
				{
				return UNITS;
				}
			
			private UnitSystemTime() {}
			
			private static UnitSystemTime instance = null;
			/**
			 * Created on the first call and shared afterwards.
			 */
			public static IUnitSystem getInstance()
				{
				if(instance == null) instance = new UnitSystemTime();
				return instance;
				}
			}
		
		/**
		 * An inner, not static, class, so it needs a FgenChart instance to be built. The unit is
		 * chosen once from maxValue, so every later label uses that unit followed by the postfix,
		 * even for values far below maxValue.
		 */
		public class LabelFormatterAutoUnitsPostfix extends LabelFormatterNumber
			{
			private static final long serialVersionUID = -1L;

			private String postfix = "";
			private AUnit u = null;
			
			public LabelFormatterAutoUnitsPostfix(String postfix, double maxValue)
				{
				this.postfix = postfix;
				u = UnitFactory.getInstance().getUnit(maxValue, UnitSystemSI.getInstance());
				}

			@Override
		  public String format(double value)
				{
				return u.getLabel(value)+postfix;
				}
			}

		
		public class LabelFormatterAutoTimeUnits extends LabelFormatterNumber
			{
			private static final long serialVersionUID = -1L;
			
			private AUnit u = null;
			
			/**
			 * The time unit is fixed here from maxValue, so every label produced by format uses
			 * it.
			 */
			public LabelFormatterAutoTimeUnits(double maxValue)
				{
				u = UnitFactory.getInstance().getUnit(maxValue, UnitSystemTime.getInstance());
				System.out.println("");
				}

			@Override
		  public String format(double value)
				{
				return u.getLabel(value);
				}
			}

		/**
		 * The preferred size set below is only a default; SequenceChartPanel replaces it with a
		 * smaller one.
		 */
		public FgenChart(String chartName) 
			{
			trace.setName(chartName);
			addTrace(trace);
			
			setPreferredSize(new Dimension(150,100));
			
			IAxis x = getAxisX();
	    x.setPaintGrid(false);
	    x.setPaintScale(true);
	    x.getAxisTitle().setTitle("");
	    x.setFormatter(new LabelFormatterNumber());
	    
	    IAxis y = getAxisY();
	    y.setPaintGrid(false);
	    y.setPaintScale(true);
	    y.getAxisTitle().setTitle("");
	    y.setFormatter(new LabelFormatterNumber());
			
	    setPaintLabels(true);
	    
	    setName("DisplayBox");
	    	    
			setBackground(Color.BLACK);
			setForeground(new Color(0x88aa88));
			getAxisX().getAxisTitle().setTitleColor(new Color(0x88aa88));
			getAxisY().getAxisTitle().setTitleColor(new Color(0x88aa88));
			
			this.setGridColor(Color.WHITE);
			}
		
		/**
		 * Clamps v into [min, max]; it expects min <= max, since max is tested first.
		 */
		private double limit(double v, double min, double max)
			{
			if(v > max) return max;
			if(v < min) return min;
			return v;
			}

		
		/**
		 * Averages blocks of size()/newlen consecutive values. The last block may be short and is
		 * divided by its real count. Example: 1050 values with newlen 100 gives a block of 10 and
		 * 105 averages, so the result can exceed newlen. Block sizes below 2, or newlen below 1,
		 * return the same list unchanged. Null values are left out of the averages, and a block of
		 * only nulls gives null.
		 */
		public static List<Double> decimate(List<Double> values, int newlen)
			{
			if(newlen < 1) return values;	
			int factor = values.size()/newlen;
			if(factor < 2) return values;
			
			List<Double> ret = new ArrayList<Double>();
			for(int i=0; i<values.size(); i+=factor)
				{
				double d = 0;
				int j, n = 0;
				for(j=0; j<factor && j+i < values.size(); j++) 
					{
					if(values.get(i+j) == null) continue;
					d += values.get(i+j);
					n++;
					}
				ret.add( n > 0 ? d / n : null );
				}
			
			return ret;
			}
		
		public void update(List<Double> points, double range, double gain, double offset, double freq, String unit)
			{
			// The Y unit is picked from the size of range, and the viewport is [-range, range]
			// expressed in that unit; the axis title joins the unit name with the caller's unit
			// suffix.
			AUnit YUnit = UnitFactory.getInstance().getUnit(range, UnitSystemSI.getInstance());
			getAxisY().getAxisTitle().setTitle( YUnit.getUnitName()+unit);
			Range r = new Range(YUnit.getValue(-range), YUnit.getValue(range));
			// For the 40 V internal range only, the lower bound is raised to zero, so the clamp
			// below cuts negative values to zero.
			if(range == VTEXFgenInternalRangeEnum.VTEXFgenInternalRange40V.doubleValue()) r.setMin(0.0);
			getAxisY().setRangePolicy(new RangePolicyFixedViewport(r));
			
			// The target length is the pixel width but never below 100, so before layout, at width
			// 0, the target is 100.
			points = decimate(points, Math.max(getWidth(),100));
			
			// A frequency within 1e-200 of zero is treated as 1, so the period below never divides
			// by zero.
			if( freq < 1e-200 && freq > -1e-200) freq = 1;
			double T = 1/freq;
			// Example: freq 1000 gives T = 0.001 s; if the factory picks milliseconds (factor
			// 0.001), T becomes 1 and the axis spans 0 to 1 ms.
			AUnit XUnit = UnitFactory.getInstance().getUnit(T, UnitSystemTime.getInstance());
			getAxisX().getAxisTitle().setTitle(XUnit.getUnitName());
			T /= XUnit.getFactor();
			// Each sample gets an equal share of the period, so 100 points over T = 1 give a step
			// of 0.01.
			double step = T/points.size();
			
			getAxisX().setRangePolicy(new RangePolicyFixedViewport(new Range(0.0, T)));
			
			trace.removeAllPoints();
			int i = 0;
			for(Double p : points)
					{
					// A null sample still advances i, so its time slot gets no points and later
					// samples keep their positions.
					if(p == null) {i++; continue;}
					// Scaled, converted to the Y unit and clamped to the viewport. Example: gain
					// 2, p 0.8 and offset 1 give 2.6, which is drawn at 2 when range is 2 in a
					// unit of factor 1.
					double y = limit((gain*p+offset) / YUnit.getFactor(), r.getMin(), r.getMax());
					// two points per sample draw a flat step
					trace.addPoint(step*i, y);
					trace.addPoint(step*(i+1), y);
					i++;
					}
			}

		public void setIsGenerating(boolean generating)
			{
			trace.setIsGenerating(generating);
			}

		/**
		 * Only recolours the trace; the component's own enabled state is left as it was.
		 */
		@Override
		public void setEnabled(boolean enabled) 
			{
			trace.setEnabled(enabled);
			}
		}
	
	/**
	 * Shows one small chart per sequence step, two per row; update rebuilds the whole panel on
	 * each call.
	 */
	public static class SequenceChartPanel extends JPanel
		{
		private static final long serialVersionUID = -1L;
		
		/**
		 * Steps after the first 40 are not drawn.
		 */
		private final static long MAX_PLOTS = 40;
		private List<FgenChart> charts = new ArrayList<FgenChart>();
		
		private String chan = "";
		
		public SequenceChartPanel(String chan)
			{
			super();
			
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			setName("DisplayBox");
			this.chan = chan;
			}
		
		public void update(List<FgenCore.SequencePoint> s, double range, double gain, double offset, double freq, String unit)
			{
			// Old charts are dropped before the null check, so a null sequence leaves the panel
			// empty.
			removeAll();
			charts.clear();
			
			Box row = null;
			int col = 0;
			
			if(s == null) return;
			
			for(int i=0; i<s.size() && i<MAX_PLOTS; i++)
				{
				FgenCore.SequencePoint p = s.get(i);
				// A null step is skipped but still uses up its index, so titles keep the real step
				// numbers.
				if(p == null) continue;
				
				// The waveform is looked up by the step's handle in the shared waveform memory.
				FgenCore.Waveform w = FgenCore.WaveformMemory.getInstance().waveforms.get(p.handle);
				
				// Title is channel name, step index and repeat count; for step 3 with count 5 the
				// suffix is ".3 (x5)", and a count of zero or less shows the infinity sign.
				FgenChart c = new FgenChart(String.format("%s.%d (%s)", chan, i, p.count > 0 ? String.format("x%d", p.count) : ""+'\u221e'));
				c.setPreferredSize(new Dimension(75,50));
				// The charts are rebuilt on every update, so each new chart takes the last
				// generating and enabled states stored in gen and en.
				c.setIsGenerating(gen);
				c.setEnabled(en);
				// Dividing freq by the sample count makes each chart span data.size()/freq; for
				// example, 500 samples at 1000 give 0.5.
				c.update(w.data, range, gain, offset, freq/w.data.size(), unit);
				charts.add(c);
				
				// col counts only charts actually added, so a new horizontal row starts on each
				// even count and each row holds two charts.
				if(col%2 == 0)
					{
					row = Box.createHorizontalBox();
					if(row != null) add(row);
					}
				
				row.add(c);
				col++;
				
				add(row);
				}
			}
		
		/**
		 * Remembered so that charts created by a later update start in the same state.
		 */
		private boolean gen = false;
		public void setIsGenerating(boolean generating)
			{
			this.gen = generating;
			for(FgenChart c : charts) c.setIsGenerating(generating);
			}
		
		private boolean en = false;
		@Override
		public void setEnabled(boolean enabled) 
			{
			this.en = enabled;
			for(FgenChart c : charts) c.setEnabled(enabled);
			}
		}
	
	/**
	 * Both lists are indexed by channel - 1 and filled together by init.
	 */
	private List<FgenChart> charts = null;
	private List<SequenceChartPanel> sCharts = null;

	public VisualizePanel(Sfp sfpCalls)
		{
		setBorder(new TitledBorder("Channel Outputs"));
		setName("GradientPanel");
		}

	private List<FgenChart> getCharts()
		{
		if(charts == null)
			charts = new ArrayList<FgenChart>();
		return charts;
		}
	
	private List<SequenceChartPanel> getSCharts()
		{
		if(sCharts == null)
			sCharts = new ArrayList<SequenceChartPanel>();
		return sCharts;
		}
	
	/**
	 * seq[channel - 1] is true while that channel shows its sequence panel instead of its waveform
	 * chart. It starts empty, so any per-channel call before init throws an index exception.
	 */
	boolean[] seq = new boolean[0];
	
	public void init(FgenCore.Capabilities cap)
		{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// Calling init again discards the previous charts and panels.
		removeAll();
		getCharts().clear();
		getSCharts().clear();
		
		JPanel row = null;
		
		seq = new boolean[cap.channels];
		
		
		GridBagConstraints c = new GridBagConstraints();
		 c.fill = GridBagConstraints.BOTH;
     c.insets = new Insets(0,0,0,0);
     c.gridheight = 1;
     c.gridwidth = 1;
     c.weightx = 1.0;
     c.weighty = 1.0;
     c.gridx = 0;
     c.gridy = 0;
     
		for(int i=0; i<cap.channels; i++)
			{
			seq[i] = false;
			FgenChart chart = new FgenChart(FgenCore.channelIndexName(i));
			getCharts().add(chart);

			SequenceChartPanel s = new SequenceChartPanel(FgenCore.channelIndexName(i));
			getSCharts().add(s);
			s.setVisible(false);
			// A new GridBag row panel starts whenever gridx is a multiple of 4, and gridx is then
			// reset, so 6 channels give rows of 4 and 2.
			if(c.gridx%4 == 0)
				{
				row = new JPanel();
				row.setLayout(new GridBagLayout());
				if(row != null) add(row);
				
				c.gridx = 0;
				}
			
			// Chart and sequence panel share one cell, and only one of the pair is visible at a
			// time.
			row.add(chart, c);
			row.add(s, c);
			c.gridx++;
			}
		}
	
	public void update(int channel, List<Double> points, double range, double gain, double offset, double freq, String unit)
		{
		(getCharts().get(channel-1)).update(points, range, gain, offset, freq, unit);
		// Read before seq changes, so it is the visibility of the previously active view; that
		// visibility moves to the waveform chart.
		boolean shown = isChannelVisible(channel);
		(getSCharts().get(channel-1)).setVisible(false);
		(getCharts().get(channel-1)).setVisible(shown);
		seq[channel-1] = false;
		}
	
	public void update(int channel, FgenCore.Sequence s, double range, double gain, double offset, double freq, String unit)
		{
		(getSCharts().get(channel-1)).update(s,range, gain, offset, freq, unit);
		// As in the waveform overload, the previous view's visibility moves to the sequence panel.
		boolean shown = isChannelVisible(channel);
		(getCharts().get(channel-1)).setVisible(false);
		(getSCharts().get(channel-1)).setVisible(shown);
		seq[channel-1] = true;
		// The sequence panel's children were just rebuilt, so the UI is refreshed here; the
		// waveform path reuses its existing chart.
		updateUI();
		}
	
	public void setIsGenerating(int channel, boolean generating)
		{
		(getCharts().get(channel-1)).setIsGenerating(generating);
		(getSCharts().get(channel-1)).setIsGenerating(generating);
		}

	public void setIsGenerating(boolean generating)
		{
		for(FgenChart c : getCharts()) c.setIsGenerating(generating);
		for(SequenceChartPanel c : getSCharts()) c.setIsGenerating(generating);
		}

	public void setEnabled(int channel, boolean enabled)
		{
		(getCharts().get(channel-1)).setEnabled(enabled);
		(getSCharts().get(channel-1)).setEnabled(enabled);
		}
	
	public boolean isChannelVisible(int channel)
		{
		// Reports only the view that seq marks as active.
		return seq[channel-1] ? getSCharts().get(channel-1).isVisible() : getCharts().get(channel-1).isVisible();
		}
	
	public void setChannelVisible(int channel, boolean b)
		{
		// Only the active view changes; the hidden one keeps its state.
		if(seq[channel-1]) getSCharts().get(channel-1).setVisible(b);
		else getCharts().get(channel-1).setVisible(b);
		}
	}
