/*
 * Shows the instrument slot's arbitrary sequences in a list with Edit, Create, Delete, Load and
 * Save buttons, and keeps the list model in step with the instrument. Each change made by the user
 * runs in a SwingWorker: the background part calls FgenCore with the client and slot from
 * sfpCalls, and done() then updates the model on the event thread and notifies the
 * arbitrary-memory listeners. Add and update also update the shared SequenceMemory map. When
 * generation is on and auto-abort is set, generation is aborted before a change and restarted
 * after it. If the instrument refuses a change because it is generating, the user can retry it
 * with abort forced. Sequences go to and from CSV files with one handle,count pair per line.
 */
package ex.fgen.configure;

import ex.Client.RetvalException;
import ex.Sfp;
import ex.fgen.FgenCore;
import ex.fgen.FgenCore.Globals;
import ex.fgen.FgenCore.Sequence;
import ex.fgen.FgenCore.SequenceMemory;
import ex.fgen.FgenCore.SequencePoint;
import ex.fgen.FgenCore.Waveform;
import ex.fgen.configure.ArbitraryPanel.ArbMemChangeListener;
import ex.platform.PlatformCore;
import ex.spec.FgenErrors;
import ex.swing.TitledBorder;
import ex.util.Arrays;
import ex.util.MyFileFilter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

/**
 * Panel with the sequence list on the left, which takes all extra space, and a column of buttons
 * on the right; the list model is created lazily and shared with the JList.
 */
@SuppressWarnings("serial")
public class SequencePanel extends JPanel {

	private static final long serialVersionUID = -1;
	
	private static final String CREATE_TOOLTIP = "Create a new arbitrary sequence";
	private static final String EDIT_TOOLTIP = "Edit the selected arbitrary sequence";
	private static final String LOAD_TOOLTIP = "Load an arbitrary sequence from a file";
	private static final String SAVE_TOOLTIP = "Save the selected arbitrary sequence to a file";
	private static final String DELETE_TOOLTIP = "Delete the selected arbitrary sequence";

	/**
	 * Supplies the connected client and slot for every instrument call, and the status area used
	 * for warnings.
	 */
	protected Sfp sfpCalls;
	private JScrollPane scrollPane = null;
	private JList list = null;
	private Container buttonPane = null;
	private JButton	createButton = null;
	private JButton editButton = null;
	private JButton loadButton = null;
	private JButton saveButton = null;
	private SequenceDialog dialog = null;
	private JButton deleteButton = null;
	private ConfigurePanel parent = null;
	/**
	 * Waveforms that sequences can point at; Create needs at least one and seeds the new sequence
	 * with the first, and the same list is handed to the edit dialog.
	 */
	private List<Waveform> waves = null;

	/**
	 * Shared flags read at the start of each operation: generating marks the instrument as
	 * producing output, and autoAbort lets the model stop and restart it around a change.
	 */
	private Globals globals = Globals.getInstance();
	
	public SequencePanel(Sfp sfp, ConfigurePanel parent, List<Waveform> waves) {
		sfpCalls = sfp;
		this.parent = parent;
		this.waves = waves;
		setBorder(new TitledBorder("Sequences", TitledBorder.Type.Secondary));
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(4,4,4,4);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		
		add(getScrollPane(), c);
		
		// The same constraints are reused with only the column and weights changed, so the buttons
		// keep their preferred width while the list takes the remaining space.
		c.gridx++;
		c.weightx = 0.0;
		c.weighty = 0.0;
		add(getButtonPane(), c);
		
	}
	public JScrollPane getScrollPane() {
		if(scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.getViewport().add(getList());
			// A tiny preferred size stops the scroll pane from asking for room to show every row,
			// so its size comes from the grid weights instead.
			scrollPane.setPreferredSize(new Dimension(10,10));
		}
		return scrollPane;
	}
	/**
	 * List model over a lazily created list of Sequence objects in display order. Operations that
	 * reach the instrument change the list only in done(), after the background call succeeded, so
	 * the list and its events stay on the event thread.
	 */
	public class SequenceModel extends AbstractListModel {

		private static final long serialVersionUID = -1;
		@Override
		public Object getElementAt(int row) {
			return getSequences().get(row);
		}

		@Override
		public int getSize() {
			return getSequences().size();
		}

		public List<Sequence> getSequences() {
			if(sequences == null) {
				sequences = new ArrayList<Sequence>();
			}
			return sequences;
		}
		

