/*
 * Builds a rounded, skinned box titled with the localized "$ui.Menu" text, holding one clickable
 * label for each main tab in UIRepository. Each label shows an icon chosen through a chain of
 * fallbacks (language-specific, then plain, then the normal icon), or the localized tab title as
 * text when no icon name results. The label stores its tab id under TABID, and launchLabel reads
 * it back to ask the top UI to switch tabs. Only labels for tabs other than the current one get
 * click and hover listeners. Most of the other overrides are stubs.
 */
package com.galretia.userinterface.brand.kapsys.kapmanagerng;

import com.galretia.userinterface.uimain.MainTab;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDRoundedBox;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public final class TopSideItemMenu extends SideTabItem{
	
	/**
	 * Key for the tab id kept in each label's data and read back in launchLabel.
	 */
	private final static String TABID="TABID";
	
	public TopSideItemMenu() {
	}
	
	@Override
	public void changeLanguage() {
	
	}

	@Override
	public void createUI() {
		createButtons();
	}

	private void createButtons() {
		// Nothing is built unless the control is a Composite.
		if (!(getControl() instanceof Composite)) return;
		
		final Composite oCont=getControl();
		
		GridLayout gl=new GridLayout();
		// Zero margins and spacing so the box sits flush inside the side area.
		gl.marginHeight=gl.marginWidth=gl.marginLeft=gl.marginRight=gl.horizontalSpacing=gl.verticalSpacing=0;
		oCont.setLayout(gl);
		
		// The style bits come from the skin entry for ".pane", with SWT.BORDER passed along to the
		// skinner.
		final int style=Skinner.getInstance().getStyleBits(".pane", oCont,SWT.BORDER);
		DDRoundedBox box=new DDRoundedBox(oCont,style,".pane","b1");
		box.setLayoutData(new GridData(GridData.FILL,GridData.CENTER,true,false));
		
		
		box.setTitle(LocaleMessageManager.getInstance().getMessage("$ui.Menu"));
		
		Composite composite=box.getContentComposite();
		GridLayout gl2=new GridLayout();
		gl2.marginHeight=gl2.marginWidth=0;
		composite.setLayout(gl2);
		
		composite=new Composite(composite,SWT.NONE);
		Skinner.getInstance().skinThis(null, composite);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, true));
		
		GridLayout lay=new GridLayout();
		lay.marginHeight=lay.marginWidth=0;
		composite.setLayout(lay);
		// one clickable label per main tab
		for(int i=0;i<UIRepository.getInstance().mainTabsCount();i++){
			final MainTab currentTab=UIRepository.getInstance().getMainTab(i);
			
			final String id=currentTab.getId();
			
			
    		final Label labelImg=new Label(composite,262144);
    		
    		Skinner.getInstance().skinThis(null, labelImg);
            labelImg.setCursor(new Cursor(labelImg.getDisplay(), SWT.CURSOR_HAND));
            
            labelImg.setData(TABID,id);
            
            // The tab counts as selected when editor i is this item's own main pane UI.
            final boolean isSelected=getMainPaneUI().getTopUI().getEditor(i)==getMainPaneUI();
            
            final String labl=currentTab.getTitle();
            
            final String sIconNormal=getIconName(currentTab);
    		final String sIconHover=getIconHoverName(currentTab);
    		final String iconSelectedName=getIconSelectedName(currentTab);
    		// The selected icon replaces the normal one only for the selected tab, and only when
    		// its name is non-empty.
    		String iconName=sIconNormal;
    		if(isSelected&&iconSelectedName!=null&&iconSelectedName.length()>0){
    			iconName=iconSelectedName;
    		}
    		// With an icon, the localized title goes into the tooltip; otherwise it becomes the
    		// label text.
    		if(iconName!=null&&iconName.length()>0){
    			labelImg.setImage(UIUtil.getIcon(labelImg.getDisplay(), iconName));
    			labelImg.setToolTipText(LocaleMessageManager.getInstance().getMessage(labl));
    		}else{
    			labelImg.setText(LocaleMessageManager.getInstance().getMessage(labl));
    		}
            
            // The selected tab's label gets no listeners, so clicking it or hovering over it does
            // nothing.
            if(!isSelected){
            	
	            labelImg.addMouseListener(new MouseAdapter(){
	
					@Override
					public void mouseDown(MouseEvent e) {
						launchLabel(labelImg);
					}
					
				});
				
				//on mouse hover we want to change the image
				if(sIconHover!=null&&sIconHover.length()>0){
					labelImg.addMouseTrackListener(new MouseTrackAdapter() {

						@Override
						public void mouseEnter(MouseEvent e) {
							Image icon=UIUtil.getIcon(labelImg.getDisplay(), sIconHover);
							labelImg.setImage(icon);
						}

						@Override
						public void mouseExit(MouseEvent e) {
							Image icon=UIUtil.getIcon(labelImg.getDisplay(), sIconNormal);
							labelImg.setImage(icon);
						}
					});
				}
				
			}
          
		}
		// Re-lays out the column after all labels have been added.
		composite.layout(true);
		
	}
	
	/**
	 * 
	 * @param maintab the tab
	 * @return the localized icon file name if it exists, the default one otherwise
	 */
	private String getIconName(final MainTab maintab){
		// For example, icon "home" with language "fr" tries "home_fr.png" and falls back to
		// "home.png". The fallback name is returned without checking that it exists.
		String iconname=maintab.getIcon()+"_"+LocaleMessageManager.getInstance().getLangCode()+".png";	
		//if no icon for this language we take the default icon name
		if(!UIUtil.iconExist(iconname)){
			iconname=maintab.getIcon()+".png";	
		}
		return iconname;
	}
	
	/**
	 * 
	 * @param maintab the tab
	 * @return the hover icon file name if it exists, the normal icon name otherwise
	 */
	private String getIconHoverName(final MainTab maintab){
		// Base name is getIconHover, or getIcon if that is empty. For example, with no hover name,
		// icon "home" and language "en", it tries "home_en-hover.png", then "home-hover.png", and
		// finally getIconName.
		String iconname=maintab.getIconHover();
		if(iconname==null||iconname.length()==0){
			iconname=maintab.getIcon();
		}
		iconname=iconname+"_"+LocaleMessageManager.getInstance().getLangCode()+"-hover.png";
		if(!UIUtil.iconExist(iconname)){
			iconname=maintab.getIconHover();
			if(iconname==null||iconname.length()==0){
				iconname=maintab.getIcon();
			}
			iconname=iconname+"-hover.png";
		}
		// If neither hover file exists, the result is the normal icon name.
		if(iconname==null||iconname.length()==0||!UIUtil.iconExist(iconname)){
			return getIconName(maintab);
		}else{
			return iconname;
		}
	}
	
	/**
	 * 
	 * @param maintab the tab
	 * @return the selected icon file name if it exists, the normal icon name otherwise
	 */
	private String getIconSelectedName(final MainTab maintab){
		// Same chain as the hover lookup, but with the "-selected.png" suffix and getIconSel as
		// the preferred base.
		String iconname=maintab.getIconSel();
		if(iconname==null||iconname.length()==0){
			iconname=maintab.getIcon();
		}
		iconname=iconname+"_"+LocaleMessageManager.getInstance().getLangCode()+"-selected.png";
		if(!UIUtil.iconExist(iconname)){
			iconname=maintab.getIconSel();
			if(iconname==null||iconname.length()==0){
				iconname=maintab.getIcon();
			}
			iconname=iconname+"-selected.png";
		}
		if(iconname==null||iconname.length()==0||!UIUtil.iconExist(iconname)){
			return getIconName(maintab);
		}else{
			return iconname;
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public boolean hasFocus() {
		
		return false;
	}

	@Override
	public void update() {
		
	}

	protected void launchLabel(Label label) {
		// Reads back the id stored under TABID when the label was built; the second argument to
		// switchTab is passed as null.
		String id=(String)label.getData(TABID);
		getMainPaneUI().getTopUI().switchTab(id, null);
	}

	@Override
	public DropTarget getDropTarget() {
		return null;
	}

	public boolean isWebTabsOn2Cols() {
		return false;
	}

	public void setWebTabsOn2Cols(boolean web2ColsTabs) {
		
		
	}

	@Override
	public boolean isEnabled() {
		// Always reports enabled; setEnabled below ignores its argument.
		return true;
	}
	
	@Override
	public void setEnabled(boolean enabled){
	}

}
