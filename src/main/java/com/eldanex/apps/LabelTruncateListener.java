/*
 * Keeps a Label's text within maxLength characters plus an ellipsis: each text change cuts longer
 * text to maxLength characters and appends "...", so "Documents" with 4 becomes "Docu...".
 * DesktopApp.truncateLabel attaches it.
 */
package com.eldanex.apps;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;

final class LabelTruncateListener implements ChangeListener<String> {
    private Label label;
    private int maxLength;

    LabelTruncateListener(Label label, int maxLength) {
        this.label = label;
        this.maxLength = maxLength;
    }

    private void truncate() {
        if (this.label.getText().length()>this.maxLength) {
            String s=this.label.getText().substring(0,this.maxLength);
            this.label.setText(s+"...");
        }
    }
    
    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        this.truncate();
    }
}