		private List<Sequence> sequences;

		/**
		 * Sends s to the instrument in the background. It appends s to the list, and to the
		 * SequenceMemory map under its handle, only once sending succeeded. A true abort forces
		 * generation to be aborted first.
		 */
		public void add(final Sequence s, final boolean abort) {
			// Captured when the call starts, so flag changes while the worker runs do not change
			// whether generation is restarted.
			final boolean autoabort = globals.generating && globals.autoAbort;
			new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws IOException {
					if(abort || autoabort) {
						FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					}
					try {
						FgenCore.sendSequence(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), s);
					} finally {
						// Restarts generation only in the auto-abort case, whether or not sending
						// succeeded; an abort forced by a true abort argument is not undone here.
						if(autoabort) {
							FgenCore.initiateGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
						}
					}
					return null;
				}
				
				@Override
				protected void done() {
					try {
						get();
						notifyArbMemChangeListeners();
						getSequences().add(s);
						// The key is s.handle as read after sending; update() compares handles
						// before and after sending because the send can change it.
						FgenCore.SequenceMemory.getInstance().sequences.put(s.handle, s);
						fireIntervalAdded(this, getSequences().size() - 1, getSequences().size() - 1);
					} catch (InterruptedException e) {
						sfpCalls.statusWarning(e.getMessage());
						e.printStackTrace();
					} catch (ExecutionException e) {
						sfpCalls.statusWarning(PlatformCore.getMessage(e));
						e.printStackTrace();
						// Only the instrument's generating return code gets a retry offer; other
						// failures leave just the status warning. Yes calls add again with abort
						// forced.
						if(e.getCause() != null && e.getCause() instanceof RetvalException) {
							if(((RetvalException)e.getCause()).getRetval() == FgenErrors.FWFGEN_E_GENERATING) {
								if(showGeneratingConfirm("create") == JOptionPane.YES_OPTION) {
									add(s, true);
									return;
								} else {
									return;
								}
							}
						}
					}
				}
				
			}.execute();
		}

		/**
		 * Deletes the sequence at row i on the instrument by its handle, then drops it from the
		 * list. The Sequence is captured now because rows can shift before done() runs.
		 */
		public void remove(final int i, final boolean abort) {
			final boolean autoabort = globals.generating && globals.autoAbort; 
			final Sequence s = getSequences().get(i);
			
			new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws IOException {
					if(abort || autoabort) {
						FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					}
					try {
						FgenCore.deleteSequence(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), s.handle);
					} finally {
						if(autoabort) {
							FgenCore.initiateGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
						}
					}
					
					return null;
				}
				
				@Override
				protected void done() {
					try {
						get();
						notifyArbMemChangeListeners();
						// Found again by its sequence: other deletes done meanwhile move the rows.
						int row = getSequences().indexOf(s);
						getSequences().remove(row);
						fireIntervalRemoved(this, row, row);
					} catch (InterruptedException e) {
						sfpCalls.statusWarning(e.getMessage());
						e.printStackTrace();
					} catch (ExecutionException e) {
						sfpCalls.statusWarning(PlatformCore.getMessage(e));
						e.printStackTrace();
						if(e.getCause() != null && e.getCause() instanceof RetvalException) {
							if(((RetvalException)e.getCause()).getRetval() == FgenErrors.FWFGEN_E_GENERATING) {
								if(showGeneratingConfirm("remove") == JOptionPane.YES_OPTION) {
									// The retry finds the row again from s, as rows may have moved
									// since the first call.
									remove(getSequences().indexOf(s), true);
									return;
								} else {
									return;
								}
							}
						}
					}
				}
			}.execute();
		}

		/**
		 * Clears only the local list, with no instrument call, and reports one removal over the
		 * old rows; nothing fires on an empty list, where last is -1.
		 */
		public void doClear() {
			int last = getSequences().size() - 1;
			getSequences().clear();
			if(last >= 0) {
				fireIntervalRemoved(this, 0, last);
			}
		}

		public Sequence get(int i) {
			return getSequences().get(i);
		}

		/**
		 * Replaces the sequence at row i: on the instrument it deletes by s's current handle and
		 * sends s, then done() puts s at row i. initial holds the handle from before sending so
		 * the map can be rekeyed.
		 */
		public void update(final int i, final Sequence s, final boolean abort) {
			final boolean autoabort = globals.generating && globals.autoAbort; 
			final int initial = s.handle;
			new SwingWorker<Void, Void>() {

				// True only between a successful delete and a successful send; done() reads it to
				// drop a row whose sequence is no longer on the instrument.
				boolean deleted = false;
				
				@Override
				protected Void doInBackground() throws IOException {
					if(abort || autoabort) {
						FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					}
					try {
						/*
						 * The existing sequence is deleted and then re-sent. If re-sending fails,
						 * the sequence is gone and done() removes it from the model.
						 */
						FgenCore.deleteSequence(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), s.handle);
						deleted = true;
						FgenCore.sendSequence(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), s);
						deleted = false;
					} finally {
						if(autoabort) {
							FgenCore.initiateGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
						}
					}
					return null;
				}
				
				@Override
				protected void done() {
					try {
						get();
						getSequences().set(i, s);
						notifyArbMemChangeListeners();
						// Differs only when sending gave s a new handle; then the map entry moves.
						// Example: initial 5 and handle 7 after sending, so key 5 is removed and 7
						// maps to s.
						if(initial != s.handle) {
							FgenCore.SequenceMemory.getInstance().sequences.remove(initial);
							FgenCore.SequenceMemory.getInstance().sequences.put(s.handle, s);
						}
						fireContentsChanged(this, i, i);
					} catch (InterruptedException e) {
						sfpCalls.statusWarning(e.getMessage());
						e.printStackTrace();
					} catch (ExecutionException e) {
						sfpCalls.statusWarning(PlatformCore.getMessage(e));
						e.printStackTrace();
						if(e.getCause() != null && e.getCause() instanceof RetvalException) {
							if(((RetvalException)e.getCause()).getRetval() == FgenErrors.FWFGEN_E_GENERATING) {
								// Yes retries with abort forced and returns, skipping the cleanup
								// below.
								if(showGeneratingConfirm("update") == JOptionPane.YES_OPTION) {
									update(i, s, true);
									return;
								}
							}
						}
					}
					// Runs on every path that did not return above. On success deleted is already
					// false again, so only a delete without a successful re-send removes the row
					// and its map entry under the old handle.
					if(deleted) {
						FgenCore.SequenceMemory.getInstance().sequences.remove(initial);
						getSequences().remove(i);
						fireIntervalRemoved(this, i, i);
						notifyArbMemChangeListeners();
					}
				}
			}.execute();
		}
		
		/**
		 * Appends a Sequence holding only the handle for each handle not in the list, then fires
		 * one add event for all new rows. Example: list handles 1 and 2, input {2, 3, 4}: rows for
		 * 3 and 4 land at 2 and 3, and one event covers 2..3. myHandles is built before the loop,
		 * so a handle repeated in the input is added each time.
		 */
		public void addHandles(int[] handles) {
			Integer[] myHandles = new Integer[getSequences().size()];
			int start = getSequences().size();
			for(int i = 0; i < getSequences().size(); i++) {
				myHandles[i] = getSequences().get(i).handle;
			}
			for(int h : handles) {
				if(!Arrays.contains(myHandles, h)) {
					/* only the handle is known for a sequence reported by the instrument */ 
					getSequences().add(new Sequence(h));
				}
			}
			int end = getSequences().size();
			if(end > start) {
				fireIntervalAdded(this, start, end - 1);
			}
			
		}

		/**
		 * Merges the map into the list by handle: a known handle gets the incoming Sequence with
		 * the old row's name copied onto it, an unknown one is appended, and listed handles absent
		 * from the map are removed. Example: rows [1 "a", 2 "b"], map {2, 3}: row 1 becomes map's
		 * 2 named "b", 3 is appended at index 2, then row 0 with handle 1 is removed.
		 */
		public void updateSequences(Map<Integer, Sequence> seqs) {
			Integer[] myHandles = new Integer[getSequences().size()];
			for(int i = 0; i < getSequences().size(); i++) {
				myHandles[i] = getSequences().get(i).handle;
			}

			for(int h : seqs.keySet()) {
				// myHandles is a snapshot from before any appends, and this loop only replaces or
				// appends, so an index found in it still matches its list row.
				int i = Arrays.indexOf(myHandles, h);
				if(i >= 0) {
					seqs.get(h).name = getSequences().get(i).name;
					getSequences().set(i, seqs.get(h));
					fireContentsChanged(this, i, i);
				} else {
					getSequences().add(seqs.get(h));
					fireIntervalAdded(this, getSequences().size() - 1, getSequences().size() - 1);
				}
			}
			for(int h : myHandles) {
				if(!seqs.containsKey(h)) {
					for(int i = 0; i < getSequences().size(); i++) {
						if(getSequences().get(i).handle == h) {
							getSequences().remove(i);
							fireIntervalRemoved(this, i, i);
						}
					}
				}
			}
		}

	}
	public SequenceModel model = null;
	private JFileChooser fileChooser;
	
	public SequenceModel getModel() {
		if(model == null) {
			model = new SequenceModel();
		}
		return model;
	}
	/**
	 * A double-click opens the editor for the row under the pointer; locationToIndex gives -1 on
	 * an empty list, which doEdit ignores.
	 */
	private JList getList() {
		if(list == null) {
			list = new JList(getModel());
			// A single interval keeps multi-selection contiguous.
			list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			list.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount() == 2) {
						doEdit(getList().locationToIndex(e.getPoint()));
					}
				}
			});
		}
		return list;
	}
	/**
	 * Edit spans both columns of the first row; Create and Delete, then Load and Save, share the
	 * next two rows.
	 */
	private Container getButtonPane() {
		if(buttonPane == null) {
			buttonPane = new JPanel();
			buttonPane.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4,4,4,4);
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.gridx = 0; c.gridy = 0;
			c.gridwidth = 2;
			buttonPane.add(getEditButton(), c);
			c.gridwidth = 1;
			c.gridy++;
			buttonPane.add(getCreateButton(), c);
			c.gridx++;
			buttonPane.add(getDeleteButton(), c);
			c.gridx = 0;
			c.gridy++;
			buttonPane.add(getLoadButton(), c);
			c.gridx++;
			buttonPane.add(getSaveButton(), c);
		}
		return buttonPane;
	}
	
	/**
	 * Starts as the shared SequenceMemory instance; init() can replace it.
	 */
	SequenceMemory mem = SequenceMemory.getInstance();
	/**
	 * Runs the memory fetch for this slot on the calling thread, so any IOException from the
	 * instrument reaches the caller.
	 */
	public void doUpdate() throws IOException {
		mem.getSequences(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
	}
	
	private JButton getCreateButton() {
		if(createButton == null) {
			createButton = new JButton("Create");
			createButton.setToolTipText(CREATE_TOOLTIP);
			createButton.setPreferredSize(new Dimension(createButton.getPreferredSize().width, 20));
			createButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					
					// A sequence needs at least one waveform to point at, so Create stops here
					// without any.
					if(waves.size() < 1) {
						JOptionPane.showMessageDialog(parent, "No waveforms found.", "No Waveforms", JOptionPane.ERROR_MESSAGE);
						return;
					}
					// The check shows an error and returns false when generating without
					// auto-abort. A new sequence starts with one point, the first waveform with
					// count 1, and is sent only when the dialog returns a non-null sequence.
					if(showGeneratingError("created")) {
						Sequence s = new Sequence();
						s.add(new SequencePoint(waves.get(0).handle, 1));
						s = getDialog().show(s);
						if(s != null) { 
							getModel().add(s, false);
						}
					}
				}});
		}
		return createButton;
	}
	
	private JButton getEditButton() {
		if(editButton == null) {
			editButton = new JButton("Edit");
			editButton.setToolTipText(EDIT_TOOLTIP);
			editButton.setPreferredSize(new Dimension(editButton.getPreferredSize().width, 20));
			editButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					doEdit(getList().getSelectedIndex());
				}
				
			});
		}
		return editButton;
	}
	
	/**
	 * Rows below zero, such as -1 with nothing selected, are ignored. A non-null result from the
	 * dialog replaces row i through update().
	 */
	private void doEdit(int i) {
		if(i >= 0 && showGeneratingError("edited")) {
			Sequence s = getDialog().show(getModel().get(i));
			if(s != null) {
				getModel().update(i, s, false);
			}
		}
	}
	
	private JButton getDeleteButton() {
		if(deleteButton == null) {
			deleteButton = new JButton("Delete");
			deleteButton.setToolTipText(DELETE_TOOLTIP);
			deleteButton.setName("RedButton");
			deleteButton.setPreferredSize(new Dimension(deleteButton.getPreferredSize().width, 20));
			deleteButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					if(showGeneratingError("deleted")) {
						// The selection mode keeps this one ascending interval. Each remove()
						// reads its Sequence by index at once and changes the list only in a later
						// done() on the event thread, so indexes taken here still point at the
						// intended rows.
						int[] selected = getList().getSelectedIndices();
						if(selected.length > 0) {
							String msg = "The following sequences will be deleted:";
							for(int i : selected) {
								msg += "\n" + getModel().get(i).toString();
							}
							if(JOptionPane.showConfirmDialog(SequencePanel.this, msg, "Confirm Deletion",
									JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
								return;
							}
							int first = selected[0];
							for(int i : selected) {
								getModel().remove(i, false);
							}
							// Selects the first deleted index again, clamped to the last row while
							// the list holds any rows.
							if(getModel().getSize() > 0) {
								while(first >= getModel().getSize()) {
									first--;
								}
								getList().setSelectedIndex(first);
							}
						}
					}
				}
			});
		}
		return deleteButton;
	}
	/**
	 * Kept for the panel's lifetime so Load and Save share the CSV filter and the chooser's
	 * current directory.
	 */
	private JFileChooser getFileChooser() {
		if(fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.addChoosableFileFilter(new MyFileFilter("csv", "Comma Separated Value files"));
		}
		return fileChooser;
	}
	
	/**
	 * doLoad reports read errors itself and returns null for them or for a cancel; only a parsed
	 * sequence is sent to the instrument.
	 */
	private JButton getLoadButton() {
		if(loadButton == null) {
			loadButton = new JButton("Load");
			loadButton.setToolTipText(LOAD_TOOLTIP);
			loadButton.setPreferredSize(new Dimension(loadButton.getPreferredSize().width, 20));
			loadButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					Sequence w;
					try {
						w = doLoad();
						if(w != null) {
							getModel().add(w, false);
						}
					} catch (IOException e) {
						e.printStackTrace();
						sfpCalls.statusWarning(e.getMessage());
					}
				}
			});
		}
		return loadButton;
	}
	
	private JButton getSaveButton() {
		if(saveButton == null) {
			saveButton = new JButton("Save");
			saveButton.setToolTipText(SAVE_TOOLTIP);
			saveButton.setPreferredSize(new Dimension(saveButton.getPreferredSize().width, 20));
			saveButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					try {
						// With several rows selected, only the first selected row is saved.
						int i = getList().getSelectedIndex();
						if(i >= 0) {
							doSave(getModel().get(i));
						}
					} catch (IOException e) {
						e.printStackTrace();
						sfpCalls.statusWarning(e.getMessage());
					}
				}
			});
		}
		return saveButton;
	}
	
	/**
	 * Suggests name.csv, repeats the save chooser until a target is settled, then writes the
	 * sequence in UTF-8, replacing any earlier content.
	 */
	private void doSave(Sequence s) throws IOException {
		File f;
		/* If the file has no extension, add .csv to it, and ask to overwrite if it exists */
		String filename = String.format("%s.csv",s.name);
		getFileChooser().setSelectedFile(new File(String.format(filename)));
		getFileChooser().setDialogTitle("Save Arbitrary Sequence");
		f = null;
		do  {
			if(getFileChooser().showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
			f = getFileChooser().getSelectedFile();
			// Example: 'ramp' becomes 'ramp.csv', while 'ramp.txt' is kept as chosen.
			if(null == MyFileFilter.getExtension(f)) {
				f = new File(f.getPath() + ".csv");
			}
			if(f.exists()) {
				switch(JOptionPane.showConfirmDialog(this, String.format("File '%s' exists. Overwrite it?",f.getName()))) {
				// No opens the chooser again. Cancel, or closing the prompt, stops the save without
				// writing.
				case JOptionPane.NO_OPTION:
					f = null;
					break;
				case JOptionPane.CANCEL_OPTION:
				case JOptionPane.CLOSED_OPTION:
					sfpCalls.progressFinish();
					return;
				}
			}
		} while(f == null);
		// Creating the file first lets isFile and canWrite be checked on a real file before it is
		// opened.
		if(!f.exists()) {f.createNewFile();}

		if(f.isFile() && f.canWrite()) {
			Writer out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(f), "UTF8"));
			try {
				for(SequencePoint p : s) {
					// One line per point; handle 3 with count 10 writes '3,10', the layout doLoad
					// reads back.
					out.write(String.format("%d,%d\n",p.handle,p.count));
				}
			} finally {
				out.close();
			}
		} else {
			throw new IOException("Cannot write to file");
		}
	}

	
	
	/**
	 * Repeats the open chooser until a file is chosen and returns null on cancel. The sequence is
	 * named from the file's base name, and each line gives one point.
	 */
	private Sequence doLoad() throws IOException {
		
		File f = null;
		BufferedReader in = null;
		getFileChooser().setDialogTitle("Load Arbitrary Sequence");
		do { 	
			if(getFileChooser().showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return null;
			f = getFileChooser().getSelectedFile();
		} while(f == null);

		try {
			if(f.isFile() && f.canRead()) {
				in = new BufferedReader(new InputStreamReader(
						new FileInputStream(f), "UTF8"));
				String l;
				Sequence s = new Sequence();
				s.name = MyFileFilter.getBaseName(f);
				int i = 0;
				while((l = in.readLine()) != null) {
					String[] parts = l.split(",");
					for(int k = 0; k < parts.length; k++) {
						parts[k] = parts[k].replaceAll(" ", "");
					}
					// Spaces are stripped first. Example: '3, 10' gives ['3','10'] and is
					// accepted, and a third field is allowed but unused. '3' alone or four fields
					// throw IOException, handled by the catch below.
					if(parts.length < 2 || parts.length > 3) {
						throw new IOException(String.format("Invalid data on line %d: wrong number of columns", i));
					}
					// A non-numeric field throws NumberFormatException, which the catch treats
					// like a read error.
					int h = Integer.valueOf(parts[0]);
					int c = Integer.valueOf(parts[1]);
					s.add(h, c);
					i++;
				}
				in.close();
				return s;
			} else {
				throw new IOException("Cannot read from file");
			}

		} catch (IOException | NumberFormatException e) {
			// Read and parse errors end here as a dialog and null, so the Load button's handler
			// sees only an IOException from closing the reader in finally.
			JOptionPane.showMessageDialog(this, "Error reading from file: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return null;
		} finally {
			if(in != null) {
				in.close();
			}
		}
	}

	/**
	 * Created on first use with the frame that contains this panel and the waveform list, then
	 * reused for every create and edit.
	 */
	private SequenceDialog getDialog() {
		if(dialog == null) {
			dialog = new SequenceDialog(JOptionPane.getFrameForComponent(this), waves);
		}
		return dialog;
	}

	/**
	 * Adopts mem and merges its sequences map into the list by handle, keeping the list's names
	 * for handles it already shows.
	 */
	public void init(SequenceMemory mem) {
		this.mem = mem;
		getModel().updateSequences(mem.sequences);
	}
	
	/**
	 * Told after each successful add, update or remove, and after update drops a row whose re-send
	 * failed.
	 */
	List<ArbMemChangeListener> amcl = new ArrayList<ArbMemChangeListener>();
	public void addArbMemChangeListener(ArbMemChangeListener l) {
		amcl.add(l);
	}
	public void rmoveArbMemChangeListener(ArbMemChangeListener l){
		amcl.remove(l);
	}
	private void notifyArbMemChangeListeners() {
		for(ArbMemChangeListener l : amcl) {
			l.changed();
		}
	}

	/**
	 * Returns true when the operation may go ahead: generation is off, or auto-abort is set so the
	 * model will stop and restart it. Otherwise shows an error and returns false.
	 */
	private boolean showGeneratingError(String operation) {
		if(globals.generating && !globals.autoAbort) {
			JOptionPane.showMessageDialog(
					this, 
					"Sequences cannot be " + operation + " while generation is enabled.\n" +
					"Please either abort generation now or check the Auto Abort box to enable automatic aborting" +
					" of generation when needed.\n","Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the YES_NO choice; callers retry only on YES_OPTION, so closing the dialog acts as
	 * no.
	 */
	private int showGeneratingConfirm(String operation) {
		return JOptionPane.showConfirmDialog(this, 
				"Sequences cannot be " + operation + " while generation is enabled.\n" +
				"Would you like to disable generation now and try again?\n", 
				"Cannot " + operation + " sequence.", JOptionPane.YES_NO_OPTION);
	}

	/**
	 * Sets the list and each button directly, as enabling a Swing container does not change its
	 * children; super.setEnabled is not called, so the panel's own flag stays unchanged.
	 */
	@Override
	public void setEnabled(boolean b) {
		getList().setEnabled(b);
		getButtonPane().setEnabled(b);
		getCreateButton().setEnabled(b);
		getEditButton().setEnabled(b);
		getLoadButton().setEnabled(b);
		getSaveButton().setEnabled(b);
		getDeleteButton().setEnabled(b);
	}
}
