/*
 * A Swing panel that lists the arbitrary waveforms held by the function generator in one slot,
 * with buttons to create, edit, delete, load from CSV and save to CSV. Each change to the device
 * runs in a SwingWorker that calls FgenCore with the client and slot from sfpCalls. When that call
 * succeeds, the worker's done() updates the local list, the shared WaveformMemory map and the
 * registered listeners on the event thread. If generation is running, auto abort wraps each device
 * call in an abort and a re-initiate; otherwise a generating error from the device asks the user
 * whether to abort and retry. init and updateWaveforms align the list with a memory map that was
 * filled elsewhere, for example by doUpdate.
 */
package ex.fgen.configure;

import ex.Client;
import ex.Sfp;
import ex.fgen.FgenCore;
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
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;

/**
 * Shows the waveform list in a scroll pane on the left and a column of buttons on the right; list
 * rows are FgenCore.Waveform objects, so each row's text comes from their toString.
 */
public class WaveformPanel extends JPanel {
	private static final long serialVersionUID = -1L;

	private static final String CREATE_TOOLTIP = "Create a new arbitrary waveform";
	private static final String EDIT_TOOLTIP = "Edit the selected arbitrary waveform";
	private static final String LOAD_TOOLTIP = "Load an arbitrary waveform from a file";
	private static final String SAVE_TOOLTIP = "Save the selected arbitrary waveform to a file";
	private static final String DELETE_TOOLTIP = "Delete the selected arbitrary waveform";

	/**
	 * Gives the connected client and slot for every device call, and the status line where
	 * failures are reported.
	 */
	protected Sfp sfpCalls;
	private javax.swing.JScrollPane scrollPane = null;
	private javax.swing.JList list = null;
	private Container buttonPane = null;
	private javax.swing.JButton createButton = null;
	private javax.swing.JButton editButton = null;
	private javax.swing.JButton loadButton = null;
	private javax.swing.JButton saveButton = null;
	/**
	 * Created on first use and then shared by Create and Edit, so both open the same dialog
	 * instance.
	 */
	private WaveformDialog dialog = null;
	private javax.swing.JButton deleteButton = null;
	private ConfigurePanel parent = null;

	/**
	 * The list cell has weight 1 in both directions and takes all extra space. The button column
	 * in the same row has weight 0, so it stays at its preferred width.
	 */
	public WaveformPanel(Sfp sfp, ConfigurePanel parent) {
		super();
		sfpCalls = sfp;
		this.parent = parent;
		setBorder(new TitledBorder("Waveforms", TitledBorder.Type.Secondary));
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(4, 4, 4, 4);
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		add(getScrollPane(), c);
		c.gridx++;
		c.weightx = 0.0;
		c.weighty = 0.0;
		add(getButtonPane(), c);
	}

	/**
	 * This method initializes scrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	public javax.swing.JScrollPane getScrollPane() {
		if (scrollPane == null) {
			scrollPane = new javax.swing.JScrollPane();
			scrollPane.getViewport().add(getList());
			// A tiny preferred size keeps the scroll pane from asking for room to match the list's
			// contents; the grid weights then stretch it to fill the panel.
			scrollPane.setPreferredSize(new Dimension(10, 10));
		}
		return scrollPane;
	}
	
	/**
	 * List model whose backing list sets the order rows appear in. add, remove and update change
	 * the device first and change the list only after that succeeds; doClear, addHandles and
	 * updateWaveforms change only the local list.
	 */
	public class WaveformModel extends AbstractListModel {
		private static final long serialVersionUID = -1L;

		private java.util.List<FgenCore.Waveform> waveforms;

		@Override
		public Object getElementAt(int row) {
			return getWaveforms().get(row);
		}

		@Override
		public int getSize() {
			return getWaveforms().size();
		}

		/**
		 * Created lazily, so getSize returns 0 and not a NullPointerException before any waveform
		 * is added.
		 */
		public java.util.List<FgenCore.Waveform> getWaveforms() {
			if (waveforms == null) {
				waveforms = new ArrayList<FgenCore.Waveform>();
			}
			return waveforms;
		}

