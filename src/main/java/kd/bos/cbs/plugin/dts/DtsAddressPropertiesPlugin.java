/*
 * Drives the address configuration dialog for data sync destinations, with the same plugin serving
 * both the list form and the modal it opens. Clicking the addressproperties text field opens
 * dts_addr_config with the chosen destination type and any current properties text. The modal
 * parses that text into IP, port, username and password fields, decrypting the password. On OK it
 * returns the fields as a map, and the parent's close callback turns the map back into key=value
 * lines with the password encrypted and stores them in addressproperties.
 */
package kd.bos.cbs.plugin.dts;

import java.io.StringReader;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 地址信息配置
 */
public class DtsAddressPropertiesPlugin extends AbstractFormPlugin {

    /**
     * Field on the parent form that holds the properties text, one key=value pair per line.
     */
    private static final String ADDR_PROP = "addressproperties";
    private static final String DESTINATION_TYPE = "destinationtype";
    private static final String FULLTEXT = "fulltext";
    private static final String CONFIG_FORM = "dts_addr_config";
    /**
     * Tags the modal's close callback so closedCallBack can tell its returned data apart.
     */
    private static final String CALL_BACK_ACTION_ID = "propertiesCallBack";
    private static final String OK_BTN = "okbtn";

    private static final String IP = "ip";
    private static final String PORT = "port";

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(ADDR_PROP);
        Button btn = this.getControl(OK_BTN);
        // The null check lets the plugin register on a form that has no okbtn control.
        if (btn != null) {
            btn.addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Any TextEdit click opens the modal and any Button click returns data; only the
        // addressproperties field and okbtn are registered here.
        if (source instanceof TextEdit) {
            showForm();
        } else if (source instanceof Button) {
            setReturnData();
        }
    }

    private void setReturnData() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String type = (String) view.getFormShowParameter().getCustomParam("type");
        Map<String, Object> retMap = new HashMap<>(4);
        Object ip = model.getValue(IP);
        Object port = model.getValue(PORT);
        // Only null is rejected; with a missing IP or port a tip is shown and the modal stays
        // open.
        if (ip == null || port == null) {
            view.showTipNotification(
                    ResManager.loadKDString("IP和端口不能为空。", "DtsAddressPropertiesPlugin_0", "bos-cbs-plugin"));
            return;
        }
        // Credentials are returned only for fulltext targets, and empty values are left out so
        // formatData writes no line for them.
        if (FULLTEXT.equals(type)) {
            String username = (String) model.getValue(USERNAME);
            String password = (String) model.getValue(PASSWORD);
            if (!StringUtils.isEmpty(username)) {
                retMap.put(USERNAME, username);
            }
            if (!StringUtils.isEmpty(password)) {
                retMap.put(PASSWORD, password);
            }
        }
        retMap.put(IP, ip);
        retMap.put(PORT, port);
        // The map is delivered to the parent's closedCallBack under CALL_BACK_ACTION_ID.
        view.returnDataToParent(retMap);
        view.close();
    }

    private boolean matchIP(String ip) {
        String ipReg =
            "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)" +
                "\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        Pattern ipPattern = Pattern.compile(ipReg);
        return ipPattern.matcher(ip).matches();
    }

    @Override
    public void initialize() {
        super.initialize();
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String type = (String) formShowParameter.getCustomParam("type");
        // A missing type or a fulltext type keeps username and password visible.
        if (type == null || FULLTEXT.equals(type)) {
            return;
        }
        // 非全文检索不用显示用户名和密码
        view.setVisible(false, USERNAME, PASSWORD);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        try {
            FormShowParameter formShowParameter = view.getFormShowParameter();
            String type = (String) formShowParameter.getCustomParam("type");
            // With no type parameter nothing is pre-filled.
            if (type == null) {
                return;
            }
            String properties = (String) formShowParameter.getCustomParam("properties");
            if (StringUtils.isEmpty(properties)) {
                return;
            }
            IDataModel model = this.getModel();
            Properties prop = new Properties();
            prop.load(new StringReader(properties));
            model.setValue(IP, prop.getProperty(IP));
            model.setValue(PORT, prop.getProperty(PORT));
            model.setValue(USERNAME, prop.getProperty(USERNAME));
            String password = prop.getProperty(PASSWORD);
            // The stored password was encoded by formatData, so it is decoded before being shown.
            if (StringUtils.isNotEmpty(password)) {
                // 需要解密
                password = Encrypters.decode(password);
            }
            model.setValue(PASSWORD, password);
        } catch (Exception ex) {
            // Any parse or decode failure is wrapped in a KDException, which ends the data fill.
            throw new KDException(BosErrorCode.otherUnknow, new Object[] {"fill data error", ex});
        }
    }

    private void showForm() {
        IDataModel model = this.getModel();
        String value = (String)model.getValue(DESTINATION_TYPE);
        // The destination type becomes the modal's type parameter, which decides in initialize
        // whether credentials are shown.
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标类型。",
                "DtsAddressPropertiesPlugin_3", "bos-cbs-plugin"));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(CONFIG_FORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, CALL_BACK_ACTION_ID));
        fsp.setCustomParam("type", value);
        String properties = (String)model.getValue(ADDR_PROP);
        // Passing the current text lets the modal pre-fill its fields in beforeBindData.
        if (properties != null) {
            fsp.setCustomParam("properties", properties);
        }
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> retData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Null return data, as when the modal closes without returning any, leaves
        // addressproperties unchanged.
        if (retData == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case CALL_BACK_ACTION_ID:
                this.getModel().setValue(ADDR_PROP, formatData(retData));
                break;
            default:
                break;
        }
    }

    private String formatData(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, Object>> entries = map.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            Object value = next.getValue();
            if (PASSWORD.equals(key)) {
                // 密码需要进行加密操作
                value = Encrypters.encode((String) value);
            }
            sb.append(key).append("=").append(value).append("\n");
        }
        return sb.toString();
    }
}
