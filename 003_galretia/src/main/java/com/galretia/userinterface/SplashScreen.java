/*
 * Shows an optional always-on-top startup window with a logo, a progress bar and a status line,
 * and paces application startup around it. The constructor builds, places and opens the window,
 * then sleeps before revealing the progress bar. Callers then call advance for each startup step
 * and finally close, which sleeps until a minimum display time has passed and disposes the logo
 * image. When the splash is turned off at construction, no window exists, so every public method
 * does nothing.
 */
package com.galretia.userinterface;

import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Specialized class that manages the SplashScreen
 * 
 */
public final class SplashScreen
{

    /**
     * Timing constants are milliseconds passed to Thread.sleep: 1000 before the bar appears, 200
     * after each advance, and a 2000 total minimum measured from the moment the window opens.
     */
    private static final int SPLASHSCREENSTARTDELAYDURATION = 1000;
    private static final int SPLASHSCREENWAITAFTERADVANCE = 200;
    private static final int SPLASHSCREENMINDURATION = 2000;
    /**
     * FormAttachment numerators out of the default denominator of 100, so 100 means the full
     * parent extent; 5 is the pixel gap kept between widgets and shell edges.
     */
    private static final int PARENTSIZE = 100;
    private static final int FIXBORDER = 5;
    /**
     * Height divided by width of a 16:10 screen (10/16); a screen whose ratio is below this is
     * wider than 16:10.
     */
    private static final double SCREENRATIO1610 = 0.625;

    private Shell splash;
    private ProgressBar progressBar;
    /**
     * Running total of every bonus passed to advance, written straight to the bar, whose maximum
     * comes from the constructor.
     */
    private int progress = 0;
    private Image image;
    private Label labelText;
    /**
     * Time the window opened; close measures the minimum display duration from here, so the
     * one-second start delay counts toward it.
     */
    private Date beginRun;

    /**
     * Fixed at construction; when false, no widgets are created and splash, progressBar, labelText
     * and beginRun stay null.
     */
    private boolean splashNeeded = true;
    private Display display;

    /**
     * Creates the SplashScreen
     *
     * @param display
     * the display parent of the current application
     * @param maximum
     * the maximum size of the progressbar
     * @param SplashScreenActivated
     * will determine if the splashscreen have to be shown at the start of the
     * application
     */
    public SplashScreen(Display display, int maximum, boolean SplashScreenActivated)
    {
        this.display = display;
        splashNeeded = SplashScreenActivated;
        if (splashNeeded)
        {
            splash = new Shell(SWT.ON_TOP);
            Skinner.getInstance().skinThis("splash", splash);

            progressBar = new ProgressBar(splash, SWT.NONE);
            Skinner.getInstance().skinThis(".progress", progressBar);
            progressBar.setMaximum(maximum);
            // Kept hidden until the start delay has elapsed, so the first second shows only the
            // logo and the empty label.
            progressBar.setVisible(false);

            // The resource name gains the lowercased product identifier when one is set; for
            // example, an identifier of ABC gives 300-splash-abc.png.
            String imageName = "300-splash";
            String identifier = SystemProperties.getInstance().getProductID();
            if (identifier != null)
            {
                imageName += "-" + identifier.toLowerCase();
            }

            Label logo = new Label(splash, SWT.NONE);
            Skinner.getInstance().skinThis(".logo", logo);
            // A missing or unreadable logo is tolerated: the label stays without an image, and
            // image stays null so close skips disposal.
            try
            {
                image = UIUtil.getIcon(this.display, imageName + ".png");
                logo.setImage(image);
            } catch (Exception e)
            {
                image = null;
            }

            labelText = new Label(splash, SWT.NONE);
            Skinner.getInstance().skinThis(".label", labelText);
            labelText.setText("");
            labelText.setAlignment(SWT.CENTER);

            FormLayout layout = new FormLayout();
            
            splash.setLayout(layout);

            // Widgets are stacked from the bottom up: the label sits 5 pixels above the bottom
            // edge, the bar 5 pixels above the label, and the logo directly above the bar,
            // right-aligned to the shell edge.
            FormData data = new FormData();
            data.right = new FormAttachment(PARENTSIZE, 0);
            data.bottom = new FormAttachment(progressBar, 0, -FIXBORDER);
            logo.setLayoutData(data);

            FormData data1 = new FormData();
            data1.left = new FormAttachment(0, FIXBORDER);
            data1.right = new FormAttachment(PARENTSIZE, -FIXBORDER);
            data1.bottom = new FormAttachment(labelText, 0, -FIXBORDER);
            progressBar.setLayoutData(data1);

            FormData data2 = new FormData();
            data2.left = new FormAttachment(0, FIXBORDER);
            data2.right = new FormAttachment(PARENTSIZE, -FIXBORDER);
            data2.bottom = new FormAttachment(PARENTSIZE, -FIXBORDER);
            labelText.setLayoutData(data2);

            // Sizes the shell to fit the laid-out widgets, so its bounds can be used for placement
            // below.
            splash.pack();

            // Divisor for the horizontal position: 2 centers the shell and 4 moves it into the
            // left half on wide screens. For example, a 2560x1080 display at y 0 gives 1080/2560,
            // about 0.42, which is below 0.625; a 400-pixel-wide shell then gets x = (2560-400)/4
            // = 540 instead of 1080.
            int delta = 2;
            Rectangle shellBounds = splash.getBounds();
            Rectangle screenBounds = this.display.getBounds();
            // If the screen is wider than 16:10
            if (((double) (screenBounds.height + screenBounds.y)) / ((double) screenBounds.width) < SCREENRATIO1610)
            {
                delta *= 2;
            }
            int x = (screenBounds.width - shellBounds.width) / delta;
            int y = (screenBounds.height + screenBounds.y - shellBounds.height) / 2;
            splash.setLocation(x, y);
            splash.open();
            beginRun = new Date();
            // Blocks the calling thread for the start delay before the bar is made visible.
            waitOnStart();
            progressBar.setVisible(true);
        }
    }

