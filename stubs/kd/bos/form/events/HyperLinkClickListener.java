// Stand-in of the host platform's interface kd.bos.form.events.HyperLinkClickListener: hears the
// hyperlink cells of a grid (entry, list or report) clicked.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
