package com.galretia.userinterface.imageviewer;

import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;

/**
 * Window showing a picture scaled to fit, with previous / next buttons (and the left
 * and right keys) going through the pictures of the same folder accepted by the
 * media filter. One window is reused for the pictures shown.
 */
public final class ImageViewDialog {

	/** Initial window width */
	private static final int WIDTH = 800;
	/** Initial window height */
	private static final int HEIGHT = 600;

	/** Parent shell */
	private Shell parent;
	/** Filter of the pictures of the folder */
	private FileFilter filter;

	/** The viewer window */
	private Shell shell;
	/** Area the picture is drawn on */
	private Canvas canvas;
	/** Previous picture button */
	private Button previousButton;
	/** Next picture button */
	private Button nextButton;

	/** The picture shown, null if it could not be read */
	private Image image;
	/** Pictures of the folder of the picture shown */
	private File[] files = new File[0];
	/** Index of the picture shown in files */
	private int index = -1;

	/**
	 * @param parent the parent shell
	 * @param filter the filter of the pictures (media library filter)
	 */
	public ImageViewDialog(Shell parent, FileFilter filter) {
		this.parent = parent;
		this.filter = filter;
	}

	/**
	 * Show a picture (the window is opened if needed).
	 * 
	 * @param path path of the picture
	 */
	public void show(String path) {
		if (shell == null || shell.isDisposed()) {
			createShell();
		}
		File file = new File(path);
		listFolder(file);
		showImage(file);
		if (!shell.isVisible()) {
			shell.open();
		}
		shell.setActive();
	}

	/**
	 * Create the window.
	 */
	private void createShell() {
		shell = new Shell(parent, SWT.SHELL_TRIM);
		Skinner.getInstance().skinThis(null, shell);
		GridLayout layout = new GridLayout(2, true);
		shell.setLayout(layout);

		canvas = new Canvas(shell, SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paintImage(e.gc);
			}
		});

		previousButton = new Button(shell, SWT.PUSH);
		previousButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Previous")); //$NON-NLS-1$
		previousButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		previousButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				move(-1);
			}
		});

		nextButton = new Button(shell, SWT.PUSH);
		nextButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Next")); //$NON-NLS-1$
		nextButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		nextButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				move(1);
			}
		});

		// Left / right: previous / next picture, Escape: close
		KeyAdapter keys = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.ARROW_LEFT) {
					move(-1);
				}
				else if (e.keyCode == SWT.ARROW_RIGHT) {
					move(1);
				}
				else if (e.keyCode == SWT.ESC) {
					shell.close();
				}
			}
		};
		canvas.addKeyListener(keys);
		previousButton.addKeyListener(keys);
		nextButton.addKeyListener(keys);

		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				disposeImage();
			}
		});

		shell.setSize(WIDTH, HEIGHT);
		Rectangle parentBounds = parent.getBounds();
		shell.setLocation(parentBounds.x + (parentBounds.width - WIDTH) / 2,
				parentBounds.y + (parentBounds.height - HEIGHT) / 2);
	}

	/**
	 * List the pictures of the folder of a file, sorted by name.
	 * 
	 * @param file a picture of the folder
	 */
	private void listFolder(File file) {
		File folder = file.getAbsoluteFile().getParentFile();
		File[] list = null;
		if (folder != null) {
			list = folder.listFiles(filter);
		}
		if (list == null) {
			list = new File[] {file};
		}
		Arrays.sort(list, new Comparator<File>() {
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		files = list;
	}

	/**
	 * Show a picture of the folder list.
	 * 
	 * @param file the picture
	 */
	private void showImage(File file) {
		index = -1;
		for (int i = 0; i < files.length; i++) {
			if (files[i].getAbsoluteFile().equals(file.getAbsoluteFile())) {
				index = i;
				break;
			}
		}
		disposeImage();
		try {
			image = new Image(shell.getDisplay(), file.getAbsolutePath());
		}
		catch (SWTException e) {
			MessageStack.getInstance().addException(e);
			image = null;
		}
		shell.setText(file.getName());
		previousButton.setEnabled(index > 0);
		nextButton.setEnabled(index >= 0 && index < files.length - 1);
		canvas.redraw();
		canvas.setFocus();
	}

	/**
	 * Show the previous or next picture.
	 * 
	 * @param step -1 for the previous one, 1 for the next one
	 */
	private void move(int step) {
		int newIndex = index + step;
		if (index >= 0 && newIndex >= 0 && newIndex < files.length) {
			showImage(files[newIndex]);
		}
	}

	/**
	 * Draw the picture centered, reduced to fit the area (never enlarged).
	 * 
	 * @param gc graphic context of the canvas
	 */
	private void paintImage(GC gc) {
		Rectangle area = canvas.getClientArea();
		gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		gc.fillRectangle(area);
		if (image == null || image.isDisposed()) {
			return;
		}
		Rectangle bounds = image.getBounds();
		double scale = Math.min(1.0, Math.min((double) area.width / bounds.width,
				(double) area.height / bounds.height));
		int width = (int) (bounds.width * scale);
		int height = (int) (bounds.height * scale);
		if (width <= 0 || height <= 0) {
			return;
		}
		gc.setInterpolation(SWT.HIGH);
		gc.drawImage(image, 0, 0, bounds.width, bounds.height,
				area.x + (area.width - width) / 2, area.y + (area.height - height) / 2, width, height);
	}

	/**
	 * Free the picture shown.
	 */
	private void disposeImage() {
		if (image != null && !image.isDisposed()) {
			image.dispose();
		}
		image = null;
	}
}
