// Stand-in for the host platform: the message centre. It records each message sent (and the runner
// prints it); the sent messages can be read back with sent().
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static Long sendMessage(MessageInfo message) {
        SENT.add(message);
        Host.current().note("message centre: to users " + message.getUserIds() + " [" + message.getNotifyType() + "] " + message.getTitle());
        return (long) SENT.size();
    }

    public static String getChannelsOfMsgType(String type) {
        return "message".equals(type) ? "msg" : type;
    }

    public static List<MessageInfo> sent() {
        return SENT;
    }
}
