/**
 * Listener of a touch button (HighlightBox.listener). The pointer handler calls onPerformed with
 * the box that was hit.
 */
public interface Callback {

    void onPerformed(Object sender);
}
