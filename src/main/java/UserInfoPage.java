/*
 * Fetches a user's profile through the session and shows it as a form with an avatar plus
 * nickname, number, gender, age and region lines. requestInfo records which user to display and
 * where Back goes. handleResult stores the nickname and face index for any successful reply, but
 * builds the visible form only when the reply's account matches that user. Showing the form clears
 * the pending user, and Back drops the form and returns to the saved screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class UserInfoPage implements CommandListener, ResponseListener {
    public Command backCommand = null;
    private Form infoForm = null;
    private Displayable returnScreen = null;
    private String targetUser = null;

    public UserInfoPage() {
        this.backCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 2);
    }

    private void showInfoForm() {
        // returnScreen is overwritten with the current non-alert screen at the moment the reply
        // arrives, replacing the one passed to requestInfo.
        returnScreen = KQQMIDlet.instance.getCurrentNonAlert();
        // Cleared so that a later reply for the same account updates storage without reopening the
        // form.
        targetUser = null;
        KQQMIDlet.display.setCurrent(this.infoForm);
    }

    public void requestInfo(String userId, Displayable backScreen) {
        // With a null backScreen the request still goes out, but the pending user is left as it
        // was, so the reply may only refresh stored info.
        if (backScreen != null) {
            this.targetUser = userId;
            this.returnScreen = backScreen;
        }
        KQQMIDlet.session.getInfo(userId, this);
    }


    public void commandAction(Command cmd, Displayable displayable) {
        try {
            if (cmd == this.backCommand) {
                // A new form is built on each successful reply, so this one is dropped on leaving.
                this.infoForm = null;
                KQQMIDlet.display.setCurrent(this.returnScreen);
            }
        } catch (Exception e) {
            QqRecordTools.log("error in getinfor-commandAction");
            QqRecordTools.logException(e);
        }
    }

    public void handleResult(String url, String content) {
        String accountId;
        String nickname;
        String iconIndex;
        String genderText;
        String ageText;
        String regionText;
        String cityText;
        String cmd = QqRecordTools.getQueryParam("CMD", content).toUpperCase();
        String res = QqRecordTools.getQueryParam("RES", content);

        if (cmd.equals("GETINFO") && res.equals("0")) {
            this.infoForm = new Form(KQQMIDlet.strings.userDetailsTitle);
            this.infoForm.setCommandListener(this);
            accountId = QqRecordTools.getQueryParam("UN", content);
            nickname = QqRecordTools.urlDecode(QqRecordTools.getQueryParam("NK", content));
            iconIndex = QqRecordTools.getQueryParam("FC", content);

            KQQMIDlet.storage.setInfo(accountId, false, nickname, iconIndex);

            // Only the account requested with a backScreen gets a form shown; otherwise the new
            // Form is never displayed.
            if (accountId.equals(this.targetUser)) {
                int faceIndex = 0;
                try {
                    // A missing or non-numeric FC value falls back to face index 0.
                    faceIndex = Integer.parseInt(iconIndex);
                } catch (Exception e) {
                    QqRecordTools.log("error in GetInfo.receiveHttpRespone:wrong numberformat of fc");
                    QqRecordTools.logException(e);
                }
                Image avatar = Image.createImage(KQQMIDlet.listCanvas.iconSet.getHeadIcon(faceIndex, 10));
                // The text starts below the avatar.
                ImageItem avatarItem = new ImageItem(null, avatar, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, null);

                this.infoForm.append(avatarItem);

                String nickLine = KQQMIDlet.strings.nicknameLabel + nickname;
                String idLine = KQQMIDlet.strings.numberLabel + accountId;

                // An SX value of "1" shows the female label; any other value, including an absent
                // one, shows the male label.
                if (QqRecordTools.getQueryParam("SX", content).equals("1")) {
                    genderText = KQQMIDlet.strings.femaleOption;
                } else {
                    genderText = KQQMIDlet.strings.maleOption;
                }

                ageText = KQQMIDlet.strings.ageLabel + QqRecordTools.getQueryParam("AG", content);
                regionText = KQQMIDlet.strings.regionLabel + QqRecordTools.urlDecode(QqRecordTools.getQueryParam("PV", content));
                cityText = QqRecordTools.urlDecode(QqRecordTools.getQueryParam("PR", content));

                String info = nickLine + "\n" + idLine + "\n" + genderText + "\n" + ageText + "\n" + regionText + "\n" + cityText;

                this.infoForm.append(info);
                this.infoForm.addCommand(this.backCommand);
                showInfoForm();
            }
        } else if (res.equals("20")) {
            // RES 20 logs out regardless of CMD; other failures are ignored here.
            KQQMIDlet.instance.logout(true);
        }
    }

    public void handleHttpError(String url, String error) {
        QqRecordTools.log("getinfor handleHttpError error");
    }
}
