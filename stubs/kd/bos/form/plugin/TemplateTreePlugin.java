// Stand-in of the host platform's class kd.bos.form.plugin.TemplateTreePlugin: the base of the
// plug-ins of a tree basedata's tree list.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin {
}
