/* Stand-in for MPAndroidChart, which no registry here serves: only the members this app calls, written from its callers. */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