    /**
     * Will advance the Progress bar by a value
     *
     * @param label
     * the text of the step before advancing the progressbar
     * @param bonus
     * the value to add to the progressbar
     */
    public void advance(String label, int bonus)
    {
        if (splashNeeded)
        {
            // Makes the window visible again in case hide was called between steps.
            show();
            // A null or empty label keeps the previous step text on screen.
            if (label != null && !label.equals(""))
            {
                labelText.setText(label);
            }
            progress += bonus;
            progressBar.setSelection(progress);
            // Pauses after every step, so n advances add n times 200 ms to startup.
            waitAfterAdvance();
        }
    }

    /**
     * Used to close the splashscreen
     */
    public void close()
    {
        if (splashNeeded)
        {
            Date EndRun = new Date();
            long SplashScreenDuration = EndRun.getTime() - beginRun.getTime();

            try
            {
                // For example, if 1500 ms have passed since opening, the thread sleeps the
                // remaining 500 ms; at 2000 ms or more it does not sleep.
                long remaining = SPLASHSCREENMINDURATION - SplashScreenDuration;
                if (remaining > 0)
                {
                    Thread.sleep(remaining);
                }
            } catch (Throwable e)
            {
                // Failures while sleeping are queued on the shared message stack rather than
                // thrown, and closing still goes ahead.
                MessageInfo info = new MessageInfo(2, "ERR-DD-ERR001", "$err.GenericError", e.getMessage());
                MessageStack.getInstance().addMessage(info);
            }

            splash.close();
            // Null when the logo failed to load in the constructor.
            if (image != null)
            {
                image.dispose();
            }
        }
    }

    /**
     * Used to hide the splashscreen
     */
    public void hide()
    {
        // The shell is null when the splash was turned off, which makes this call do nothing.
        if (splash != null)
        {
            splash.setVisible(false);
        }
    }

    /**
     * Used to display the splashscreen
     */
    public void show()
    {
        if (splash != null)
        {
            splash.setVisible(true);
        }
    }

    /**
     * Private method used to wait before displaying the splashscreen at the
     * beggining
     */
    private void waitOnStart()
    {
        if (splashNeeded)
        {
            try
            {
                Thread.sleep(SPLASHSCREENSTARTDELAYDURATION);
            } catch (Throwable e)
            {
                MessageInfo info = new MessageInfo(2, "ERR-DD-ERR001", "$err.GenericError", e.getMessage());
                MessageStack.getInstance().addMessage(info);
            }
        }
    }

    /**
     * Private method used to wait before advancing the progressbar at another
     * value
     */
    private void waitAfterAdvance()
    {
        if (splashNeeded)
        {
            try
            {
                Thread.sleep(SPLASHSCREENWAITAFTERADVANCE);
            } catch (Throwable e)
            {
                MessageInfo info = new MessageInfo(2, "ERR-DD-ERR001", "$err.GenericError", e.getMessage());
                MessageStack.getInstance().addMessage(info);
            }
        }
    }

}
