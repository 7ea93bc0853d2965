package com.galretia.interfaces;

/**
 * Brand specific tab of the options dialog (found by BrandElementFactory).
 */
public interface IOptionsTabElement {
}
