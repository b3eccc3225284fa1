// Stand-in of the host platform's interface kd.bos.list.plugin.IListPlugin: a plug-in of a list.
package kd.bos.list.plugin;

import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {
}
