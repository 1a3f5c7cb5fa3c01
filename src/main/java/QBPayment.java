/*
 * Lets a user subscribe or unsubscribe a QQ number to a paid service over HTTP, showing each step
 * on its own screen. A confirm command builds a CGI query from the number, the Base64 password and
 * the service id. It hands that query to an HttpPoster with this object as the response listener
 * and shows a waiting screen. handleResult maps the returned RESULT code to a message screen, and
 * handleHttpError retries once before showing failure. The private state field ties these
 * together: 0 is none, 1 and 2 are the first and retried subscribe, and 3 and 4 are the first and
 * retried unsubscribe.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class QBPayment implements CommandListener, ResponseListener {
    private KQQMIDlet midlet;
    private HttpPoster httpTask;
    private String uin;
    private String password;
    private String encodedPassword;
    private String serviceId;
    /**
     * Prefix for both request URLs; sub.cgi or unsub.cgi is appended to it.
     */
    private String baseUrl = "http://wap.mpay.qq.com/cgi-bin/";
    
    private Form form;
    private Command confirmSubscribeCommand;
    private Command confirmUnsubscribeCommand;
    private Command backToFormCommand;
    private Command backCommand;
    private Command startCommand;
    
    private String openServiceTitle = "开通服务";
    private String closeServiceTitle = "关闭服务";
    private String okLabel = "确定";
    private String backLabel = "返回";
    private String helpText = "您可以通过以下途径获得Q币："+"\n"+
    "1、到各地零售商处购买实物Q币卡；"+"\n"+
    "2、到各地网吧找网吧管理员充值；"+"\n"+
    "3、利用固定电话拨打16885885申请；"+"\n"+
    "4、登录bank.qq.com注册进入银行购买Q币系统。"+"\n"+
    "更多详情请登录http://pay.qq.com查询。";
    /**
     * The public prompt texts, this one and the trial, balance and not-subscribed variants below,
     * all end with helpText and can be passed to showForm() as its message.
     */
    public String subscribeMessage = "为该QQ号码开通服务后，您就可以使用这个号码进行登录和使用。费用为：8个Q币/月（不含网络流量费），通过QQ帐号的Q币支付。点击\"确定\"进行开通。\n"+helpText;
    private String successMessage = "开通成功，您将可以使用开通的QQ号码进行登录和使用，请点击\"确定\"开始登录。系统将每月在您的Q币账户自动扣除8个Q币。要停止使用，请在登录界面选择\"关闭\"，关闭后将不能继续使用该号码登录。";
    private String insufficientMessage = "您的QQ帐户中的Q币余额不够或者您未开通QQ帐户！"+"\n"+helpText;
    private String wrongPasswordMessage = "QQ号或密码错误，请重试输入！";
    private String alreadySubscribedMessage = "您已经开通过该服务，无须再次开通！\n您可以使用该QQ号码进行登录和使用，请点击\"确定\"开始登录。";
    private String trialMessage = "该版本软件正处于试用期，无需开通！";
    private String openFailedMessage = "开通服务失败，请重试！";
    
    private String confirmCloseMessage = "关闭服务后将不能继续使用该号码登录，是否确定关闭服务？";
    private String closeSuccessMessage = "关闭成功，该号码将不能继续登录使用。要重新使用这个号码，请选择\"开通\"菜单。";
    private String closeFailedMessage = "关闭服务失败，请重试！";
    private String alreadyClosedMessage = "您已经关闭过该服务，无须再次关闭！";
    private String notSubscribedMessage = "您没有开通过该服务，无须关闭！";
    private String trialNoSubscribeMessage = "该版本软件正处于试用期，您并没有开通，无需关闭！";
    private String requestSentMessage = "请求已发出，请稍候...";
    private String busyTitle = "系统繁忙";
    private String busyMessage = "系统繁忙，请稍候再试！";
    
    public String trialExpiredMessage = "该版本免费试用期已过，该QQ号码没有开通服务，继续使用请通过您的QQ帐户Q币付费，费用为：8个Q币/月（不含网络流量费），点击\"确定\"进行开通。\n"+helpText;
    public String insufficientBalanceMessage = "您的QQ帐户中的Q币余额不够，继续使用请通过您的QQ帐户Q币付费，费用为：8个Q币/月（不含网络流量费），点击\"确定\"进行开通。\n"+helpText;
    public String notSubscribedFeeMessage = "该QQ号码没有开通服务，继续使用请通过您的QQ帐户Q币付费，费用为：8个Q币/月（不含网络流量费），点击\"确定\"进行开通。\n"+helpText;
    
    private Displayable returnDisplayable;
    
    /**
     * 0 means no request is outstanding. commandAction sets 1 or 3 when a request is confirmed,
     * handleHttpError moves 1 to 2 and 3 to 4 for its single retry, and backToFormCommand resets
     * to 0.
     */
    private int state = 0;
    
    public QBPayment(KQQMIDlet midlet, String uin, String password) {
        this.midlet = midlet;
        this.uin = uin;
        this.password = password;
        // The password is sent only in this form, its UTF-8 bytes in Base64, computed once here;
        // for a password "abc" the PS value is "YWJj".
        encodedPassword = Encoder.toBase64(QqRecordTools.toUtf8(password));
        // The service id is the appKeys entry indexed by mobileType, and a response must echo it
        // back to be accepted.
        serviceId = KQQMIDlet.appKeys[KQQMIDlet.mobileType];
        httpTask = new HttpPoster(midlet);
        // Several commands share a label and type but are separate objects. commandAction tells
        // them apart by identity, so each screen must add the exact object whose action it wants.
        startCommand = new Command(okLabel, Command.OK, 1);
        confirmSubscribeCommand = new Command(okLabel, Command.OK, 1);
        confirmUnsubscribeCommand = new Command(okLabel, Command.OK, 1);
        backCommand = new Command(backLabel, Command.BACK, 1);
        backToFormCommand = new Command(backLabel, Command.BACK, 1);
    }
    
    /**
     * The message comes from the caller rather than the field of the same name, so one form serves
     * the different subscribe prompts. returnDisplayable is kept for the back command.
     */
    public void showForm(Displayable returnDisplayable, String subscribeMessage) {
        form = new Form(openServiceTitle);
        form.append(subscribeMessage);
        form.addCommand(confirmSubscribeCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        this.returnDisplayable = returnDisplayable;
        KQQMIDlet.display.setCurrent(form);
    }
    
    public void showCloseConfirm(Displayable returnDisplayable) {
        form = new Form(closeServiceTitle);
        form.append(confirmCloseMessage);
        form.addCommand(confirmUnsubscribeCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        this.returnDisplayable = returnDisplayable;
        KQQMIDlet.display.setCurrent(form);
    }
    
    private void sendSubscribe(boolean isRetry) {
        // For UIN 10001 and password "abc", this yields sub.cgi?UIN=10001&PS=YWJj&SVCID= followed
        // by the service id and &TRY=N.
        String url = baseUrl +"sub.cgi?" +
        "UIN="+uin+
        "&PS="+encodedPassword+
        "&SVCID="+serviceId+
        "&TRY=N";
        httpTask.enqueue(url, null, this, isRetry);
        // The waiting screen offers only a way back to the form. That resets state to 0, so a
        // matching response arriving later falls into neither branch of handleResult and shows
        // nothing.
        showAlert(openServiceTitle, requestSentMessage, backToFormCommand, null);
    }
    private void sendUnsubscribe(boolean isRetry) {
        // Same query as sendSubscribe, but sent to unsub.cgi with UNREG=B in place of TRY=N.
        String url = baseUrl +"unsub.cgi?" +
        "UIN="+uin+
        "&PS="+encodedPassword+
        "&SVCID="+serviceId+
        "&UNREG=B";
        httpTask.enqueue(url, null, this, isRetry);
        showAlert(closeServiceTitle, requestSentMessage, backToFormCommand, null);
    }

    /**
     * Builds a new screen each time with up to two commands, either of which may be null. This
     * object is the listener, so its commands come back to commandAction.
     */
    private void showAlert(String title, String content, Command command1, Command command2) {
        Form f = new Form(title);
        f.append(content);
        if(command1 != null) f.addCommand(command1);
        if(command2 != null) f.addCommand(command2);
        f.setCommandListener(this);
        KQQMIDlet.display.setCurrent(f);
    }
    
    public void commandAction(Command c, Displayable s) {
        if(c == startCommand) {
            // Only the success and already-subscribed results offer this command, which hands
            // control to the MIDlet's login.
            midlet.login();
        } else if(c == backCommand) {
            KQQMIDlet.display.setCurrent(returnDisplayable);
            // Leaving the flow stops the HTTP poster and drops the reference to it.
            httpTask.stop();
            httpTask = null;
        } else if(c == confirmSubscribeCommand) {
            state = 1;
            sendSubscribe(false);
        } else if(c == confirmUnsubscribeCommand) {
            state = 3;
            sendUnsubscribe(false);
        } else if(c == backToFormCommand) {
            state = 0;
            KQQMIDlet.display.setCurrent(form);
        }

    }
    
    public void handleResult(String url, String response) {
        try {
            // The response is read as query-style parameters. A RESULT that is not a number throws
            // NumberFormatException and ends in the busy screen through the catch below.
            String uin = QqRecordTools.getQueryParam("UIN", response);
            String sid = QqRecordTools.getQueryParam("SVCID", response);
            String resultCode = QqRecordTools.getQueryParam("RESULT", response);
            QqRecordTools.getQueryParam("QBBALANCE", response);
            int result = Integer.parseInt(resultCode);
            // A response for a different number or service id is shown as a busy reply rather than
            // a result.
            if(uin.equals(this.uin) && sid.equals(this.serviceId)) {
                // States 1 and 2 share one mapping, so a retried request is answered like the
                // first. Codes 0 and 11 both count as success: RESULT=11 in state 2 shows the
                // success text with login and back.
                if(state == 1 || state == 2) {//subscribe
                    switch(result) {
                    case 0 :
                    case 11 :
                        showAlert(openServiceTitle, successMessage, startCommand, backCommand);
                        break;
                    case 3 :
                        showAlert(openServiceTitle, alreadySubscribedMessage, startCommand, backCommand);
                        break;
                    case 4 :
                        showAlert(openServiceTitle, trialMessage, backCommand, null);
                        break;
                    case 5 :
                        showAlert(openServiceTitle, insufficientMessage, backCommand, null);
                        break;
                    case 8 :
                        showAlert(openServiceTitle, wrongPasswordMessage, backCommand, null);
                        break;
                    default :
                        // Unlisted codes send the user back to the form to try again, while the
                        // listed ones end with back or login.
                        showAlert(openServiceTitle, openFailedMessage, backToFormCommand, null);
                        break;
                    }
                } else if(state == 3 || state == 4) { //unsubscribe
                    switch(result) {
                    case 0 :
                        showAlert(closeServiceTitle, closeSuccessMessage, backCommand, null);
                        break;
                    case 2 :
                        showAlert(closeServiceTitle, notSubscribedMessage, backCommand, null);
                        break;
                    case 3 :
                        showAlert(closeServiceTitle, alreadyClosedMessage, backCommand, null);
                        break;
                    case 4 :
                        showAlert(closeServiceTitle, trialNoSubscribeMessage, backCommand, null);
                        break;
                    case 5 :
                        showAlert(closeServiceTitle, wrongPasswordMessage, backCommand, null);
                        break;
                    default :
                        showAlert(closeServiceTitle, closeFailedMessage, backToFormCommand, null);
                        break;
                    }
                }
            } else {
                showAlert(busyTitle, busyMessage, backCommand, null);
            }
        }
        catch(Exception e) {
            System.out.println("QBPayment.receiveHttpResponse");
            System.out.println(e);
            showAlert(busyTitle, busyMessage, backCommand, null);
        }
    }
    
    public void handleHttpError(String url, String errorMessage) {
        // A request's first failure retries it once with isRetry set, and a second failure shows
        // the failed screen. In state 0, an error is ignored.
        switch(state) {
        case 1 :
            // Moving to the retry state before resending makes a second error take the failure
            // case instead of retrying again.
            state = 2;
            sendSubscribe(true);
            break;
        case 2 :
            showAlert(openServiceTitle, openFailedMessage, backToFormCommand, null);
            break;
        case 3 :
            state = 4;
            sendUnsubscribe(true);
            break;
        case 4 :
            showAlert(closeServiceTitle, closeFailedMessage, backToFormCommand, null);
            break;
        }
    }
}
