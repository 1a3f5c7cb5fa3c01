import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class AddFriendScreen implements CommandListener, ReplyHandler {
   public Command okCommand;
   public Command backCommand;
   public Command cancelCommand;
   private TextBox numberBox;
   private String pendingId;
   private Displayable previousScreen;
   private TextBox reasonBox;
   private Command addAnywayCommand;
   private Command sendCommand;

   public AddFriendScreen() {
      this.numberBox = null;
      this.pendingId = null;
      this.previousScreen = null;
      this.okCommand = null;
      this.backCommand = null;
      this.cancelCommand = null;
      this.okCommand = new Command(KQQMIDlet.strings.okLabel, 4, 1);
      this.backCommand = new Command(KQQMIDlet.strings.backLabel, 2, 1);
      this.cancelCommand = new Command(KQQMIDlet.strings.cancelLabel, 2, 1);
      this.numberBox = new TextBox(KQQMIDlet.strings.addFriendTitle, "0", 10, TextField.NUMERIC);
      this.numberBox.addCommand(this.okCommand);
      this.numberBox.addCommand(this.backCommand);
      this.numberBox.setCommandListener(this);
   }

   public final void show(Displayable screen, String uin) {
      this.previousScreen = screen;
      int index;
      if (uin == null) {
         this.numberBox.setString("");
         KQQMIDlet.display.setCurrent(this.numberBox);
      } else {
         this.pendingId = uin;
         long uinValue = 0L;

         try {
            uinValue = Long.parseLong(uin);
         } catch (Exception e) {
            return;
         }

         if ((index = KQQMIDlet.connectionHolder.findContact(1, uinValue)) >= 0) {
            KQQMIDlet.instance.showErrorAlert(KQQMIDlet.strings.errorTitle, this.pendingId + KQQMIDlet.strings.alreadyFriendSuffix, this.previousScreen);
         } else {
            KQQMIDlet.loginClient.addToList(this.pendingId, this);
            KQQMIDlet.instance.showForm(KQQMIDlet.strings.infoTitle, KQQMIDlet.strings.addingMessage, this, this.cancelCommand, (Command)null);
         }
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      try {
         if (command == this.okCommand) {
            this.pendingId = this.numberBox.getString();
            if (this.pendingId.length() >= 5 && Long.parseLong(this.pendingId) >= 10001L) {
               if (this.pendingId.equals(KQQMIDlet.loginClient.uin)) {
                  KQQMIDlet.instance.showErrorAlert(KQQMIDlet.strings.errorTitle, KQQMIDlet.strings.selfAddMessage, this.numberBox);
                  return;
               }

               if (FriendList.isActiveEntry(this.pendingId)) {
                  KQQMIDlet.instance.showErrorAlert(KQQMIDlet.strings.errorTitle, this.pendingId + KQQMIDlet.strings.alreadyFriendSuffix, this.numberBox);
                  return;
               }

               KQQMIDlet.loginClient.addToList(this.pendingId, this);
               KQQMIDlet.instance.showForm(KQQMIDlet.strings.infoTitle, KQQMIDlet.strings.addingMessage, this, this.cancelCommand, (Command)null);
            } else {
               KQQMIDlet.instance.showErrorAlert(KQQMIDlet.strings.errorTitle, KQQMIDlet.strings.invalidNumberMessage, this.numberBox);
            }
         } else {
            if (command == this.backCommand || command == this.cancelCommand) {
               this.pendingId = null;
               KQQMIDlet.display.setCurrent(this.previousScreen);
               return;
            }

            if (command == this.addAnywayCommand) {
               this.reasonBox = new TextBox(KQQMIDlet.strings.reasonTitle, "", 19, TextField.ANY);
               this.sendCommand = new Command(KQQMIDlet.strings.okLabel, 4, 1);
               this.reasonBox.addCommand(this.sendCommand);
               this.reasonBox.addCommand(this.cancelCommand);
               this.reasonBox.setCommandListener(this);
               KQQMIDlet.display.setCurrent(this.reasonBox);
               return;
            }

            if (command == this.sendCommand) {
               String reason = this.reasonBox.getString();
               KQQMIDlet.loginClient.ackAddToList(this.pendingId, "2", ProtocolUtil.urlEncode(reason), this);
               KQQMIDlet.display.setCurrent(this.previousScreen);
               return;
            }
         }
      } catch (Exception e) {
      }

   }

   public final void onReply(String request, String reply) {
      if (this.pendingId == null) {
         return;
      }

      String cmd = ProtocolUtil.getQueryParam("CMD", reply).toUpperCase();
      String result = ProtocolUtil.getQueryParam("RES", reply);
      if (cmd.length() == 0 || result.equals("3")) {
         KQQMIDlet.instance.showErrorAlert(KQQMIDlet.strings.errorTitle, KQQMIDlet.strings.serverErrorMessage, this.previousScreen);
         return;
      }

      if (cmd.equals("ADDTOLIST")) {
         if (result.equals("0")) {
            if (ProtocolUtil.getQueryParam("CD", reply).equals("0")) {
               KQQMIDlet.instance.showForm(KQQMIDlet.strings.infoTitle, KQQMIDlet.strings.addedMessage, this, this.backCommand, (Command)null);
               KQQMIDlet.connectionHolder.addContact(this.pendingId);
               KQQMIDlet.connectionHolder.setContactGroup(this.pendingId, 1);
               FriendStore.storeFriend(this.pendingId, "10");
               KQQMIDlet.sessionStore.refreshList();
               KQQMIDlet.profileStore.showProfile(this.pendingId, (Displayable)null);
            } else if (ProtocolUtil.getQueryParam("CD", reply).equals("1")) {
               this.addAnywayCommand = new Command(KQQMIDlet.strings.addAnywayLabel, 1, 1);
               KQQMIDlet.instance.showForm(KQQMIDlet.strings.infoTitle, this.pendingId + KQQMIDlet.strings.authRequiredSuffix, this, this.addAnywayCommand, this.cancelCommand);
            } else if (ProtocolUtil.getQueryParam("CD", reply).equals("2")) {
               KQQMIDlet.instance.showErrorAlert(KQQMIDlet.strings.errorTitle, this.pendingId + KQQMIDlet.strings.refusedSuffix, this.previousScreen);
            }

            return;
         }

         if (!result.equals("24")) {
            KQQMIDlet.instance.showErrorAlert(KQQMIDlet.strings.errorTitle, KQQMIDlet.strings.addFailedMessage, this.previousScreen);
         }
      }

      if (cmd.equals("ACK_ADDTOLIST") && result.equals("0")) {
         KQQMIDlet.sessionStore.showMessage(KQQMIDlet.strings.requestSentMessage);
      }

   }

   public final void resetPending() {
      if (this.pendingId == null) {
         return;
      }

      KQQMIDlet.instance.showErrorAlert(KQQMIDlet.strings.errorTitle, KQQMIDlet.strings.addFailedMessage, this.previousScreen);
   }
}
