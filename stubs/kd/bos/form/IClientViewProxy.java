// Stand-in of the host platform's interface kd.bos.form.IClientViewProxy: the state the client holds
// of a view's controls (a grid's selected rows under "selRows").
package kd.bos.form;

public interface IClientViewProxy {
    Object getViewState(String key);
}
