/*
 * Callback that receives the index of a clicked span, as ClickableLinkSpan reports it.
 */
package app.ui.common;

public interface SpanClickListener {
	void onSpanClicked(int index);
}
