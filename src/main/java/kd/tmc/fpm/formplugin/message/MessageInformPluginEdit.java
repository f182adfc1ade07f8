/*
 * Lets a user send a reminder to one user, or to every member of a user group, through the message
 * center, asking them to fill in and submit a plan report. registerListener attaches filters to
 * the user and user group pickers and a click handler to the OK button. Clicking OK runs
 * executeMessage, which takes the recipients from whichever field the radio group selects and
 * builds the title from the reportperiod and declaredeadline custom parameters. It then sends the
 * message, returns "true" to the parent view and closes the form.
 */
package kd.tmc.fpm.formplugin.message;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * @Description: 报表催办界面
 */
public class MessageInformPluginEdit extends AbstractBasePlugIn {

    private static final String FPM_REPORT_PROCESS_INFORM = "fpm_report_process_inform";

    // 选择组类型字段
    private static final String RADIOGROUPFIELD = "radiogroupfield";
    // 用户组
    private static final String USERGROUP = "usergroup";
    // 用户
    private static final String USER = "user";
    // 确定按钮
    private static final String BTNOK = "btnok";

    /**
     * The picker filters are attached here so they apply each time a list opens, and btnok must be
     * registered here or click never receives it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initUserGroup();
        this.initUser();
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();

        String key = ctl.getKey();
        // Only the OK button sends the reminder; any other clicked control gets the base handling
        // only.
        if (BTNOK.equals(key)) {
            this.executeMessage();
        }
    }

    private void executeMessage() {
        // A set, so a user who appears twice in a group is notified once.
        Set<Long> ids = new HashSet<>(16);
        // 收件人类型
        String radName = (String) this.getModel().getValue(RADIOGROUPFIELD);

        // The value "1" chooses the user group field; any other value, including an empty radio
        // group, falls through to the single user field.
        if ("1".equals(radName)) {
            DynamicObject user = (DynamicObject) this.getModel().getValue(USERGROUP);
            if (null == user) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择用户组", "MessageInformPluginEdit_1", "tmc-fpm-formplugin", new Object[0]));
                return;
            } else {
                // The full group record is loaded from fbd_usergroup by its primary key, and the
                // userfield.id of every entryentity row becomes a recipient; a group with no rows
                // gives no recipients, but the message is still sent.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "fbd_usergroup");
                Set<Long> entryentity =  dynamicObject.getDynamicObjectCollection("entryentity").
                        stream().
                        map(e -> e.getLong("userfield.id")).
                        collect(Collectors.toSet());
                ids.addAll(entryentity);
            }
        } else {
            DynamicObject user = (DynamicObject) this.getModel().getValue(USER);
            if (null == user) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择用户", "MessageInformPluginEdit_2", "tmc-fpm-formplugin", new Object[0]));
                return;
            } else {
                ids.add(user.getLong("id"));
            }
        }

        // Both values come from the parent's show parameters; if either is missing, String.format
        // writes "null" into the title.
        String reportName = (String) this.getView().getFormShowParameter().getCustomParam("reportperiod");
        String decla = (String) this.getView().getFormShowParameter().getCustomParam("declaredeadline");
        // 设置信息中心消息
        MessageInfo message = new MessageInfo();
        message.setTitle(String.format(ResManager.loadKDString("请尽快填写并报送%1$s的计划编制表，当前单据截止时间为 %2$s。", "MessageInformPluginEdit_0", "tmc-fpm-formplugin", new Object[0]), reportName, decla));
        message.setUserIds(new ArrayList<>(ids));
        message.setType("message");
        message.setTplScene(FPM_REPORT_PROCESS_INFORM);
        message.setEntityNumber("fpm_report_process");
        // Channels are looked up for the same "message" type that setType uses above.
        message.setNotifyType(MessageCenterServiceHelper.getChannelsOfMsgType("message"));
        MessageCenterServiceHelper.sendMessage(message);

        // The parent receives "true" before the form closes; both validation failures above return
        // early and keep the form open.
        this.getView().returnDataToParent("true");
        this.getView().close();

    }

    /**
     * 初始化用户组
     * 用户类型2
     */
    private void initUserGroup() {
        BasedataEdit userGroup = this.getControl(USERGROUP);
        userGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Only groups whose grouptype text contains ",2," match, so 2 must be stored with a
            // comma on each side.
            QFilter qFilter = new QFilter("grouptype", "like", "%,2,%");
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    /**
     * 初始化用户
     * 过滤掉停用用户
     */
    private void initUser() {
        BasedataEdit userGroup = this.getControl(USER);
        userGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Restricts the user list to records whose enable field equals "1".
            QFilter qFilter = new QFilter("enable", "=", "1");
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }
}
