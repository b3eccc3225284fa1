// Stand-in of the host platform's interface kd.bos.form.control.events.TreeNodeClickListener: hears a
// tree's nodes clicked; the stand-in's trees call no member of it.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