		/**
		 * Sends w to the device. abort=true forces an abort before sending and is used on the
		 * retry path; on that path generation is not restarted unless auto abort also applies.
		 * With auto abort, the finally block re-initiates generation even when the send throws.
		 */
		public void add(final FgenCore.Waveform w, final boolean abort) {
			// Read once on the calling thread, so the abort before the send and the re-initiate in
			// finally use the same decision.
			final boolean autoabort = globals.generating && globals.autoAbort;
			(new SwingWorker<Void, Void>() {
				protected Void doInBackground() throws IOException {
					if (abort || autoabort) {
						FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					}
					try {
						FgenCore.sendWaveform(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), w);
					} finally {
						if (autoabort) {
							FgenCore.initiateGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
						}
					}
					return null;
				}
				// get() rethrows any failure from doInBackground as an ExecutionException. On
				// success the listeners are notified, and then the row is appended and its event
				// fired for the new last index.
				protected void done() {
					try {
						get();
						notifyArbMemChangeListeners();
						getWaveforms().add(w);
						// The memory map is keyed by w.handle as it stands after sendWaveform has
						// returned.
						FgenCore.WaveformMemory.getInstance().waveforms.put(w.handle, w);
						fireIntervalAdded(this,
								getWaveforms().size() - 1,
								getWaveforms().size() - 1);
					} catch (InterruptedException e) {
						sfpCalls.statusWarning(e.getMessage());
						e.printStackTrace();
					} catch (ExecutionException e) {
						sfpCalls.statusWarning(PlatformCore.getMessage(e));
						e.printStackTrace();
						// Retries only when the device returned the generating error code and the
						// user answers Yes; any other failure is just reported in the status line.
						if (e.getCause() != null &&
								e.getCause() instanceof Client.RetvalException &&
								((Client.RetvalException) e.getCause()).getRetval() == FgenErrors.FWFGEN_E_GENERATING &&
								showGeneratingConfirm("create") == JOptionPane.YES_OPTION) {
							add(w, true);
						}
					}
				}
			}).execute();
		}

