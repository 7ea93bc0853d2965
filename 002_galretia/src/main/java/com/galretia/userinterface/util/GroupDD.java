/*
 * Wraps caller content in either a bordered SWT Group or a plain inner Composite, chosen once in
 * the constructor from the skin's style bits for the given style class. The chosen child is
 * stretched over the whole widget with a FormLayout, and the layout and margin methods forward to
 * whichever child exists, so callers add their children to getGroup() and not to this widget. On
 * platforms other than Mac a separate Label is also placed over the group's top-left edge, and
 * setText writes the text to both the label and the group.
 */
package com.galretia.userinterface.util;

import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

public final class GroupDD extends Composite {
    private String  text              ;
    private Group   group             ;
    private Composite comp            ;
    private Label   label     = null  ;

    /**
     * Pixels from the left edge to the caption label, leaving room for the group border.
     */
    private static final int LABEL_LEFT_OFFSET = 9;

    public GroupDD( Composite parent, int style, String styleClass ) {
        super( parent, style ) ;
        Skinner.getInstance().skinThis( styleClass, this ) ;

        // Only the SWT.BORDER bit counts; if it is set a Group is built, otherwise the plain
        // Composite, so exactly one of group and comp is non-null.
        if ( (Skinner.getInstance().getStyleBits( styleClass, parent, SWT.BORDER ) & SWT.BORDER ) == SWT.BORDER ) {
            createGroup() ;
        }
        else {
        	createComp() ;
        }
        // Calls super directly because the overridden setLayout below would pass the FormLayout on
        // to the inner child instead.
        super.setLayout(new FormLayout()) ;
    }

    private void createGroup() {

        group = new Group( this, SWT.NONE ) ;
        Skinner.getInstance().skinThis( null, group ) ;
        FormData formData ;

        formData = new FormData() ;
        formData.left = new FormAttachment( 0, 0 ) ;
        formData.right = new FormAttachment( 100, 0 ) ;
        formData.top = new FormAttachment( 0, 0 ) ;
        formData.bottom = new FormAttachment( 100, 0 ) ;
        group.setLayoutData( formData ) ;

        if ( !SystemProperties.isMac() ) {
            label = new Label( this, SWT.NONE ) ;
            Skinner.getInstance().skinThis( null, label ) ;
            formData = new FormData() ;
            formData.left = new FormAttachment( 0, LABEL_LEFT_OFFSET ) ;
            formData.top = new FormAttachment( 0, 0 ) ;
            label.setLayoutData( formData ) ;
            // Puts the label above the group in drawing order; the two overlap at the top-left.
            label.moveAbove( group ) ;

        }
    }

    private void createComp() {

        FormData formData ;

        comp = new Composite( this, SWT.NONE ) ;
        Skinner.getInstance().skinThis( null, comp ) ;

        formData = new FormData() ;
        formData.left = new FormAttachment( 0, 0 ) ;
        formData.right = new FormAttachment( 100, 0 ) ;
        formData.top = new FormAttachment( 0, 0 ) ;
        formData.bottom = new FormAttachment( 100, 0 ) ;
        comp.setLayoutData( formData ) ;
    }

    /**
     * The label is packed after each change so its width follows the new text; with no label only
     * the group gets the text, and in the plain Composite case the text is only stored.
     */
    public void setText( String text ) {
        this.text = text ;
        if (label != null) {
        label.setText( this.text ) ;
        label.pack() ;
        }
        if( group != null )
        	group.setText( this.text ) ;
    }

    public Layout getLayout() {
    	if( group != null )
    		return group.getLayout();
    	if( comp != null )
    		return comp.getLayout();
    	return null;
    }

    /**
     * Sets the layout of the inner child, not of this widget, which keeps its own FormLayout.
     */
    public void setLayout( Layout layout ) {
   	 if( group != null )
		 group.setLayout( layout );
  	 else
  		if( comp != null )
  			comp.setLayout( layout );
   }

    public Composite getGroup() {
    	if( group != null )
    		return group ;
    	return comp;
    }

    public void layout() {
        super.layout() ;
        if( group != null )
        	group.layout() ;
        else
        	if( comp != null )
        		comp.layout() ;
    }

    /**
     * Moves both side attachments inward, e.g. offset 5 gives left +5 and right -5, so the child
     * is 10 pixels narrower; the change shows once the widget is laid out again.
     */
    public void setMarginWidth( int offset ) {
        FormData data = null ;
        if( group != null )
        	data = (FormData)group.getLayoutData() ;
        else
        	if( comp != null )
        		data = (FormData)comp.getLayoutData() ;

        if ( data != null ) {
            data.left.offset = offset ;
            data.right.offset = - offset ;
        }
    }

    /**
     * Only the bottom edge moves up; the top stays attached at 0.
     */
    public void setMarginHeight( int offset ) {
        FormData data = null ;
        if( group != null )
        	data = (FormData)group.getLayoutData() ;
        else
        	if( comp != null )
        		data = (FormData)comp.getLayoutData() ;

        if ( data != null ) {
        	data.bottom.offset = - offset ;
        }
    }


}
