package com.galretia.interfaces;

import com.galretia.userinterface.uimain.MainEditorUI;

/**
 * Brand specific element added to the main editor (found by BrandElementFactory).
 */
public interface IMainEditorElement {

    /**
     * Add the element to the main editor.
     */
    public void addElement(MainEditorUI mainEditor);
}