		/**
		 * The waveform at row i is read now, on the calling thread, before any other pending
		 * removal has finished. The background delete then uses that waveform's handle.
		 */
		public void remove(final int i, final boolean abort) {
			final boolean autoabort = globals.generating && globals.autoAbort;
			final FgenCore.Waveform w = this.getWaveforms().get(i);
			(new SwingWorker<Void, Void>() {
				protected Void doInBackground() throws IOException {
					if (abort || autoabort) {
						FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					}
					try {
						FgenCore.deleteWaveform(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), w.handle);
					} finally {
						if (autoabort) {
							FgenCore.initiateGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
						}
					}
					return null;
				}
				protected void done() {
					try {
						get();
						notifyArbMemChangeListeners();
						// Found again by its waveform: other deletes done meanwhile move the rows.
						int row = getWaveforms().indexOf(w);
						getWaveforms().remove(row);
						FgenCore.WaveformMemory.getInstance().waveforms.remove(w.handle);
						fireIntervalRemoved(this, row, row);
					} catch (InterruptedException e) {
						sfpCalls.statusWarning(e.getMessage());
						e.printStackTrace();
					} catch (ExecutionException e) {
						sfpCalls.statusWarning(PlatformCore.getMessage(e));
						e.printStackTrace();
						if (e.getCause() != null &&
								e.getCause() instanceof Client.RetvalException &&
								((Client.RetvalException) e.getCause()).getRetval() == FgenErrors.FWFGEN_E_GENERATING &&
								showGeneratingConfirm("remove") == JOptionPane.YES_OPTION) {
							// The row is looked up again by waveform, because other removals may
							// have shifted it since the first call.
							remove(getWaveforms().indexOf(w), true);
						}
					}
				}
			}).execute();
		}

		/**
		 * Local only, with no device call. The last index is taken before clearing so the removed
		 * range can be reported: with 3 rows it fires 0..2, and an empty list fires nothing.
		 */
		public void doClear() {
			int last = this.getWaveforms().size() - 1;
			this.getWaveforms().clear();
			if (last >= 0) {
				fireIntervalRemoved(this, 0, last);
			}
		}

		public FgenCore.Waveform get(int i) {
			return this.getWaveforms().get(i);
		}

		/**
		 * Replaces a waveform on the device by deleting its handle and then sending w. initial
		 * keeps the handle from before the send, so done() can tell whether the send changed
		 * w.handle and rekey the memory map to match.
		 */
		public void update(final int i, final FgenCore.Waveform w, final boolean abort) {
			final boolean autoabort = globals.generating && globals.autoAbort;
			final int initial = w.handle;
			(new SwingWorker<Void, Void>() {
				// True only in the window after the delete succeeded and before the send finished,
				// so it stays true exactly when the old copy is gone and the new one was not
				// stored.
				boolean deleted = false;
				protected Void doInBackground() throws IOException {
					if (abort || autoabort) {
						FgenCore.abortGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
					}
					try {
						FgenCore.deleteWaveform(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), w.handle);
						deleted = true;
						FgenCore.sendWaveform(sfpCalls.getConnectedClient(), sfpCalls.getSlot(), w);
						deleted = false;
					} finally {
						if (autoabort) {
							FgenCore.initiateGeneration(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
						}
					}
					return null;
				}
				protected void done() {
					try {
						get();
						// Row i is the index passed in at call time; nothing here looks the
						// waveform up again.
						getWaveforms().set(i, w);
						notifyArbMemChangeListeners();
						if (initial != w.handle) {
							FgenCore.WaveformMemory.getInstance().waveforms.remove(initial);
							FgenCore.WaveformMemory.getInstance().waveforms.put(w.handle, w);
						}
						fireContentsChanged(this, i, i);
					} catch (InterruptedException e) {
						sfpCalls.statusWarning(e.getMessage());
						e.printStackTrace();
					} catch (ExecutionException e) {
						sfpCalls.statusWarning(PlatformCore.getMessage(e));
						e.printStackTrace();
						if (e.getCause() != null &&
								e.getCause() instanceof Client.RetvalException &&
								((Client.RetvalException) e.getCause()).getRetval() == FgenErrors.FWFGEN_E_GENERATING &&
								showGeneratingConfirm("update") == JOptionPane.YES_OPTION) {
							update(i, w, true);
							// Returning skips the cleanup below and leaves the row in place for
							// the retried update to replace.
							return;
						}
					}
					// The old waveform was deleted but the new one could not be sent
					if (deleted) {
						// The row and the memory entry under the old handle are both dropped, so
						// neither still lists a waveform the device no longer holds.
						FgenCore.WaveformMemory.getInstance().waveforms.remove(Integer.valueOf(initial));
						getWaveforms().remove(i);
						fireIntervalRemoved(this, i, i);
						notifyArbMemChangeListeners();
					}
				}
			}).execute();
		}

		/**
		 * Appends a placeholder Waveform(h) for each device handle the list does not already hold.
		 * Example: rows with handles 1 and 2 and input {2, 3, 4} append 3 and 4, and with start=2
		 * and end=4 one event is fired for rows 2..3.
		 */
		public void addHandles(int[] handles) {
			Integer[] myHandles = new Integer[getWaveforms().size()];
			int start = getWaveforms().size();
			for (int i = 0; i < getWaveforms().size(); i++) {
				myHandles[i] = getWaveforms().get(i).handle;
			}
			for (int h : handles) {
				if (!Arrays.contains(myHandles, h)) {
					getWaveforms().add(new FgenCore.Waveform(h));
				}
			}
			int end = getWaveforms().size();
			if (end > start) {
				fireIntervalAdded(this, start, end - 1);
			}
		}

		/**
		 * Makes the list match the map. A row whose handle is in the map is replaced by the map's
		 * object but keeps the row's old name, which is written into that map object. A handle new
		 * to the list is appended. A row whose handle is absent from the map is removed.
		 */
		public void updateWaveforms(Map<Integer, FgenCore.Waveform> waves) {
			// Snapshot of the handles before any change, so handles appended in the first loop are
			// not tested for removal in the second.
			Integer[] myHandles = new Integer[getWaveforms().size()];
			for (int i = 0; i < getWaveforms().size(); i++) {
				myHandles[i] = getWaveforms().get(i).handle;
			}
			for (int h : waves.keySet()) {
				int i = Arrays.indexOf(myHandles, h);
				if (i >= 0) {
					waves.get(h).name = getWaveforms().get(i).name;
					getWaveforms().set(i, waves.get(h));
					fireContentsChanged(this, i, i);
				} else {
					getWaveforms().add(waves.get(h));
					fireIntervalAdded(this, getWaveforms().size() - 1, getWaveforms().size() - 1);
				}
			}
			for (int h : myHandles) {
				if (!waves.containsKey(h)) {
					for (int i = 0; i < getWaveforms().size(); i++) {
						if (getWaveforms().get(i).handle == h) {
							getWaveforms().remove(i);
							fireIntervalRemoved(this, i, i);
						}
					}
				}
			}
		}
	}

	/**
	 * Created on first use by getModel; getList and the buttons reach the model only through
	 * getModel.
	 */
	public WaveformModel model = null;

	public WaveformModel getModel() {
		if (model == null) {
			model = new WaveformModel();
		}
		return model;
	}

	/**
	 * This method initializes list	
	 * 	
	 * @return javax.swing.JList	
	 */
	private javax.swing.JList getList() {
		if (list == null) {
			list = new JList(getModel());
			// Allows one contiguous range of rows, which Delete handles in a single action. Edit
			// and Save use only the lead selected index.
			list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A double click edits the row under the pointer; doEdit ignores -1.
					if (e.getClickCount() == 2) {
						doEdit(getList().locationToIndex(e.getPoint()));
					}
				}
			});
		}
		return list;
	}

	/**
	 * This method initializes buttonPane	
	 * 	
	 * @return java.awt.Container	
	 */
	private Container getButtonPane() {
		// Edit spans both columns in row 0, Create and Delete share row 1, and Load and Save share
		// row 2.
		if (buttonPane == null) {
			buttonPane = new JPanel();
			buttonPane.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(4, 4, 4, 4);
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.gridx = 0;
			c.gridy = 0;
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
	 * Returns true when the operation may go ahead: either nothing is generating or auto abort is
	 * on. It shows the error dialog and returns false only when generating with auto abort off.
	 * operation is a past participle placed into the message.
	 */
	private boolean showGeneratingError(String operation) {
		if (globals.generating && !globals.autoAbort) {
			JOptionPane.showMessageDialog(this,
					"Waveforms cannot be " + operation + " while generation is enabled.\n" +
					"Please either abort generation now or check the Auto " +
					"Abort box to enable automatic aborting of generation " +
					"when needed.\n", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Returns the JOptionPane answer; callers retry only on YES_OPTION, so No or closing the
	 * dialog drops the change.
	 */
	private int showGeneratingConfirm(String operation) {
		return JOptionPane.showConfirmDialog(this,
				"Waveforms cannot be " + operation + " while generation is enabled.\n" +
				"Would you like to disable generation now and try again?\n",
				"Cannot " + operation + " waveform.",
				JOptionPane.YES_NO_OPTION);
	}

	/**
	 * Both singletons are fetched when the panel is built; init can later replace mem with another
	 * WaveformMemory.
	 */
	private FgenCore.Globals globals = FgenCore.Globals.getInstance();
	private FgenCore.WaveformMemory mem = FgenCore.WaveformMemory.getInstance();

	/**
	 * Blocks the calling thread while the memory object reads waveforms from the device for this
	 * slot.
	 */
	public void doUpdate() throws IOException {
		mem.getWaveforms(sfpCalls.getConnectedClient(), sfpCalls.getSlot());
	}

	private JButton getCreateButton() {
		if (this.createButton == null) {
			this.createButton = new JButton("Create");
			this.createButton.setToolTipText(CREATE_TOOLTIP);
			this.createButton.setPreferredSize(new Dimension(this.createButton.getPreferredSize().width, 20));
			this.createButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent arg0) {
					if (showGeneratingError("created")) {
						FgenCore.Waveform w = new FgenCore.Waveform();
						// A new waveform starts with mem.minSize null points, so the dialog opens
						// at the minimum length. A null result from the dialog leaves the model
						// unchanged.
						for (int i = 0; i < mem.minSize; i++) {
							w.data.add(null);
						}
						w = getDialog().show(w);
						if (w != null) {
							getModel().add(w, false);
						}
					}
				}
			});
		}
		return createButton;
	}

	private JButton getEditButton() {
		if (this.editButton == null) {
			this.editButton = new JButton("Edit");
			this.editButton.setToolTipText(EDIT_TOOLTIP);
			this.editButton.setPreferredSize(new Dimension(this.editButton.getPreferredSize().width, 20));
			this.editButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent arg0) {
					doEdit(getList().getSelectedIndex());
				}
			});
		}
		return this.editButton;
	}

	private void doEdit(int i) {
		// i is -1 when no row is selected, or on a double-click in an empty list.
		if (i >= 0 && showGeneratingError("edited")) {
			// The edited result is written back to the same row index through update.
			FgenCore.Waveform w = getDialog().show(getModel().get(i));
			if (w != null) {
				getModel().update(i, w, false);
			}
		}
	}

	private JButton getDeleteButton() {
		if (this.deleteButton == null) {
			this.deleteButton = new JButton("Delete");
			this.deleteButton.setToolTipText(DELETE_TOOLTIP);
			this.deleteButton.setName("RedButton");
			this.deleteButton.setPreferredSize(new Dimension(this.deleteButton.getPreferredSize().width, 20));
			this.deleteButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent arg0) {
					if (showGeneratingError("deleted")) {
						// JList returns the selected indices in ascending order.
						int[] selected = getList().getSelectedIndices();
						if (selected.length > 0) {
							String msg ="The following waveforms will be deleted:";
							for (int i : selected) {
								msg += "\n" + getModel().get(i).toString();
							}
							if (JOptionPane.showConfirmDialog(WaveformPanel.this, msg,
									"Confirm Deletion", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
								int first = selected[0];
								// Each remove reads its waveform at once and deletes in the
								// background, so every index still points at the intended row when
								// it is passed.
								for (int i : selected) {
									getModel().remove(i, false);
								}
								// Moves the selection to the first deleted position, stepped down
								// to the last row when it lies past the end of the model at this
								// point.
								if (getModel().getSize() > 0) {
									while (first >= getModel().getSize()) {
										first--;
									}
									getList().setSelectedIndex(first);
								}
							}
						}
					}
				}
			});
		}
		return this.deleteButton;
	}

	private JFileChooser fileChooser;

	/**
	 * One chooser is shared by Load and Save, so the folder last used carries over; a CSV filter
	 * is added to its filter list.
	 */
	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.addChoosableFileFilter(new MyFileFilter("csv", "Comma Separated Value files"));
		}
		return fileChooser;
	}

	/**
	 * This method initializes loadButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getLoadButton() {
		if (this.loadButton == null) {
			this.loadButton = new JButton("Load");
			this.loadButton.setToolTipText(LOAD_TOOLTIP);
			this.loadButton.setPreferredSize(new Dimension(this.loadButton.getPreferredSize().width, 20));
			this.loadButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent arg0) {
					try {
						FgenCore.Waveform w = doLoad();
						if (w != null) {
							getModel().add(w, false);
						}
					} catch (IOException e) {
						e.printStackTrace();
						sfpCalls.statusWarning(e.getMessage());
					}
				}
			});
		}
		return this.loadButton;
	}

	/**
	 * This method initializes saveButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getSaveButton() {
		if (this.saveButton == null) {
			this.saveButton = new JButton("Save");
			this.saveButton.setToolTipText(SAVE_TOOLTIP);
			this.saveButton.setPreferredSize(new Dimension(this.saveButton.getPreferredSize().width, 20));
			this.saveButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent arg0) {
					try {
						int i = getList().getSelectedIndex();
						if (i >= 0) {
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
	 * Proposes "<name>.csv", adds ".csv" when the chosen file has no extension, and writes each
	 * point on its own line with %g in UTF-8. Example: 0.5 is written as "0.500000". The loop
	 * repeats until a file is approved and either does not exist or the user agrees to overwrite
	 * it.
	 */
	private void doSave(FgenCore.Waveform w) throws IOException {
		String filename = String.format("%s.csv", w.name);
		getFileChooser().setSelectedFile(new File(String.format(filename)));
		getFileChooser().setDialogTitle("Save Arbitrary Waveform");
		File f = null;
		do {
			if (getFileChooser().showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			f = getFileChooser().getSelectedFile();
			if (null == MyFileFilter.getExtension(f)) {
				f = new File(f.getPath() + ".csv");
			}
			if (f.exists()) {
				switch (JOptionPane.showConfirmDialog(this,
						String.format("File '%s' exists. Overwrite it?",
								f.getName()))) {
				// NO clears f so the loop shows the save dialog again. CANCEL, or closing the
				// prompt, abandons the save.
				case JOptionPane.NO_OPTION:
					f = null;
					break;
				case JOptionPane.CANCEL_OPTION:
				case JOptionPane.CLOSED_OPTION:
					sfpCalls.progressFinish();
					return;
				case JOptionPane.YES_OPTION:
				default:
					break;
				}
			}
		} while (f == null);
		if (!f.exists()) {
			// The file is created first so the isFile and canWrite checks test a real file; a
			// directory fails isFile. The IOException reaches the Save listener, which shows it in
			// the status line.
			f.createNewFile();
		}
		if (f.isFile() && f.canWrite()) {
			Writer out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(f), "UTF8"));
			try {
				for (Double d : w.data) {
					out.write(String.format("%g\n", d));
				}
			} finally {
				out.close();
			}
		} else {
			throw new IOException("Cannot write to file");
		}
	}

	/**
	 * Returns a waveform named after the file's base name, or null when the user cancels or
	 * reading fails; on failure an error dialog has already been shown.
	 */
	private FgenCore.Waveform doLoad() throws IOException {
		File f = null;
		getFileChooser().setDialogTitle("Load Arbitrary Waveform");
		do {
			if (getFileChooser().showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			// The loop asks again only if the chooser was approved with no file selected.
			f = getFileChooser().getSelectedFile();
		} while (f == null);
		BufferedReader in = null;
		try {
			if (f.isFile() && f.canRead()) {
				in = new BufferedReader(new InputStreamReader(
						new FileInputStream(f), "UTF8"));
				FgenCore.Waveform w = new FgenCore.Waveform();
				w.name = MyFileFilter.getBaseName(f);
				String l;
				// Each line must hold one number from -1.0 to 1.0. The first line that is no number,
				// or a value outside that range, stops the load, and nothing is added.
				while ((l = in.readLine()) != null) {
					// Double.valueOf ignores spaces around the number, but a blank line throws
					// NumberFormatException. Example: "0.25" is accepted, while "1.5" fails with
					// "Invalid data point: 1.500000".
					double d = Double.valueOf(l).doubleValue();
					if (d < -1.0 || d > 1.0) {
						throw new IOException(String.format(
								"Invalid data point: %f", d));
					}
					w.data.add(d);
				}
				in.close();
				return w;
			} else {
				throw new IOException("Cannot read from file");
			}
		} catch (IOException | NumberFormatException e) {
			JOptionPane.showMessageDialog(this,
					"Error reading from file: " + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Owned by the frame that contains this panel, so it opens over that window.
	 */
	private WaveformDialog getDialog() {
		if (dialog == null) {
			dialog = new WaveformDialog(JOptionPane
					.getFrameForComponent(this));
		}
		return dialog;
	}

	/**
	 * Adopts the given memory for later Create calls and fills the list from its waveforms map.
	 */
	public void init(FgenCore.WaveformMemory mem) {
		this.mem = mem;
		getModel().updateWaveforms(mem.waveforms);
	}
	
	/**
	 * Told after every successful add, remove or update on the device, and when an update leaves
	 * the old waveform deleted.
	 */
	java.util.List<ArbitraryPanel.ArbMemChangeListener> amcl = new ArrayList<ArbitraryPanel.ArbMemChangeListener>();
	
	public void addArbMemChangeListener(ArbitraryPanel.ArbMemChangeListener l) {
		amcl.add(l);
	}
	
	public void rmoveArbMemChangeListener(ArbitraryPanel.ArbMemChangeListener l) {
		amcl.remove(l);
	}
	
	/**
	 * Runs on the event thread, because it is called only from done(), and calls the listeners in
	 * the order they were added.
	 */
	private void notifyArbMemChangeListeners() {
		for (ArbitraryPanel.ArbMemChangeListener l : amcl) {
			l.changed();
		}
	}

	// Enable or disable the panel
	@Override
	public void setEnabled(boolean b) {
		// Each child is switched on its own, because disabling a container does not disable the
		// components inside it.
		getList().setEnabled(b);
		getButtonPane().setEnabled(b);
		getCreateButton().setEnabled(b);
		getEditButton().setEnabled(b);
		getLoadButton().setEnabled(b);
		getSaveButton().setEnabled(b);
		getDeleteButton().setEnabled(b);
	}

}
