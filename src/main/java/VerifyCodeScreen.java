/*
 * Shows a verification-code image with an input field and drives the small set of prompt pages
 * around it. Replies with CMD VERIFYCODE arrive in handleResult, which hex-decodes any image in
 * VC, pauses or resumes the login, and passes SC and RS to onVerifyResult. That method opens the
 * form, shows the failure page, or closes back to the saved screen. Submitted codes go to
 * session.verifyCode with the midlet as listener, and state remembers which page showPage last
 * built so the shared commands know what to do.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.AlertType;

public final class VerifyCodeScreen implements ResponseListener, CommandListener {
    /**
     * Page last built by showPage: 0 form, 1 and 3 quit prompts, 2 request sent, 4 failure;
     * cancelCommand branches on it.
     */
    private int state = 0;
    public boolean active = false;
    /**
     * Screen that was current when the form opened; closeVerify returns there.
     */
    private Displayable returnScreen = null;
    private Form mainForm;
    private Form popupForm;
    private TextField codeField = new TextField("", "", 16, TextField.ANY);
    private Command submitCommand = new Command(KQQMIDlet.strings.okCommand, Command.SCREEN, 1);
    private Command cancelCommand = new Command(KQQMIDlet.strings.okCommand, Command.SCREEN, 1);
    private Command refreshCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 1);
    private Command closeCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 1);
    private Command infoCommand = new Command(KQQMIDlet.strings.cancelCommand, Command.BACK, 1);
    private Command detailCommand = new Command(KQQMIDlet.strings.backCommand, Command.BACK, 1);
    private Image codeImage;

    public VerifyCodeScreen() {
        this.mainForm = new Form(KQQMIDlet.strings.verifyTitle);
        this.mainForm.append(KQQMIDlet.strings.verifyPromptText);
        // codeImage is still null here, so the item starts empty until setCodeImage fills it.
        ImageItem imgItem = new ImageItem("", codeImage, Item.LAYOUT_LEFT, "");
        this.mainForm.append(imgItem);
        this.mainForm.append(this.codeField);
        Form f = this.mainForm;
        f.addCommand(this.submitCommand);
        f.addCommand(this.refreshCommand);
        f.setCommandListener(this);
        // Each popup page in showPage builds its own popupForm, replacing this one.
        this.popupForm = new Form("");
        Form f2 = this.popupForm;
        f2.addCommand(this.cancelCommand);
        f2.addCommand(this.closeCommand);
        f2.setCommandListener(this);
    }

    /**
     * action is SC and code is RS from handleResult. SC 1 shows the form, first opening it and
     * remembering the current screen if not already active. SC 2 with RS 0 closes it back to the
     * saved screen; any other RS shows the failure page, whose cancel leads to the form with the
     * new image. A decoding failure is printed and the old image stays.
     */
    private void onVerifyResult(int action, int code, byte[] imageData) {
        if (imageData != null && imageData.length > 0) {
            try {
                Image scaled = Image.createImage(imageData, 0, imageData.length);
                int w = scaled.getWidth();
                // Wide images are shrunk to 120 pixels wide with height h*120/w. Example: 200x80
                // gives 120x48.
                if (w > 128) {
                    scaled = StorageUtil.scaleImage(scaled, 120, scaled.getHeight() * 120 / w);
                }
                this.setCodeImage(scaled);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        switch (action) {
            case 1:
                if (!this.active) {
                    this.openVerify(KQQMIDlet.display.getCurrent());
                }
                this.showPage(0);
                break;
            case 2:
                if (code == 0) {
                    if (this.active) {
                        this.closeVerify(true);
                    }
                } else {
                    this.showPage(4);
                }
        }
    }

    private void openVerify(Displayable returnTo) {
        this.returnScreen = returnTo;
        this.active = true;
        this.state = 0;
        KQQMIDlet.display.setCurrent(this.mainForm);
    }

    /**
     * proceed false during a login abandons it for the login form; otherwise the saved screen is
     * shown again.
     */
    private void closeVerify(boolean proceed) {
        this.active = false;
        if (!proceed && KQQMIDlet.instance.loggingIn) {
            KQQMIDlet.instance.showLoginForm();
        } else {
            KQQMIDlet.display.setCurrent(this.returnScreen);
        }
    }

    private void setCodeImage(Image img) {
        if (img != null) {
            this.codeImage = img;
            // Only the first ImageItem is updated, which is the one the constructor added.
            for (int i = 0; i < this.mainForm.size(); ++i) {
                Item item;
                if ((item = this.mainForm.get(i)) instanceof ImageItem) {
                    ((ImageItem) item).setImage(this.codeImage);
                    break;
                }
            }
        }
    }

    /**
     * Pages 1 and 3 show the same quit text but differ in their second command: close returns to
     * the form, detail returns to page 2.
     */
    private void showPage(int page) {
        if (page == 0) {
            KQQMIDlet.display.setCurrent(this.mainForm);
        } else if (page == 1) {
            this.popupForm = new Form("");
            this.popupForm.append(KQQMIDlet.strings.verifyQuitText);
            Form f = this.popupForm;
            f.addCommand(this.cancelCommand);
            f.addCommand(this.closeCommand);
            f.setCommandListener(this);
            KQQMIDlet.display.setCurrent(this.popupForm);
        } else if (page == 4) {
            this.popupForm = new Form("");
            this.popupForm.append(KQQMIDlet.strings.verifyFailedText);
            Form f2 = this.popupForm;
            f2.addCommand(this.cancelCommand);
            f2.setCommandListener(this);
            KQQMIDlet.display.setCurrent(this.popupForm);
        } else if (page == 3) {
            this.popupForm = new Form("");
            this.popupForm.append(KQQMIDlet.strings.verifyQuitText);
            Form f3 = this.popupForm;
            f3.addCommand(this.cancelCommand);
            f3.addCommand(this.detailCommand);
            f3.setCommandListener(this);
            KQQMIDlet.display.setCurrent(this.popupForm);
        } else if (page == 2) {
            this.popupForm = new Form("");
            this.popupForm.append(KQQMIDlet.strings.requestSentNotice);
            Form f4 = this.popupForm;
            f4.addCommand(this.infoCommand);
            f4.setCommandListener(this);
            KQQMIDlet.display.setCurrent(this.popupForm);
        }
        // state takes the page number even if no branch matched.
        this.state = page;
    }

    public final void handleResult(String resp, String cmd) {
        String action = StorageUtil.getQueryParam("CMD", cmd).toUpperCase();
        String result = StorageUtil.getQueryParam("RES", cmd);
        String rs = "0";
        String vc = null;
        byte[] imageData = null;
        // rs defaults to "0", so an SC 1 reply reaches onVerifyResult with code 0.
        if (action.equals("VERIFYCODE") && result.equals("0")) {
            String sc;
            if ((sc = StorageUtil.getQueryParam("SC", cmd).toUpperCase()).equals("1")) {
                if (KQQMIDlet.instance.loggingIn) {
                    KQQMIDlet.instance.pauseForVerifyCode();
                }
                vc = StorageUtil.getQueryParam("VC", cmd);
                imageData = hexToBytes(vc);
            } else if (sc.equals("2")) {
                if ((rs = StorageUtil.getQueryParam("RS", cmd)).equals("1")) {
                    vc = StorageUtil.getQueryParam("VC", cmd);
                    imageData = hexToBytes(vc);
                } else if (rs.equals("0") && KQQMIDlet.instance.verifyPaused) {
                    KQQMIDlet.instance.resumeAfterVerifyCode();
                }
            }
            this.onVerifyResult(Integer.parseInt(sc), Integer.parseInt(rs), imageData);
        }
    }

    public final void handleHttpError(String url, String message) {
    }

    /**
     * Two hex digits per byte, e.g. "0aff" gives {10, -1}; an odd trailing digit is dropped, and
     * null or fewer than 2 characters returns null, so no image is set.
     */
    private static byte[] hexToBytes(String hex) {
        if (hex != null && hex.length() >= 2) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; ++i) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, 2 * i + 2), 16);
            }
            return bytes;
        }
        return null;
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == this.submitCommand) {
            String val;
            // A null or empty entry brings an error alert that returns to the form.
            if ((val = this.codeField.getString()) == null || val.length() <= 0) {
                KQQMIDlet.instance.showAlert(KQQMIDlet.strings.verifyTitle,
                        KQQMIDlet.strings.emptyVerifyCodeError, AlertType.ERROR, this.mainForm);
            } else {
                // The reply goes to the midlet instance, not to this screen; page 2 is shown while
                // waiting and the field is cleared for the next try.
                KQQMIDlet.session.verifyCode(val, KQQMIDlet.instance);
                this.showPage(2);
                this.codeField.setString("");
            }
        } else if (cmd == this.closeCommand) {
            this.showPage(0);
        } else if (cmd == this.refreshCommand) {
            this.showPage(1);
        } else if (cmd == this.cancelCommand) {
            // In state 4 the form is shown directly and state keeps its value.
            if (this.state == 1) {
                this.closeVerify(false);
            } else if (this.state == 3) {
                this.closeVerify(false);
            } else if (this.state == 4) {
                KQQMIDlet.display.setCurrent(this.mainForm);
            }
        } else if (cmd == this.infoCommand) {
            this.showPage(3);
        } else if (cmd == this.detailCommand) {
            this.showPage(2);
        }
    }
}
