/*
 * Shows hover tooltips in a small on-top window, one tracker per owner shell. activateHoverHelp
 * adds mouse listeners to a control: on hover it finds the widget or the table, tree or toolbar
 * item under the pointer, picks a data key, reads the tip text from that widget's data, and runs
 * showTooltip through UIUtil.latchedExec with a 400 ms delay. While the tip is visible, mouse
 * moves swap the text when the key changes, and pressing a button, leaving the control or the
 * shell losing focus hides it. The listeners share the text, tipWidget, tipPosition and dataKey
 * fields, so one tip is handled at a time for each shell.
 */
package com.galretia.userinterface.util;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public final class ToolTipTracker {

    /**
     * Pixels added to the pointer's x and y so the tip window does not sit under the cursor.
     */
    private static final int            XYSHIFT             = 16 ;
    private static final int            MAXWIDTH            = 300 ;
    private static final int            MAXHEIGHT           = 200 ;
    /**
     * Used as the grid margin of the tip window and again in resize when sizing it by hand.
     */
    private static final int            MARGIN              = 2 ;

    protected static final int          TOOLTIPDELAY        = 400 ;

    private Shell                       tipShell            ;
    private Label                       tipLabelText        ;
    private String                      text                ;
    private Widget                      tipWidget           ;
    private Point                       tipPosition         ;
    private String                      dataKey             ;

    /**
     * One tracker per owner shell; an entry is removed when its shell is disposed.
     */
    private static HashMap<Shell, ToolTipTracker> instances = new HashMap<Shell, ToolTipTracker>() ;

    /**
     * Builds the tip window and its wrapping label but does not show it; it stays hidden until
     * showTooltip runs.
     */
    private ToolTipTracker( Shell shell ) {

        Display display = shell.getDisplay() ;

        tipShell = new Shell( shell, SWT.ON_TOP | SWT.TOOL ) ;
        GridLayout gridLayout = new GridLayout() ;
        gridLayout.marginHeight = MARGIN ;
        gridLayout.marginWidth = MARGIN ;
        tipShell.setLayout( gridLayout ) ;
        tipShell.setBackground( display.getSystemColor( SWT.COLOR_INFO_BACKGROUND ) ) ;
        tipLabelText = new Label( tipShell, SWT.WRAP ) ;
        tipLabelText.setForeground( display.getSystemColor( SWT.COLOR_INFO_FOREGROUND ) ) ;
        tipLabelText.setBackground( display.getSystemColor( SWT.COLOR_INFO_BACKGROUND ) ) ;
        GridData gridData = new GridData( SWT.LEFT, SWT.TOP, true, true ) ;
        tipLabelText.setLayoutData( gridData ) ;
    }

    /**
     * The dispose and focus listeners are added only when the tracker is created, because a cached
     * instance returns before reaching them.
     */
    public static ToolTipTracker getInstance( final Shell shell ) {
        if ( instances.containsKey( shell ) ) {
            return instances.get( shell ) ;
        }
        final ToolTipTracker ttracker = new ToolTipTracker( shell ) ;
        instances.put( shell, ttracker ) ;

        shell.addDisposeListener( new DisposeListener() {
            public void widgetDisposed( DisposeEvent event ) {
                instances.remove( (Shell)event.getSource() ) ;
            }
        } ) ;

        shell.addFocusListener( new FocusAdapter() {
            public void focusLost( FocusEvent event ) {
                ttracker.hideTooltip() ;
            }
        } ) ;

        return ttracker ;
    }

    public void hideTooltip() {
        if ( tipShell != null && !tipShell.isDisposed() ) {
            tipShell.setVisible( false ) ;
        }
        // Clearing tipWidget means the next hover over the same widget counts as new and schedules
        // the tip again.
        text = null ;
        tipWidget = null ;
    }

    public void activateHoverHelp( final Control control ) {
        // Hide a visible tooltip when a mouse button is pressed
        control.addMouseListener( new MouseAdapter() {
            public void mouseDown( MouseEvent event ) {
                if ( tipShell.isVisible() ) {
                    tipShell.setVisible( false ) ;
                }
            }
        } ) ;

        // While a tooltip is visible, update it when the mouse moves to
        // another cell, and hide it when the mouse leaves the tree row
        control.addMouseMoveListener( new MouseMoveListener() {
            public void mouseMove( MouseEvent event ) {

                // Mouse moves do nothing while no tip is shown; the first tip comes only from
                // mouseHover.
                if ( tipShell.isVisible() ) {

                    Point currentPosition = new Point( event.x, event.y ) ;

                    // The widget may have been disposed while its tip was shown.
                    if ( tipWidget == null || tipWidget.isDisposed() ) {
                        hideTooltip() ;
                        return ;
                    }

                    String key = "TIP_TEXT" ;

                    if ( tipWidget instanceof TreeItem ) {
                        TreeItem item = (TreeItem)tipWidget ;
                        TreeItem currentItem = item.getParent()
                                .getItem( new Point( 100, currentPosition.y ) ) ;
                        // The pointer moved to another tree row, so the tip for the old row is
                        // hidden.
                        if ( item != currentItem ) {
                            hideTooltip() ;
                            return ;
                        }
                        key = getDataKey( item, currentPosition ) ;
                    }
                    else if ( tipWidget instanceof TableItem ) {
                        TableItem item = (TableItem)tipWidget ;
                        key = getDataKey( item, currentPosition ) ;
                    }

                    // Text and position change only when the pointer enters a cell with a
                    // different key, so moves inside one cell leave the tip still.
                    if ( !key.equals( dataKey ) ) {
                        dataKey = key ;
                        text = (String)tipWidget.getData( dataKey ) ;
                        // A cell with no text for its key hides the whole tip.
                        if ( text == null ) {
                            hideTooltip() ;
                            return ;
                        }
                        tipLabelText.setText( text ) ;
                        resize() ;

                        tipPosition = control.toDisplay( currentPosition ) ;
                        setHoverLocation( tipShell, tipPosition ) ;
                    }
                }
            }
        } ) ;

        control.addMouseTrackListener( new MouseTrackAdapter() {

            public void mouseExit( MouseEvent event ) {
                hideTooltip() ;
            }

            public void mouseHover( MouseEvent event ) {
                // Reset on every hover so a key left over from an earlier table or tree cell is
                // not reused.
                dataKey = "TIP_TEXT" ;
                Point currentPosition = new Point( event.x, event.y ) ;
                Widget newTipWidget = event.widget ;

                // ToolBar
                if ( newTipWidget instanceof ToolBar ) {
                    // The toolbar item under the pointer, or null when there is none, which is
                    // handled by the null check below.
                    newTipWidget = ((ToolBar)newTipWidget).getItem( currentPosition ) ;
                }

                // Table
                if ( newTipWidget instanceof Table ) {
                    // May be null between rows; getDataKey then returns the plain key and the null
                    // check below hides the tip.
                    newTipWidget = ((Table)newTipWidget).getItem( currentPosition ) ;
                    TableItem item = (TableItem)newTipWidget ;
                    dataKey = getDataKey( item, currentPosition ) ;
                }

                // Tree
                if ( newTipWidget instanceof Tree ) {
                    TreeItem item = ((Tree)newTipWidget)
                            .getItem( new Point( 100, currentPosition.y ) ) ;
                    dataKey = getDataKey( item, currentPosition ) ;
                    newTipWidget = item ;
                }

                // Go no further if there is no widget under the mouse
                if ( newTipWidget == null ) {
                    hideTooltip() ;
                    return ;
                }

                // If the widget has not changed, then the tip window is still
                // showing, so we should not restart the window timeout
                if ( newTipWidget == tipWidget ) {
                    return ;
                }
                tipWidget = newTipWidget ;

                // Stored in display coordinates because setHoverLocation places a top-level
                // window.
                tipPosition = control.toDisplay( currentPosition ) ;
                text = (String)tipWidget.getData( dataKey ) ;

                // Only show tooltip if there is some text to display
                if ( text != null && text.length() > 0 ) {
                    UIUtil.latchedExec(tipShell, TOOLTIPDELAY, new Runnable() {

                        public void run() {
                            showTooltip();
                        }
                    });
                }
            }
        } ) ;
    }

    /**
     * text is checked again because hideTooltip may have set it to null during the delay.
     */
    private void showTooltip() {
        if ( text != null ) {
            if ( tipShell != null && !tipShell.isDisposed() ) {
                tipLabelText.setText( text ) ;
                resize() ;
                setHoverLocation( tipShell, tipPosition ) ;
                tipShell.setVisible( true ) ;
            }
        }
    }

    /**
     * Column 0 and a tree with no columns both give "TIP_TEXT"; a pointer in column 2 gives
     * "TIP_TEXT2".
     */
    private String getDataKey( TreeItem item, Point point ) {
        String key = "TIP_TEXT" ;
        if ( item != null ) {
            for ( int i = 0; i < item.getParent().getColumnCount(); i++ ) {
                if ( item.getBounds( i ).contains( point ) ) {
                    if ( i > 0 ) {
                        key = key + Integer.toString( i ) ;
                    }
                    return key ;
                }
            }
            return key ;
        }
        return key ;
    }

    /**
     * Unlike the tree version, column 0 gives "TIP_TEXT0"; only no item, no columns, or no column
     * holding the point gives the plain "TIP_TEXT".
     */
    private String getDataKey( TableItem item, Point point ) {
        String key = "TIP_TEXT" ;
        if ( item != null ) {
            for ( int i = 0; i < item.getParent().getColumnCount(); i++ ) {
                if ( item.getBounds( i ).contains( point ) ) {
                    return key + Integer.toString( i ) ;
                }
            }
            return key ;
        }
        return key ;
    }

    /**
     * Clamps the shifted point so the window stays on screen, e.g. display width 1920, tip width
     * 300, pointer x 1800: min(1816, 1620) = 1620, and a negative result becomes 0.
     */
    private void setHoverLocation( Shell shell, Point point ) {
        Rectangle displayBounds = shell.getDisplay().getBounds() ;
        Rectangle shellBounds = shell.getBounds() ;
        shellBounds.x = Math.max( Math.min( point.x + XYSHIFT, displayBounds.width - shellBounds.width ), 0 ) ;
        shellBounds.y = Math.max( Math.min( point.y + XYSHIFT, displayBounds.height - shellBounds.height ), 0 ) ;
        shell.setBounds( shellBounds ) ;
    }

    /**
     * A label no wider than MAXWIDTH keeps its packed size; a wider one is first forced to 300x200
     * so the text wraps, then the window is sized to the label plus margins, capped. For example,
     * a label of 296x60 gives width 300 and height 64, so the final size is 300x68.
     */
    private void resize() {
        tipShell.pack() ;
        if ( tipLabelText.getSize().x > MAXWIDTH ) {
            tipShell.setSize( MAXWIDTH, MAXHEIGHT ) ;
            int width = tipLabelText.getSize().x + 2 * MARGIN ;
            int height = tipLabelText.getSize().y + 2 * MARGIN ;
            width = width > MAXWIDTH ? MAXWIDTH : width ;
            height = height > MAXHEIGHT ? MAXHEIGHT : height ;
            tipShell.setSize( width, height + 2 * MARGIN ) ;
        }
    }

    protected interface ToolTipHelpTextHandler {
        // Returns the help text for the given widget
        public String getHelpText( Widget widget ) ;
    }

}
