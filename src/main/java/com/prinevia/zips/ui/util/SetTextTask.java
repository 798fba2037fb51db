/*
 * Runs from the view's message queue: it resets maxLines to minLines, sets the text, refreshes the
 * indicator against that limit, and then raises maxLines to the line count the text now reports.
 */
package com.prinevia.zips.ui.util;

/* package */ class SetTextTask implements Runnable {
    final ExpandableTextView view;
    final String text;

    SetTextTask(ExpandableTextView view, String text) {
        this.view = view;
        this.text = text;
    }

    @Override
    public void run() {
        ExpandableTextView.log("setText: text=" + text);
        this.view.setMaxLines(this.view.minLines);
        // Calls TextView.setText(CharSequence), not the posting String overload.
        this.view.setText((CharSequence) text);
        this.view.updateMinimizedIndicator();
        this.view.setMaxLines(this.view.getLineCount());
        ExpandableTextView.log("         lineCount=" + this.view.getLineCount());
    }
}
